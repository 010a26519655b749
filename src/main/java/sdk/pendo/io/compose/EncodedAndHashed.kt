/*
 * Holds an optional encoded string and its optional hashed counterpart together.
 */
package sdk.pendo.io.compose

internal data class EncodedAndHashed(val encoded: String?, val hashed: String?)

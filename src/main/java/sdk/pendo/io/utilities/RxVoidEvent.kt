package sdk.pendo.io.utilities

/**
 * An rx event that carries nothing: something changed, look again.
 */
class RxVoidEvent

/*
 * Defines a closed set of two singleton view types, Immediate and Deferred.
 */
package dispatch.mode

 sealed interface ViewType {
    object Immediate : ViewType

    object Deferred : ViewType

}

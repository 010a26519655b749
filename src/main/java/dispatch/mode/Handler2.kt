package dispatch.mode

 /**
  * Being sealed, a when over Immediate and Deferred needs no else branch.
  */
 sealed interface Handler2 {
    object Immediate : Handler2

    object Deferred : Handler2

}

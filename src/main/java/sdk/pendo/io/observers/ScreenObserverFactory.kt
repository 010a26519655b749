/*
 * Adapts a plain handler into an RxJava observer: each event goes to the handler, and an error or
 * completion only writes a debug log naming the description. After either terminal call RxJava
 * sends no more events, so the handler stops running.
 */
package sdk.pendo.io.observers

import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.observers.DisposableObserver
import sdk.pendo.io.logging.PendoLogger
import sdk.pendo.io.utilities.RxVoidEvent

object ScreenObserverFactory {
    private const val TAG = "ScreenObserverFactory"

    /**
     * An observer that hands each event to [handler]; an error or the end is logged with [description].
     */
    fun createObserver(handler: (RxVoidEvent) -> Unit, description: String): Observer<RxVoidEvent> =
        object : DisposableObserver<RxVoidEvent>() {
            override fun onNext(event: RxVoidEvent) = handler(event)

            override fun onError(e: Throwable) = PendoLogger.d(TAG, "$description failed: $e")

            override fun onComplete() = PendoLogger.d(TAG, "$description completed")
        }
}

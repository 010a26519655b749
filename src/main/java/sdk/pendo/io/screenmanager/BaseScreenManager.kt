/*
 * Turns the resumed activity and its layout signals into a stream of distinct screen names. After
 * initialize and start, each resumed root view goes to the subclass through onRootViewReady and
 * then waitForLayout. The subclass reports layouts through the active-screen subject or
 * refreshScreenState. Both paths pass the same gate into handleScreenChange, which emits only when
 * the name changes.
 */
package sdk.pendo.io.screenmanager

import android.app.Activity
import android.view.View
import android.view.ViewTreeObserver
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject
import sdk.pendo.io.Pendo
import sdk.pendo.io.logging.PendoLogger
import sdk.pendo.io.observers.ScreenObserverFactory
import sdk.pendo.io.utilities.RxVoidEvent
import java.lang.ref.WeakReference

/**
 * Tracks the active screen: the resumed activity's name, which a subclass may refine, and emits
 * each new name on [screenChanges].
 */
abstract class BaseScreenManager(pendoOptions: Pendo.PendoOptions) {
    /**
     * Held weakly so the manager never keeps a destroyed activity alive; a cleared reference reads
     * as no activity.
     */
    private var activity: WeakReference<Activity>? = null
    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var activeScreen: PublishSubject<RxVoidEvent>? = null
    private val screenChanges = PublishSubject.create<String>()
    private val formatter = ScreenNameFormatter()
    @Volatile
    private var started = false
    private var screenName: String? = null
    private var route: String? = null

    /** Each new active screen name. */
    fun screenChanges(): Observable<String> = screenChanges.hide()

    open fun initialize() {
        // The null check makes repeated calls a no-op, so the subject is never subscribed twice.
        if (activeScreen == null) {
            val subject = PublishSubject.create<RxVoidEvent>()
            activeScreen = subject
            // Events that arrive before start, or after the activity was collected, are dropped
            // here.
            subject.filter { canProcessScreenChange() }
                .subscribe(ScreenObserverFactory.createObserver({ handleScreenChange() }, "ScreenManager - layout changed"))
        }
    }

    open fun start() {
        started = true
        // An activity that resumed before start is picked up now; otherwise the next resume does
        // it.
        rootView()?.let { rootViewReady(it) }
    }

    /** The host reports each resumed activity; its window's root view is then watched. */
    fun onActivityResumed(activity: Activity) {
        // Must run before the new activity is stored, since rootView() still reads the previous
        // one; if that activity is gone, nothing is removed.
        rootView()?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        layoutListener = null
        this.activity = WeakReference(activity)
        if (started) rootViewReady(activity.window.decorView)
    }

    private fun rootViewReady(rootView: View) {
        onRootViewReady(rootView)
        waitForLayout()
    }

    private fun rootView(): View? = activity?.get()?.window?.decorView

    protected abstract fun onRootViewReady(rootView: View)

    protected abstract fun waitForLayout()

    protected fun currentLayoutListener(): ViewTreeObserver.OnGlobalLayoutListener? = layoutListener

    protected fun installLayoutListener(listener: ViewTreeObserver.OnGlobalLayoutListener) {
        layoutListener = listener
        rootView()?.viewTreeObserver?.addOnGlobalLayoutListener(listener)
    }

    protected fun activeScreenSubject(): PublishSubject<RxVoidEvent>? = activeScreen

    /** The resumed activity's class name, empty before one resumes. */
    open fun getScreenName(): String = activity?.get()?.javaClass?.simpleName ?: ""

    protected fun screenNameFormatter(): ScreenNameFormatter = formatter

    protected fun designPartnerScreenData(): String? = activity?.get()?.javaClass?.simpleName

    protected fun canProcessScreenChange(): Boolean = started && activity?.get() != null

    /** The route of the active screen, null when its name came from no route. */
    protected fun currentRoute(): String? = route

    @Synchronized
    protected fun handleScreenChange() {
        // Cleared first, so route stays null unless getScreenName formatted a name during this
        // call.
        formatter.lastRoute = null
        val name = getScreenName()
        route = formatter.lastRoute
        // Route updates every time, but a repeated name, such as a second layout on the same
        // activity, emits nothing.
        if (name != screenName) {
            screenName = name
            PendoLogger.d(TAG, "active screen: $name")
            screenChanges.onNext(name)
        }
    }

    protected fun refreshScreenState() {
        if (canProcessScreenChange()) handleScreenChange()
    }

    private companion object {
        const val TAG = "BaseScreenManager"
    }
}

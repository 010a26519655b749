/*
 * Tracks screen changes in Compose apps for the base screen manager, building screen names from
 * the current navigation route plus whether a drawer or bottom sheet is showing. Root-view
 * readiness and changes in the navigation back stack push events into a subject that is debounced
 * and throttled before handleScreenChange runs. initialize must run before any events arrive,
 * because the subject is created there and events sent earlier are dropped. setNavController
 * starts a main-thread coroutine that watches visible entries. In design-partner mode,
 * handleComposableState updates the drawer and sheet flags and refreshes screen state when either
 * flag flips.
 */
package sdk.pendo.io.compose

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.material.DrawerState
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material3.SheetState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import sdk.pendo.io.Pendo
import sdk.pendo.io.logging.PendoLogger
import sdk.pendo.io.observers.ScreenObserverFactory
import sdk.pendo.io.screenmanager.BaseScreenManager
import sdk.pendo.io.sdk.react.PlatformStateManager
import sdk.pendo.io.utilities.ClassChecker
import sdk.pendo.io.utilities.ComposeSupport
import sdk.pendo.io.utilities.RxVoidEvent
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

internal class ComposeScreenManager(pendoOptions: Pendo.PendoOptions) : BaseScreenManager(pendoOptions) {

    private var screenChangeSubject: PublishSubject<RxVoidEvent>? = null
    private var navController: WeakReference<NavHostController>? = null
    @Volatile
    private var drawerOpen = false
    @Volatile
    private var sheetVisible = false
    private var stateCollectionJob: Job? = null
    /**
     * Each flag is computed once, at construction. The && in handleComposableState then keeps an
     * is-check from running against a Material class the app does not include.
     */
    private val hasMaterialDrawerState: Boolean = ClassChecker.isClassAvailable("androidx.compose.material.DrawerState")
    private val hasMaterial3DrawerState: Boolean = ClassChecker.isClassAvailable("androidx.compose.material3.DrawerState")
    private val hasMaterialBottomSheetState: Boolean = ClassChecker.isClassAvailable("androidx.compose.material.ModalBottomSheetState")
    private val hasMaterial3SheetState: Boolean = ClassChecker.isClassAvailable("androidx.compose.material3.SheetState")

    private fun setUpScreenObserver() {
        // This guard stops repeated initialize calls from creating a second subject and a second
        // subscription.
        if (screenChangeSubject == null) {
            screenChangeSubject = PublishSubject.create()

            // Set up RxJava observer
            screenChangeSubject
                ?.observeOn(Schedulers.computation())
                ?.debounce(300L, TimeUnit.MILLISECONDS)
                ?.throttleFirst(300L, TimeUnit.MILLISECONDS)
                ?.filter { canProcessScreenChange() }
                ?.retry()
                ?.subscribe(
                    ScreenObserverFactory.createObserver(
                        { onScreenChanged(it) },
                        "ScreenManager compose observer - screen or destination changed"
                    )
                )
        }
    }

    override fun onRootViewReady(rootView: View) {
        screenChangeSubject?.onNext(RxVoidEvent())
    }

    override fun waitForLayout() {
        // Only one global layout listener is installed, however often this is called.
        if (currentLayoutListener() == null) {
            installLayoutListener(ViewTreeObserver.OnGlobalLayoutListener { emitScreenChangeIfNeeded() })
        }
    }

    private fun emitScreenChangeIfNeeded() {
        // In design-partner mode with a live nav controller, layout passes send no signal. Screen
        // changes then come only from visible entries and composable state.
        if (!PlatformStateManager.isComposeDesignPartner() || navController?.get() == null) {
            activeScreenSubject()?.onNext(RxVoidEvent())
        }
    }

    override fun getScreenName(): String {
        // The controller is held weakly. Once it is collected, the name falls back to the base
        // implementation.
        return if (navController?.get() != null) {
            screenNameFormatter().format(
                navController?.get()?.currentDestination?.route,
                drawerOpen,
                sheetVisible,
                if (PlatformStateManager.isComposeDesignPartner()) designPartnerScreenData() else null
            )
        } else {
            super.getScreenName()
        }
    }

    private fun onScreenChanged(event: RxVoidEvent) {
        handleScreenChange()
    }

    override fun initialize() {
        setUpScreenObserver()
        super.initialize()
    }

    override fun start() {
        super.start()
        ComposeSupport.onComposeSessionStarted()
        PendoLogger.d(TAG, "Pendo session is using Compose, isComposeDesignPartner - ${PlatformStateManager.isComposeDesignPartner()}")
    }

    fun setNavController(controller: NavHostController) {
        navController = WeakReference(controller)
        // Cancel the previous collection
        stateCollectionJob?.cancel()

        if (navController?.get() != null) {
            // Start new coroutine
            stateCollectionJob = CoroutineScope(Dispatchers.Main).launch {
                getNavController()?.get()?.visibleEntries?.collectLatest { entries ->
                    onVisibleEntriesChanged(entries)
                }
            }
        }
    }

    fun getNavController() = navController

    fun onVisibleEntriesChanged(visibleEntries: List<NavBackStackEntry>) {
        // An event is sent only for a non-empty list with no entry on the current route. With the
        // current route "home", [home, details] sends nothing, while [details] sends an event.
        val shouldEmitChange = visibleEntries.none { entry -> entry.destination.route == currentRoute() } && visibleEntries.isNotEmpty()
        if (shouldEmitChange) {
            screenChangeSubject?.onNext(RxVoidEvent())
        }
    }

    fun handleComposableState(state: Any) {
        if (PlatformStateManager.isComposeDesignPartner()) {
            // The previous values are kept so that a refresh happens only when a flag actually
            // changes.
            val wasSheetVisible = sheetVisible
            val wasDrawerOpen = drawerOpen
            when {
                hasMaterialDrawerState && state is DrawerState -> drawerOpen = state.isOpen
                hasMaterial3DrawerState && state is androidx.compose.material3.DrawerState -> drawerOpen = state.isOpen
                hasMaterialBottomSheetState && state is ModalBottomSheetState -> sheetVisible = state.isVisible
                hasMaterial3SheetState && state is SheetState -> sheetVisible = state.isVisible
                else -> PendoLogger.i(TAG, "handleComposableState - we don't yet support this Composable's state - $state")
            }

            if (sheetVisible != wasSheetVisible || wasDrawerOpen != drawerOpen) {
                CoroutineScope(Dispatchers.Main).launch {
                    refreshScreenState()
                }
            }
        }
    }

    companion object {
        private const val TAG = "ComposeScreenManager"
    }
}

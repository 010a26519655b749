/*
 * Robolectric tests of which screen names ComposeScreenManager emits: the activity after start, a
 * navigation route once a controller is attached and its visible entries change, and drawer or
 * sheet segments only for a design partner. RxJava's computation scheduler is replaced by one
 * TestScheduler. Each step is therefore settled by idling the main looper and then advancing that
 * scheduler by a second, and every emitted name lands in screens in order.
 */
package sdk.pendo.io.compose

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material.DrawerState
import androidx.compose.material3.SheetState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination
import androidx.navigation.NavGraph
import androidx.navigation.NavGraphNavigator
import androidx.navigation.NavHostController
import androidx.navigation.Navigator
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.pendo.io.Pendo
import sdk.pendo.io.PendoInternal
import sdk.pendo.io.sdk.react.PlatformStateManager
import sdk.pendo.io.utilities.ComposeSupport
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ComposeScreenManagerTest {
    /**
     * A bare navigator lets the graph hold plain route destinations; navigate() finds it in the
     * provider under its 'screen' name.
     */
    @Navigator.Name("screen")
    class ScreenNavigator : Navigator<NavDestination>() {
        override fun createDestination() = NavDestination(this)
    }

    private val scheduler = TestScheduler()
    private val screens = mutableListOf<String>()
    private lateinit var activity: ComponentActivity
    private lateinit var manager: ComposeScreenManager

    @Before
    fun start() {
        // This is set before the manager is created, so the manager's computation-scheduler work
        // waits until settle advances time.
        RxJavaPlugins.setComputationSchedulerHandler { scheduler }
        // Every test starts with the design-partner flag off; only the drawer test turns it on.
        PlatformStateManager.setComposeDesignPartner(false)
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        manager = PendoInternal.createScreenManager(Pendo.PendoOptions()) as ComposeScreenManager
        // Subscribing before initialize and start means no emission is missed.
        manager.screenChanges().subscribe { screens.add(it) }
        manager.initialize()
        manager.onActivityResumed(activity)
        settle()
        assertEquals(listOf<String>(), screens)
        manager.start()
        settle()
    }

    @After
    fun reset() = RxJavaPlugins.reset()

    private fun settle() {
        // Main-looper callbacks run first, then one second of scheduler time passes, so work
        // queued on either side is flushed.
        shadowOf(Looper.getMainLooper()).idle()
        scheduler.advanceTimeBy(1, TimeUnit.SECONDS)
    }

    private fun navigate(): NavHostController = NavHostController(activity).apply {
        setLifecycleOwner(activity)
        navigatorProvider.addNavigator(ScreenNavigator())
        val screen = navigatorProvider.getNavigator<ScreenNavigator>("screen")
        // 'navigation' is the graph navigator that the controller's provider already holds. home
        // is the start route, so attaching the controller reports home.
        graph = NavGraph(navigatorProvider.getNavigator<NavGraphNavigator>("navigation")).apply {
            listOf("home", "details").forEach { addDestination(screen.createDestination().apply { route = it }) }
            setStartDestination("home")
        }
        manager.setNavController(this)
        settle()
    }

    @Test
    fun startReportsTheActivityScreen() {
        assertEquals(listOf("ComponentActivity"), screens)
        assertTrue(ComposeSupport.composeSession)
        assertEquals("ComponentActivity", manager.getScreenName())
    }

    @Test
    fun visibleEntriesOfAnotherRouteEmitOneScreenChange() {
        val nav = navigate()
        assertEquals("home", manager.getScreenName())
        val home = nav.currentBackStackEntry!!
        nav.navigate("details") // its visible entries reach the manager only when the main looper runs
        // The manager gets an empty list, then the home entry; neither is a new route. Because
        // only scheduler time advances and the main looper does not run, the controller's own
        // update for details has not arrived yet, so nothing is emitted.
        for (entries in listOf(listOf<NavBackStackEntry>(), listOf(home))) {
            manager.onVisibleEntriesChanged(entries)
            scheduler.advanceTimeBy(1, TimeUnit.SECONDS)
        }
        assertEquals(listOf("ComponentActivity", "home"), screens)
        manager.onVisibleEntriesChanged(listOf(nav.currentBackStackEntry!!))
        settle()
        assertEquals(listOf("ComponentActivity", "home", "details"), screens)
    }

    @Test
    fun drawerAndSheetRefreshOnlyForADesignPartner() {
        navigate()
        ComposeStateForwarder.forwardState(DrawerState(true))
        settle()
        assertEquals("home", manager.getScreenName())

        PlatformStateManager.setComposeDesignPartner(true)
        // With the flag on, an open drawer and then a visible sheet each add one segment to the
        // reported name; the plain string emits nothing.
        for (state in listOf(DrawerState(true), SheetState(true), "unsupported")) {
            ComposeStateForwarder.forwardState(state)
            settle()
        }
        assertEquals(listOf("ComponentActivity", "home", "ComponentActivity/home/drawer", "ComponentActivity/home/drawer/sheet"), screens)
    }
}

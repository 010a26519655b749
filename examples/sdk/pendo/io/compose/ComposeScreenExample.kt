/*
 * Drives the SDK's screen manager under Robolectric the way an app would, and prints each input
 * and every screen change it emits. The Compose design-partner flag is set before the manager is
 * created. The test subscribes to screenChanges before any lifecycle call. It then resumes a real
 * activity, hands over a two-destination nav controller, navigates, and forwards drawer and sheet
 * states. settle runs after every input, so the manager's delayed work is handled before the next
 * input arrives.
 */
package sdk.pendo.io.compose

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material.DrawerState
import androidx.compose.material3.SheetState
import androidx.navigation.NavDestination
import androidx.navigation.NavGraph
import androidx.navigation.NavGraphNavigator
import androidx.navigation.NavHostController
import androidx.navigation.Navigator
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sdk.pendo.io.Pendo
import sdk.pendo.io.PendoInternal
import sdk.pendo.io.sdk.react.PlatformStateManager

/** Example: plays the app hosting the SDK's screen manager and prints each input and screen change. */
@RunWith(RobolectricTestRunner::class)
class ComposeScreenExample {
    /**
     * The name "screen" is the key that getNavigator looks up below; the destinations this
     * navigator creates carry nothing but the route given to them.
     */
    @Navigator.Name("screen")
    class ScreenNavigator : Navigator<NavDestination>() {
        override fun createDestination() = NavDestination(this)
    }

    /** Runs the main looper, then waits out the manager's 300 ms debounce and throttle. */
    private fun settle() {
        // The first idle runs work already queued on the main thread. The real sleep lets time
        // pass. The second idle runs whatever was posted back to the main looper in the meantime.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(800)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun run() {
        println("input: PlatformStateManager.setComposeDesignPartner(true)")
        PlatformStateManager.setComposeDesignPartner(true)
        println("input: PendoInternal.createScreenManager(PendoOptions())")
        PendoInternal.createScreenManager(Pendo.PendoOptions())
        // getScreenManager is nullable, so the test fails here with a NullPointerException if
        // createScreenManager left no manager.
        val manager = PendoInternal.getScreenManager()!!
        manager.screenChanges().subscribe { println("screen change: $it") }
        println("input: initialize(), onActivityResumed(activity), start()")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        manager.initialize()
        manager.onActivityResumed(activity)
        manager.start()
        settle()

        println("input: setNavController(graph home -> details, start home)")
        // NavHostController registers the "navigation" graph navigator by itself, which is why
        // only ScreenNavigator is added. The lifecycle owner and navigators are set before the
        // graph, which is built from them.
        val nav = NavHostController(activity).apply {
            setLifecycleOwner(activity)
            navigatorProvider.addNavigator(ScreenNavigator())
            val screen = navigatorProvider.getNavigator<ScreenNavigator>("screen")
            graph = NavGraph(navigatorProvider.getNavigator<NavGraphNavigator>("navigation")).apply {
                listOf("home", "details").forEach { addDestination(screen.createDestination().apply { route = it }) }
                setStartDestination("home")
            }
        }
        (manager as ComposeScreenManager).setNavController(nav)
        settle()
        println("input: navigate(\"details\")")
        nav.navigate("details")
        settle()
        val states = listOf("DrawerState(open)" to DrawerState(true), "material3 SheetState(visible)" to SheetState(true),
            "DrawerState(closed)" to DrawerState(false))
        // Each pair keeps a printable label next to its state, and settle follows every forward,
        // so each state's effect is printed before the next state is sent.
        for ((text, state) in states) {
            println("input: ComposeStateForwarder.forwardState($text)")
            ComposeStateForwarder.forwardState(state)
            settle()
        }
        // Read after the last settle, so it reflects every navigation and forwarded state above.
        println("screen name: " + manager.getScreenName())
    }
}

/*
 * Builds a slash-joined screen name and records the route it used, which BaseScreenManager reads
 * back.
 */
package sdk.pendo.io.screenmanager

/**
 * Joins a screen's parts with "/": the screen data, the route, then "drawer" and "sheet" when open.
 */
class ScreenNameFormatter {
    /** The route of the last name formatted, null when none was. */
    var lastRoute: String? = null

    fun format(route: String?, drawerOpen: Boolean, sheetVisible: Boolean, screenData: String?): String {
        lastRoute = route
        // Null parts and false states are skipped: format("home", true, false, "Main") gives
        // "Main/home/drawer".
        return listOfNotNull(screenData, route, "drawer".takeIf { drawerOpen }, "sheet".takeIf { sheetVisible })
            .joinToString("/")
    }
}

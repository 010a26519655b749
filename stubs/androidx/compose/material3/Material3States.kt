// Stand-in for androidx.compose.material3's DrawerState and SheetState (not served): plain holders
// of the state that the screen manager reads.
package androidx.compose.material3

class DrawerState(val isOpen: Boolean)

class SheetState(val isVisible: Boolean)

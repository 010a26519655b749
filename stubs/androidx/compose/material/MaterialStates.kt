// Stand-in for androidx.compose.material's DrawerState and ModalBottomSheetState (not served):
// plain holders of the state that the screen manager reads.
package androidx.compose.material

class DrawerState(val isOpen: Boolean)

class ModalBottomSheetState(val isVisible: Boolean)

/*
 * A no-argument callback that closes the goto dialog by setting its shared state to null.
 */
package eu.jalnotro.smart_radio_telescope.ui.skyview

import androidx.compose.runtime.MutableState

/** Closes the goto dialog. */
internal class DismissGotoDialogAction(
    private val showGotoDialog: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        showGotoDialog.value = null
    }
}

package eu.jalnotro.smart_radio_telescope.ui.skyview

import androidx.compose.runtime.MutableState
import eu.jalnotro.smart_radio_telescope.viewmodel.TelescopeViewModel
import eu.jalnotro.smart_radio_telescope.viewmodel.gotoStar

/** Slews the mount to star [hr] and closes the goto dialog. */
internal class GotoStarAction(
    private val vm: TelescopeViewModel,
    private val hr: Int,
    private val showGotoDialog: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        vm.gotoStar(hr)
        // The dialog is closed only after the slew request is issued.
        showGotoDialog.value = null
    }
}

package eu.jalnotro.smart_radio_telescope.viewmodel

/**
 * Forwards a jog response to [TelescopeViewModel.applyJogResponse].
 */
class JogResponseHandler(private val viewModel: TelescopeViewModel) : (String) -> Unit {
    /**
     * Lets the view model serve as a plain (String) -> Unit callback.
     */
    override fun invoke(response: String) = viewModel.applyJogResponse(response)
}

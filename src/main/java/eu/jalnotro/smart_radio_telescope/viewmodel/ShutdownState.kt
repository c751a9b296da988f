package eu.jalnotro.smart_radio_telescope.viewmodel

/** State of the last shutdown request, for UI feedback. */
sealed class ShutdownState {
    /** No shutdown triggered this session. */
    object Idle : ShutdownState()
    /** Shutdown request is currently in flight. */
    object Sending : ShutdownState()
    /** Shutdown request succeeded. */
    data class Done(val message: String) : ShutdownState()
    /** Shutdown request failed. */
    data class Failed(val message: String) : ShutdownState()
}

/*
 * Screen states of the shutdown action; ShutdownOutcome.of turns the Pi's answer into Done or
 * Failed with display text.
 */
package eu.jalnotro.smart_radio_telescope.shutdown

/** Zustand der Herunterfahr-Aktion als Bildschirm-Grundlage. */
sealed class ShutdownState {
    object Idle : ShutdownState()
    object Sending : ShutdownState()
    data class Done(val message: String) : ShutdownState()
    /**
     * Also used when no answer arrived, since the Pi may have shut down anyway.
     */
    data class Failed(val message: String) : ShutdownState()
}

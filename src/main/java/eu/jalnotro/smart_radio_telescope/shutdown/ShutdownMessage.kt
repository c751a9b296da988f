package eu.jalnotro.smart_radio_telescope.shutdown

import eu.jalnotro.smart_radio_telescope.model.ShutdownResult

/**
 * The message shown to the operator after a "power off the control Pi" attempt.
 *
 * The wording carries two things the operator must know:
 *
 *  1. Shutdown is one-way from the dashboard — getting the Pi back needs physical access.
 *  2. The Pico keeps running independently of the Pi, so when the mount stop was not
 *     confirmed the dish has to be checked.
 */
object ShutdownMessage {

    /** Shown when the command was accepted and the Pi is powering down. */
    const val OK = "The Pi is shutting down. Turning it back on needs physical access."

    /** Shown when the shutdown failed and the server gave no error message. */
    const val FAILED = "The Pi could not be shut down."

    /** Appended whenever the mount-stop step could not be confirmed. */
    const val MOUNT_CAVEAT =
        "Warning: the controller did not confirm that the mount was stopped. " +
            "The Pico keeps running independently of the Pi — go check the dish."

    /**
     * The operator-facing message for a server [ShutdownResult]. Always returns a non-null string.
     */
    fun forResult(r: ShutdownResult): String {
        // The caveat is left off only when both the mount stop and the sleep were confirmed. If
        // either is false it is added, even when ok is true.
        val shutDown = r.stopped && r.slept
        // A server error message replaces FAILED when one is present. On success any error text is
        // ignored.
        val base = if (r.ok) OK else (r.error ?: FAILED)
        return if (shutDown) base else "$base\n\n$MOUNT_CAVEAT"
    }
}

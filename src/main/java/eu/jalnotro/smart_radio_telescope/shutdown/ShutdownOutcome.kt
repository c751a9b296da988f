package eu.jalnotro.smart_radio_telescope.shutdown

import com.google.gson.Gson

import eu.jalnotro.smart_radio_telescope.model.ShutdownResult
import eu.jalnotro.smart_radio_telescope.network.ApiException

/**
 * Gedeutete Antwort des Pi auf den Herunterfahr-Befehl — pur, ohne Netzwerk, damit die
 * Interpretation mit [ShutdownMessage] testbar bleibt.
 *
 * Eine ausbleibende Antwort ist mehrdeutig: sie kann verloren gegangen sein, weil der Pi
 * gerade herunterfährt, oder der Pi läuft noch. Der Pico läuft ohnehin unabhängig vom Pi
 * weiter, daher verweisen die Fehlermeldungen immer auf die Schüssel.
 */
object ShutdownOutcome {

    private val gson = Gson()

    fun of(result: Result<String>): ShutdownState =
        result.fold(
            onSuccess = { json ->
                val parsed = runCatching { gson.fromJson(json, ShutdownResult::class.java) }.getOrNull()
                when {
                    // Any parse failure becomes null here, so a garbled body is reported as a
                    // failure, never as Done.
                    parsed == null -> ShutdownState.Failed("Unintelligible response from the Pi. It is probably still running.")
                    // Only ok=true counts as Done. Both outcomes take their wording from
                    // ShutdownMessage, so the text lives in one place.
                    parsed.ok -> ShutdownState.Done(ShutdownMessage.forResult(parsed))
                    else -> ShutdownState.Failed(ShutdownMessage.forResult(parsed))
                }
            },
            onFailure = { error ->
                if (error is ApiException) {
                    // An ApiException means the backend did answer, so the Pi is likely still up.
                    // The mount stop is unconfirmed, hence the warning about the dish.
                    ShutdownState.Failed(
                        "The Pi could not be shut down. The backend answered: ${error.reason}.\n\n" +
                            // Nicht so tun, als sei die Montierung damit schon gestoppt.
                            ShutdownMessage.MOUNT_CAVEAT,
                    )
                } else {
                    // Any other error means no answer at all, which the class doc explains is
                    // ambiguous.
                    ShutdownState.Failed(
                        "The Pi did not answer: ${error.message ?: "unknown error"}.\n\n" +
                            // Der Ausgang wird bewusst als unklar gemeldet.
                            "Unclear whether it shut down — the answer may also have been lost " +
                            "BECAUSE it was shutting down. Check whether the Pi is still up and " +
                            "whether the dish has stopped.",
                    )
                }
            },
        )
}

package eu.jalnotro.smart_radio_telescope.signal

import eu.jalnotro.smart_radio_telescope.model.TelescopeStatus

/**
 * Eine gemessene Signalstärke für den Spektrumverlauf.
 *
 * Führt [seq] mit, damit dieselbe Messung aus mehreren Statusmeldungen nur einmal in den
 * Verlauf eingeht.
 */
data class SignalReading(val percent: Double, val seq: Long) {

    companion object {

        /**
         * Die neue Messung in [st], falls es eine ist; sonst null.
         */
        fun from(st: TelescopeStatus, lastSeq: Long?): SignalReading? {
            // Without a sequence number a reading cannot be deduplicated, so it is not recorded.
            val seq = st.signalSeq ?: return null
            // Gleiche Folgenummer: keine neue Messung.
            if (lastSeq != null && seq == lastSeq) {
                return null
            }
            val percent = st.signalPct ?: return null
            // NaN and infinite values are dropped so they never enter the history.
            if (!percent.isFinite()) {
                return null
            }
            return SignalReading(percent = percent, seq = seq)
        }
    }
}

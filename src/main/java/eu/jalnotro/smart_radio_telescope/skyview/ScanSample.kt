package eu.jalnotro.smart_radio_telescope.skyview

import eu.jalnotro.smart_radio_telescope.model.TelescopeStatus

// One returned (az, el, strength) sample.
data class ScanSample(val az: Double, val el: Double, val pct: Double, val seq: Long) {
  /**
   * cursor is the lastSeq for the next call and may be null.
   */
  data class Batch(val samples: List<ScanSample>, val cursor: Long?)
  companion object {
    /** A sample from a status frame's signal* fields when its seq differs
     *  from [lastSeq]. null when there is no new signal this frame. */
    fun from(st: TelescopeStatus, lastSeq: Long?): ScanSample? {
      val seq = st.signalSeq ?: return null
      // A repeated seq is the same sample again, so it is skipped.
      if (lastSeq != null && seq == lastSeq) return null
      // A frame missing any signal field yields no sample rather than a default.
      val pct = st.signalPct ?: return null
      val az = st.signalAz ?: return null
      val el = st.signalEl ?: return null
      return ScanSample(az, el, pct, seq)
    }

    /**
     * Every new sample a status frame carries in `TelescopeStatus.signalSamples`,
     * plus the cursor the caller should advance to. When the frame has no
     * sample list, falls back to the single-sample [from].
     */
    fun fromFrame(st: TelescopeStatus, lastSeq: Long?): Batch {
      val ledger = st.signalSamples
      if (ledger == null) {
        val one = from(st, lastSeq)   // fallback: single latest sample
        // With no new sample, the cursor stays where it was.
        return Batch(listOfNotNull(one), one?.seq ?: lastSeq)
      }
      // This is null for an empty ledger.
      val maxSeq = ledger.maxOfOrNull { it.seq }
      // The ledger continues the caller's cursor unless the frame's signalSeq
      // (or, without it, the ledger's own max) has fallen behind it.
      val ledgerAligned = st.signalSeq?.let { lastSeq == null || it >= lastSeq }
                          ?: (lastSeq == null || maxSeq == null || maxSeq >= lastSeq)
      // Aligned: keep only samples past the cursor; otherwise take them all.
      val floorSeq = if (ledgerAligned && lastSeq != null) lastSeq else Long.MIN_VALUE
      // With Long.MIN_VALUE as the floor, every ledger sample passes.
      val fresh = ledger.filter { it.seq > floorSeq }
      val samples = fresh.mapNotNull { s ->
        val az = s.az; val el = s.el
        // Samples without a position are dropped, but their seq still counts toward the cursor.
        if (az != null && el != null) ScanSample(az, el, s.pct, s.seq) else null
      }
      // A sequence that fell behind the cursor restarts it at the ledger's max.
      val newCursor = when {
        ledgerAligned && maxSeq == null -> lastSeq   // empty ledger
        // maxOf stops the cursor moving back: with lastSeq 10 and a ledger max of 8, it stays 10.
        ledgerAligned -> if (lastSeq == null) maxSeq else maxOf(maxSeq!!, lastSeq)
        else -> maxSeq
      }
      return Batch(samples, newCursor)
    }
  }
}

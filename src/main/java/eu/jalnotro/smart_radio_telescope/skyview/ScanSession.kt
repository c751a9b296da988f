package eu.jalnotro.smart_radio_telescope.skyview

import eu.jalnotro.smart_radio_telescope.model.TelescopeStatus
import eu.jalnotro.smart_radio_telescope.network.ApiError
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Map-scan session orchestrator.
 *
 * Everything the session needs from its owner is injected: the [commands] runner (all frames go
 * through it, one at a time, on [io]), the [scope] it stops itself on, the [onFailure] status
 * sink and the optional confirm-timeout override ([stopConfirmMs]).
 *
 * If an acknowledged STOP is not followed by the scan's end within [stopConfirmMs], the session
 * ends itself as "Scan aborted (unconfirmed)".
 */
class ScanSession(
    private val scope: CoroutineScope,
    private val commands: ScanCommands,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val onFailure: (String, Throwable) -> Unit = { _, _ -> },
    internal val stopConfirmMs: Long = STOP_CONFIRM_MS,
) {
    private val lock = Any()

    private val _region = MutableStateFlow<ScanRegion?>(null)
    val region: StateFlow<ScanRegion?> = _region.asStateFlow()

    private val _grid = MutableStateFlow<ScanGrid?>(null)
    val grid: StateFlow<ScanGrid?> = _grid.asStateFlow()

    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active.asStateFlow()

    private val _statusText = MutableStateFlow("")
    val statusText: StateFlow<String> = _statusText.asStateFlow()

    private val _meta = MutableStateFlow<ScanMeta?>(null)
    val meta: StateFlow<ScanMeta?> = _meta.asStateFlow()

    /** Bumped whenever new samples land in the grid. */
    private val _tick = MutableStateFlow(0L)
    val tick: StateFlow<Long> = _tick.asStateFlow()

    /** Commands run strictly one after another, in the order they were queued. */
    private val queue = Channel<() -> Unit>(Channel.UNLIMITED)

    // Bumped whenever a session ends or is stopped, so a queued SCAN from an older session is dropped.
    private var generation: Int = 0
    private var scanQueued: Boolean = false
    private var ratesForced: Boolean = false
    private var adcRestoreHz: Int? = null

    // Confirm timeout armed by an acknowledged STOP. Cleared when the session ends.
    private var stopTimer: Job? = null

    // Dedup cursors: a persistent lastEvent recurs every poll and would otherwise be handled again.
    private var lastEventSeq: Long? = null
    private var lastSignalSeq: Long? = null

    init {
        scope.launch(io) {
            // A single consumer runs queued commands one at a time on io, in send order.
            for (command in queue) command()
        }
    }

    private fun enqueue(command: () -> Unit) {
        // The channel is unlimited, so trySend never suspends and can be called while holding the
        // lock.
        queue.trySend(command)
    }

    /** The region can only be changed while no scan is running. */
    fun setRegion(r: ScanRegion?) {
        synchronized(lock) {
            if (!_active.value) _region.value = r
        }
    }

    fun start(sweep: SweepAxis, pattern: String, speed: Double, rows: Int, status: TelescopeStatus) {
        synchronized(lock) {
            val r = _region.value
            val blocker = startBlocker(r, status, _active.value)
            if (blocker != null) {
                _statusText.value = blocker
                return
            }
            // startBlocker returns non-null for a null region, so this only smart-casts r.
            r!!
            // Seed the cursors from the status that started the scan, so an event or sample
            // already present, such as an earlier "scan_done", is not applied to the new session.
            lastEventSeq = status.eventSeq
            lastSignalSeq = status.signalSeq
            _grid.value = ScanGrid(r, sweep, rows)
            _meta.value = ScanMeta(pattern, speed, System.currentTimeMillis())
            _active.value = true
            _statusText.value = "Scanning — $sweep sweep, $rows rows"
            // Rate commands are queued before the SCAN, so the single consumer sends them first.
            forceRates(ScanRate.needed(r, sweep, speed, rows), status.adcRateHz)
            val gen = ++generation
            val params = r.toScanParams(sweep, pattern, speed, rows)
            scanQueued = true
            enqueue {
                val proceed = synchronized(lock) {
                    // A stop, end, abandon or rejection since queuing bumps the generation, so
                    // this SCAN belongs to a finished session and is skipped without reaching the
                    // scanner.
                    if (gen == generation) {
                        scanQueued = false
                        true
                    } else {
                        false
                    }
                }
                if (!proceed) return@enqueue
                commands.scan(params).onFailure { e ->
                    val report = synchronized(lock) {
                        // A stop or end that landed while SCAN was in flight wins, and the
                        // rejection is then neither shown nor reported.
                        if (gen == generation && _active.value) {
                            _statusText.value = "Scan rejected: ${ApiError.describe(e)}"
                            _grid.value = null
                            _active.value = false
                            generation++
                            restoreRates()
                            true
                        } else {
                            false
                        }
                    }
                    if (report) this@ScanSession.onFailure("Scan rejected", e)
                }
            }
        }
    }

    fun stop() {
        val wasQueued = synchronized(lock) {
            generation++
            val queued = scanQueued
            scanQueued = false
            queued
        }
        // The SCAN never left the queue, so there is nothing on the scanner to wait for.
        if (wasQueued) end("Scan aborted")
        scope.launch(io) {
            commands.stop()
                .onSuccess {
                    synchronized(lock) {
                        // A repeated STOP neither re-arms nor restarts a running timer.
                        if (_active.value && stopTimer == null) {
                            stopTimer = scope.launch {
                                delay(stopConfirmMs)
                                // end is a no-op if the scanner's own event already ended the
                                // session.
                                end("Scan aborted (unconfirmed)")
                            }
                        }
                    }
                }
                .onFailure { e -> this@ScanSession.onFailure("STOP FAILED", e) }
        }
    }

    /** The link dropped: the session ends without restoring rates, as nothing can be sent. */
    fun abandon() {
        synchronized(lock) {
            // Cursors are cleared even when idle, so the first status after the link returns is
            // read fresh.
            lastEventSeq = null
            lastSignalSeq = null
            if (!_active.value) return
            generation++
            scanQueued = false
            // Cleared without queuing a restore, so a later end cannot send rate commands.
            ratesForced = false
            adcRestoreHz = null
            stopTimer?.cancel()
            stopTimer = null
            _statusText.value = CONNECTION_LOST
            _active.value = false
        }
    }

    fun clear() {
        synchronized(lock) {
            if (_active.value) return
            _grid.value = null
            _region.value = null
            _statusText.value = ""
        }
    }

    fun onStatus(st: TelescopeStatus) {
        synchronized(lock) {
            val seq = st.eventSeq
            // Events run before samples: a terminal event ends the session, and samples from the
            // same frame are then dropped.
            if (seq != null && seq != lastEventSeq) {
                lastEventSeq = seq
                onEventLocked(st.lastEvent)
            }
            val g = _grid.value
            if (!_active.value || g == null) return
            val batch = ScanSample.fromFrame(st, lastSignalSeq)
            // The cursor advances even when no sample changes the grid.
            lastSignalSeq = batch.cursor
            var changed = false
            for (s in batch.samples) {
                if (g.addSample(s.az, s.el, s.pct)) changed = true
            }
            if (changed) _tick.value = _tick.value + 1L
        }
    }

    fun onEvent(name: String) {
        synchronized(lock) {
            onEventLocked(name)
        }
    }

    private fun onEventLocked(name: String?) {
        if (!_active.value) return
        // A warning does not end the session; a terminal event in the same call overwrites this
        // text.
        warning(name)?.let { _statusText.value = it }
        endReason(name)?.let { end(it) }
    }

    internal fun end(reason: String) {
        synchronized(lock) {
            if (!_active.value) return
            // The generation bump drops a SCAN still waiting in the queue.
            generation++
            scanQueued = false
            _statusText.value = reason
            _active.value = false
            stopTimer?.cancel()
            stopTimer = null
            restoreRates()
        }
    }

    // Session-spanning rate override: the ADC rate only when the plan changes it, the position
    // rate always.
    private fun forceRates(adcHz: Int, currentHz: Int?) {
        ratesForced = true
        val plan = ScanRate.plan(adcHz, currentHz, FW_DEFAULT_ADC_HZ)
        adcRestoreHz = plan.restore
        // With no ADC value in the plan, no ADC command is queued.
        plan.set?.let { hz -> enqueue { commands.setAdcRate(hz) } }
        enqueue { commands.setPosRate(SCAN_POS_HZ) }
    }

    private fun restoreRates() {
        // Restores at most once per forced session, however many times the session ends.
        if (!ratesForced) return
        ratesForced = false
        adcRestoreHz?.let { hz -> enqueue { commands.setAdcRate(hz) } }
        adcRestoreHz = null
        enqueue { commands.setPosRate(RESTORE_POS_HZ) }
    }

    companion object {
        const val CONNECTION_LOST = "Connection lost — the scan's outcome is unknown"
        const val FW_DEFAULT_ADC_HZ = 1
        const val RESTORE_POS_HZ = 0
        const val SCAN_POS_HZ = 5
        const val STOP_CONFIRM_MS = 5000L

        /** The status line a terminal scanner event ends the session with, or null. */
        fun endReason(event: String?): String? = when (event) {
            "scan_done" -> "Scan complete"
            "scan_aborted" -> "Scan aborted"
            else -> null
        }

        fun warning(event: String?): String? {
            // Only an exact name matches: "limit_EL" gives "Endstop hit on EL …"; null is tested
            // as an empty string and matches nothing.
            val hit = Regex("""^limit_(AZ|EL|POL)$""").find(event ?: "") ?: return null
            return "Endstop hit on ${hit.groupValues[1]} — that axis is no longer homed."
        }

        /** Why a scan cannot start right now, or null when it can. */
        fun startBlocker(region: ScanRegion?, status: TelescopeStatus, active: Boolean): String? = when {
            active -> "A scan is already running."
            region == null || !region.hasArea -> "Draw a region on the sky first."
            // An unknown homed state blocks the scan as well.
            status.homed != true -> "Home the mount first (HOME)."
            else -> null
        }
    }
}

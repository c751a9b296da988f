/*
 * Holds everything the screens show and every command they send to the telescope controller. The
 * settings and the Milky Way flag come from the app's preferences store. connect starts one link
 * coroutine that polls status with 500 ms between polls. It feeds each frame to the signal window,
 * the scan session and the phone-site policy, and on the first good frame starts a child loop that
 * polls system info every 5 s. Commands run TelescopeApi calls on the IO dispatcher and fold
 * replies back into state flows. The connection counter and LinkWatch tie late results to the link
 * they belong to.
 */
package eu.jalnotro.smart_radio_telescope.viewmodel

import android.app.Application
import android.util.Log
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import eu.jalnotro.smart_radio_telescope.TelescopeApp
import eu.jalnotro.smart_radio_telescope.control.JogGate
import eu.jalnotro.smart_radio_telescope.control.JogVelocity
import eu.jalnotro.smart_radio_telescope.model.ConnectionState
import eu.jalnotro.smart_radio_telescope.model.SystemInfo
import eu.jalnotro.smart_radio_telescope.model.TelescopeStatus
import eu.jalnotro.smart_radio_telescope.network.ApiError
import eu.jalnotro.smart_radio_telescope.network.HostUrl
import eu.jalnotro.smart_radio_telescope.network.JogLimits
import eu.jalnotro.smart_radio_telescope.network.LinkWatch
import eu.jalnotro.smart_radio_telescope.network.Responses
import eu.jalnotro.smart_radio_telescope.network.SiteSource
import eu.jalnotro.smart_radio_telescope.network.StatusJson
import eu.jalnotro.smart_radio_telescope.network.TelescopeApi
import eu.jalnotro.smart_radio_telescope.shutdown.ShutdownOutcome
import eu.jalnotro.smart_radio_telescope.shutdown.ShutdownState
import eu.jalnotro.smart_radio_telescope.signal.SignalMath
import eu.jalnotro.smart_radio_telescope.signal.SignalReading
import eu.jalnotro.smart_radio_telescope.signal.SignalSample
import eu.jalnotro.smart_radio_telescope.site.PhoneLocation
import eu.jalnotro.smart_radio_telescope.site.SitePolicy
import eu.jalnotro.smart_radio_telescope.skyview.ScanCommands
import eu.jalnotro.smart_radio_telescope.skyview.ScanGrid
import eu.jalnotro.smart_radio_telescope.skyview.ScanParams
import eu.jalnotro.smart_radio_telescope.skyview.ScanRegion
import eu.jalnotro.smart_radio_telescope.skyview.ScanSession
import eu.jalnotro.smart_radio_telescope.skyview.SweepAxis
import eu.jalnotro.smart_radio_telescope.system.SystemHistory
import eu.jalnotro.smart_radio_telescope.system.SystemPoll
import eu.jalnotro.smart_radio_telescope.system.SystemSample
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The app's one view model: the settings, the link to the controller and everything it
 * reports, and the commands the screens send. Network calls run on [Dispatchers.IO]; state is
 * updated on the main thread.
 */
class TelescopeViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The stored preferences: controller host, the site latitude and longitude that RA/Dec gotos
     * send, and the step the jog buttons move by.
     */
    data class Settings(val host: String, val lat: Double, val lon: Double, val jogDeg: Double)

    /**
     * Requires the Application to be TelescopeApp; the cast throws otherwise.
     */
    private val store = (application as TelescopeApp).settingsStore

    /** Made on the first settings emission and re-pointed on each later one ([SettingsCollector]). */
    lateinit var api: TelescopeApi

    /**
     * Started eagerly, so the store is read, and the api prepared through SettingsCollector, as
     * soon as the view model exists. Until the first emission, the screens see these defaults.
     */
    val settings: StateFlow<Settings> = SettingsFlow(store.data)
        .onEach { SettingsCollector(this).emit(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, Settings("srt.local", 51.0, 7.0, 1.0))

    val milkyWayVisible: StateFlow<Boolean> =
        MilkyWayFlow(store.data).stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val connectionState: StateFlow<ConnectionState> = _connectionState

    private val _status = MutableStateFlow(TelescopeStatus())
    val status: StateFlow<TelescopeStatus> = _status

    private val _signal = MutableStateFlow<List<SignalSample>>(emptyList())
    val signal: StateFlow<List<SignalSample>> = _signal
    /**
     * Null until the first reading. It is handed back to SignalReading.from with each frame and
     * replaced by each reading's seq.
     */
    private var lastSignalSeq: Long? = null

    private val _adcRateHz = MutableStateFlow<Int?>(null)
    val adcRateHz: StateFlow<Int?> = _adcRateHz

    private val _systemInfo = MutableStateFlow<SystemInfo?>(null)
    val systemInfo: StateFlow<SystemInfo?> = _systemInfo
    private val _systemHistory = MutableStateFlow<List<SystemSample>>(emptyList())
    val systemHistory: StateFlow<List<SystemSample>> = _systemHistory
    /**
     * Starts true, so nothing is dimmed before the first system poll.
     */
    private val _systemPollOk = MutableStateFlow(true)
    val systemPollOk: StateFlow<Boolean> = _systemPollOk

    private val _targetAz = MutableStateFlow<Double?>(null)
    val targetAz: StateFlow<Double?> = _targetAz
    private val _targetEl = MutableStateFlow<Double?>(null)
    val targetEl: StateFlow<Double?> = _targetEl

    private val _jogLimits = MutableStateFlow(JogLimits(az = false, el = false))
    val jogLimits: StateFlow<JogLimits> = _jogLimits
    private val jogGate = JogGate()
    private val jogReplies = JogResponseHandler(this)

    /**
     * Scan sequencing lives in ScanSession; this adapter only forwards its commands. Each call
     * reads api when it runs, so an api that was re-pointed is used.
     */
    private val scan = ScanSession(viewModelScope, object : ScanCommands {
        override fun scan(p: ScanParams) =
            api.scan(p.sweep, p.pattern, p.s0, p.s1, p.t0, p.t1, p.speed, p.rows)
        override fun stop() = api.stop()
        override fun setAdcRate(hz: Int) = api.setAdcRate(hz)
        override fun setPosRate(hz: Int) = api.setPosRate(hz)
    })
    val scanRegion: StateFlow<ScanRegion?> = scan.region
    val scanGrid: StateFlow<ScanGrid?> = scan.grid
    val scanActive: StateFlow<Boolean> = scan.active
    val scanStatus: StateFlow<String> = scan.statusText
    val scanTick: StateFlow<Long> = scan.tick

    private val _shutdownState = MutableStateFlow<ShutdownState>(ShutdownState.Idle)
    val shutdownState: StateFlow<ShutdownState> = _shutdownState

    private val _phoneSiteRequest =
        MutableStateFlow<SitePolicy.PhoneSiteRequest>(SitePolicy.PhoneSiteRequest.Idle)
    val phoneSiteRequest: StateFlow<SitePolicy.PhoneSiteRequest> = _phoneSiteRequest
    /**
     * Reset on every connect, then carried forward from each SitePolicy.onFrame result.
     */
    private var askedThisConnection = false
    /**
     * Counts connect calls. Phone-site requests carry this number, so a fix that arrives after a
     * reconnect is dropped by phoneSiteResult.
     */
    private var connection = 0

    private var link: Job? = null
    private var linkWatch = LinkWatch()

    // ── connection ───────────────────────────────────────────────────────────

    /** Stores [input] as the host and polls the controller there until the link drops. */
    fun connect(input: String) {
        val url = HostUrl.parse(input)
        // Bad input only reports the error. Any running link is left untouched, because closeLink
        // comes after this check.
        if (url == null) {
            _connectionState.value = ConnectionState.Error("Not a valid host: \"${input.trim()}\"")
            return
        }
        // The old LinkWatch is marked closed-by-us before the job is cancelled and before
        // linkWatch is replaced. The mark therefore lands on the watch the old loop captured.
        closeLink()
        val watch = LinkWatch().also { linkWatch = it }
        connection++
        askedThisConnection = false
        _connectionState.value = ConnectionState.Connecting
        link = viewModelScope.launch {
            // The parsed host is stored before any poll, so even an unreachable host is
            // remembered.
            store.edit { it.persistHost(url.host) }
            // The api must point at this host before the first poll.
            SettingsCollector(this@TelescopeViewModel).emit(SettingsFlow(store.data).first())
            while (true) {
                // Each poll runs on IO. A failed request and a body StatusJson cannot parse both
                // end the loop below.
                val result = withContext(Dispatchers.IO) { api.getStatus() }
                val st = result.getOrNull()?.let { StatusJson.parse(it) }
                if (st == null) {
                    val why = result.exceptionOrNull()?.let { ApiError.describe(it) } ?: "unreadable status"
                    // Failing while still Connecting means the very first poll failed. A later
                    // failure is reported, and the scan abandoned, only when the watch allows it.
                    // Either way the coroutine returns and polling stops.
                    if (_connectionState.value is ConnectionState.Connecting) {
                        _connectionState.value = ConnectionState.Error("Cannot reach ${url.host}: $why")
                    } else if (watch.shouldReport()) {
                        scan.abandon()
                        _connectionState.value = ConnectionState.Error("Connection lost: $why")
                    }
                    return@launch
                }
                // Only the first good frame switches to Connected and starts the system poll. That
                // poll is a child of this link job, so cancelling the link stops it too.
                if (_connectionState.value !is ConnectionState.Connected) {
                    _connectionState.value = ConnectionState.Connected(url.host)
                    launch { pollSystem() }
                }
                onStatus(st)
                pause(STATUS_POLL_MS)
            }
        }
    }

    fun disconnect() {
        closeLink()
        // Abandoning the scan here too keeps a running scan from outliving a link the user closed.
        scan.abandon()
        _connectionState.value = ConnectionState.Disconnected
    }

    private fun closeLink() {
        linkWatch.closeByUs()
        link?.cancel()
    }

    private fun onStatus(st: TelescopeStatus) {
        _status.value = st
        _adcRateHz.value = st.adcRateHz
        // A sample is added only when from returns a reading for this frame. The sample is stamped
        // with wall-clock time, and the window is trimmed relative to that same time.
        SignalReading.from(st, lastSignalSeq)?.let { reading ->
            lastSignalSeq = reading.seq
            val now = System.currentTimeMillis()
            _signal.value = SignalMath.trimWindow(_signal.value + SignalSample(now, reading.percent), now)
        }
        scan.onStatus(st)
        // Each frame passes the controller's reported site source to the policy. The result
        // replaces both the asked flag and the request state.
        val frame = SitePolicy.onFrame(st.site?.source, askedThisConnection, _phoneSiteRequest.value, connection)
        askedThisConnection = frame.askedThisConnection
        _phoneSiteRequest.value = frame.request
    }

    private suspend fun pollSystem() {
        while (true) {
            val result = withContext(Dispatchers.IO) { api.getSystem() }
            // The temperature comes from the latest status frame, not from the system reply.
            val poll = SystemPoll.of(result, _status.value.tempC, System.currentTimeMillis())
            // A failed poll keeps the last values on screen, dimmed, and leaves a gap in the charts.
            poll.info?.let { _systemInfo.value = it }
            _systemPollOk.value = poll.info != null
            // The history is trimmed against the new sample's own timestamp.
            _systemHistory.value = SystemHistory.trimWindow(_systemHistory.value + poll.sample, poll.sample.tMillis)
            pause(SYSTEM_POLL_MS)
        }
    }

    /** Waits on the IO threads' clock, which is real time even where the main looper's is not. */
    private suspend fun pause(ms: Long) = withContext(Dispatchers.IO) { delay(ms) }

    // ── commands ─────────────────────────────────────────────────────────────

    /** Runs [call] off the main thread and hands a successful reply to [onReply]. */
    internal fun send(call: () -> Result<String>, onReply: (String) -> Unit = {}) {
        // Failures are dropped silently: onReply runs only for a successful Result.
        viewModelScope.launch {
            withContext(Dispatchers.IO) { call() }.onSuccess(onReply)
        }
    }

    /** A goto: the reply's az/el become the target on the sky map. */
    internal fun slew(call: () -> Result<String>) = send(call) { body ->
        Responses.pointedAt(body)?.let { (az, el) ->
            _targetAz.value = az
            _targetEl.value = el
        }
    }

    fun stop() = send({ api.stop() })
    fun home() = send({ api.home() })
    fun homeAxis(axis: String) = send({ api.homeAxis(axis) })
    fun move(axis: String, degrees: Double) = send({ api.move(axis, degrees) })
    fun setAdcRate(hz: Int) = send({ api.setAdcRate(hz) })
    /**
     * slew rather than send, so the reply's pointing sets the target shown on the sky map.
     */
    fun goto(az: Double, el: Double, pol: Double) = slew { api.goto(az, el, pol) }

    /** [raHours] in hours, [decDeg] in degrees, pointed from the site in the settings. */
    fun gotoRaDec(raHours: Double, decDeg: Double) {
        val cur = settings.value
        // RA goes from hours to degrees at 15° per hour, so 13.4 h is sent as 201°. The site is
        // read once, when the call is made.
        slew { api.gotoRaDec(raHours * 15.0, decDeg, cur.lat, cur.lon) }
    }

    /** The joystick's target velocity; [JogGate] keeps one /jog in flight and sends the latest. */
    fun jog(v: JogVelocity) {
        // setTarget returns false while a sender loop already runs. That loop picks up the new
        // target from currentTarget, so at most one loop and one request exist at a time.
        if (!jogGate.setTarget(v)) return
        // Launched straight on IO, since api.jog is called directly in the loop.
        viewModelScope.launch(Dispatchers.IO) {
            while (true) {
                val sent = jogGate.currentTarget()
                // A failed request forces the gate idle, so the next setTarget starts a fresh
                // loop.
                if (api.jog(sent.azDps, sent.elDps).onSuccess(jogReplies).isFailure) {
                    jogGate.forceStop()
                    return@launch
                }
                // The loop ends only when the value just sent is still the target. A target set
                // meanwhile is sent next, so a release during a moving send is always followed by
                // the stop.
                if (jogGate.tryStop(sent)) return@launch
            }
        }
    }

    fun applyJogResponse(response: String) {
        _jogLimits.value = Responses.jogLimits(response)
    }

    // ── settings ─────────────────────────────────────────────────────────────

    fun saveSettings(host: String, lat: Double, lon: Double, jogDeg: Double) {
        // The store's next emission updates settings and, through SettingsCollector, the api.
        viewModelScope.launch { store.edit { it.saveSettings(host, lat, lon, jogDeg) } }
    }

    fun setMilkyWay(on: Boolean) {
        viewModelScope.launch { store.edit { it.setMilkyWay(on) } }
    }

    // ── scan ─────────────────────────────────────────────────────────────────

    fun setScanRegion(r: ScanRegion) = scan.setRegion(r)

    /**
     * The scan gets the latest status frame along with its parameters; speed widens to Double.
     */
    fun startScan(sweep: SweepAxis, pattern: String, speed: Float, rows: Int) =
        scan.start(sweep, pattern, speed.toDouble(), rows, _status.value)

    fun stopScan() = scan.stop()
    fun clearScan() = scan.clear()

    // ── shutdown ─────────────────────────────────────────────────────────────

    fun shutdownPi() {
        // Set before the launch, so the screen shows Sending at once. ShutdownOutcome then turns
        // the success or failure into the final state.
        _shutdownState.value = ShutdownState.Sending
        viewModelScope.launch {
            _shutdownState.value = ShutdownOutcome.of(withContext(Dispatchers.IO) { api.shutdown() })
        }
    }

    fun resetShutdownState() {
        _shutdownState.value = ShutdownState.Idle
    }

    // ── phone site ───────────────────────────────────────────────────────────

    /** Claims a wanted phone site request; false when there is none for this connection. */
    fun markPhoneSiteInFlight(): Boolean {
        // startPhoneSiteRequest yields the next state only if a request is wanted for this
        // connection number; otherwise nothing changes.
        val next = SitePolicy.startPhoneSiteRequest(_phoneSiteRequest.value, connection) ?: return false
        _phoneSiteRequest.value = next
        return true
    }

    fun takePhoneFix(connection: Int) {
        viewModelScope.launch {
            when (val fix = PhoneLocation.oneFix(getApplication())) {
                is PhoneLocation.FixOutcome.Fix -> phoneSiteResult(connection, fix, null)
                PhoneLocation.FixOutcome.TimedOut ->
                    phoneSiteResult(connection, null, SitePolicy.PhoneFixFailure.TIMEOUT)
                PhoneLocation.FixOutcome.NoProviderAvailable ->
                    phoneSiteResult(connection, null, SitePolicy.PhoneFixFailure.NO_PROVIDER)
            }
        }
    }

    /** Ends the request of [connection]: writes the [fix] to the controller as source phone. */
    fun phoneSiteResult(
        connection: Int,
        fix: PhoneLocation.FixOutcome.Fix?,
        failure: SitePolicy.PhoneFixFailure?,
    ) {
        // Only the request in flight for this same connection is ended. A result for an earlier
        // connection, or one after the request was reset, is ignored.
        if (_phoneSiteRequest.value != SitePolicy.PhoneSiteRequest.InFlight(connection)) return
        _phoneSiteRequest.value = SitePolicy.PhoneSiteRequest.Idle
        if (fix == null) {
            // A missing fix just ends the request, logging a line when a failure reason was given.
            failure?.let { Log.w(TAG, SitePolicy.phoneFixFailureLine(it)) }
            return
        }
        viewModelScope.launch {
            // Written with source PHONE. map { } drops the reply body, and only errors that
            // phoneWriteError keeps are logged.
            val written = withContext(Dispatchers.IO) { api.setSite(fix.lat, fix.lon, SiteSource.PHONE) }
            // Outranked by a better source is no error.
            SitePolicy.phoneWriteError(written.map { })?.let { Log.w(TAG, ApiError.describe(it)) }
        }
    }

    companion object {
        private const val TAG = "TelescopeViewModel"
        private const val STATUS_POLL_MS = 500L
        private const val SYSTEM_POLL_MS = 5_000L

        /**
         * Preference keys. Their names are what the store holds, so renaming one loses the value
         * already saved under it.
         */
        val KEY_HOST = stringPreferencesKey("host")
        val KEY_LAT = doublePreferencesKey("lat")
        val KEY_LON = doublePreferencesKey("lon")
        val KEY_JOG_DEG = doublePreferencesKey("jog_deg")
        val KEY_MILKY_WAY = booleanPreferencesKey("milky_way")
    }
}

// STAND-IN, not part of the app: a plain replacement for the telescope controller (the Raspberry
// Pi that commands the motor board), which cannot be had here. It serves the HTTP/JSON endpoints
// of network/TelescopeApi.kt on 127.0.0.1, keeps a simple simulated mount (pose moving towards
// its targets, homing, jog, ADC sampling, scans, events, the observing site) and computes every
// answer from that state. Tests start it with TelescopeStub.start(); alone:
//   mvn -q test-compile exec:java -Dexec.classpathScope=test \
//       -Dexec.mainClass=eu.jalnotro.smart_radio_telescope.stubs.TelescopeStubKt -Dexec.arguments=8080
package eu.jalnotro.smart_radio_telescope.stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sin

class TelescopeStub private constructor(private val server: HttpServer) {

    /** An HTTP error the controller answers with. */
    private class Refusal(val code: Int, val body: Map<String, Any?>) : Exception()

    private class Waypoint(val az: Double, val el: Double, val speed: Double)

    private val gson = Gson()
    private val lock = Any()
    private val startNs = System.nanoTime()
    private var lastNs = startNs

    // Pose (az, el, pol) and where each axis is headed.
    private val pos = doubleArrayOf(180.0, 30.0, 0.0)
    private val target = pos.copyOf()
    private val homed = booleanArrayOf(false, false, false)
    private val homing = booleanArrayOf(false, false, false)
    private var jogAz = 0.0
    private var jogEl = 0.0
    private var asleep = false
    private var tempC = 25.0

    private var adcHz = 1
    private var sinceSample = 0.0
    private var signalSeq = 0L
    private val samples = ArrayDeque<Map<String, Any>>()

    private var event: String? = null
    private var eventSeq = 0L
    private var scan: ArrayDeque<Waypoint>? = null

    private var tracking: DoubleArray? = null // ra, dec, lat, lon
    private var trackingName: String? = null
    private var stoppedReason: String? = null

    private var site = Site(52.52, 13.405, "fallback")

    /** The position-rate override the app asked for (0 = the controller's default). */
    @Volatile var posRateHz = 0
        private set

    /** Every request served, as "METHOD /path body", oldest first. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val port: Int get() = server.address.port
    val host: String get() = "127.0.0.1:$port"

    private data class Site(val lat: Double, val lon: Double, val source: String)

    fun stop() = server.stop(0)

    /** True for a request that was sent to [path]. */
    fun sent(path: String) = synchronized(requests) { requests.any { it.split(' ')[1] == path } }

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.readBytes().decodeToString()
        val path = ex.requestURI.path
        requests += "${ex.requestMethod} $path $body"
        var after: (() -> Unit)? = null
        val (code, reply) = try {
            val json: Map<*, *> = if (body.isBlank()) emptyMap<Any, Any>() else gson.fromJson(body, Map::class.java) ?: emptyMap<Any, Any>()
            synchronized(lock) {
                advance()
                200 to route(ex.requestMethod, path, json) { after = it }
            }
        } catch (r: Refusal) {
            r.code to r.body
        } catch (e: com.google.gson.JsonSyntaxException) {
            400 to mapOf("detail" to "body is not JSON")
        }
        val bytes = gson.toJson(reply).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
        after?.invoke()
    }

    private fun route(method: String, path: String, b: Map<*, *>, then: ((() -> Unit)) -> Unit): Map<String, Any?> {
        if (method == "GET") return when (path) {
            "/status" -> status()
            "/system" -> system()
            else -> throw Refusal(404, mapOf("error" to "not_found"))
        }
        fun num(key: String) = b[key] as? Double ?: throw Refusal(400, mapOf("detail" to "$key must be a number"))
        fun motors() { if (asleep) throw Refusal(409, mapOf("error" to "asleep")) }
        return when (path) {
            "/stop" -> {
                endScan("scan_aborted")
                jogAz = 0.0; jogEl = 0.0
                pos.copyInto(target)
                endTracking("stopped")
                mapOf("ok" to true)
            }
            "/home", "/home/az", "/home/el", "/home/pol" -> {
                motors()
                endTracking("home")
                val axes = if (path == "/home") listOf(0, 1, 2) else listOf(AXES.indexOf(path.substringAfterLast('/')))
                for (i in axes) { target[i] = HOME[i]; homing[i] = true; homed[i] = false }
                mapOf("ok" to true, "homing" to axes.map { AXES[it] })
            }
            "/goto" -> {
                motors()
                endTracking("goto")
                aim(num("az"), num("el"), num("pol"))
                mapOf("az" to target[0], "el" to target[1], "pol" to target[2])
            }
            "/goto/radec" -> {
                motors()
                val t = doubleArrayOf(num("ra_deg"), num("dec_deg"), num("lat"), num("lon"))
                val (az, el) = radecToAzel(t, System.currentTimeMillis())
                if (el < LIMITS[1].start) throw Refusal(409, mapOf("error" to "below_limit", "el" to el))
                endTracking("goto")
                tracking = t; trackingName = b["name"] as? String
                aim(az, el, target[2])
                mapOf("az" to az, "el" to el)
            }
            "/move" -> {
                motors()
                val i = AXES.indexOf(b["axis"] as? String)
                if (i < 0) throw Refusal(400, mapOf("detail" to "axis must be az, el or pol"))
                endTracking("move")
                target[i] = (target[i] + num("degrees")).coerceIn(LIMITS[i])
                mapOf("axis" to AXES[i], "target" to target[i])
            }
            "/jog" -> {
                motors()
                if (scan != null) throw Refusal(409, mapOf("error" to "scanning"))
                endTracking("jog")
                jogAz = num("az_dps"); jogEl = num("el_dps")
                if (jogAz == 0.0 && jogEl == 0.0) pos.copyInto(target)
                mapOf("az_at_limit" to atLimit(0), "el_at_limit" to atLimit(1))
            }
            "/adc_rate", "/pos_rate" -> {
                val hz = num("hz").toInt()
                if (path == "/adc_rate") {
                    if (hz !in 1..250) throw Refusal(400, mapOf("detail" to "hz must be 1..250"))
                    adcHz = hz
                } else {
                    if (hz < 0) throw Refusal(400, mapOf("detail" to "hz must be 0 or more"))
                    posRateHz = hz
                }
                mapOf("hz" to hz)
            }
            "/scan" -> {
                motors()
                if (!homed.all { it }) throw Refusal(409, mapOf("error" to "not_homed"))
                if (scan != null) throw Refusal(409, mapOf("error" to "busy"))
                startScan(b["sweep"] as? String, b["pattern"] as? String, num("s0"), num("s1"), num("t0"), num("t1"), num("speed"), num("rows").toInt())
                mapOf("ok" to true, "waypoints" to scan!!.size)
            }
            "/site" -> {
                val source = b["source"] as? String
                val lat = num("lat"); val lon = num("lon")
                if (source !in SOURCES) throw Refusal(400, mapOf("detail" to "source must be one of $SOURCES"))
                if (lat !in -90.0..90.0 || lon !in -180.0..180.0) throw Refusal(400, mapOf("detail" to "lat/lon out of range"))
                if (SOURCES.indexOf(source) < SOURCES.indexOf(site.source))
                    throw Refusal(409, mapOf("error" to "outranked", "source" to site.source))
                site = Site(lat, lon, source!!)
                mapOf("lat" to lat, "lon" to lon, "source" to source)
            }
            "/sleep", "/wake" -> {
                asleep = path == "/sleep"
                if (asleep) { endScan("scan_aborted"); jogAz = 0.0; jogEl = 0.0; pos.copyInto(target) }
                mapOf("asleep" to asleep)
            }
            "/shutdown" -> {
                endScan("scan_aborted")
                jogAz = 0.0; jogEl = 0.0
                pos.copyInto(target)
                asleep = true
                // The Pi powers off: nothing answers after this reply.
                then { Thread { server.stop(0) }.start() }
                mapOf("ok" to true, "stopped" to true, "slept" to true)
            }
            else -> throw Refusal(404, mapOf("error" to "not_found"))
        }
    }

    private fun aim(az: Double, el: Double, pol: Double) {
        doubleArrayOf(az, el, pol).forEachIndexed { i, v -> target[i] = v.coerceIn(LIMITS[i]) }
    }

    private fun atLimit(i: Int) = pos[i] <= LIMITS[i].start || pos[i] >= LIMITS[i].endInclusive

    private fun endTracking(reason: String) {
        if (tracking == null) return
        tracking = null
        stoppedReason = reason
    }

    private fun emit(name: String) {
        event = name
        eventSeq++
    }

    private fun endScan(name: String) {
        if (scan == null) return
        scan = null
        pos.copyInto(target)
        emit(name)
    }

    /** Row by row over [t0, t1], each row swept from [s0] to [s1] (back again on MEANDER's odd rows). */
    private fun startScan(sweep: String?, pattern: String?, s0: Double, s1: Double, t0: Double, t1: Double, speed: Double, rows: Int) {
        if (sweep !in listOf("AZ", "EL") || pattern !in listOf("MEANDER", "UNI"))
            throw Refusal(400, mapOf("detail" to "sweep AZ|EL, pattern MEANDER|UNI"))
        if (s1 <= s0 || t1 <= t0 || speed <= 0 || rows < 1) throw Refusal(400, mapOf("detail" to "empty scan"))
        fun point(s: Double, t: Double, v: Double) = if (sweep == "AZ") Waypoint(s, t, v) else Waypoint(t, s, v)
        val plan = ArrayDeque<Waypoint>()
        for (r in 0 until rows) {
            val t = t0 + (t1 - t0) * (r + 0.5) / rows
            val (from, to) = if (pattern == "MEANDER" && r % 2 == 1) s1 to s0 else s0 to s1
            plan += point(from, t, SLEW_DPS)
            plan += point(to, t, speed)
        }
        endTracking("scan")
        scan = plan
    }

    /** Runs the mount from the last request until now, sampling the ADC at its rate. */
    private fun advance() {
        val now = System.nanoTime()
        var left = (now - lastNs) / 1e9
        lastNs = now
        while (left > 0) {
            val step = minOf(left, max(0.0, 1.0 / adcHz - sinceSample))
            move(step)
            left -= step
            sinceSample += step
            if (sinceSample >= 1.0 / adcHz - 1e-9) {
                sinceSample = 0.0
                sample()
            }
        }
    }

    private fun move(dt: Double) {
        val moving = isMoving()
        tempC += ((if (moving) 40.0 else 25.0) - tempC) * minOf(1.0, dt / 60.0)
        if (asleep || dt <= 0) return
        if (jogAz != 0.0 || jogEl != 0.0) {
            pos[0] = (pos[0] + jogAz * dt).coerceIn(LIMITS[0])
            pos[1] = (pos[1] + jogEl * dt).coerceIn(LIMITS[1])
            pos.copyInto(target)
            return
        }
        tracking?.let { t ->
            val (az, el) = radecToAzel(t, System.currentTimeMillis())
            aim(az, el, target[2])
        }
        var time = dt
        while (time > 1e-12) {
            val wp = scan?.first()
            val goal = if (wp != null) doubleArrayOf(wp.az, wp.el, target[2]) else target
            val speed = wp?.speed ?: SLEW_DPS
            val dist = (0..2).maxOf { abs(goal[it] - pos[it]) }
            if (dist > speed * time) {
                for (i in 0..2) pos[i] += (goal[i] - pos[i]) * speed * time / dist
                return
            }
            goal.copyInto(pos)
            time -= dist / speed
            for (i in 0..2) if (homing[i] && pos[i] == HOME[i]) {
                homing[i] = false
                homed[i] = true
                if (homed.all { it }) emit("homed")
            }
            if (wp == null) return
            scan!!.removeFirst()
            if (scan!!.isEmpty()) endScan("scan_done")
        }
    }

    private fun isMoving() = jogAz != 0.0 || jogEl != 0.0 || scan != null || (0..2).any { pos[it] != target[it] }

    /** The dish sees a radio source at [SOURCE_AZ]/[SOURCE_EL] over a weak background. */
    private fun signalPct(): Double {
        val dAz = (pos[0] - SOURCE_AZ) * cos(Math.toRadians(pos[1]))
        val dEl = pos[1] - SOURCE_EL
        return 5.0 + 90.0 * exp(-(dAz * dAz + dEl * dEl) / (2 * SOURCE_WIDTH * SOURCE_WIDTH))
    }

    private fun sample() {
        signalSeq++
        samples += mapOf("seq" to signalSeq, "pct" to signalPct(), "az" to pos[0], "el" to pos[1], "dt_ms" to 1000 / adcHz)
        while (samples.size > LEDGER) samples.removeFirst()
    }

    private fun status(): Map<String, Any?> {
        val last = samples.lastOrNull()
        val t = tracking
        val trackAz = t?.let { radecToAzel(it, System.currentTimeMillis()) }
        return mapOf(
            "az" to pos[0], "el" to pos[1], "pol" to pos[2],
            "moving" to isMoving(), "homed" to homed.all { it }, "fault" to false,
            "homed_az" to homed[0], "homed_el" to homed[1], "homed_pol" to homed[2],
            "switch_az" to atLimit(0), "switch_el" to atLimit(1), "switch_pol" to atLimit(2),
            "temp_c" to tempC,
            "signal_pct" to last?.get("pct"), "signal_az" to last?.get("az"), "signal_el" to last?.get("el"),
            "signal_seq" to signalSeq, "signal_samples" to samples.toList(),
            "fw_version" to "stand-in", "fw_uptime_s" to (System.nanoTime() - startNs) / 1e9,
            "adc_rate_hz" to adcHz, "last_event" to event, "event_seq" to eventSeq,
            "tracking" to mapOf(
                "active" to (t != null), "name" to trackingName, "ra_deg" to t?.get(0), "dec_deg" to t?.get(1),
                "az" to trackAz?.first, "el" to trackAz?.second, "stopped_reason" to stoppedReason,
            ),
            "site" to mapOf("lat" to site.lat, "lon" to site.lon, "source" to site.source),
        )
    }

    /** This machine's own load, memory and disk (and CPU temperature, where it has a sensor). */
    private fun system(): Map<String, Any?> {
        val mem = File("/proc/meminfo").readLines().associate { line ->
            line.substringBefore(':') to line.substringAfter(':').trim().substringBefore(' ').toDouble()
        }
        val total = mem.getValue("MemTotal")
        val root = File("/")
        val gb = 1024.0 * 1024 * 1024
        return mapOf(
            "load1" to ManagementFactory.getOperatingSystemMXBean().systemLoadAverage,
            "cpu_temp_c" to File("/sys/class/thermal/thermal_zone0/temp").takeIf { it.canRead() }
                ?.readText()?.trim()?.toDoubleOrNull()?.div(1000),
            "mem_used_pct" to 100.0 * (total - mem.getValue("MemAvailable")) / total,
            "mem_total_mb" to total / 1024,
            "disk_used_pct" to 100.0 * (root.totalSpace - root.usableSpace) / root.totalSpace,
            "disk_free_gb" to root.usableSpace / gb,
            "disk_total_gb" to root.totalSpace / gb,
        )
    }

    companion object {
        private val AXES = listOf("az", "el", "pol")
        private val HOME = doubleArrayOf(0.0, 90.0, 0.0)
        private val LIMITS = listOf(0.0..371.25, 7.0..90.0, -90.0..90.0)
        private val SOURCES = listOf("fallback", "manual", "phone", "gps")
        private const val SLEW_DPS = 30.0
        private const val SOURCE_AZ = 200.0
        private const val SOURCE_EL = 45.0
        private const val SOURCE_WIDTH = 3.0
        private const val LEDGER = 64

        /** Starts a stand-in on 127.0.0.1:[port] (0: a free port). */
        fun start(port: Int = 0): TelescopeStub {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val stub = TelescopeStub(server)
            server.createContext("/") { stub.handle(it) }
            server.start()
            return stub
        }

        /** Az/el (degrees, az from north through east) of RA/Dec for the site lat/lon in [t]. */
        private fun radecToAzel(t: DoubleArray, unixMs: Long): Pair<Double, Double> {
            val days = unixMs / 86_400_000.0 - 10_957.5 // since J2000.0
            val lst = Math.toRadians((280.46061837 + 360.98564736629 * days + t[3]).mod(360.0))
            val ha = lst - Math.toRadians(t[0])
            val dec = Math.toRadians(t[1])
            val lat = Math.toRadians(t[2])
            val sinEl = sin(dec) * sin(lat) + cos(dec) * cos(lat) * cos(ha)
            val y = -sin(ha) * cos(dec)
            val x = sin(dec) * cos(lat) - cos(dec) * sin(lat) * cos(ha)
            return Math.toDegrees(atan2(y, x)).mod(360.0) to Math.toDegrees(asin(sinEl.coerceIn(-1.0, 1.0)))
        }
    }
}

fun main(args: Array<String>) {
    val stub = TelescopeStub.start(args.firstOrNull()?.toInt() ?: 8080)
    println("Telescope stand-in on http://${stub.host}")
}

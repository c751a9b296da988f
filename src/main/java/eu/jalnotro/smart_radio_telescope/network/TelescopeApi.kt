/*
 * Sends commands and status queries to the telescope controller over HTTP and returns each reply
 * as a Result holding the raw response text. Every call builds an OkHttp request from the current
 * baseUrl and runs it synchronously, so the calling thread waits for the reply. A 2xx reply
 * becomes a success with its body, or an empty string if there is no body. Any other status
 * becomes an ApiException carrying the code and a reason. Thrown exceptions such as timeouts or
 * connection errors become failures too, so no call throws.
 */
package eu.jalnotro.smart_radio_telescope.network

import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.RequestBody.Companion.toRequestBody

class TelescopeApi(private var baseUrl: String) {

    private val gson = Gson()
    /**
     * Both timeouts are 5 seconds. A slower connect or reply throws inside the try and comes back
     * as a failure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()
    private val json = "application/json".toMediaType()

    // ── helpers ──────────────────────────────────────────────────────────────

    /** A non-2xx reply: the controller answered with an error. */
    private fun failure(r: Response): Result<String> =
        Result.failure(ApiException(r.code, ApiError.reason(r.code, r.body?.string() ?: "")))

    private fun post(path: String, body: Map<String, Any> = emptyMap()): Result<String> = try {
        val request = Request.Builder()
            .url(baseUrl + path)
            .post(gson.toJson(body).toRequestBody(json))
            .build()
        val r = client.newCall(request).execute()
        if (r.isSuccessful) Result.success(r.body?.string() ?: "")
        else failure(r)
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ── status ───────────────────────────────────────────────────────────────

    fun getStatus(): Result<String> = try {
        val req = Request.Builder().url("$baseUrl/status").get().build()
        val r = client.newCall(req).execute()
        if (r.isSuccessful) Result.success(r.body?.string() ?: "")
        else failure(r)
    } catch (e: Exception) {
        Result.failure(e)
    }

    fun getSystem(): Result<String> = try {
        val req = Request.Builder().url("$baseUrl/system").get().build()
        val r = client.newCall(req).execute()
        if (r.isSuccessful) Result.success(r.body?.string() ?: "")
        else failure(r)
    } catch (e: Exception) {
        Result.failure(e)
    }

    fun shutdown(): Result<String> = try {
        val req = Request.Builder()
            .url("$baseUrl/shutdown")
            .post(gson.toJson(emptyMap<String, Any>()).toRequestBody(json))
            .build()
        // Derives a client from the shared one that waits up to 30 seconds for the reply instead
        // of 5. Every other setting comes from the shared client.
        val r = client.newBuilder().readTimeout(30, TimeUnit.SECONDS).build()
            .newCall(req).execute()
        if (r.isSuccessful) Result.success(r.body?.string() ?: "")
        else failure(r)
    } catch (e: Exception) {
        Result.failure(e)
    }

    // ── positioning ──────────────────────────────────────────────────────────

    fun goto(az: Double, el: Double, pol: Double) =
        post("/goto", mapOf("az" to az, "el" to el, "pol" to pol))

    fun gotoRaDec(raDeg: Double, decDeg: Double, lat: Double, lon: Double) =
        post("/goto/radec", mapOf("ra_deg" to raDeg, "dec_deg" to decDeg, "lat" to lat, "lon" to lon))

    fun home() = post("/home")
    fun homeAxis(axis: String) = post("/home/$axis")
    fun stop() = post("/stop")
    fun sleep() = post("/sleep")
    fun wake() = post("/wake")

    fun move(axis: String, degrees: Double) =
        post("/move", mapOf("axis" to axis, "degrees" to degrees))

    fun jog(azDps: Double, elDps: Double) =
        post("/jog", mapOf("az_dps" to azDps, "el_dps" to elDps))

    // ── adc / scan ───────────────────────────────────────────────────────────

    fun setAdcRate(hz: Int) = post("/adc_rate", mapOf("hz" to hz))

    fun setPosRate(hz: Int) = post("/pos_rate", mapOf("hz" to hz))

    /**
     * The map keys become the JSON field names as written. Gson writes rows as an integer and the
     * other numbers as doubles.
     */
    fun scan(
        sweep: String,
        pattern: String,
        s0: Double,
        s1: Double,
        t0: Double,
        t1: Double,
        speed: Double,
        rows: Int
    ) = post("/scan", mapOf(
        "sweep"   to sweep,
        "pattern" to pattern,
        "s0"      to s0,
        "s1"      to s1,
        "t0"      to t0,
        "t1"      to t1,
        "speed"   to speed,
        "rows"    to rows
    ))

    // ── settings ─────────────────────────────────────────────────────────────

    fun setSite(lat: Double, lon: Double, source: SiteSource) =
        post("/site", mapOf("lat" to lat, "lon" to lon, "source" to source.wire))

    /**
     * Requests built after this call use the new address. A request already running keeps the old
     * one.
     */
    fun updateBaseUrl(url: String) { baseUrl = url }
}

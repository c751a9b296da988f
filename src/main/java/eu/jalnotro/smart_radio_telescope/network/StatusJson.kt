/*
 * Parses a telescope status JSON object into a TelescopeStatus, returning null when the text is
 * not an object or any required field is missing or of the wrong type. Gson decodes into untyped
 * maps, so every number arrives as Double and is narrowed here to Long or Int where needed. Nested
 * tracking, site and signal-sample objects have their own helpers. A tracking or site failure
 * rejects the whole status, whereas bad samples are dropped one by one.
 */
package eu.jalnotro.smart_radio_telescope.network

import com.google.gson.Gson
import eu.jalnotro.smart_radio_telescope.model.SignalSample
import eu.jalnotro.smart_radio_telescope.model.Site
import eu.jalnotro.smart_radio_telescope.model.TelescopeStatus
import eu.jalnotro.smart_radio_telescope.model.TrackingStatus
import eu.jalnotro.smart_radio_telescope.site.SitePolicy

internal object StatusJson {

    private val gson = Gson()

    fun parse(text: String): TelescopeStatus? {
        val m = runCatching { gson.fromJson(text, Map::class.java) as Map<*, *>? }.getOrNull() ?: return null

        // Optional itself, but whether it is present decides below if pose and motion values are
        // kept.
        val homedAz = m["homed_az"] as? Boolean
        val az = m["az"] as? Double ?: return null
        val el = m["el"] as? Double ?: return null
        val pol = m["pol"] as? Double ?: return null
        val moving = m["moving"] as? Boolean ?: return null
        val homed = m["homed"] as? Boolean ?: return null
        val fault = m["fault"] as? Boolean ?: return null
        val homedEl = m["homed_el"] as? Boolean
        val homedPol = m["homed_pol"] as? Boolean
        val swAz = m["switch_az"] as? Boolean
        val swEl = m["switch_el"] as? Boolean
        val swPol = m["switch_pol"] as? Boolean
        val tempC = m["temp_c"] as? Double
        val signalPct = m["signal_pct"] as? Double
        val signalAz = m["signal_az"] as? Double
        val signalEl = m["signal_el"] as? Double
        // Required; a fractional value such as 12.7 truncates to 12.
        val signalSeq = ((m["signal_seq"] as? Double) ?: return null).toLong()
        val signalSamples = parseSignalSamples(m["signal_samples"])
        val fwVersion = m["fw_version"] as? String
        val fwUptimeS = m["fw_uptime_s"] as? Double
        // Truncates toward zero, e.g. 999.9 becomes 999.
        val adcRateHz = (m["adc_rate_hz"] as? Double)?.toInt()
        val lastEvent = m["last_event"] as? String
        val eventSeq = ((m["event_seq"] as? Double) ?: return null).toLong()
        val tracking = parseTracking(m["tracking"]) ?: return null
        val site = parseSite(m["site"]) ?: return null

        // Pose and motion fields are only passed on when homed_az is reported.
        val known = homedAz != null
        // fault is passed on either way, and the required az through homed values must still parse
        // even when they are then dropped.
        return TelescopeStatus(
            az = if (known) az else null,
            el = if (known) el else null,
            pol = if (known) pol else null,
            moving = if (known) moving else null,
            homed = if (known) homed else null,
            fault = fault,
            homedAz = homedAz,
            homedEl = homedEl,
            homedPol = homedPol,
            switchAz = swAz,
            switchEl = swEl,
            switchPol = swPol,
            tempC = tempC,
            signalPct = signalPct,
            signalAz = signalAz,
            signalEl = signalEl,
            signalSeq = signalSeq,
            signalSamples = signalSamples,
            fwVersion = fwVersion,
            fwUptimeS = fwUptimeS,
            adcRateHz = adcRateHz,
            lastEvent = lastEvent,
            eventSeq = eventSeq,
            tracking = tracking,
            site = site,
        )
    }

    private fun parseTracking(raw: Any?): TrackingStatus? {
        val t = raw as? Map<*, *> ?: return null
        return TrackingStatus(
            active = t["active"] as? Boolean ?: return null,
            name = t["name"] as? String,
            raDeg = t["ra_deg"] as? Double,
            decDeg = t["dec_deg"] as? Double,
            az = t["az"] as? Double,
            el = t["el"] as? Double,
            stoppedReason = t["stopped_reason"] as? String,
        )
    }

    /**
     * Returns null only when the field is absent or not a list; malformed entries are skipped, so
     * a list with one bad and one good entry yields one sample.
     */
    private fun parseSignalSamples(raw: Any?): List<SignalSample>? {
        val list = raw as? List<*> ?: return null
        val out = ArrayList<SignalSample>()
        for (item in list) {
            parseSignalSample(item)?.let { out.add(it) }
        }
        return out
    }

    private fun parseSignalSample(item: Any?): SignalSample? {
        val s = item as? Map<*, *> ?: return null
        // seq and dt_ms must be non-negative whole numbers, so 3.0 passes while 3.5 or -1 drops
        // the sample; pct must be finite.
        val seq = (s["seq"] as? Double)?.takeIf { it >= 0 && it % 1.0 == 0.0 } ?: return null
        val pct = (s["pct"] as? Double)?.takeIf { it.isFinite() } ?: return null
        val dtMs = (s["dt_ms"] as? Double)?.takeIf { it >= 0 && it % 1.0 == 0.0 } ?: return null
        return SignalSample(
            seq = seq.toLong(),
            pct = pct,
            az = (s["az"] as? Double)?.takeIf { it.isFinite() },
            el = (s["el"] as? Double)?.takeIf { it.isFinite() },
            dtMs = dtMs.toInt(),
        )
    }

    private fun parseSite(raw: Any?): Site? {
        val s = raw as? Map<*, *> ?: return null
        // The source must be one of SitePolicy.SOURCES and lat and lon must be finite; otherwise
        // the site, and with it the whole status, is rejected.
        val source = (s["source"] as? String)?.takeIf { it in SitePolicy.SOURCES } ?: return null
        val lat = (s["lat"] as? Double)?.takeIf { it.isFinite() } ?: return null
        val lon = (s["lon"] as? Double)?.takeIf { it.isFinite() } ?: return null
        return Site(lat = lat, lon = lon, source = source)
    }
}

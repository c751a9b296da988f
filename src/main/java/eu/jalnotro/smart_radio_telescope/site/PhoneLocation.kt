package eu.jalnotro.smart_radio_telescope.site

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.SystemClock

import androidx.core.content.ContextCompat
import androidx.core.location.LocationCompat
import androidx.core.location.LocationManagerCompat

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Einmaliger Ortsabruf über GPS oder Netzwerk.
 */
object PhoneLocation {

    /** Die angefragten Ortsberechtigungen. */
    val PERMISSIONS =
        arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        )

    sealed class FixOutcome {
        data class Fix(val lat: Double, val lon: Double) : FixOutcome()

        /** Anbieter zugänglich, innerhalb der Wartezeit aber kein Ort. */
        object TimedOut : FixOutcome()

        /**
         * Kein [LocationManager] oder weder GPS- noch Netzwerkanbieter eingeschaltet.
         */
        object NoProviderAvailable : FixOutcome()
    }

    /** @return true, wenn mindestens eine der [PERMISSIONS] erteilt ist. */
    fun granted(context: Context): Boolean =
        PERMISSIONS.any {
            // any() means coarse permission alone is enough, so the fix may only have network
            // accuracy.
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Ein Fix, sofern verfügbar: zuerst der jüngste frische zwischengespeicherte Ort,
     * sonst ein aktiver Abruf je Anbieter — gelingt keiner, [FixOutcome.TimedOut].
     */
    suspend fun oneFix(context: Context): FixOutcome {
        val manager = context.getSystemService(LocationManager::class.java)
            ?: return FixOutcome.NoProviderAvailable

        // Order matters: GPS is tried first for 20 s, then network for 10 s. With both enabled and
        // silent, the worst case is 30 s.
        val providers =
            listOf(
                LocationManager.GPS_PROVIDER to GPS_TIMEOUT_MS,
                LocationManager.NETWORK_PROVIDER to NETWORK_TIMEOUT_MS,
            ).filter {
                // An exception here counts as disabled instead of aborting the lookup.
                runCatching { manager.isProviderEnabled(it.first) }.getOrDefault(false)
            }
        if (providers.isEmpty()) {
            return FixOutcome.NoProviderAvailable
        }

        // Zwischengespeicherte Orte zählen nur, wenn [SitePolicy] sie als frisch ansieht.
        val now = SystemClock.elapsedRealtime()
        // Nulls and failures, such as a missing permission, are skipped per provider.
        val lastKnown = providers.mapNotNull { runCatching { manager.getLastKnownLocation(it.first) }.getOrNull() }

        // Timestamps and now both use the elapsed-realtime clock, so wall-clock changes don't
        // affect freshness. The newest fresh fix wins, whichever provider it came from.
        lastKnown
            .filter { SitePolicy.isFresh(LocationCompat.getElapsedRealtimeMillis(it), now) }
            .maxByOrNull { LocationCompat.getElapsedRealtimeMillis(it) }
            ?.let {
                return FixOutcome.Fix(it.latitude, it.longitude)
            }

        // Sonst aktiv einholen, Anbieter für Anbieter mit der jeweiligen Wartezeit.
        for ((id, deadline) in providers) {
            // A null from one provider falls through to the next instead of ending the search.
            val fresh = current(context, manager, id, deadline) ?: continue
            return FixOutcome.Fix(fresh.latitude, fresh.longitude)
        }
        return FixOutcome.TimedOut
    }

    /** Wartezeiten für den aktiven Abruf je Anbieter. */
    private const val GPS_TIMEOUT_MS = 20_000L
    private const val NETWORK_TIMEOUT_MS = 10_000L

    /** Liefert null bei Zeitüberschreitung, fehlender Berechtigung oder unbekanntem Anbieter. */
    private suspend fun current(
        context: Context,
        lm: LocationManager,
        provider: String,
        timeoutMs: Long,
    ): Location? =
        withTimeoutOrNull(timeoutMs) {
            suspendCancellableCoroutine<Location?> { cont ->
                val signal = CancellationSignal()
                // A timeout cancels the coroutine, and this also cancels the platform request.
                cont.invokeOnCancellation { signal.cancel() }
                try {
                    // The isActive guard stops a late callback from resuming after a timeout.
                    LocationManagerCompat.getCurrentLocation(
                        lm,
                        provider,
                        signal,
                        ContextCompat.getMainExecutor(context),
                    ) { loc -> if (cont.isActive) cont.resume(loc) }
                } catch (e: SecurityException) {
                    // Missing permission or an unknown provider becomes null instead of escaping
                    // from oneFix.
                    if (cont.isActive) cont.resume(null)
                } catch (e: IllegalArgumentException) {
                    if (cont.isActive) cont.resume(null)
                }
            }
        }
}

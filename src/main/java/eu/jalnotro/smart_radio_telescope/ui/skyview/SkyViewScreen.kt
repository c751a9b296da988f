/*
 * Renders the sky view screen from the view model's status, settings, target and scan flows, and
 * keeps star and Milky Way projections refreshed once a minute. SkyViewCanvas draws everything and
 * reports two events: a star tap, which opens a GoTo dialog for that HR number, and a drawn
 * rectangle, which becomes the view model's scan region. While scan mode is switched on,
 * ScanControls shows readiness text and the sweep, pattern, speed and row choices. Those choices
 * live as local state here and reach the view model only when Start is pressed. Share builds a
 * dated subject and text from the current scan grid.
 */
package eu.jalnotro.smart_radio_telescope.ui.skyview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import eu.jalnotro.smart_radio_telescope.data.MilkyWay
import eu.jalnotro.smart_radio_telescope.data.StarCatalog
import eu.jalnotro.smart_radio_telescope.data.StarScreenPos
import eu.jalnotro.smart_radio_telescope.skyview.ScanRegion
import eu.jalnotro.smart_radio_telescope.skyview.SweepAxis
import eu.jalnotro.smart_radio_telescope.viewmodel.TelescopeViewModel
import eu.jalnotro.smart_radio_telescope.viewmodel.gotoStar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Each collectAsState turns a view-model flow into Compose state, so every new emission recomposes
 * the screen with the latest values.
 */
@Composable
fun SkyViewScreen(vm: TelescopeViewModel) {
    val status by vm.status.collectAsState()
    val settings by vm.settings.collectAsState()
    val targetAz by vm.targetAz.collectAsState()
    val targetEl by vm.targetEl.collectAsState()

    // Starts empty, so the canvas draws no stars until the first pass of the effect below has run.
    var starPositions by remember { mutableStateOf<List<StarScreenPos>>(emptyList()) }
    // Refresh projected star positions once a minute as the sky rotates.
    LaunchedEffect(settings.lat, settings.lon) {
        // The loop runs until the effect is cancelled. A change of lat or lon restarts it, and the
        // restart recomputes positions at once rather than after the minute has passed.
        while (true) {
            // Positions are computed for whole Unix seconds, so 1_700_000_000_750 ms becomes
            // 1_700_000_000.
            val timeSec = System.currentTimeMillis() / 1000L
            starPositions = StarCatalog.computeScreenPositions(settings.lat, settings.lon, timeSec)
            delay(60_000)
        }
    }

    val milkyWayVisible by vm.milkyWayVisible.collectAsState()

    val scanRegion by vm.scanRegion.collectAsState()
    val scanGrid by vm.scanGrid.collectAsState()
    val scanActive by vm.scanActive.collectAsState()
    val scanStatus by vm.scanStatus.collectAsState()
    val scanTick by vm.scanTick.collectAsState()

    val context = LocalContext.current
    // These scan choices are remembered locally and survive recomposition. Their defaults are scan
    // mode off, AZ sweep, 1.5 °/s, 8 rows and the MEANDER pattern. They are read only when onStart
    // calls vm.startScan.
    var scanMode by remember { mutableStateOf(false) }
    var sweepAxis by remember { mutableStateOf(SweepAxis.AZ) }
    var speed by remember { mutableStateOf(1.5f) }
    var rows by remember { mutableStateOf(8) }
    var pattern by remember { mutableStateOf("MEANDER") }

    // A new region resets the sweep axis to the region's preferred one.
    LaunchedEffect(scanRegion) {
        scanRegion?.let { sweepAxis = it.defaultSweep() }
    }

    var mwVertices by remember { mutableStateOf<List<MeshPoint>>(emptyList()) }
    // Re-project the Milky Way mesh once a minute while it is shown; points below the horizon are clamped to it.
    LaunchedEffect(settings.lat, settings.lon, milkyWayVisible) {
        // The condition uses the value captured when the effect started. Switching the Milky Way
        // off restarts the effect with false, so the body never runs and mwVertices keeps its last
        // projection.
        while (milkyWayVisible) {
            val timeSec = System.currentTimeMillis() / 1000L
            mwVertices = MilkyWay.vertices.map { (ra, dec) ->
                val (az, el) = StarCatalog.radecToAzel(ra, dec, settings.lat, settings.lon, timeSec)
                // After clamping, a vertex below the horizon is projected at elevation 0. The !!
                // throws if azelToScreen returns null for that point.
                val pos = StarCatalog.azelToScreen(az, el.coerceAtLeast(0.0))!!
                // The flag records whether the vertex was at or above the horizon before clamping,
                // because the clamped position alone no longer shows it.
                MeshPoint(Offset(pos.first, pos.second), el >= 0.0)
            }
            delay(60_000)
        }
    }

    // Holds the HR number of the tapped star, or null when no dialog is shown. Confirm, dismiss
    // and Close each reset it to null.
    var showGotoDialog by remember { mutableStateOf<Int?>(null) }

    // If getByHr finds no star, the title falls back to "HR <number>", for example "HR 424", and
    // RA, Dec and magnitude show as 0.00, 0.00 and 0.0.
    showGotoDialog?.let { hr ->
        val star = StarCatalog.getByHr(hr)
        AlertDialog(
            onDismissRequest = { showGotoDialog = null },
            confirmButton = {
                TextButton(onClick = {
                    vm.gotoStar(hr)
                    showGotoDialog = null
                }) { Text("GoTo") }
            },
            dismissButton = {
                TextButton(onClick = { showGotoDialog = null }) { Text("Close") }
            },
            title = { Text(star?.name ?: "HR $hr") },
            text = {
                Text(
                    "RA: %.2f°\nDec: %.2f°\nMagnitude: %.1f".format(
                        star?.ra_deg ?: 0.0,
                        star?.dec_deg ?: 0.0,
                        star?.mag ?: 0.0,
                    )
                )
            }
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(8.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Milky Way",
                color = Color(0xFFB0C4FF),
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.width(8.dp))
            Switch(checked = milkyWayVisible, onCheckedChange = { vm.setMilkyWay(it) })
            Spacer(Modifier.width(16.dp))
            Text(
                text = "Scan",
                color = Color(0xFF00E676),
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.width(8.dp))
            Switch(checked = scanMode, onCheckedChange = { scanMode = it })
        }

        // weight(1f) gives the canvas all the height left after the switch row and, in scan mode,
        // the controls below it.
        SkyViewCanvas(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .testTag("sky"),
            starPositions = starPositions,
            constellationLines = StarCatalog.constellationLines,
            currentAz = status.az,
            currentEl = status.el,
            targetAz = targetAz,
            targetEl = targetEl,
            onStarTap = { hr -> showGotoDialog = hr },
            milkyWayVisible = milkyWayVisible,
            milkyWayVertices = mwVertices,
            scanMode = scanMode,
            scanRegion = scanRegion,
            scanGrid = scanGrid,
            scanTick = scanTick,
            onRegionDrawn = { vm.setScanRegion(it) },
        )

        // The controls are composed only while the Scan switch is on. Switching it off hides them
        // but calls nothing on the view model, so a running scan or a drawn region is left as it
        // is.
        if (scanMode) {
            ScanControls(
                region = scanRegion,
                homed = status.homed == true,
                scanActive = scanActive,
                status = scanStatus,
                sweepAxis = sweepAxis,
                speed = speed,
                rows = rows,
                pattern = pattern,
                hasData = scanGrid?.hasData() == true,
                onSweep = { sweepAxis = it },
                onSpeed = { speed = it },
                onRows = { rows = it },
                onPattern = { pattern = it },
                onStart = { vm.startScan(sweepAxis, pattern, speed, rows) },
                onStop = { vm.stopScan() },
                onClear = { vm.clearScan() },
                onShare = {
                    scanGrid?.let { g ->
                        val stamp = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
                        // The stamp uses the device locale with a fixed yyyy-MM-dd pattern.
                        // Nothing is shared when scanGrid is null.
                        val subject = "Radio scan · $stamp"
                        // A null peak is shown as 0.00. A peak of 1.234 gives "Peak 1.23 V".
                        val text = "Radio scan · $stamp · Peak %.2f V".format(g.peak() ?: 0.0)
                        shareScan(context, g, subject, text)
                    }
                },
            )
        }
    }
}

/**
 * Stateless: every value comes from the caller, and every change is reported back through a
 * callback instead of being stored here.
 */
@Composable
private fun ScanControls(
    region: ScanRegion?,
    homed: Boolean,
    scanActive: Boolean,
    status: String,
    sweepAxis: SweepAxis,
    speed: Float,
    rows: Int,
    pattern: String,
    hasData: Boolean,
    onSweep: (SweepAxis) -> Unit,
    onSpeed: (Float) -> Unit,
    onRows: (Int) -> Unit,
    onPattern: (String) -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onClear: () -> Unit,
    onShare: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
        // A status message from the scan takes precedence over the readiness hint.
        val statusText = when {
            status.isNotEmpty() -> status
            region == null -> "Drag a rectangle across the sky"
            // The checks run in order, so a missing region is reported before a too-small one, and
            // both before an unhomed mount. In the ready text, %.0f rounds, so azMin 120.4 and
            // azMax 149.6 show as "120–150° AZ".
            !region.hasArea -> "Region too small"
            !homed -> "Home the mount first (HOME)"
            else -> "Ready: %.0f–%.0f° AZ, %.0f–%.0f° EL".format(
                region.azMin, region.azMax, region.elMin, region.elMax
            )
        }
        Text(statusText, color = Color(0xFFAAAAAA), style = MaterialTheme.typography.labelSmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Sweep", color = Color.Gray, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.width(8.dp))
            FilterChip(
                selected = sweepAxis == SweepAxis.AZ,
                onClick = { onSweep(SweepAxis.AZ) },
                label = { Text("AZ") },
            )
            Spacer(Modifier.width(4.dp))
            FilterChip(
                selected = sweepAxis == SweepAxis.EL,
                onClick = { onSweep(SweepAxis.EL) },
                label = { Text("EL") },
            )
            Spacer(Modifier.width(16.dp))
            FilterChip(
                selected = pattern == "MEANDER",
                onClick = { onPattern("MEANDER") },
                label = { Text("Meander") },
            )
            Spacer(Modifier.width(4.dp))
            FilterChip(
                selected = pattern == "UNI",
                onClick = { onPattern("UNI") },
                label = { Text("Unidir") },
            )
        }
        Text("Speed %.1f °/s".format(speed), color = Color.Gray,
            style = MaterialTheme.typography.labelSmall)
        // The speed range is 0.2 to 3.0 °/s, and the caller's default of 1.5 lies inside it.
        Slider(value = speed, onValueChange = onSpeed, valueRange = 0.2f..3.0f)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Rows $rows", color = Color.Gray, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.width(8.dp))
            // The row count is kept between 1 and 32: "−" at 1 stays at 1, and "+" at 32 stays at
            // 32.
            TextButton(onClick = { onRows(maxOf(rows - 1, 1)) }) { Text("−") }
            TextButton(onClick = { onRows(minOf(rows + 1, 32)) }) { Text("+") }
        }
        Row(verticalAlignment = Alignment.Top) {
            // Start needs the same conditions the ready text checks: a region with area, a homed
            // mount (the caller maps a null homed to false), and no scan already running. An
            // active scan's status message does not affect whether Start is enabled.
            Button(onClick = onStart, enabled = region?.hasArea == true && homed && !scanActive) {
                Text("Start")
            }
            Spacer(Modifier.width(8.dp))
            // Stop is enabled only while a scan runs. Clear is always enabled. Share needs the
            // grid to report data, and a null grid counts as no data.
            Button(onClick = onStop, enabled = scanActive) { Text("Stop") }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = onClear) { Text("Clear") }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = onShare, enabled = hasData) { Text("Share") }
        }
    }
}

/*
 * Renders a vertically scrolling telescope dashboard from TelescopeViewModel flows: position
 * readouts, status chips, the controller temperature, a live signal readout and chart with a
 * sample-rate choice, and Raspberry Pi metrics with history charts. Each flow is collected as
 * Compose state, so any emission recomposes the parts that read it. The signal figures come from
 * the newest buffered sample and from SignalMath.computeScale over every buffered voltage. The
 * rate chips send choices through vm.setAdcRate, but their selection follows the adcRateHz flow.
 * All Pi metric rows share systemPollOk, which dims their values when it is false.
 */
package eu.jalnotro.smart_radio_telescope.ui.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import eu.jalnotro.smart_radio_telescope.signal.SignalMath
import eu.jalnotro.smart_radio_telescope.system.SystemHistory
import eu.jalnotro.smart_radio_telescope.viewmodel.TelescopeViewModel

@Composable
fun DashboardScreen(vm: TelescopeViewModel) {
    // The status snapshot feeds the position, status and temperature sections, and also the
    // controller temperature in the Pi section.
    val state by vm.status.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("Position", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(16.dp))

        // Each axis renders the same way: a null value shows an en dash, otherwise two decimals
        // with a degree sign, so an azimuth of 123.456 shows "123.46°".
        listOf(
            "AZ"  to state.az,
            "EL"  to state.el,
            "POL" to state.pol
        ).forEach { (label, value) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(label, style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.width(48.dp))
                Text(
                    value?.let { "%.2f°".format(it) } ?: "–",
                    style = MaterialTheme.typography.displaySmall,
                    color = MaterialTheme.colorScheme.primary
                )
            }
            HorizontalDivider()
        }

        Spacer(Modifier.height(24.dp))
        Text("Status", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // moving and homed are compared with == true, so a null reading shows as an inactive
            // chip; fault is passed directly as a Boolean.
            StatusChip("MOVING", state.moving == true, MaterialTheme.colorScheme.primary)
            StatusChip("HOMED",  state.homed == true,  Color(0xFF4CAF50))
            StatusChip("FAULT",  state.fault,  MaterialTheme.colorScheme.error)
        }

        Spacer(Modifier.height(16.dp))
        // Unlike the Raspberry Pi temperature row, a reading of exactly 0.0 is shown here as "0.0
        // °C" rather than a dash.
        Text(
            "Temperature: ${fmtMetric(state.tempC, "°C")}",
            style = MaterialTheme.typography.bodyLarge
        )

        Spacer(Modifier.height(24.dp))
        Text("Signal", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))

        val signalBuf by vm.signal.collectAsState()
        val sampleRateHz by vm.adcRateHz.collectAsState()

        // The newest sample is the last buffer element, shown with four decimals; an empty buffer
        // shows an en dash.
        Text(
            signalBuf.lastOrNull()?.volts?.let { "%.4f V".format(it) } ?: "–",
            style = MaterialTheme.typography.displaySmall,
            color = MaterialTheme.colorScheme.primary
        )
        // The max/min labels are computed and shown only when the buffer holds at least one
        // sample.
        if (signalBuf.isNotEmpty()) {
            val scale = SignalMath.computeScale(signalBuf.map { it.volts })
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("max %.3f V".format(scale.max), style = MaterialTheme.typography.labelSmall)
                Text("min %.3f V".format(scale.min), style = MaterialTheme.typography.labelSmall)
            }
        }

        // The chart is laid out even when the buffer is empty, so its 160 dp of space stays
        // reserved.
        SignalChart(
            samples = signalBuf,
            modifier = Modifier.fillMaxWidth().height(160.dp)
        )

        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Rate", style = MaterialTheme.typography.bodyMedium)
            // Selection follows the collected rate rather than the click, so a chip lights up only
            // after adcRateHz emits the new value; any rate other than 1 or 5 leaves both chips
            // unselected.
            FilterChip(
                selected = sampleRateHz == 1,
                onClick = { vm.setAdcRate(1) },
                label = { Text("1 Hz") }
            )
            FilterChip(
                selected = sampleRateHz == 5,
                onClick = { vm.setAdcRate(5) },
                label = { Text("5 Hz") }
            )
        }

        Spacer(Modifier.height(24.dp))
        Text("Raspberry Pi", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(8.dp))

        // sys may be null, so every field read from it goes through a safe call and falls back to
        // a dash.
        val sys by vm.systemInfo.collectAsState()
        val sysHist by vm.systemHistory.collectAsState()
        val sysOk by vm.systemPollOk.collectAsState()

        // Two series share one chart: the Pi temperature in red and the controller temperature in
        // blue, each pulled from the same history by its own selector.
        SystemMetricRow(
            stale = !sysOk,
            label = "Temperature",
            // A controller temperature of exactly 0.0 is shown as missing
            value = "Pi ${fmtMetric(sys?.cpuTempC, "°C")} · MC ${fmtMetric(state.tempC?.takeIf { it != 0.0 }, "°C")}",
            series = listOf(
                ChartSeries(SystemHistory.series(sysHist) { it.piTempC }, Color(0xFFE57373)),
                ChartSeries(SystemHistory.series(sysHist) { it.mcuTempC }, Color(0xFF64B5F6))
            )
        )

        SystemMetricRow(
            stale = !sysOk,
            label = "Load",
            value = sys?.load1?.let { "%.2f".format(it) } ?: "–",
            series = listOf(
                ChartSeries(SystemHistory.series(sysHist) { it.load1 },
                    MaterialTheme.colorScheme.primary)
            )
        )

        // With memUsedPct 42.0 and memTotalMb 3906 this reads "42.0 % of 3906 MB"; a null total
        // drops the suffix, and a null percentage gives "– of 3906 MB".
        SystemMetricRow(
            stale = !sysOk,
            label = "Memory",
            value = fmtMetric(sys?.memUsedPct, "%") +
                (sys?.memTotalMb?.let { " of %.0f MB".format(it) } ?: ""),
            series = listOf(
                ChartSeries(SystemHistory.series(sysHist) { it.memUsedPct },
                    MaterialTheme.colorScheme.primary)
            )
        )

        // Copying to locals lets the null check smart-cast both values, for example "12.3 of 29.1
        // GB free"; the chart, by contrast, plots diskUsedPct.
        val diskFree = sys?.diskFreeGb
        val diskTotal = sys?.diskTotalGb
        SystemMetricRow(
            stale = !sysOk,
            label = "Disk",
            value = if (diskFree != null && diskTotal != null)
                "%.1f of %.1f GB free".format(diskFree, diskTotal) else "–",
            series = listOf(
                ChartSeries(SystemHistory.series(sysHist) { it.diskUsedPct },
                    MaterialTheme.colorScheme.primary)
            )
        )
    }
}

/**
 * Formats to one decimal with a space before the unit, so 48.27 with "°C" becomes "48.3 °C"; null
 * becomes an en dash.
 */
private fun fmtMetric(v: Double?, unit: String): String = if (v == null) "–" else "%.1f %s".format(v, unit)

/**
 * Lays out the label on the left, the value on the right and a 56 dp history chart below; stale
 * only switches the value colour from primary to onSurfaceVariant.
 */
@Composable
private fun SystemMetricRow(
    stale: Boolean,
    label: String,
    value: String,
    series: List<ChartSeries>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(label, style = MaterialTheme.typography.labelLarge)
            Text(
                value,
                style = MaterialTheme.typography.labelLarge,
                color = if (stale) MaterialTheme.colorScheme.onSurfaceVariant
                        else MaterialTheme.colorScheme.primary
            )
        }
        SystemChart(
            series = series,
            modifier = Modifier.fillMaxWidth().height(56.dp)
        )
    }
}

/**
 * An active chip fills with activeColor and white text; an inactive one uses surfaceVariant with
 * onSurfaceVariant text, so the chip's colour alone signals the state.
 */
@Composable
fun StatusChip(label: String, active: Boolean, activeColor: Color) {
    Surface(
        shape = MaterialTheme.shapes.small,
        color = if (active) activeColor else MaterialTheme.colorScheme.surfaceVariant
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelMedium,
            color = if (active) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/*
 * Draws a circular sky dome in Jetpack Compose, with the horizon rim, elevation rings, compass
 * labels, an optional Milky Way mesh, constellation lines, stars sized by magnitude, a scan-region
 * heatmap with its outline, and markers for the telescope's current and target pointing. Touch
 * input becomes either a star selection or a new scan region. Every element goes through the same
 * mapping from StarCatalog's normalized screen coordinates (0..1 on each axis) to pixels on a disc
 * of radius 0.95 × half the shorter side, with y flipped, and pixelToAzel inverts that mapping for
 * gestures. Azimuth/elevation points are projected by StarCatalog.azelToScreen, and any point it
 * returns null for is left undrawn. Draw order sets layering: the background first, then mesh,
 * lines, stars, heatmap and border, with the markers on top.
 */
package eu.jalnotro.smart_radio_telescope.ui.skyview

import android.graphics.Paint
import android.graphics.Path as AndroidPath
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import eu.jalnotro.smart_radio_telescope.data.ConstellationLine
import eu.jalnotro.smart_radio_telescope.data.MilkyWay
import eu.jalnotro.smart_radio_telescope.data.StarCatalog
import eu.jalnotro.smart_radio_telescope.data.StarScreenPos
import eu.jalnotro.smart_radio_telescope.skyview.ScanGrid
import eu.jalnotro.smart_radio_telescope.skyview.ScanRegion
import eu.jalnotro.smart_radio_telescope.skyview.SweepAxis
import kotlin.math.pow

/**
 * SkyView canvas — draws the hemisphere dome.
 * Gestures:
 *   [scanMode] = false → tap near a star to select it
 *   [scanMode] = true  → drag to draw a ScanRegion rectangle on the sky
 */
@Composable
fun SkyViewCanvas(
    modifier: Modifier,
    starPositions: List<StarScreenPos>,
    constellationLines: List<ConstellationLine>,
    currentAz: Double?,
    currentEl: Double?,
    targetAz: Double?,
    targetEl: Double?,
    onStarTap: (hr: Int) -> Unit,
    milkyWayVisible: Boolean = false,
    milkyWayVertices: List<MeshPoint> = emptyList(),
    scanMode: Boolean = false,
    scanRegion: ScanRegion? = null,
    scanGrid: ScanGrid? = null,
    scanTick: Long = 0L,
    onRegionDrawn: (ScanRegion) -> Unit = {}
) {
    // Index of star positions by hr so constellation lines can look up both endpoints directly; it
    // is rebuilt only when starPositions changes, and if two entries share an hr the later one
    // wins.
    val hrToPos = remember(starPositions) { starPositions.associateBy { it.star.hr } }

    // In-progress drag corners (pixel coords)
    var dragStart by remember { mutableStateOf<Offset?>(null) }
    // Both corners are set together on drag start and cleared together at drag end, where they are
    // read to build the region.
    var dragNow   by remember { mutableStateOf<Offset?>(null) }
    // The gesture handlers outlive recompositions, so they read the latest callbacks through these.
    val regionDrawn by rememberUpdatedState(onRegionDrawn)
    val starTap by rememberUpdatedState(onStarTap)

    Canvas(
        modifier = modifier.then(
            if (scanMode) Modifier.pointerInput(Unit) {
                // Keyed on Unit, so this detector is set up once while scan mode stays on; it
                // reaches the callback through regionDrawn instead of capturing onRegionDrawn
                // directly.
                detectDragGestures(
                    onDragStart = { dragStart = it; dragNow = it },
                    onDrag      = { change, _ -> dragNow = change.position },
                    onDragEnd   = {
                        val s = dragStart; val e = dragNow
                        if (s != null && e != null) {
                            // Recomputes the same centre and dome radius as the draw block, using
                            // the pointer-input size; if the 0.95 factor changes in one place it
                            // must change in the other, or regions will not line up with the
                            // finger.
                            val cx = size.width / 2f; val cy = size.height / 2f
                            val r  = minOf(cx, cy) * 0.95f
                            val corner1 = pixelToAzel(s, cx, cy, r)
                            val corner2 = pixelToAzel(e, cx, cy, r)
                            // If either drag end converts to null, no region is reported, but the
                            // drag state is still cleared below.
                            if (corner1 != null && corner2 != null)
                                regionDrawn(ScanRegion.fromCorners(corner1, corner2))
                        }
                        dragStart = null; dragNow = null
                    }
                )
            } else Modifier.pointerInput(starPositions) {
                // Keyed on starPositions because this lambda captures that list directly; a new
                // list restarts the detector so taps are matched against current positions.
                detectTapGestures { tapOffset ->
                    val cx = size.width / 2f; val cy = size.height / 2f
                    val r  = minOf(cx, cy) * 0.95f
                    // Picks the visible star with the smallest squared pixel distance to the tap,
                    // which ranks the same as true distance without a square root per star; with
                    // no visible stars the result is null and nothing fires.
                    val nearest = starPositions.filter { it.visible }.minByOrNull {
                        val sx = cx + (it.x - 0.5f) * 2f * r
                        val sy = cy - (it.y - 0.5f) * 2f * r
                        (tapOffset.x - sx) * (tapOffset.x - sx) + (tapOffset.y - sy) * (tapOffset.y - sy)
                    }
                    if (nearest != null) {
                        val sx = cx + (nearest.x - 0.5f) * 2f * r
                        val sy = cy - (nearest.y - 0.5f) * 2f * r
                        // Only the winner's distance is square-rooted, for the fixed 40-pixel tap
                        // radius: a tap 30 px right and 30 px down from a star is about 42 px away
                        // and selects nothing.
                        val dist = Math.sqrt(((tapOffset.x - sx) * (tapOffset.x - sx) + (tapOffset.y - sy) * (tapOffset.y - sy)).toDouble()).toFloat()
                        if (dist < 40f) starTap(nearest.star.hr)
                    }
                }
            }
        )
    ) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // R is 95 percent of half the shorter side, leaving a margin around the rim; on a 1000×800
        // canvas, cx = 500, cy = 400 and R = 380.
        val R  = minOf(cx, cy) * 0.95f

        drawCircle(Color(0xFF000000), R, Offset(cx, cy))
        drawCircle(Color(0xFF333333), R, Offset(cx, cy), style = Stroke(2f))

        for (alt in listOf(30.0, 60.0)) {
            // Rings take elevation as falling linearly from 90° at the centre to 0° at the rim:
            // 30° gives (60/90)·R and 60° gives (30/90)·R.
            val r2 = ((90.0 - alt) / 90.0 * R).toFloat()
            drawCircle(Color(0xFF222222), r2, Offset(cx, cy), style = Stroke(1f))
        }

        drawIntoCanvas { canvas ->
            val paint = Paint().apply { color = android.graphics.Color.parseColor("#555555"); textSize = 28f; textAlign = Paint.Align.CENTER }
            // Label offsets keep the text inside the rim of the dome. The flipped y puts north
            // (small screen y from StarCatalog) at the bottom.
            canvas.nativeCanvas.drawText("S", cx, cy - R + 30f, paint)
            canvas.nativeCanvas.drawText("N", cx, cy + R - 10f, paint)
            canvas.nativeCanvas.drawText("E", cx + R - 10f, cy + 10f, paint)
            canvas.nativeCanvas.drawText("W", cx - R + 10f, cy + 10f, paint)
        }

        // ── Milky Way mesh ────────────────────────────────────────────────
        if (milkyWayVisible && milkyWayVertices.size == MilkyWay.vertices.size) {
            // The size check keeps the patch indices in range, since the mesh is drawn only when
            // the projected vertex list matches MilkyWay.vertices one-for-one. One path and one
            // paint serve every patch, and rewind clears the path between patches.
            drawIntoCanvas { canvas ->
                val path = AndroidPath()
                val paint = Paint().apply { isAntiAlias = false; style = Paint.Style.FILL }
                for (patch in MilkyWay.patches) {
                    val v0 = milkyWayVertices[patch.v0]; val v1 = milkyWayVertices[patch.v1]; val v2 = milkyWayVertices[patch.v2]; val v3 = milkyWayVertices[patch.v3]
                    // A patch is skipped only when all four corners are below the horizon; patches
                    // that straddle the horizon are still drawn whole.
                    if (!v0.aboveHorizon && !v1.aboveHorizon && !v2.aboveHorizon && !v3.aboveHorizon) continue
                    val p0 = normToPixel(v0.pos, cx, cy, R); val p1 = normToPixel(v1.pos, cx, cy, R)
                    val p2 = normToPixel(v2.pos, cx, cy, R); val p3 = normToPixel(v3.pos, cx, cy, R)
                    path.rewind(); path.moveTo(p0.x, p0.y); path.lineTo(p1.x, p1.y); path.lineTo(p2.x, p2.y); path.lineTo(p3.x, p3.y); path.close()
                    paint.color = milkyWayColor(patch.brightness)
                    canvas.nativeCanvas.drawPath(path, paint)
                }
            }
        }

        // Constellation lines
        constellationLines.forEach { line ->
            val p1 = hrToPos[line.hr1] ?: return@forEach
            // A line is skipped when either star has no position, and drawn only when both ends
            // are visible.
            val p2 = hrToPos[line.hr2] ?: return@forEach
            if (p1.visible && p2.visible)
                drawLine(Color(0x33FFFFFF), Offset(cx + (p1.x-0.5f)*2*R, cy - (p1.y-0.5f)*2*R),
                         Offset(cx + (p2.x-0.5f)*2*R, cy - (p2.y-0.5f)*2*R), strokeWidth = 1f)
        }

        // Stars
        starPositions.filter { it.visible }.forEach { sp ->
            val sx = cx + (sp.x-0.5f)*2*R; val sy = cy - (sp.y-0.5f)*2*R
            // Radius grows as magnitude falls: mag 0 gives 7.8 px, mag 4 gives 3 px, and anything
            // fainter than mag 5.25 is held at the 1.5 px floor.
            val rad = maxOf(1.5f, (6.5f - sp.star.mag).toFloat() * 1.2f)
            drawCircle(Color.White, rad, Offset(sx, sy))
        }

        // ── Scan region overlay ───────────────────────────────────────────
        if (scanRegion != null) {
            // Build heatmap quads if grid data exists
            if (scanGrid != null && scanGrid.hasData()) {
                // The scale is computed once and passed to every cell, so all colour fractions are
                // taken against the same scale.
                val scale = scanGrid.scale()
                val nRows = scanGrid.rows; val nCols = scanGrid.cols

                for (r in 0 until nRows) {
                    for (cc in 0 until nCols) {
                        // A cell whose fraction is null is left unpainted, so a partly filled grid
                        // shows only the cells that have one.
                        val frac = scanGrid.colorFractionWith(scale, r, cc) ?: continue
                        val bounds = cellBounds(scanRegion, scanGrid, r, cc)
                        val az0 = bounds[0]; val az1 = bounds[1]
                        val el0 = bounds[2]; val el1 = bounds[3]

                        val c00 = cornerPx(cx, cy, R, az0, el0)
                        val c10 = cornerPx(cx, cy, R, az1, el0)
                        val c11 = cornerPx(cx, cy, R, az1, el1)
                        val c01 = cornerPx(cx, cy, R, az0, el1)
                        // A cell is filled only if all four corners project; one failed corner
                        // drops the whole cell instead of drawing a broken shape.
                        if (c00 != null && c10 != null && c11 != null && c01 != null) {
                            val quadPath = Path().apply {
                                moveTo(c00.x, c00.y); lineTo(c10.x, c10.y)
                                lineTo(c11.x, c11.y); lineTo(c01.x, c01.y); close()
                            }
                            drawPath(quadPath, heatColor(frac))
                        }
                    }
                }
            }

            // Region border as a sample-path outline
            val borderPath = Path()
            val borderPts  = mutableListOf<Offset>()
            // Each edge of the region is sampled at 17 points rather than joined corner to corner,
            // because lines of constant azimuth or elevation need not be straight on the dome.
            val steps = 16
            // Edges run bottom (elMin, azimuth rising), right (azMax, elevation rising), top
            // (azimuth falling) and left (elevation falling), so the points follow the outline in
            // order; each shared corner appears twice, and samples that fail to project are left
            // out.
            for (i in 0..steps) { val az = scanRegion.azMin + scanRegion.azSpan * i / steps; cornerPx(cx, cy, R, az, scanRegion.elMin)?.let { borderPts += it } }
            for (i in 0..steps) { val el = scanRegion.elMin + scanRegion.elSpan * i / steps; cornerPx(cx, cy, R, scanRegion.azMax, el)?.let { borderPts += it } }
            for (i in 0..steps) { val az = scanRegion.azMax - scanRegion.azSpan * i / steps; cornerPx(cx, cy, R, az, scanRegion.elMax)?.let { borderPts += it } }
            for (i in 0..steps) { val el = scanRegion.elMax - scanRegion.elSpan * i / steps; cornerPx(cx, cy, R, scanRegion.azMin, el)?.let { borderPts += it } }
            // The first surviving point starts the path and the rest are joined in sequence; if
            // none project, the path stays empty.
            borderPts.forEachIndexed { i, pt -> if (i == 0) borderPath.moveTo(pt.x, pt.y) else borderPath.lineTo(pt.x, pt.y) }
            borderPath.close()
            drawPath(borderPath, Color(0xFF00E676), style = Stroke(width = 2f))
        }

        // Current telescope position, unless it is unknown
        val here = if (currentAz != null && currentEl != null) StarCatalog.azelToScreen(currentAz, currentEl) else null
        if (here != null) {
            // here is a normalized (x, y) pair placed with the same pixel mapping as the stars; a
            // filled dot and a ring of twice its radius mark it, with the label offset up and to
            // the right.
            val (hx, hy) = here
            val hsx = cx + (hx-0.5f)*2*R; val hsy = cy - (hy-0.5f)*2*R
            drawCircle(Color(0xFF00B4D8), 10f, Offset(hsx, hsy))
            drawCircle(Color(0xFF00B4D8), 20f, Offset(hsx, hsy), style = Stroke(2f))
            drawIntoCanvas { it.nativeCanvas.drawText("HERE", hsx+14f, hsy-14f, Paint().apply { color = 0xFF00B4D8.toInt(); textSize = 24f }) }
        }

        // Target crosshair
        if (targetAz != null && targetEl != null) {
            // The target is shown only if both angles are present and the projection also
            // succeeds.
            val target = StarCatalog.azelToScreen(targetAz, targetEl)
            if (target != null) {
                val (tx, ty) = target
                val tsx = cx + (tx-0.5f)*2*R; val tsy = cy - (ty-0.5f)*2*R
                drawLine(Color.Red, Offset(tsx-14f, tsy), Offset(tsx+14f, tsy), strokeWidth = 2f)
                drawLine(Color.Red, Offset(tsx, tsy-14f), Offset(tsx, tsy+14f), strokeWidth = 2f)
                drawCircle(Color.Red, 12f, Offset(tsx, tsy), style = Stroke(2f))
                drawIntoCanvas { it.nativeCanvas.drawText("TARGET", tsx+14f, tsy-14f, Paint().apply { color = 0xFFFF0000.toInt(); textSize = 24f }) }
            }
        }
    }
}

/**
 * Inverts normToPixel, so a point at cx + r maps to x = 1.0 and one at cy − r to y = 1.0; the
 * azimuth/elevation, or null, then comes from StarCatalog.screenToAzel.
 */
private fun pixelToAzel(p: Offset, cx: Float, cy: Float, r: Float): Pair<Double, Double>? {
    val nx = 0.5f + (p.x - cx) / (2f * r)
    val ny = 0.5f - (p.y - cy) / (2f * r)
    return StarCatalog.screenToAzel(nx, ny)
}

/**
 * (0.5, 0.5) lands on the centre, x = 1 lands at cx + r, and y = 1 lands at cy − r because screen
 * y grows downward.
 */
private fun normToPixel(n: Offset, cx: Float, cy: Float, r: Float) =
    Offset(cx + (n.x - 0.5f) * 2f * r, cy - (n.y - 0.5f) * 2f * r)

/**
 * Returns null whenever StarCatalog.azelToScreen does, so callers can drop points that have no
 * place on the dome.
 */
private fun cornerPx(cx: Float, cy: Float, r: Float, az: Double, el: Double): Offset? {
    val res = StarCatalog.azelToScreen(az, el) ?: return null
    return normToPixel(Offset(res.first, res.second), cx, cy, r)
}

/**
 * Returns [az0, az1, el0, el1] for one cell. With an AZ sweep, columns step through azimuth and
 * rows through elevation, and for any other sweep the roles swap; for example, azMin 100, azSpan
 * 40, 4 columns and column 1 with an AZ sweep give azimuth 110 to 120.
 */
private fun cellBounds(reg: ScanRegion, grid: ScanGrid, r: Int, c: Int): DoubleArray =
    if (grid.sweep == SweepAxis.AZ) doubleArrayOf(
        reg.azMin + reg.azSpan * c       / grid.cols,
        reg.azMin + reg.azSpan * (c + 1) / grid.cols,
        reg.elMin + reg.elSpan * r       / grid.rows,
        reg.elMin + reg.elSpan * (r + 1) / grid.rows
    ) else {
        val el0 = reg.elMin + reg.elSpan * c       / grid.cols
        val el1 = reg.elMin + reg.elSpan * (c + 1) / grid.cols
        doubleArrayOf(
            reg.azMin + reg.azSpan * r       / grid.rows,
            reg.azMin + reg.azSpan * (r + 1) / grid.rows,
            el0, el1
        )
    }

private fun milkyWayColor(brightness: Float): Int {
    // Brightness is clamped to 0..1, and alpha follows b^0.8 up to 150, so b = 0 is fully
    // transparent and b = 0.5 gives about 86.
    val b = brightness.coerceIn(0f, 1f); val alpha = (b.pow(0.8f) * 150f).toInt()
    // The colour runs from pale blue (143, 168, 216) at b = 0 to near white (242, 236, 220) at b =
    // 1.
    return android.graphics.Color.argb(alpha, (143 + b * 99).toInt(), (168 + b * 68).toInt(), (216 + b * 4).toInt())
}

/**
 * A three-stop ramp with fixed alpha 180 maps 0 to pure blue, 0.5 to pure green and 1 to pure red,
 * while 0.25 gives (0, 127, 127); values outside 0..1 are clamped first.
 */
private fun heatColor(frac: Double): Color {
    val f  = frac.coerceIn(0.0, 1.0)
    val red   = ((if (f < 0.5) 0.0 else (f - 0.5) * 2.0) * 255).toInt()
    val green = ((1.0 - kotlin.math.abs(f - 0.5) * 2.0) * 255).toInt()
    val blue  = ((if (f < 0.5) 1.0 - f * 2.0 else 0.0) * 255).toInt()
    return Color(red, green, blue, 180)
}

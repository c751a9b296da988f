package eu.jalnotro.smart_radio_telescope.skyview

import java.util.Locale
import kotlin.math.floor

object ScanCard {
  const val CELL_PX = 28; const val GUTTER_PX = 88; const val TITLE_PX = 64; const val LEGEND_PX = 56; const val PAD_PX = 32
  /**
   * The card width never drops below this, however few columns the grid has.
   */
  const val MIN_WIDTH_PX = 360

  fun mapWidth(grid: ScanGrid): Int = grid.cols * CELL_PX
  fun mapHeight(grid: ScanGrid): Int = grid.rows * CELL_PX

  /** Total card size: gutter + map + pad, title + map + legend + pad. */
  fun size(grid: ScanGrid): Pair<Int, Int> =
    Pair(maxOf(MIN_WIDTH_PX, GUTTER_PX + mapWidth(grid) + PAD_PX),
      TITLE_PX + mapHeight(grid) + LEGEND_PX + PAD_PX)

  /** (az, el) -> card px; el increases UP, so the y axis is inverted. */
  fun project(grid: ScanGrid, az: Double, el: Double): Pair<Float, Float> {
    // azMin maps to GUTTER_PX and azMax to GUTTER_PX plus mapWidth; elMax maps to TITLE_PX.
    val x = GUTTER_PX + (az - grid.region.azMin) / grid.region.azSpan * mapWidth(grid)
    val y = TITLE_PX + mapHeight(grid) - (el - grid.region.elMin) / grid.region.elSpan * mapHeight(grid)
    return Pair(x.toFloat(), y.toFloat())
  }

  fun cellRect(grid: ScanGrid, r: Int, c: Int): CardRect {
    val b = grid.cellBounds(r, c)
    val tl = project(grid, b.azMin, b.elMax)  // el increases up -> top-left is (azMin, elMax)
    val br = project(grid, b.azMax, b.elMin)
    return CardRect(tl.first, tl.second, br.first, br.second)
  }

  fun summary(grid: ScanGrid, meta: ScanMeta): String {
    // A grid with no peak shows a dash instead of a percentage.
    val peak = grid.peak()?.let { "%.2f %%".format(Locale.ROOT, it) } ?: "—"
    // Locale.ROOT keeps the decimal point fixed whatever the device locale is.
    return "peak %s · %s sweep · %s · %d rows · %s °/s · %d samples".format(
      Locale.ROOT, peak, grid.sweep, meta.pattern.lowercase(Locale.ROOT), grid.rows, trim(meta.speedDps), grid.sampleCount()
    )
  }

  /**
   * Whole speeds print without a fraction: 2.0 gives "2" and 2.5 gives "2.5".
   */
  private fun trim(v: Double): String = if (v == floor(v)) v.toLong().toString() else v.toString()
}

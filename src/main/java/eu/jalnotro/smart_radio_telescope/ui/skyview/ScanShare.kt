/*
 * Turns a scan grid into a PNG card and offers it, with a caption, through the Android share
 * chooser. shareScan calls renderCard, which draws the title, one heat-colored square per cell
 * from androidArgb, and a peak label. The image is saved in the cache's shared folder, exposed as
 * a FileProvider URI, and sent with a read grant so the receiving app can open it.
 */
package eu.jalnotro.smart_radio_telescope.ui.skyview

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.core.content.FileProvider
import eu.jalnotro.smart_radio_telescope.skyview.ScanGrid
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs

/**
 * Render [grid] as a shareable PNG card and hand it to the system share sheet with [caption].
 * Uses a FileProvider so the image URI is granted to the share target.
 */
fun shareScan(context: Context, grid: ScanGrid, title: String, caption: String) {
    val bmp = renderCard(grid, title)
    val dir = File(context.cacheDir, "shared").apply { mkdirs() }
    // The millisecond timestamp gives each export its own file, and earlier cards are not deleted
    // here.
    val file = File(dir, "scan-${System.currentTimeMillis()}.png")
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }

    // The authority must match a provider configured for the app, or getUriForFile throws.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "image/png"
        putExtra(Intent.EXTRA_STREAM, uri)
        putExtra(Intent.EXTRA_TEXT, caption)
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // NEW_TASK lets the chooser start even when the context is not an Activity.
    context.startActivity(
        Intent.createChooser(send, "Share scan").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
}

/** Draw the grid + title + peak onto a dark card bitmap. */
private fun renderCard(grid: ScanGrid, title: String): Bitmap {
    val cell = 28
    // This leaves a 32 px margin on each side; for example, 10 columns give 64+280=344 px, and any
    // width under 320 is raised to 320.
    val w = 64 + grid.cols * cell
    val h = 96 + grid.rows * cell + 32
    val bmp = Bitmap.createBitmap(w.coerceAtLeast(320), h, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    canvas.drawColor(Color.rgb(10, 10, 16))

    val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 30f }
    canvas.drawText(title, 32f, 38f, text)

    for (r in 0 until grid.rows) for (c in 0 until grid.cols) {
        // Cells with no fraction are skipped and show the background color.
        val frac = grid.colorFraction(r, c) ?: continue
        val p = Paint().apply { color = androidArgb(frac) }
        canvas.drawRect(32f + c * cell, 56f + r * cell, 32f + c * cell + cell, 56f + r * cell + cell, p)
    }
    // When the grid has no peak, the label reads 0.000.
    val peak = grid.peak() ?: 0.0
    text.textSize = 26f
    canvas.drawText("Peak %.3f V".format(peak), 32f, 84f + grid.rows * cell, text)
    return bmp
}

/** Blue→green→red heat ramp, as a packed Android color. */
private fun androidArgb(t: Double): Int {
    // Input outside 0 to 1 is clamped; for example, 0.25 gives (0,127,127), 0.5 gives pure green,
    // and 0.75 gives (127,127,0).
    val x = t.coerceIn(0.0, 1.0)
    val r = (255 * (if (x < 0.5) 0.0 else (x - 0.5) * 2)).toInt()
    val g = (255 * (1.0 - abs(x - 0.5) * 2)).toInt()
    val b = (255 * (if (x < 0.5) 1.0 - x * 2 else 0.0)).toInt()
    return Color.rgb(r, g, b)
}

package eu.jalnotro.smart_radio_telescope.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.gson.Gson

/**
 * Reads the offline sky-map sources bundled as app assets (`assets/skymap/`): the
 * `manifest.json` plus one image frame per survey. This object is only the Android IO.
 */
object SkyMapAssets {

    private const val DIR = "skymap"

    /**
     * Load the bundled `manifest.json`, or null when it is missing, malformed or has no
     * `surveys` list.
     */
    fun loadManifest(context: Context): SkyMap.SkyManifest? = try {
        val json = context.assets.open("$DIR/manifest.json")
            .bufferedReader().use { it.readText() }
        // A manifest without a surveys list is treated as absent, so callers only need to check
        // for null.
        Gson().fromJson(json, SkyMap.SkyManifest::class.java)?.takeIf { it.surveys != null }
    } catch (e: Exception) {
        null
    }

    /**
     * Load one survey's frame + LUT for the renderer; null on any asset/IO/LUT failure.
     * The frame is decoded to 8-bit brightness here so the renderer ([SkyMap.renderDisc]) can
     * expand it through the LUT ([SkyMap.decodeLut]).
     */
    fun loadTexture(context: Context, survey: SkyMap.SkySurvey): SkyMap.Texture? {
        // A missing file name or an undecodable LUT fails before any asset is opened.
        val file = survey.file ?: return null
        val lut = SkyMap.decodeLut(survey.lut_rgb_base64) ?: return null
        val bitmap = try {
            context.assets.open("$DIR/$file").use { input ->
                val opts = BitmapFactory.Options().apply {
                    inScaled = false                         // keep the asset's pixel size
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
                // decodeStream returns null for unreadable image data, which falls through to the
                // same null return as an IO failure.
                BitmapFactory.decodeStream(input, null, opts)
            }
        } catch (e: Exception) {
            null
        } ?: return null
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        // The pixels are already copied into the array, so the bitmap's memory is released before
        // the byte conversion.
        bitmap.recycle()
        // The frame is grayscale, so the red channel is the 8-bit brightness; the LUT expands
        // it to RGB at render time (SkyMap.renderDisc).
        val bytes = ByteArray(w * h)
        // This takes the red byte of the ARGB int, e.g. 0xFF808080 gives 0x80 (128). Values above
        // 127 are stored as negative bytes, so readers must mask with 0xFF.
        for (i in bytes.indices) bytes[i] = ((pixels[i] shr 16) and 0xFF).toByte()
        return SkyMap.Texture(bytes, w, h, lut)
    }

    /**
     * Render the planar brightness frame into a square ARGB_8888 [Bitmap] of [size]px via
     * [SkyMap.renderDisc], using the camera-direction [matrix] and the texture's LUT.
     */
    fun renderBitmap(
        tex: SkyMap.Texture,
        matrix: DoubleArray,
        size: Int,
    ): Bitmap {
        val pixels = IntArray(size * size)
        SkyMap.renderDisc(pixels, size, tex, tex.lut, matrix)
        // createBitmap throws for a non-positive size, so size must be at least 1.
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}

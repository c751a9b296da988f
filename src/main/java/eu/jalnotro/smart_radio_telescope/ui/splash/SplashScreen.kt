package eu.jalnotro.smart_radio_telescope.ui.splash

import android.graphics.Paint
import android.graphics.Typeface
import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import eu.jalnotro.smart_radio_telescope.R
import eu.jalnotro.smart_radio_telescope.splash.SplashTiming
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Width ÷ height of the stage the animation is laid out on. */
private const val STAGE_ASPECT = 1.5f

private const val SUBLINE = "SMART RADIO TELESCOPE"

private val Ink = Color(0xFFEAF9FF)        // #EAF9FF
private val Cy = Color(0xFF22D3EE)         // #22D3EE
private val Bright = Color(0xFF67E8F9)     // #67E8F9
private val BgNear = Color(0xFF06222A)     // #06222A
private val BgFar = Color(0xFF030A0E)      // #030A0E

/**
 * Signal Lock splash, drawn on a Compose Canvas: backdrop, pulse rings,
 * parabolic dish, incoming rays reflected to the focus, focal bloom,
 * aperture ring, badge settle and subline, with scanlines on top.
 *
 * Frames ride the display's frame clock ([withFrameNanos]); [SplashTiming]
 * decides when the splash is finished, at which point [onFinished] is called.
 * Reduced motion draws the final frame statically.
 *
 * Skip: a tap before the animation end jumps the clock to that end.
 */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    val context = LocalContext.current
    // A zero animator scale means "animation off": draw the final frame statically.
    val reducedMotion = remember(context) {
        // A missing setting reads as 1, which counts as animation on.
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
        ) == 0f
    }
    val badge = ImageBitmap.imageResource(R.drawable.rsi_badge)

    var t by remember { mutableFloatStateOf(0f) }
    // Seconds added to the clock by tap-to-skip.
    var skipBy by remember { mutableFloatStateOf(0f) }
    // Reduced motion ends the skip window sooner, at 1.2 s instead of 3.7 s.
    val animEnd = if (reducedMotion) SplashTiming.STILL else SplashTiming.DUR

    LaunchedEffect(reducedMotion) {
        // The clock starts at the first frame, not at composition.
        val start = withFrameNanos { it }
        while (true) {
            // Skip time is added to the frame-clock time on every frame, so a tap takes effect on
            // the next frame and the animation never runs backwards.
            val elapsed = (withFrameNanos { it } - start) / 1e9f + skipBy
            t = elapsed
            if (SplashTiming.isFinished(elapsed, reducedMotion)) {
                onFinished()
                return@LaunchedEffect
            }
        }
    }

    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                detectTapGestures {
                    if (t < animEnd) {
                        // Adds only the gap to animEnd, so the next frame's elapsed lands at about
                        // animEnd. A tap at or after animEnd adds nothing.
                        skipBy += animEnd - t
                    }
                }
            },
        onDraw = {
            drawSignalLock(
                if (reducedMotion) SplashTiming.DUR else SplashTiming.clamp(t, 0f, SplashTiming.DUR),
                SplashTiming.overlayAlpha(t),
                badge,
            )
        },
    )
}

/**
 * Composes one frame at animation time [t] (seconds); [alpha] multiplies
 * every layer, and at 0 nothing is drawn.
 */
private fun DrawScope.drawSignalLock(t: Float, alpha: Float, badge: ImageBitmap) {
    if (alpha <= 0f) return
    val W = size.width
    val H = size.height

    // Backdrop: radial gradient centred just above the top edge.
    drawRect(
        brush = Brush.radialGradient(
            0.0f to BgNear,
            0.62f to BgFar,
            1.0f to BgFar,
            center = Offset(W * 0.5f, -H * 0.1f),
            radius = max(1f, 1.7f * H),
        ),
        alpha = alpha,
    )

    // Fit the stage into the canvas uniformly and centre it.
    val s = min(W, H * STAGE_ASPECT)
    val stageHeight = s / STAGE_ASPECT
    val ox = (W - s) / 2f
    val oy = (H - stageHeight) / 2f

    // The stage is drawn in stage coordinates. The finally block undoes the shift even if a draw
    // throws, so the scanlines below use canvas coordinates.
    drawContext.transform.translate(ox, oy)
    try {
        val c = s / 2f                              // stage centre x
        val vertexY = 0.84f * stageHeight           // dish vertex y
        val halfWidth = 0.29f * s                   // dish half-width
        val badgeY = 0.44f * stageHeight            // badge centre y
        val k = SplashTiming.coefficient(halfWidth, badgeY) // parabola shared by dish + rays
        val focusY = SplashTiming.focusY(vertexY, k)
        // fade reaches 0 at t = 2.85, after which the whole rig block is skipped.
        val fade = (1f - SplashTiming.ramp(2.3f, 2.85f, t)) * alpha // the rig fades out

        if (fade > 0f) {
            val feedY = stageHeight * 0.05f
            val pulse = SplashTiming.ramp(0f, 0.2f, t)
            drawCircle(
                color = Ink, radius = max(1.6f, stageHeight * 0.009f),
                center = Offset(c, feedY), alpha = fade * pulse,
            )
            // Repeating rings expanding from the feed point.
            for (i in 0 until 5) {
                // Each of the five rings is offset by 0.2 of a cycle, so they stay evenly spaced.
                // The cycle takes 2 s because t is halved.
                val f = SplashTiming.wrap01(t * 0.5f + i * 0.2f)
                val rr = max(0f, f * stageHeight * 1.05f)
                drawArc(
                    color = Bright,
                    startAngle = 36f, sweepAngle = 108f, useCenter = false,
                    topLeft = Offset(c - rr, feedY - rr), size = Size(rr * 2f, rr * 2f),
                    alpha = (1f - f) * 0.5f * pulse * fade,
                    style = Stroke(width = density * 1.2f),
                )
            }

            // Dish: the parabola grows outward from the centre.
            val dishReveal = SplashTiming.ramp(0.45f, 1.5f, t)
            if (dishReveal > 0f) {
                val half = halfWidth * dishReveal
                val dishPath = Path()
                for (i in 0..40) {
                    val x = -half + half * 2f * i / 40f
                    // The same y = vertexY - k·x² curve is used for the ray hit points, so the
                    // rays land on the drawn dish.
                    val py = vertexY - k * x * x
                    val px = c + x
                    if (i == 0) dishPath.moveTo(px, py) else dishPath.lineTo(px, py)
                }
                drawPath(
                    path = dishPath, color = Cy, alpha = fade,
                    style = Stroke(width = max(1.4f, 0.008f * stageHeight)),
                )
                drawLine(
                    color = Cy, start = Offset(c, vertexY), end = Offset(c, focusY),
                    strokeWidth = density, alpha = fade * 0.3f,
                )
            }

            // Rays: fall from above the top edge onto the dish, then reflect to the focus.
            val rays = SplashTiming.ramp(1.15f, 2.3f, t)
            if (rays > 0f) {
                for (i in -3..3) {
                    // Skipping the axis keeps dx non-zero, so reflected is always positive and the
                    // division below is defined.
                    if (i == 0) continue // no ray on the axis
                    val dx = halfWidth * 0.93f * i / 3f
                    var x = c + dx
                    val hitY = vertexY - k * dx * dx
                    val down = hitY + 10f
                    val toFocusX = c - x
                    val toFocusY = focusY - hitY
                    val reflected = hypot(toFocusX, toFocusY)
                    val travel = (down + reflected) * rays
                    // Rays start at y = -10, so travel is measured from there and down = hitY + 10
                    // is the length of the falling leg. With hitY 100, reflected 50 and rays 0.5:
                    // travel = 80, and the head sits at y = 70, still falling.
                    var y = min(travel, down) - 10f
                    val rayAlpha = 0.8f * fade
                    drawLine(
                        color = Bright, start = Offset(x, -10f),
                        end = Offset(x, y), strokeWidth = density * 1.3f, alpha = rayAlpha,
                    )
                    if (travel > down) {
                        // Fraction of the reflected leg covered, capped at 1 so the head stops at
                        // the focus.
                        val frac = min(1f, (travel - down) / reflected)
                        val endX = x + toFocusX * frac
                        y = hitY + toFocusY * frac
                        drawLine(
                            color = Bright, start = Offset(x, down - 10f),
                            end = Offset(endX, y),
                            strokeWidth = density * 1.3f, alpha = rayAlpha,
                        )
                        // Moves the head dot onto the reflected leg.
                        x = endX
                    }
                    drawCircle(color = Ink, radius = 1.8f * density, center = Offset(x, y), alpha = fade)
                }
            }
        }

        // Focal bloom over the whole canvas.
        val bloomRamp = SplashTiming.ramp(2f, 2.5f, t)
        if (bloomRamp > 0f) {
            val bloomFade = (1f - SplashTiming.ramp(2.55f, 3.1f, t)) * alpha
            if (bloomFade > 0f) {
                val flare = Brush.radialGradient(
                    0.0f to Ink.copy(alpha = bloomFade * 0.95f),
                    0.25f to Bright.copy(alpha = bloomFade * 0.45f),
                    1.0f to Cy.copy(alpha = 0f),
                    center = Offset(c, focusY),
                    radius = max(1f, stageHeight * 0.55f * bloomRamp),
                )
                // Shifted back by the stage offset so the rectangle covers the whole canvas, not
                // just the stage.
                drawRect(flare, topLeft = Offset(-ox, -oy), size = Size(W, H))
            }
        }

        // Aperture ring expanding around the badge.
        val settle = SplashTiming.ramp(2.35f, 3.2f, t)
        // Drawn only strictly inside the ramp, so the ring is absent before and after it.
        if (settle > 0f && settle < 1f) {
            drawCircle(
                color = Bright, radius = max(0f, s * settle * 0.55f),
                center = Offset(c, badgeY),
                style = Stroke(width = density * 1.5f), alpha = (1f - settle) * 0.5f * alpha,
            )
        }

        // Badge settles from a slightly larger scale.
        val b = SplashTiming.ramp(2.45f, 3f, t)
        drawBadge(
            badge = badge,
            cx = c,
            cy = badgeY,
            r = max(1f, 0.22f * stageHeight * SplashTiming.lerp(1.12f, 1f, b)),
            alpha = b * alpha,
        )

        drawSubline(
            cx = c,
            cy = 0.83f * stageHeight,
            textSize = max(8f, 0.028f * stageHeight),
            alpha = SplashTiming.ramp(2.7f, 3.15f, t) * alpha,
        )
    } finally {
        drawContext.transform.translate(-ox, -oy)
    }

    drawScanlines(fade = alpha)
}

/** The badge raster centred at ([cx], [cy]) with radius [r], over a soft cyan halo. */
private fun DrawScope.drawBadge(badge: ImageBitmap, cx: Float, cy: Float, r: Float, alpha: Float) {
    if (alpha <= 0f) return
    // The colour stop at 0.4286 ≈ 0.75 / 1.75 keeps the halo solid out to 0.75r, then fades it to
    // zero at 1.75r.
    val halo = r * 1.75f
    drawCircle(
        brush = Brush.radialGradient(
            0.0f to Cy.copy(alpha = 0.45f),
            0.4286f to Cy.copy(alpha = 0.45f),
            1.0f to Cy.copy(alpha = 0f),
            center = Offset(cx, cy),
            radius = halo,
        ),
        radius = halo,
        center = Offset(cx, cy),
        alpha = alpha * 0.5f,
    )
    drawImage(
        image = badge,
        dstOffset = IntOffset(
            (cx - r).roundToInt(),
            (cy - r).roundToInt(),
        ),
        dstSize = IntSize((2 * r).roundToInt(), (2 * r).roundToInt()),
        alpha = alpha,
    )
}

/**
 * The subline: bold monospace caps, 0.34em tracking, in Ink, vertically
 * centred on [cy].
 */
private fun DrawScope.drawSubline(cx: Float, cy: Float, textSize: Float, alpha: Float) {
    if (alpha <= 0f) return
    val paint = Paint().apply {
        isAntiAlias = true
        color = Ink.toArgb()
        // Set after color, because setting the colour on an Android Paint also replaces its alpha.
        this.alpha = (alpha.coerceIn(0f, 1f) * 255f).roundToInt()
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        this.textSize = textSize
        letterSpacing = 0.34f
    }
    // ascent is negative and descent positive, so this moves the baseline until the glyph box is
    // centred on cy.
    val baselineY = cy - (paint.descent() + paint.ascent()) / 2f
    drawContext.canvas.nativeCanvas.drawText(SUBLINE, cx, baselineY, paint)
}

/**
 * Black 1 dp stripes on a 3 dp pitch across the whole canvas at 16% of [fade].
 */
private fun DrawScope.drawScanlines(fade: Float) {
    val pitch = density * 3f
    var y = 0f
    while (y < size.height) {
        drawRect(
            color = Color.Black,
            topLeft = Offset(0f, y),
            size = Size(size.width, density),
            alpha = fade * 0.16f,
        )
        y += pitch
    }
}

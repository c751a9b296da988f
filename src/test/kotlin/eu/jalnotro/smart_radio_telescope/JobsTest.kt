package eu.jalnotro.smart_radio_telescope

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.PixelCopy
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeRight
import eu.jalnotro.smart_radio_telescope.data.StarCatalog
import eu.jalnotro.smart_radio_telescope.shutdown.ShutdownMessage
import eu.jalnotro.smart_radio_telescope.site.SitePolicy
import eu.jalnotro.smart_radio_telescope.stubs.TelescopeStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** One test per job of the app, each started from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class JobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()
    private val stub = TelescopeStub.start()

    @After
    fun stopStub() = stub.stop()

    private fun pixel(x: Int, y: Int): Int {
        compose.waitForIdle()
        val window = compose.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var result: Int? = null
        PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        repeat(100) { if (result == null) shadowOf(Looper.getMainLooper()).idle() }
        return bitmap.getPixel(x, y)
    }

    @Test
    fun startShowsTheSplashThenTheConnectionScreen() {
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(1_000)
        // The splash's dark backdrop lies over the app's light theme.
        val splash = pixel(10, 10)
        assertTrue(android.graphics.Color.luminance(splash) < 0.1f)
        compose.mainClock.autoAdvance = true
        compose.onRoot().performTouchInput { click(center) }
        compose.waitForText("Connect to the telescope")
        compose.waitUntil(5_000) { android.graphics.Color.luminance(pixel(10, 10)) > 0.5f }
    }

    @Test
    fun connectRejectsBadInputAndUnreachableHostsAndPersistsTheHost() {
        compose.onRoot().performTouchInput { click(center) }
        compose.waitForText("Connect to the telescope")
        compose.onNode(hasSetTextAction()).performTextReplacement("telescope/status")
        compose.onNodeWithText("Connect").performClick()
        compose.waitForText("Not a valid host")

        val closed = TelescopeStub.start().also { it.stop() }
        compose.onNode(hasSetTextAction()).performTextReplacement(closed.host)
        compose.onNodeWithText("Connect").performClick()
        compose.waitForText("Cannot reach ${closed.host}")

        connect(compose, "http://${stub.host}/")
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText(stub.host).assertExists()

        stub.stop()
        compose.waitForText("Connection lost")
        compose.onNodeWithText("Connect to the telescope").assertExists()
    }

    @Test
    fun bottomBarOpensEachTab() {
        skipSplashAndConnect(compose, stub.host)
        for ((tab, text) in listOf(
            "Control" to "STOP", "Sky" to "Milky Way", "Settings" to "Save Settings",
            "System" to "Shut down the Pi", "Dashboard" to "Position",
        )) {
            compose.onNodeWithText(tab).performClick()
            compose.waitForText(text)
        }
    }

    @Test
    fun dashboardShowsTheControllerAndSetsTheAdcRate() {
        skipSplashAndConnect(compose, stub.host)
        compose.waitForText("180.00°")
        compose.onNodeWithText("30.00°").assertExists()
        compose.onNodeWithText("Temperature: 25.0 °C").assertExists()
        compose.waitForText("5.0000 V")
        compose.waitForText(" MB")
        compose.onNodeWithText("5 Hz").performClick()
        compose.waitUntil(5_000) { stub.bodies("/adc_rate").lastOrNull()?.get("hz") == 5.0 }
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithText("5 Hz").assertIsSelected() }.isSuccess }
        assertTrue(compose.vm.systemPollOk.value)
        assertEquals(1, compose.vm.systemHistory.value.size)
    }
}

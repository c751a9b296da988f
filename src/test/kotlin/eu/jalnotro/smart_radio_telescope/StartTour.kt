/*
 * Walks the app from splash to every tab against a TelescopeStub and writes a PNG of each screen.
 * The compose clock is held to capture the splash, then released so the connection screen can
 * appear, and connect fills in the host and waits for the bottom bar. Homing and an RA/Dec goto
 * are issued from Control. The waits for the zenith reading, the /goto/radec request and the
 * reading leaving 90.00° keep each shot from being taken before the state it should show. File
 * names are numbered by screen, not by capture order.
 */
package eu.jalnotro.smart_radio_telescope

import android.graphics.Bitmap
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Test

/**
 * The start (README): MainActivity under Robolectric against the stand-in, connected through the
 * connection screen, each tab opened and photographed to target/screens/.
 */
class StartTour : AppTest() {
    @Test
    fun tour() {
        // The splash's last frame, before it fades into the app.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(3_600)
        shot("1-splash")
        compose.mainClock.autoAdvance = true
        compose.waitForText("Connect to the telescope")
        shot("2-connection")
        connect(compose, stub.host)
        compose.onNodeWithText("Control").performClick()
        compose.onNodeWithText("HOME ALL").performClick()
        compose.onNodeWithText("Dashboard").performClick()
        compose.waitForText("90.00°", 20_000) // homed at the zenith
        compose.onNodeWithText("Control").performClick()
        compose.onNodeWithText("RA/Dec").performClick()
        // The first two editable fields of the RA/Dec form get 13.4 and 54.9, in that order.
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("13.4")
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("54.9")
        compose.onNodeWithText("GoTo RA/Dec (J2000)").performClick()
        compose.waitUntil(15_000) { stub.sent("/goto/radec") }
        shot("4-control")
        compose.onNodeWithText("Dashboard").performClick()
        // Waiting for 90.00° to disappear means the mount has left the zenith, so the dashboard
        // shot shows the goto under way.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("90.00°")).fetchSemanticsNodes().isEmpty() }
        shot("3-dashboard")
        for ((tab, name) in listOf("Sky" to "5-sky", "Settings" to "6-settings", "System" to "7-system")) {
            compose.onNodeWithText(tab).performClick()
            shot(name)
        }
    }

    private fun shot(name: String) {
        // The screens.dir system property overrides the output folder; parent folders are created
        // as needed.
        val file = File(System.getProperty("screens.dir", "target/screens"), "$name.png")
        file.parentFile?.mkdirs()
        file.outputStream().use { captureWindow().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(file)
    }
}

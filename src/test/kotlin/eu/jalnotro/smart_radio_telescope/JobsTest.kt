/*
 * Robolectric end-to-end tests that drive the whole app from MainActivity through its Compose UI
 * against a TelescopeStub HTTP server, one job per test. Each test taps and types through the UI,
 * then checks both the view model's flows and the request bodies the stub recorded. Waits use
 * waitForText and waitUntil with explicit timeouts, because the app polls on real IO time.
 */
package eu.jalnotro.smart_radio_telescope

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import eu.jalnotro.smart_radio_telescope.data.StarCatalog
import eu.jalnotro.smart_radio_telescope.shutdown.ShutdownMessage
import eu.jalnotro.smart_radio_telescope.site.SitePolicy
import eu.jalnotro.smart_radio_telescope.skyview.ScanRate
import eu.jalnotro.smart_radio_telescope.stubs.TelescopeStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** One test per job of the app, each started from MainActivity against the stand-in. */
class JobsTest : AppTest() {
    /**
     * Reads one pixel's luminance from a capture of the window, to tell the dark splash from the
     * light app theme.
     */
    private fun luminance(x: Int, y: Int) = android.graphics.Color.luminance(captureWindow().getPixel(x, y))

    @Test
    fun startShowsTheSplashUntilATapSkipsIt() {
        // The main clock is advanced by hand, so the splash's timing is up to the test.
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(1_000)
        // The splash's dark backdrop lies over the app's light theme.
        assertTrue(luminance(10, 10) < 0.1f)
        compose.onRoot().performTouchInput { click(center) }
        // Only the fade is left; untapped, the splash would run 3 s more.
        compose.mainClock.advanceTimeBy(1_000)
        assertTrue(luminance(10, 10) > 0.5f)
        compose.onNodeWithText("Connect to the telescope").assertExists()
    }

    @Test
    fun connectRejectsBadInputAndUnreachableHostsAndPersistsTheHost() {
        compose.onRoot().performTouchInput { click(center) }
        compose.waitForText("Connect to the telescope")
        // Text with a path makes connect report an invalid host, and no request is made.
        compose.onNode(hasSetTextAction()).performTextReplacement("telescope/status")
        compose.onNodeWithText("Connect").performClick()
        compose.waitForText("Not a valid host")

        // A stub started and stopped at once gives an address where nothing listens, so the first
        // poll fails while Connecting.
        val closed = TelescopeStub.start().also { it.stop() }
        compose.onNode(hasSetTextAction()).performTextReplacement(closed.host)
        compose.onNodeWithText("Connect").performClick()
        compose.waitForText("Cannot reach ${closed.host}")

        // A full URL is accepted. Settings then shows the bare host, because connect stores
        // url.host.
        connect(compose, "http://${stub.host}/")
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText(stub.host).assertExists()

        // Stopping the stub after Connected makes a later poll fail, which reports the loss and
        // returns to the connect screen.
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
            // Each tab is checked by a text found only on its screen.
            compose.onNodeWithText(tab).performClick()
            compose.waitForText(text)
        }
    }

    @Test
    fun dashboardShowsTheControllerAndSetsTheAdcRate() {
        skipSplashAndConnect(compose, stub.host)
        // The first frame's values may take a moment to arrive, hence waitForText before the plain
        // assertExists checks.
        compose.waitForText("180.00°")
        compose.onNodeWithText("30.00°").assertExists()
        compose.onNodeWithText("Temperature: 25.0 °C").assertExists()
        compose.waitForText("5.0000 V")
        compose.waitForText(" MB")
        compose.onNodeWithText("5 Hz").performClick()
        // The stub records each request's JSON body, so the chosen rate can be read back as a
        // number.
        compose.waitUntil(5_000) { stub.bodies("/adc_rate").lastOrNull()?.get("hz") == 5.0 }
        compose.waitUntil(5_000) { runCatching { compose.onNodeWithText("5 Hz").assertIsSelected() }.isSuccess }
        // No system poll failed during the test.
        assertTrue(compose.vm.systemPollOk.value)
    }

    @Test
    fun controlSendsStopHomeGotoAndJogs() {
        skipSplashAndConnect(compose, stub.host)
        compose.onNodeWithText("Control").performClick()
        compose.onNodeWithText("STOP").performClick()
        compose.onNodeWithText("HOME AZ").performClick()
        compose.waitUntil(5_000) { stub.sent("/stop") && stub.sent("/home/az") }

        val fields = compose.onAllNodes(hasSetTextAction())
        // The first goto has a non-numeric elevation and must send nothing. Only the second, with
        // 45.5, reaches /goto, which the single-element list checks.
        fields[0].performTextReplacement("90")
        fields[1].performTextReplacement("high")
        fields[2].performTextReplacement("0")
        compose.onNodeWithText("Go to position").performClick()
        fields[1].performTextReplacement("45.5")
        compose.onNodeWithText("Go to position").performClick()
        // targetEl is set from the /goto reply, so this wait proves the reply came back.
        compose.waitUntil(5_000) { compose.vm.targetEl.value == 45.5 }
        assertEquals(listOf(mapOf("az" to 90.0, "el" to 45.5, "pol" to 0.0)), stub.bodies("/goto"))

        // The first + is AZ and the second − is EL, each moving by the default 1° step. They are
        // compared as a set because each send runs in its own coroutine.
        compose.onAllNodes(hasText("+"))[0].performClick()
        compose.onAllNodes(hasText("−"))[1].performClick()
        compose.waitUntil(5_000) { stub.bodies("/move").size == 2 }
        assertEquals(
            setOf(mapOf("axis" to "az", "degrees" to 1.0), mapOf("axis" to "el", "degrees" to -1.0)),
            stub.bodies("/move").toSet(),
        )
    }

    @Test
    fun raDecGotoSendsDegreesAndTheSiteFromSettings() {
        skipSplashAndConnect(compose, stub.host)
        compose.onNodeWithText("Control").performClick()
        compose.onNodeWithText("RA/Dec").performClick()
        val fields = compose.onAllNodes(hasSetTextAction())
        // "13h" is rejected. Then 13.4 h is sent as 201° together with the default site, lat 51.0
        // and lon 7.0.
        fields[0].performTextReplacement("13h")
        fields[1].performTextReplacement("54.9")
        compose.onNodeWithText("GoTo RA/Dec (J2000)").performClick()
        fields[0].performTextReplacement("13.4")
        compose.onNodeWithText("GoTo RA/Dec (J2000)").performClick()
        compose.waitUntil(5_000) { compose.vm.targetAz.value != null }
        val sent = stub.bodies("/goto/radec").single()
        assertEquals(201.0, sent["ra_deg"] as Double, 1e-9)
        assertEquals(listOf(54.9, 51.0, 7.0), listOf(sent["dec_deg"], sent["lat"], sent["lon"]))
    }

    @Test
    fun joystickJogsWhileHeldShowsTheLimitAndStopsOnRelease() {
        skipSplashAndConnect(compose, stub.host)
        compose.onNodeWithText("Control").performClick()
        compose.onNodeWithText("Joystick").performClick()
        compose.onNodeWithText("Limit: AZ free · EL free").assertExists()
        val stick = compose.onNodeWithTag("joystick")
        // Full deflection down: elevation at -10 °/s until the 7° endstop.
        stick.performTouchInput { down(center); moveTo(Offset(centerX, height * 2f)) }
        compose.waitForText("EL reached", 15_000)
        stick.performTouchInput { up() }
        // After release, the last /jog must be the zero velocity, which JogGate always sends last.
        compose.waitUntil(5_000) { stub.bodies("/jog").last() == mapOf("az_dps" to 0.0, "el_dps" to 0.0) }
        assertTrue(stub.bodies("/jog").any { it["el_dps"] == -10.0 && it["az_dps"] == 0.0 })
    }

    @Test
    fun skyTogglesTheMilkyWayAndGoesToATappedStar() {
        skipSplashAndConnect(compose, stub.host)
        compose.onNodeWithText("Sky").performClick()
        // The first toggle is the Milky Way switch, whose value goes through the preferences
        // store.
        val milkyWay = compose.onAllNodes(isToggleable())[0]
        milkyWay.assertIsOff()
        milkyWay.performClick()
        compose.waitUntil(5_000) { compose.vm.milkyWayVisible.value }
        milkyWay.assertIsOn()

        // The star well above the horizon that lies farthest from its neighbours, where a tap
        // can only mean it.
        val now = System.currentTimeMillis() / 1000
        val visible = StarCatalog.computeScreenPositions(51.0, 7.0, now).filter { it.visible }
        val star = visible.filter { StarCatalog.radecToAzel(it.star.ra_deg, it.star.dec_deg, 51.0, 7.0, now).second > 20 }.maxBy { s -> visible.filter { it !== s }.minOf { (it.x - s.x) * (it.x - s.x) + (it.y - s.y) * (it.y - s.y) } }
        compose.onNodeWithTag("sky").performTouchInput {
            // Maps the star's normalised position to pixels. The sky disc is centred with radius
            // 0.95 of half the smaller side, and star y grows upward while pixel y grows downward.
            val r = minOf(width, height) / 2f * 0.95f
            click(Offset(width / 2f + (star.x - 0.5f) * 2 * r, height / 2f - (star.y - 0.5f) * 2 * r))
        }
        // A tap selects the star and shows its name. GoTo then sends its catalogue RA unchanged.
        compose.waitForText(star.star.name!!)
        compose.onNodeWithText("GoTo").performClick()
        compose.waitUntil(5_000) { compose.vm.targetAz.value != null }
        assertEquals(star.star.ra_deg, stub.bodies("/goto/radec").single()["ra_deg"])
    }

    @Test
    fun skyScansADrawnRegionIntoAHeatMapAndSharesIt() {
        skipSplashAndConnect(compose, stub.host)
        compose.onNodeWithText("Sky").performClick()
        // The second toggle switches the sky to region drawing.
        compose.onAllNodes(isToggleable())[1].performClick()
        compose.waitForText("Drag a rectangle across the sky")
        compose.onNodeWithText("Start").assertIsNotEnabled()

        fun corner(az: Double, el: Double, width: Int, height: Int): Offset {
            val (x, y) = StarCatalog.azelToScreen(az, el)!!
            val r = minOf(width, height) / 2f * 0.95f
            return Offset(width / 2f + (x - 0.5f) * 2 * r, height / 2f - (y - 0.5f) * 2 * r)
        }
        compose.onNodeWithTag("sky").performTouchInput {
            val a = corner(10.0, 36.0, width, height)
            val b = corner(16.0, 30.0, width, height)
            // The drag starts once past the touch slop, so the finger comes down that far before a.
            down(a - (b - a) / (b - a).getDistance() * (viewConfiguration.touchSlop + 1f))
            moveTo(a)
            moveTo(b)
            up()
        }
        // A drawn region cannot be scanned before the mount is homed.
        compose.waitForText("Home the mount first (HOME)")
        compose.onNodeWithText("Start").assertIsNotEnabled()
        // Homing is started straight on the view model rather than from the Control tab.
        compose.vm.home()
        compose.waitForText("Ready: ", 15_000)

        // Tapped until the row count reads 2.
        repeat(6) { compose.onNodeWithText("−").performClick() }
        compose.onNodeWithText("Rows 2").assertExists()
        // Finds the speed slider by its range of 0.2 to 3.0 at 1.5, and sets it to 3.0.
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(1.5f, 0.2f..3.0f)))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(3.0f) }
        compose.onNodeWithText("Start").performClick()
        compose.waitForText("Scan complete", 30_000)
        // The rates are put back after the scan.
        compose.waitUntil(5_000) { stub.bodies("/pos_rate").size == 2 && stub.posRateHz == 0 }
        val scan = stub.bodies("/scan").single()
        val region = compose.vm.scanRegion.value!!
        // The scan request carries the region's default sweep axis, the MEANDER pattern and the
        // chosen rows and speed.
        assertEquals(
            listOf(region.defaultSweep().name, "MEANDER", 2.0, 3.0),
            listOf(scan["sweep"], scan["pattern"], scan["rows"], scan["speed"]),
        )
        // The ADC rate the sweep needs, then the controller's 1 Hz again.
        assertEquals(
            listOf(ScanRate.needed(region, region.defaultSweep(), 3.0, 2).toDouble(), 1.0),
            stub.bodies("/adc_rate").map { it["hz"] },
        )
        // The heat map received samples during the scan.
        assertTrue(compose.vm.scanGrid.value!!.hasData())

        // Sharing starts a chooser that wraps a PNG send intent.
        compose.onNodeWithText("Share").assertIsEnabled().performClick()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
    }

    @Test
    fun settingsAreSavedWithDefaultsForBadNumbersAndUsedAfterReconnecting() {
        skipSplashAndConnect(compose, stub.host)
        compose.onNodeWithText("Settings").performClick()
        val fields = compose.onAllNodes(hasSetTextAction())
        // Latitude 12.5 is valid. The longitude "east" is not and falls back to the default 7.0.
        // The jog step becomes 2.5.
        fields[1].performTextReplacement("12.5")
        fields[2].performTextReplacement("east")
        fields[3].performTextReplacement("2.5")
        compose.onNodeWithText("Save Settings").performClick()
        // Saving drops the link, so the connect screen shows again with the saved host.
        compose.waitForText("Connect to the telescope")
        compose.onNodeWithText(stub.host).assertExists()
        connect(compose, stub.host)
        compose.onNodeWithText("Control").performClick()
        compose.waitForText("Jog (2.5°)")
        compose.onAllNodes(hasText("+"))[0].performClick()
        compose.onNodeWithText("RA/Dec").performClick()
        val radec = compose.onAllNodes(hasSetTextAction())
        radec[0].performTextReplacement("1")
        radec[1].performTextReplacement("80")
        compose.onNodeWithText("GoTo RA/Dec (J2000)").performClick()
        compose.waitUntil(5_000) { stub.sent("/goto/radec") && stub.sent("/move") }
        // The jog button moves by the saved step, and the RA/Dec goto uses the saved latitude.
        assertEquals(2.5, stub.bodies("/move").single()["degrees"])
        assertEquals(listOf(12.5, 7.0), stub.bodies("/goto/radec").single().let { listOf(it["lat"], it["lon"]) })
    }

    @Test
    fun systemShutsThePiDownOnlyAfterConfirming() {
        skipSplashAndConnect(compose, stub.host)
        compose.onNodeWithText("System").performClick()
        compose.onNodeWithText("Shut down the Pi").performClick()
        // Cancel closes the confirmation without a request. The single /shutdown body below proves
        // that only the confirmed attempt was sent.
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("Shut down the Pi").performClick()
        compose.onNodeWithText("Shut down").performClick()
        compose.waitForText(ShutdownMessage.OK)
        compose.onNodeWithText("Shut down").assertExists()
        compose.onNodeWithText("OK").performClick()
        compose.waitForText("Connection lost")
        compose.onNodeWithText("Connect to the telescope").assertExists()
        assertEquals(1, stub.bodies("/shutdown").size)
    }

    @Test
    fun phoneSiteIsWrittenToTheControllerWhileItHasOnlyTheFallback() {
        // Permission is granted and a GPS fix set before connecting, so the phone-site request
        // completes with these coordinates.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = shadowOf(compose.activity.getSystemService(LocationManager::class.java))
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.137
            longitude = 11.575
            // Stamped with the current elapsed time, so the fix is fresh.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        skipSplashAndConnect(compose, stub.host)
        compose.waitUntil(10_000) { stub.sent("/site") }
        // The controller receives the fix with source "phone".
        assertEquals(mapOf("lat" to 48.137, "lon" to 11.575, "source" to "phone"), stub.bodies("/site").single())
    }

    @Test
    fun deniedLocationPermissionLeavesTheFallbackSite() {
        skipSplashAndConnect(compose, stub.host)
        val shadow = shadowOf(compose.activity)
        compose.waitUntil(10_000) { shadow.lastRequestedPermission != null }
        val request = shadow.lastRequestedPermission
        // Denies every permission in the app's request, as if the user refused.
        compose.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        // The request falls back to Idle, and no /site write is made.
        compose.waitUntil(5_000) { compose.vm.phoneSiteRequest.value == SitePolicy.PhoneSiteRequest.Idle }
        assertFalse(stub.sent("/site"))
    }
}

/*
 * Shared scaffolding for the Robolectric UI tests. AppTest launches MainActivity through a compose
 * rule, starts a TelescopeStub for each test instance and stops it after each test, and can
 * capture the window as a bitmap. Rule order matters: the view-model factory reset at order 0 runs
 * before the activity rule at order 1 creates the activity, so each test's TelescopeViewModel is
 * built on that test's own Application. The top-level helpers wait for text, connect through the
 * host field and read back the JSON bodies the server recorded.
 */
package eu.jalnotro.smart_radio_telescope

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import org.junit.After
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import eu.jalnotro.smart_radio_telescope.stubs.TelescopeStub
import eu.jalnotro.smart_radio_telescope.viewmodel.TelescopeViewModel

/**
 * Robolectric makes a new Application (and settings store) per test, but AndroidViewModelFactory
 * keeps the first one it was given: forget it, so each test's view model gets its own.
 */
class FreshApplicationForViewModels : ExternalResource() {
    /**
     * The reset clears the static factory by reflection, so it depends on the private field
     * keeping the name _instance.
     */
    override fun before() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
    }
}

/**
 * The star projection lets helpers accept the compose rule for MainActivity whatever its inner
 * test rule type is.
 */
typealias AppRule = AndroidComposeTestRule<*, MainActivity>

/** MainActivity as the app starts it, and a stand-in for the controller on a free port. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
abstract class AppTest {
    @get:Rule(order = 0)
    val freshApp = FreshApplicationForViewModels()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()
    // JUnit builds a new instance for each test, so every test gets its own server, started before
    // the rules run.
    val stub = TelescopeStub.start()

    @After
    fun stopStub() = stub.stop()

    /** What the window shows now. */
    fun captureWindow(): Bitmap {
        // Waiting for idle first means the capture shows a settled composition.
        compose.waitForIdle()
        val window = compose.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var result: Int? = null
        // PixelCopy posts its callback to the main looper, which Robolectric runs only when idled.
        // The loop idles it, up to 100 times, until the callback has set result.
        PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        repeat(100) { if (result == null) shadowOf(Looper.getMainLooper()).idle() }
        return bitmap
    }
}

/**
 * A substring match, so a label inside longer text also counts.
 */
fun AppRule.has(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

fun AppRule.waitForText(text: String, timeoutMs: Long = 10_000) = waitUntil(timeoutMs) { has(text) }

/** The view model the screens share, as `viewModel()` hands it out. */
val AppRule.vm: TelescopeViewModel get() = ViewModelProvider(activity)[TelescopeViewModel::class.java]

/** Taps the splash away, types [host] into the connection screen and connects. */
fun skipSplashAndConnect(rule: AppRule, host: String) {
    // A tap at the centre of the root dismisses the splash.
    rule.onRoot().performTouchInput { click(center) }
    rule.waitForText("Connect to the telescope")
    connect(rule, host)
}

fun connect(rule: AppRule, host: String) {
    // onNode needs exactly one match, so the connection screen must show a single editable field.
    rule.onNode(hasSetTextAction()).performTextReplacement(host)
    rule.onNodeWithText("Connect").performClick()
    rule.waitForText("Dashboard") // the bottom bar
}

/** The JSON bodies the stand-in received on [path], oldest first. */
fun TelescopeStub.bodies(path: String): List<Map<*, *>> = synchronized(requests) {
    // Each record is split on spaces into at most three parts, so the path is the second part and
    // a body containing spaces stays whole as the third. A blank body reads as an empty object.
    // The requests lock is held while the list is read.
    requests.map { it.split(' ', limit = 3) }.filter { it[1] == path }
        .map { Gson().fromJson(it[2].ifBlank { "{}" }, Map::class.java) }
}

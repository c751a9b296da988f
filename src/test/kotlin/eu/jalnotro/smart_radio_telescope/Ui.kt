package eu.jalnotro.smart_radio_telescope

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction

typealias AppRule = AndroidComposeTestRule<*, MainActivity>

fun AppRule.waitForText(text: String, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** Taps the splash away, types [host] into the connection screen and connects. */
fun skipSplashAndConnect(rule: AppRule, host: String) {
    rule.onRoot().performTouchInput { click(center) }
    rule.waitForText("Connect to the telescope")
    connect(rule, host)
}

fun connect(rule: AppRule, host: String) {
    rule.onNode(hasSetTextAction()).performTextReplacement(host)
    rule.onNodeWithText("Connect").performClick()
    rule.waitForText("Position")
}

/*
 * Lets a link loss be reported at most once, and never after closeByUs; the atomic flags keep this
 * true across threads.
 */
package eu.jalnotro.smart_radio_telescope.network

import java.util.concurrent.atomic.AtomicBoolean

class LinkWatch {

    private val closedByUs = AtomicBoolean(false)
    private val reported = AtomicBoolean(false)

    fun closeByUs() {
        closedByUs.set(true)
    }

    fun shouldReport(): Boolean = !closedByUs.get() && reported.compareAndSet(false, true)
}

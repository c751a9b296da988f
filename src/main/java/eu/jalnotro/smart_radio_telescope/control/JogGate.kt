package eu.jalnotro.smart_radio_telescope.control

/**
 * Coalesces a stream of joystick targets down to one in-flight send.
 *
 * The first [setTarget] after idle needs a send ([setTarget] returns `true`);
 * subsequent calls while a send is already in flight return `false` and simply
 * overwrite the stored target. When the in-flight send completes, the caller
 * invokes [tryStop] to either (a) declare the gate idle, if both the target and
 * the just-sent vector are zero, or (b) learn that it should send again with the
 * latest target (read via [currentTarget]).
 *
 * The lock guards the [running]/[target] pair as a single unit.
 */
class JogGate {
    private val lock = Any()
    private var running = false
    /**
     * Starts at stop, so a fresh gate counts as fully stopped.
     */
    private var target = ZERO_VELOCITY

    /**
     * Stores the latest joystick-derived target velocity. Returns `true` if the
     * caller should start a send loop (gate was idle); `false` if a send is already
     * in flight and will pick this target up via the retry loop.
     */
    fun setTarget(v: JogVelocity): Boolean = synchronized(lock) {
        // Written even when a send is in flight, so only the newest target survives and the
        // running loop reads it through currentTarget.
        target = v
        if (running) {
            false
        } else {
            running = true
            true
        }
    }

    /** Latest target velocity, read back under the same lock [setTarget] writes it under. */
    fun currentTarget(): JogVelocity = synchronized(lock) { target }

    /**
     * Called after a send completes. Returns `true` if the gate should stop (both the
     * latest target and [sent] are zero; the gate is then idle), `false` if the loop
     * should send again with the latest target.
     */
    fun tryStop(sent: JogVelocity): Boolean = synchronized(lock) {
        // Idle also requires the last sent vector to be zero. If a nonzero command went out while
        // the target dropped to zero, the loop sends once more so a stop is actually transmitted.
        val sentIsZero = sent.azDps == 0.0 && sent.elDps == 0.0
        val targetIsZero = target.azDps == 0.0 && target.elDps == 0.0
        if (sentIsZero && targetIsZero) {
            running = false
            true
        } else {
            false
        }
    }

    /** Marks the gate idle unconditionally. */
    fun forceStop() = synchronized(lock) { running = false }
}

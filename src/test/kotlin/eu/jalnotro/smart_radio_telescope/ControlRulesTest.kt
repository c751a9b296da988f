/*
 * Unit tests for the joystick's pure rules. They check how JoystickMath maps a drag offset to
 * signed per-axis speeds, and how JogGate lets one sender run and always sends the final stop.
 */
package eu.jalnotro.smart_radio_telescope

import eu.jalnotro.smart_radio_telescope.control.JogGate
import eu.jalnotro.smart_radio_telescope.control.JogVelocity
import eu.jalnotro.smart_radio_telescope.control.JoystickMath
import eu.jalnotro.smart_radio_telescope.control.ZERO_VELOCITY
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The joystick: how a drag becomes a velocity, and how the sends are coalesced. */
class ControlRulesTest {

    @Test
    fun dragMapsToACurvedSignedSpeedPerAxis() {
        assertEquals(0.0, JoystickMath.axisDps(0.08), 0.0)
        assertEquals(4.0, JoystickMath.axisDps(0.54), 1e-9)
        assertEquals(-10.0, JoystickMath.axisDps(-3.0), 0.0)
        assertEquals(0.0, JoystickMath.axisDps(Double.NaN), 0.0)
        // Up on screen raises the elevation; each axis saturates on its own.
        val v = JoystickMath.velocity(100f, -54f, 100f)
        assertEquals(10.0, v.azDps, 1e-9)
        assertEquals(4.0, v.elDps, 1e-9)
        assertEquals(JogVelocity(-10.0, -10.0), JoystickMath.velocity(-250f, 300f, 100f))
        // A zero radius yields zero velocity.
        assertEquals(ZERO_VELOCITY, JoystickMath.velocity(50f, 50f, 0f))
    }

    @Test
    fun gateKeepsOneSendInFlightAndAlwaysSendsTheStop() {
        val gate = JogGate()
        assertTrue(gate.setTarget(JogVelocity(5.0, 0.0)))
        // A second target while one is pending starts no new loop. setTarget returns false, and
        // currentTarget already holds the newer value.
        assertFalse(gate.setTarget(JogVelocity(6.0, 0.0)))
        assertEquals(JogVelocity(6.0, 0.0), gate.currentTarget())
        // tryStop fails when the value just sent is no longer the target, which tells the loop to
        // send again.
        assertFalse(gate.tryStop(JogVelocity(5.0, 0.0)))
        // Released while a moving command was out: one more send, the stop, before idling.
        assertFalse(gate.setTarget(ZERO_VELOCITY))
        assertFalse(gate.tryStop(JogVelocity(6.0, 0.0)))
        assertTrue(gate.tryStop(ZERO_VELOCITY))
        assertTrue(gate.setTarget(JogVelocity(0.0, 2.0)))
        // forceStop resets the gate, so the next target starts a loop again.
        gate.forceStop()
        assertTrue(gate.setTarget(JogVelocity(0.0, 2.0)))
    }
}

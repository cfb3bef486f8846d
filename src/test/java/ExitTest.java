/*
 * Checks that choosing the last main menu row ends the MIDlet.
 */
import org.junit.Test;

import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class ExitTest {
    @Test
    public void lastMenuRowExitsTheMidlet() {
        GameScreen screen = Phone.start();
        // UP from row 0 wraps to row 4.
        Phone.press(Phone.UP);
        assertEquals(4, screen.menu.menuIndex);
        Phone.press(Phone.FIRE);
        Phone.await("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    }
}

/*
 * Checks that the title's fourth entry stops the game thread and hands control back to the host's
 * launcher MIDlet.
 */
import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class ExitTest {

    @Test
    void theTitlesFourthEntryEndsTheMidlet() throws Exception {
        GameHost.start();
        GameHost.waitFor("the title", () -> GameHost.state() == 1);
        Object midlet = GameHost.get("midlet");
        // From the first entry, UP wraps to the fourth.
        GameHost.tap(GameHost.UP);
        GameHost.tap(GameHost.SELECT);
        GameHost.waitFor("the game thread's end", () -> !Contra3.gameThread.isAlive());
        // When the MIDlet ends, the host puts its own launcher in place, so the current MIDlet is
        // no longer the game.
        GameHost.waitFor("the host's launcher", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}

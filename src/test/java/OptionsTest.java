/*
 * Checks the sound switch in the options screen. It waits for the title tune, with soundHandle at
 * 0, then turns sound off. What is playing must stop, with the handle at -1, and the title's next
 * request must start nothing. Turning sound back on lets the title tune play again.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class OptionsTest {

    private static void openOptions() {
        GameHost.waitFor("the title", () -> GameHost.state() == 1 && !GameHost.getBool("stateSetupPending"));
        // DOWN from the first title entry picks the second one, which opens options in state 2.
        GameHost.tap(GameHost.DOWN);
        GameHost.tap(GameHost.SELECT);
        GameHost.waitFor("the options screen", () -> GameHost.state() == 2 && !GameHost.getBool("stateSetupPending"));
    }

    private static void backToTitle() {
        GameHost.tap(GameHost.DOWN);
        GameHost.tap(GameHost.SELECT);
        GameHost.waitFor("the title", () -> GameHost.state() == 1 && !GameHost.getBool("stateSetupPending"));
    }

    @Test
    void soundOffStopsWhatPlaysAndStartsNothingUntilItIsTurnedOnAgain() throws Exception {
        GameHost.start();
        GameHost.waitFor("the title tune", () -> GameHost.getInt("soundHandle") == 0);
        openOptions();
        // SELECT on the first option flips the sound setting.
        GameHost.tap(GameHost.SELECT);
        GameHost.waitFor("sound off", () -> GameHost.getInt("soundOnFlag") == 0);
        assertEquals(-1, GameHost.getInt("soundHandle"));
        backToTitle();
        // Once the title has taken its sound request, requestedSound is back to -1, and with sound
        // off nothing plays.
        GameHost.waitFor("the title's request", () -> GameHost.getInt("requestedSound") == -1);
        assertEquals(-1, GameHost.getInt("soundHandle"));

        openOptions();
        GameHost.tap(GameHost.SELECT);
        GameHost.waitFor("sound on", () -> GameHost.getInt("soundOnFlag") == 1);
        backToTitle();
        GameHost.waitFor("the title tune", () -> GameHost.getInt("soundHandle") == 0);
    }
}

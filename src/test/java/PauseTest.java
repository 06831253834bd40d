/*
 * Checks the ways to pause. The left soft key pauses the stage and stops the stage tune, which is
 * handle 4, and pressing it again resumes the stage and the tune. The host's pauseApp stops the
 * sound at once and leads to the pause screen. From there, the right soft key returns to the
 * title.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PauseTest {

    @Test
    void theLeftSoftKeyPausesAndResumesTheRightQuitsAndTheHostCanPause() throws Exception {
        GameHost.start();
        GameHost.startStage();
        GameHost.between(GameHost::cover);
        GameHost.waitFor("the stage tune", () -> GameHost.getInt("soundHandle") == 4);

        GameHost.tap(GameHost.SOFT_LEFT);
        GameHost.waitFor("the pause screen", () -> GameHost.state() == 6);
        assertEquals(-1, GameHost.getInt("soundHandle"));
        GameHost.tap(GameHost.SOFT_LEFT);
        GameHost.waitFor("the stage again", () -> GameHost.state() == 7);
        GameHost.waitFor("the stage tune", () -> GameHost.getInt("soundHandle") == 4);

        ((Contra3) GameHost.get("midlet")).pauseApp();
        // This is checked before any wait, so pauseApp must have stopped the sound on the calling
        // thread.
        assertEquals(-1, GameHost.getInt("soundHandle"));
        GameHost.waitFor("the pause screen", () -> GameHost.state() == 6);
        GameHost.tap(GameHost.SOFT_RIGHT);
        GameHost.waitFor("the title", () -> GameHost.state() == 1 && !GameHost.getBool("stateSetupPending"));
    }
}

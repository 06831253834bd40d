/*
 * Checks where loading ends in a fresh in-memory record store. The game must reach the title with
 * a high score of 20000, with every sound loaded and the title tune playing. The tune request must
 * then be cleared back to -1.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void loadingEndsOnTheTitleWithTheFlooredHighScoreAndTheTitleTune() throws Exception {
        GameHost.start();
        assertEquals(1, GameHost.state());
        // No record has been saved yet, so the high score starts at 20000.
        assertEquals(20000, GameHost.getInt("mainHighScore"));
        Object[] sounds = (Object[]) GameHost.get("sound");
        for (Object sound : sounds) {
            assertNotNull(sound);
        }
        GameHost.waitFor("the title tune", () -> GameHost.getInt("soundHandle") == 0);
        assertEquals(-1, GameHost.getInt("requestedSound"));
    }
}

/*
 * Starts the game, waits for the title, then taps keys and checks titleSelectIndex after each;
 * SELECT must then reach state 2.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TitleMenuTest {

    @Test
    void downAndUpMoveTheCursorOverFourEntriesAndWrapThenSelectOpensTheEntry() throws Exception {
        GameHost.start();
        GameHost.waitFor("the title", () -> GameHost.state() == 1);
        GameHost.tap(GameHost.UP);
        assertEquals(3, GameHost.getInt("titleSelectIndex"));
        GameHost.tap(GameHost.DOWN);
        assertEquals(0, GameHost.getInt("titleSelectIndex"));
        // From 0, two '8' taps give 2 and one '2' tap then gives 1, so '8' moves down and '2'
        // moves up.
        GameHost.tap('8');
        GameHost.tap('8');
        assertEquals(2, GameHost.getInt("titleSelectIndex"));
        GameHost.tap('2');
        assertEquals(1, GameHost.getInt("titleSelectIndex"));
        GameHost.tap(GameHost.SELECT);
        GameHost.waitFor("the options screen", () -> GameHost.state() == 2);
    }
}

/*
 * Checks the rules screen's scrolling. Two UPs from the first title entry reach the rules screen,
 * state 3. Holding DOWN scrolls the page until screenTimer stops at -120. Holding UP scrolls it
 * back to 0, and SELECT returns to the title.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class RulesScreenTest {

    @Test
    void downScrollsThePageUpTo120AndNoFurtherUpScrollsBackAndSelectReturns() throws Exception {
        GameHost.start();
        GameHost.waitFor("the title", () -> GameHost.state() == 1);
        GameHost.tap(GameHost.UP);
        GameHost.tap(GameHost.UP);
        GameHost.tap(GameHost.SELECT);
        GameHost.waitFor("the rules screen", () -> GameHost.state() == 3 && !GameHost.getBool("stateSetupPending"));
        GameHost.press(GameHost.DOWN);
        // screenTimer holds the page offset, which becomes more negative going down.
        GameHost.waitFor("the page's end", () -> GameHost.getInt("screenTimer") == -120);
        // Five more frames with DOWN still held must not move past -120.
        GameHost.frames(5);
        assertEquals(-120, GameHost.getInt("screenTimer"));
        GameHost.release(GameHost.DOWN);
        GameHost.press(GameHost.UP);
        GameHost.waitFor("the page's top", () -> GameHost.getInt("screenTimer") == 0);
        GameHost.frames(5);
        assertEquals(0, GameHost.getInt("screenTimer"));
        GameHost.release(GameHost.UP);
        GameHost.tap(GameHost.SELECT);
        GameHost.waitFor("the title", () -> GameHost.state() == 1);
    }
}

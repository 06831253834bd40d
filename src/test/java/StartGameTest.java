/*
 * Checks a new game from the title. SELECT on the first entry shows the ready screen, state 4,
 * then the stage, state 7, with screenTimer at 32. The player lands with the view at the bottom,
 * 1920, and with 2 lives. They stand on ground, with both collision tiles under them marked 1.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StartGameTest {

    @Test
    void theReadyScreenLastsItsFramesThenTheStageStartsAtTheBottomWithALifeTaken() throws Exception {
        GameHost.start();
        GameHost.waitFor("the title", () -> GameHost.state() == 1);
        GameHost.tap(GameHost.SELECT);
        GameHost.waitFor("the ready screen", () -> GameHost.state() == 4);
        GameHost.waitFor("the stage", () -> GameHost.state() == 7);
        assertEquals(32, GameHost.getInt("screenTimer"));
        GameHost.waitFor("the landing", () -> GameHost.getInt("playerState") == 0);
        assertEquals(1920, GameHost.getInt("mapStartPosY"));
        assertEquals(2, GameHost.getInt("lifeRemain"));
        int y = GameHost.getInt("playerPosY");
        int x = GameHost.getInt("playerPosX");
        assertEquals(GameHost.getInt("playerFloorPosY"), y);
        byte[] collision = (byte[]) GameHost.get("mapColData");
        // The collision map has 15 tiles per row. This row is the one under the feet, and the two
        // checked columns are x/16 and the one to its left.
        int row = (1920 + y + 16) / 16;
        assertEquals(1, collision[row * 15 + x / 16]);
        assertEquals(1, collision[row * 15 + x / 16 - 1]);
    }
}

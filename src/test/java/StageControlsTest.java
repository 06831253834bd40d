/*
 * Drives the player with keys on the stage, under cover. It checks walking to both edges, which
 * clamp at x 8 and x 224. A jump must land back on the same floor row, and a drop must land on a
 * lower one. Jumping onto the platform above must scroll the view up from 1920. Ducking with '8'
 * and then pressing SELECT must drop through a floor.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StageControlsTest {

    private static int footRow() {
        // The world row under the feet: the view's y plus the player's screen y plus 16, divided
        // by the 16-pixel tile height.
        return GameHost.between(() -> (GameHost.getInt("mapStartPosY") + GameHost.getInt("playerPosY") + 16) / 16);
    }

    private static void waitStanding() {
        GameHost.waitFor("the player standing", () -> GameHost.getInt("playerState") == 0, 10000);
    }

    private static void walkUntil(int key, String where, java.util.function.BooleanSupplier reached) {
        GameHost.press(key);
        GameHost.waitFor(where, reached);
        GameHost.release(key);
    }

    @Test
    void walkingJumpingDroppingAndTheViewScrollingUpInAJump() throws Exception {
        GameHost.start();
        GameHost.startStage();
        GameHost.between(GameHost::cover);
        int startRow = footRow();

        // '4' walks left and '6' walks right.
        walkUntil('4', "the left edge", () -> GameHost.getInt("playerPosX") == 8);
        GameHost.frames(4);
        // Four more frames must not move the player past the edge.
        assertEquals(8, GameHost.getInt("playerPosX"));

        int groundY = GameHost.getInt("playerPosY");
        GameHost.tap(GameHost.SELECT);
        GameHost.waitFor("the jump's rise", () -> GameHost.getInt("playerPosY") < groundY);
        waitStanding();
        assertEquals(startRow, footRow());

        GameHost.tap('0');
        GameHost.waitFor("the drop", () -> GameHost.getInt("playerState") == 2);
        waitStanding();
        assertTrue(footRow() > startRow, "dropped through to a lower floor");

        walkUntil('6', "the right edge", () -> GameHost.getInt("playerPosX") == 224);
        GameHost.frames(4);
        assertEquals(224, GameHost.getInt("playerPosX"));

        walkUntil('4', "the platform above", () -> GameHost.getInt("playerPosX") <= 120);
        // Up to three jumps are tried, and the loop stops as soon as the view leaves 1920.
        for (int jump = 0; jump < 3 && GameHost.getInt("mapStartPosY") == 1920; jump++) {
            waitStanding();
            GameHost.tap(GameHost.SELECT);
            GameHost.waitFor("the jump", () -> GameHost.getInt("playerState") == 3);
            waitStanding();
        }
        assertTrue(GameHost.getInt("mapStartPosY") < 1920, "the view scrolled up");

        int row = footRow();
        GameHost.press('8');
        GameHost.waitFor("the duck", () -> GameHost.getInt("playerState") == 1);
        GameHost.tap(GameHost.SELECT);
        GameHost.waitFor("the drop", () -> GameHost.getInt("playerState") == 2);
        GameHost.release('8');
        waitStanding();
        assertTrue(footRow() > row, "ducking and select dropped through the floor");
    }
}

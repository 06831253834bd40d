/*
 * Checks that the high score survives a game over. With no lives left and a score set, the player
 * drops off the map and reaches game over, which must raise the high score. SELECT then returns to
 * the title, which must have written the score to the "CONTRA3" record. Finally the loading step
 * is replayed by hand to show that it reads that record back.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

class GameOverTest {

    @Test
    void selectOnGameOverReturnsToTheTitleWhichSavesTheHighScoreThatLoadingReadsBack() throws Exception {
        GameHost.start();
        GameHost.startStage();
        GameHost.between(() -> {
            GameHost.set("lifeRemain", 0);
            GameHost.set("mainScore", 123400);
        });
        // Two drops: onto the bottom floor, then through it and off the map.
        GameHost.tap('0');
        GameHost.waitFor("the drop", () -> GameHost.getInt("playerState") == 2);
        GameHost.waitFor("the bottom floor", () -> GameHost.getInt("playerState") == 0);
        GameHost.tap('0');
        GameHost.waitFor("the game-over screen", () -> GameHost.state() == 5 && !GameHost.getBool("stateSetupPending"));
        assertEquals(123400, GameHost.getInt("mainHighScore"));

        GameHost.tap(GameHost.SELECT);
        GameHost.waitFor("the title", () -> GameHost.state() == 1 && !GameHost.getBool("stateSetupPending"));
        // The record holds the score in hundreds, 123400 / 100 = 1234, as two bytes with the low
        // byte first: 210, then 4.
        assertArrayEquals(new byte[]{(byte) (1234 & 0xff), (byte) (1234 >> 8)}, (byte[]) GameHost.call("dumpRMS", "CONTRA3"));

        // The loading step that reads the high score, painted as the headless display would not.
        Graphics graphics = Image.createImage(240, 320).getGraphics();
        GameHost.between(() -> {
            GameHost.set("mainHighScore", 0);
            // State 0 with screenTimer at 5 runs the loading step that reads the record; the
            // cleared high score shows that the read happened.
            GameHost.set("screenTimer", 5);
            GameHost.set("mainState", 0);
            GameHost.call("paint", graphics);
        });
        assertEquals(1, GameHost.state());
        assertEquals(123400, GameHost.getInt("mainHighScore"));
    }
}

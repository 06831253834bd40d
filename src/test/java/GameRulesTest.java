/*
 * Calls the game's rule helpers directly while the game idles on the title: tile collision,
 * angles, box overlap, the entity list, boss arms, shot hits, score drawing and the record store.
 * BeforeAll starts one MIDlet, which all the tests share. Each test runs its calls inside between,
 * so no frame runs mid-test. Each test also puts back the tables and fields it changed, such as
 * clearing the entity and shot tables at the end, so the other tests and the idling game still see
 * usable state.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, called on the running game while it waits on the title. */
class GameRulesTest {

    @BeforeAll
    static void startOnTheTitle() throws Exception {
        GameHost.start();
        GameHost.waitFor("the title", () -> GameHost.state() == 1);
    }

    private static int tile(int x, int y, int mode, int target) {
        // The arguments are world x and y, a mode, and a target. Mode 0 returns the tile's value.
        // Mode 1 returns 0 for ground and a negative value otherwise.
        return (Integer) GameHost.call("checkTileCollision", x, y, mode, target);
    }

    private static int[] entities() {
        return (int[]) GameHost.get("pEntities");
    }

    private static int add(int type) {
        // Returns the slot that pADD took, or -1 when the table is full.
        return (Integer) GameHost.call("pADD", type, 0, 0, 0, 0, 0);
    }

    /** Empties the entity and shot tables as a stage start does. */
    private static void clearTables() {
        for (int n = 0; n < 60; n++) {
            // A seventh int of -1 marks a slot as free.
            entities()[n * 8 + 6] = -1;
        }
        GameHost.set("pEntitiesNum", 0);
        GameHost.set("pEntity_start", -1);
        GameHost.set("pEntity_end", -1);
        java.util.Arrays.fill((short[]) GameHost.get("shot"), (short) 0);
        GameHost.set("shotNum", 0);
    }

    @Test
    void tileCollisionInWallAndFloorModesWithLiftsAndTheScreenBottom() {
        // World row 131 (y 2096) is ground in columns 0..9, row 15 (y 240) is air.
        GameHost.between(() -> {
            GameHost.set("playerFalling", false);
            assertEquals(10, tile(20, 2096, 0, 0));
            assertEquals(0, tile(32, 2096, 0, 0));
            assertEquals(100, tile(170, 2096, 0, 0));

            assertEquals(0, tile(20, 2096, 1, 1));
            // x 16 lies on the edge between columns 0 and 1, which are both ground.
            assertEquals(0, tile(16, 2096, 1, 1));
            // x 160 touches columns 9 and 10, and column 10 is not ground.
            assertEquals(-1, tile(160, 2096, 1, 1), "on a tile edge both tiles must be ground");
            assertEquals(-1, tile(20, 2104, 1, 1), "half tiles are tested only in the respawn drop");
            assertEquals(-2, tile(20, 240, 1, 1));
            // Falling with a player y of -1 stands in for the respawn drop, so y 2104, the lower
            // half of row 131, counts as ground.
            GameHost.set("playerFalling", true);
            GameHost.set("playerPosY", -1);
            assertEquals(0, tile(20, 2104, 1, 1));
            GameHost.set("playerFalling", false);

            ((int[]) GameHost.get("liftPosX"))[0] = 64;
            GameHost.set("playerOnLift", 0);
            assertEquals(-1, tile(80, 1200, 1, 1), "only the player stands on lifts");
            assertEquals(-1, tile(100, 1200, 1, 0));
            assertEquals(0, tile(96, 1200, 1, 0));
            // The floor check records the player as standing on lift 0 by setting 1.
            assertEquals(1, GameHost.getInt("playerOnLift"));
            GameHost.set("playerOnLift", 0);
        });
    }

    @Test
    void anglesByQuadrantAndTheShortestTurnWithTheHalfTurnPositive() {
        GameHost.between(() -> {
            // The results fit 64 steps a turn, with 0 toward +y and 16 toward +x. For example,
            // (-4,-4) lies halfway from 32 to 48, which gives 40.
            assertEquals(0, GameHost.call("angleBetween", 0, 0, 0, 10));
            assertEquals(16, GameHost.call("angleBetween", 0, 0, 7, 0));
            assertEquals(20, GameHost.call("angleBetween", 0, 0, 40, -20));
            assertEquals(40, GameHost.call("angleBetween", 0, 0, -4, -4));
            assertEquals(53, GameHost.call("angleBetween", 0, 0, -8, 4));

            // Returns the signed shortest step from the first direction to the second out of 12.
            // 11 to 1 wraps to +2, 5 to 2 is -3, and a half turn, 0 to 6 or 6 to 0, counts as +6.
            assertEquals(0, GameHost.call("computeTrace", 3, 3, 12));
            assertEquals(6, GameHost.call("computeTrace", 0, 6, 12));
            assertEquals(6, GameHost.call("computeTrace", 6, 0, 12));
            assertEquals(2, GameHost.call("computeTrace", 11, 1, 12));
            assertEquals(-2, GameHost.call("computeTrace", 1, 11, 12));
            assertEquals(-3, GameHost.call("computeTrace", 5, 2, 12));
        });
    }

    @Test
    void rectHitLooksForTheSecondBoxsEdgesInTheFirst() {
        GameHost.between(() -> {
            assertTrue((Boolean) GameHost.call("rectHit", 0, 0, 16, 32, 10, 10, 2, 2));
            // The second box's x edges, 4 and 8, fall inside the first box even though its y edges
            // do not.
            assertTrue((Boolean) GameHost.call("rectHit", 0, 0, 16, 16, 4, -10, 4, 40), "spans the y range");
            assertFalse((Boolean) GameHost.call("rectHit", 0, 0, 16, 16, 20, 0, 4, 4));
            // The check is not symmetric: with the first box inside the second, none of the second
            // box's edges are in the first.
            assertFalse((Boolean) GameHost.call("rectHit", 10, 10, 2, 2, 0, 0, 100, 100), "the first box inside");
        });
    }

    @Test
    void entityListTakesTheFirstFreeSlotRelinksOnDeleteAndRefusesWhenFull() {
        GameHost.between(() -> {
            clearTables();
            assertEquals(0, add(1));
            assertEquals(1, add(2));
            assertEquals(2, add(3));
            GameHost.call("pDEL", 1);
            // Deleting a slot that is already free changes nothing, so the count stays at 2.
            GameHost.call("pDEL", 1);
            assertEquals(2, GameHost.getInt("pEntitiesNum"));
            // In the list, the eighth int is the next slot and the seventh is the previous one, so
            // deleting slot 1 links 0 straight to 2.
            assertEquals(2, entities()[0 * 8 + 7]);
            assertEquals(0, entities()[2 * 8 + 6]);
            assertEquals(-1, entities()[1 * 8 + 6]);

            // The lowest free slot, 1, is reused and linked in at the tail after slot 2.
            assertEquals(1, add(4));
            assertEquals(1, entities()[2 * 8 + 7]);
            assertEquals(2, entities()[1 * 8 + 6]);
            assertEquals(1, GameHost.getInt("pEntity_end"));
            GameHost.call("pDEL", 0);
            assertEquals(2, GameHost.getInt("pEntity_start"));
            // The new head, slot 2, has -2 as its previous link.
            assertEquals(-2, entities()[2 * 8 + 6]);

            while (GameHost.getInt("pEntitiesNum") < 60) {
                add(5);
            }
            assertEquals(-1, add(6));
            clearTables();
        });
    }

    @Test
    void bossArmsTakeTenFreeSlotsInARowAndATipPaysOnceForItsTenthHit() {
        GameHost.between(() -> {
            clearTables();
            // Ten sparks of type 12 fill slots 0 to 9. Deleting 0 to 8 leaves slot 9 taken, so the
            // first run of ten free slots starts at 10.
            for (int n = 0; n < 10; n++) {
                add(12);
            }
            for (int n = 0; n < 9; n++) {
                GameHost.call("pDEL", n);
            }
            GameHost.call("addBossArms");
            assertEquals(12, entities()[9 * 8], "the spark in slot 9 is kept");
            assertEquals(10, entities()[10 * 8 + 3], "the first arm's tip is in slot 10");
            assertEquals(24, entities()[19 * 8 + 3]);

            // The tip has taken nine hits and a shot is on it.
            GameHost.cover();
            GameHost.set("mapStartPosY", 0);
            // Adding 900 to the tip's fourth int counts the nine hits, at 100 per hit.
            entities()[10 * 8 + 3] += 900;
            entities()[10 * 8 + 5] = 0;
            GameHost.call("pShotAdd", 60, 115, 0, 0);
            int score = GameHost.getInt("mainScore");
            GameHost.call("moveEntity", 10);
            // The tenth hit pays 2000.
            assertEquals(score + 2000, GameHost.getInt("mainScore"));
            GameHost.call("moveEntity", 10);
            // The next move destroys the tip without paying again.
            assertEquals(-1, entities()[10 * 8 + 6], "the tip explodes on its next move");
            assertEquals(score + 2000, GameHost.getInt("mainScore"));
            ((boolean[]) GameHost.get("bossArmDestroyed"))[0] = false;
            GameHost.set("mainScore", score);
            clearTables();
        });
    }

    @Test
    void hitByShotsCountsHitsMinusOneAndRemovesTheShotsItHits() {
        GameHost.between(() -> {
            clearTables();
            GameHost.call("pShotAdd", 100, 100, 0, 0);
            GameHost.call("pShotAdd", 110, 105, 0, 0);
            GameHost.call("pShotAdd", 10, 10, 0, 0);
            // The box holds the first two shots. Two hits minus one gives 1, and both shots are
            // removed.
            assertEquals(1, GameHost.call("hitByShots", 90, 90, 20, 20));
            assertEquals(1, GameHost.getInt("shotNum"));
            // With no shot left in the box, the result is -1.
            assertEquals(-1, GameHost.call("hitByShots", 90, 90, 20, 20));
            // The overload with a fifth argument, true, counts the one shot left at (10,10).
            assertEquals(0, GameHost.call("hitByShots", 0, 0, 20, 20, true));
            assertEquals(0, GameHost.getInt("shotNum"));
            assertEquals(12, entities()[GameHost.getInt("pEntity_start") * 8], "a spark at the hit");
            clearTables();
        });
    }

    /** The 7x7 digit cells drawScore fills at x 0, from the highest (5) to the units (0). */
    private static String digitsDrawn(int score) {
        Image image = Image.createImage(240, 320);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 240, 320);
        GameHost.set("g", graphics);
        GameHost.call("drawScore", score, 0, 0);
        StringBuilder drawn = new StringBuilder();
        int[] pixel = new int[1];
        for (int digit = 5; digit >= 0; digit--) {
            // Samples the middle pixel, (3,3), of each 7-wide cell. Digit 5 is at offset 0 and the
            // units digit is at 35, from screenOffsetX and screenOffsetY. The black fill makes any
            // lit pixel a drawn digit.
            image.getRGB(pixel, 0, 1, GameHost.getInt("screenOffsetX") + 35 - 7 * digit + 3, GameHost.getInt("screenOffsetY") + 3, 1, 1);
            drawn.append((pixel[0] & 0xffffff) != 0 ? '#' : '.');
        }
        return drawn.toString();
    }

    @Test
    void drawScoreSkipsLeadingZerosButAlwaysDrawsTheUnits() {
        GameHost.between(() -> {
            // digitsDrawn swaps in its own Graphics, so the game's g is kept and put back
            // afterwards.
            Object g = GameHost.get("g");
            GameHost.call("loadSprite", 19);
            assertEquals(".....#", digitsDrawn(0));
            // 1005 has four digits, so two leading cells stay empty.
            assertEquals("..####", digitsDrawn(1005));
            assertEquals("######", digitsDrawn(999900));
            GameHost.set("g", g);
        });
    }

    @Test
    void recordStoreRoundTripKeepsSixteenBitsAndReadingNoRecordGivesTheDefault() {
        // With no record stored, the read returns the default passed in.
        assertEquals(7, GameHost.call("dataIO", true, "EMPTY", 7));
        GameHost.call("dataIO", false, "RULES", 9999);
        assertEquals(9999, GameHost.call("dataIO", true, "RULES", 0));
        GameHost.call("dataIO", false, "RULES", 70000);
        // Only 16 bits are kept, so 70000 reads back as 4464.
        assertEquals(70000 & 0xffff, GameHost.call("dataIO", true, "RULES", 0));
    }
}

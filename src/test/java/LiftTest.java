/*
 * Checks that a moving lift carries the player. Between two frames, the view is moved to the first
 * lift and the player falls onto it. The test waits until playerOnLift and the standing state are
 * both set. It then reads the player's x and the lift's x together, three frames apart, both
 * before and after the lift turns back. Both readings must have changed by the same amount.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LiftTest {

    private static int[] ints(String name) {
        return (int[]) GameHost.get(name);
    }

    /** The player's x and the lift's x, read between two frames. */
    private static int[] positions() {
        // Both values are read in one between, so they come from the same frame.
        return GameHost.between(() -> new int[]{GameHost.getInt("playerPosX"), ints("liftPosX")[0]});
    }

    @Test
    void aLiftCarriesThePlayerStandingOnIt() throws Exception {
        GameHost.start();
        GameHost.startStage();
        // The view jumps up to the first lift (stage entry 15, world y 1200), with the player
        // falling toward it half a tile above.
        GameHost.between(() -> {
            GameHost.cover();
            GameHost.set("stageDataEnemySP", 15);
            // The player's feet end up at 1104 + 72 + 16 = 1192, which is 8 pixels, half a tile,
            // above the lift's y of 1200.
            GameHost.set("mapStartPosY", 1104);
            GameHost.set("playerPosX", 96);
            GameHost.set("playerPosY", 72);
            GameHost.set("playerState", 2);
        });
        GameHost.waitFor("the player on the lift", () -> GameHost.getInt("playerOnLift") == 1);
        GameHost.waitFor("the player standing", () -> GameHost.getInt("playerState") == 0);
        int[] before = positions();
        GameHost.frames(3);
        int[] after = positions();
        assertTrue(after[1] > before[1], "the lift moves right");
        assertEquals(after[1] - before[1], after[0] - before[0]);

        // The lift's step of -4 marks that it has turned back.
        GameHost.waitFor("the lift's turn", () -> ints("liftMove")[0] == -4);
        before = positions();
        GameHost.frames(3);
        after = positions();
        assertTrue(after[1] < before[1], "the lift moves back");
        assertEquals(after[1] - before[1], after[0] - before[0]);
        // Standing on the lift puts the feet at 1200: 1200 - 1104 - 16 = 80.
        assertEquals(80, GameHost.getInt("playerPosY"));
    }
}

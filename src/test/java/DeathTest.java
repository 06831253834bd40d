/*
 * Checks what a lethal hit does to the player. It fires an enemy bullet of type 15 at the standing
 * player, then waits through the hit state 6, the knock-back from x 48 to 24, lying down in state
 * 7, and the respawn with one life fewer. It then checks that the respawned player's cover makes
 * the same bullet harmless. Finally, with no lives left, a lethal hit leads to the game-over state
 * 5.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DeathTest {

    /** An enemy bullet, moving left, right at the body of the player standing at x 48. */
    private static void shootThePlayer() {
        // The y is in world coordinates: the stage's starting view at 1920, plus 166 on screen.
        GameHost.between(() -> GameHost.call("pADD", 15, 48, 1920 + 16 + 150, 8, 0, 0));
    }

    @Test
    void aLethalHitKnocksBackTheNextLifeHasCoverAndNoLivesLeftEndsTheGame() throws Exception {
        GameHost.start();
        GameHost.startStage();
        GameHost.set("playerPosX", 48);
        // The cover timer counts up to 30, and only then does a hit kill.
        GameHost.waitFor("full vulnerability", () -> GameHost.getInt("invincibleTimer") == 30);
        shootThePlayer();
        GameHost.waitFor("the hit", () -> GameHost.getInt("playerState") == 6);
        GameHost.waitFor("the knock-back", () -> GameHost.getInt("playerPosX") == 24);
        GameHost.waitFor("lying down", () -> GameHost.getInt("playerState") == 7);

        GameHost.waitFor("the next life", () -> GameHost.getInt("lifeRemain") == 1);
        GameHost.waitFor("the landing", () -> GameHost.getInt("playerState") == 0);
        assertTrue(GameHost.getInt("invincibleTimer") < 30, "the new life has cover");
        GameHost.set("playerPosX", 48);
        shootThePlayer();
        // About four frames pass; if the player is still in state 0, the hit was ignored.
        GameHost.frames(4);
        assertEquals(0, GameHost.getInt("playerState"));

        // With lives at 0, the next lethal hit has no life to respawn into.
        GameHost.set("lifeRemain", 0);
        GameHost.waitFor("full vulnerability", () -> GameHost.getInt("invincibleTimer") == 30);
        shootThePlayer();
        GameHost.waitFor("the game-over screen", () -> GameHost.state() == 5);
    }
}

/*
 * Plays one boss fight on the running game and checks the round that follows. Between two frames,
 * it moves the view and the player into the boss room and waits for an entity of type 22 to
 * appear. It then presets that entity's hit count so that one more shot clears the stage, and
 * checks the 10000-point reward. Finally it checks the life added on the ready screen, the raised
 * difficulty, and the next round's setup.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BossTest {

    @Test
    void theScrollFromView96AddsTheBossAnd32HitsClearTheStageForTheNextRound() throws Exception {
        GameHost.start();
        GameHost.startStage();
        // The climb is over: the view is at 96, with the player standing on the boss room's floor.
        GameHost.between(() -> {
            GameHost.cover();
            // The spawn table holds four ints per entry, so this puts its pointer past the last
            // entry, as at the end of the climb.
            GameHost.set("stageDataEnemySP", ((int[]) GameHost.get("stageDataEnemy")).length / 4);
            GameHost.set("mapStartPosY", 96);
            GameHost.set("playerPosX", 104);
            GameHost.set("playerPosY", 112);
        });
        GameHost.waitFor("the boss", () -> GameHost.slotOf(22) >= 0);
        // Adding the boss moves the view to 0, and the player's screen y follows.
        assertEquals(0, GameHost.getInt("mapStartPosY"));
        assertEquals(224, GameHost.getInt("playerPosY"));
        int lives = GameHost.getInt("lifeRemain");
        int score = GameHost.getInt("mainScore");

        // Aiming up, the gun reaches the boss; it has taken 31 hits already.
        GameHost.between(() -> ((int[]) GameHost.get("pEntities"))[GameHost.slotOf(22) * 8 + 4] = 31);
        // Holding '2' aims up and fires until the clear flag is seen.
        GameHost.press('2');
        GameHost.waitFor("the stage clear", () -> GameHost.getBool("stageClear"));
        GameHost.release('2');
        GameHost.waitFor("the boss's end", () -> GameHost.slotOf(22) < 0);
        assertEquals(score + 10000, GameHost.getInt("mainScore"));

        // The clear sequence can run longer than the default 20 seconds, so this wait allows 30.
        GameHost.waitFor("the ready screen", () -> GameHost.state() == 4, 30000);
        long readyShown = System.currentTimeMillis();
        assertEquals(lives + 1, GameHost.getInt("lifeRemain"));
        assertEquals(1, GameHost.getInt("difficultyLevel"));
        GameHost.waitFor("the next round", () -> GameHost.state() == 7 && !GameHost.getBool("stateSetupPending"));
        // 32 frames of about 70 ms is about 2240 ms, and 1500 leaves room for timing slack.
        assertTrue(System.currentTimeMillis() - readyShown >= 1500, "the ready screen stays for its 32 frames");
        assertEquals(40, GameHost.getInt("enemySpawnInterval"));
        // Starting the round takes back the life that the ready screen added.
        assertEquals(lives, GameHost.getInt("lifeRemain"));
        assertTrue(GameHost.getBool("playerVisible"));
    }
}

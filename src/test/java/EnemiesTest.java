/*
 * Checks enemy kills and item pickups while the player fires on their own. Player hits are kept
 * away with cover. A soldier of type 0, placed in the line of fire, must die for 100 points. Then
 * two carriers of type 2 are placed just ahead of the player; each pADD's fourth argument is the
 * item dropped, and the player's weapon type changes to match.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EnemiesTest {

    @Test
    void autoFireKillsASoldierForOneHundredAndCarrierItemsChangeTheGun() throws Exception {
        GameHost.start();
        GameHost.startStage();
        // The player stands at x 16 on the floor at world y 2096, facing right, and fires on its own.
        GameHost.between(() -> {
            GameHost.cover();
            GameHost.call("pADD", 0, 80, 2096, 0, 1, 0);
        });
        GameHost.waitFor("the soldier's end", () -> GameHost.slotOf(0) < 0);
        assertEquals(100, GameHost.getInt("mainScore"));

        // A carrier in the line of fire, just ahead of the player, drops its item onto the player.
        GameHost.between(() -> GameHost.call("pADD", 2, 12, 2064, 3, 0, 0));
        GameHost.waitFor("the new gun", () -> GameHost.getInt("playerWeaponType") == 3);
        // The carrier and its item together add 1500 to the soldier's 100.
        assertEquals(100 + 500 + 1000, GameHost.getInt("mainScore"));

        // The expected weapon type 13 is the held gun 3 plus this item's 10.
        GameHost.between(() -> GameHost.call("pADD", 2, 12, 2064, 10, 0, 0));
        GameHost.waitFor("rapid fire", () -> GameHost.getInt("playerWeaponType") == 13);
    }
}

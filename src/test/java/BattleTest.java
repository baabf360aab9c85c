import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest {

    @Test
    public void shippedBattlePlaysToItsEnd() throws Exception {
        BattleMatch battle = Emulator.battle();
        int steps = Emulator.play(battle, 5000);
        assertFalse(battle.running);
        System.out.println("steps " + steps + " gauges " + BattleMatch.firstSide.accelY + " " + BattleMatch.secondSide.accelY);
    }
}

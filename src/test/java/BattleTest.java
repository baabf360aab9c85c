/*
 * Builds battles through Emulator, either from the default data or from given units, flags and
 * entries, and runs them with Emulator.play. It then checks the state left in the static fields of
 * BattleMatch and BattleSide: gauges, modes, frames, layout sizes and the script queue. Because
 * those fields are static, each test reads the sides through BattleMatch.firstSide and secondSide
 * of the battle it built last. The later tests set fields by hand and call update() or
 * advanceScript() directly to pin down single rules.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 5 to 8: the set-up, physical and magic turns, and the script; then their rules. */
public class BattleTest {

    /**
     * Bytes 3 and 4 are always 0; each value is cast to a byte, so damage above 127 wraps.
     */
    private static byte[] entry(int side, int hit, int crit, int damage, int drain) {
        return new byte[] {(byte) side, (byte) hit, (byte) crit, 0, 0, (byte) damage, (byte) drain};
    }

    @Test
    public void prepareGameBuildsBothSidesFromTheBattleData() throws Exception {
        Emulator.battle();
        BattleSide first = BattleMatch.firstSide;
        BattleSide second = BattleMatch.secondSide;
        assertSame(second, first.opponent);
        assertSame(first, second.opponent);
        assertEquals(0, first.facing);
        assertEquals(1, second.facing);
        assertEquals("Knight", first.labels[0]);
        assertEquals(7, BattleMatch.scriptQueue.size());
        // Terrain 0 and 1 draw different cell sets; the second unit's frames are mirrored.
        assertNotSame(first.cells[0], second.cells[0]);
        assertEquals(0, first.actorSprite.frames[0].mirror);
        assertEquals(1, second.actorSprite.frames[0].mirror);
        // The Knight's sword layers replace its head; the Mage, with no weapon layers, keeps it.
        assertSame(first.weaponGroup, first.actorSprite.attached);
        assertSame(second.headGroup, second.actorSprite.attached);
        assertEquals(26, second.strikeHeight);
        assertTrue(first.gap > 0 && second.gap < 0);
    }

    @Test
    public void physicalTurnDropsTheGaugeAndKnocksOutAtZero() throws Exception {
        BattleMatch battle = Emulator.battle(Emulator.unit(1, 0, 2, 0, 0), Emulator.unit(2, 5, 3, 3, 1), new int[0],
            new byte[][] {entry(0, 0, 1, 8, 0)});
        Emulator.play(battle, 2000);
        BattleSide first = BattleMatch.firstSide;
        // Entry side 0 with damage 8 leaves the second side's gauge at 22; the first side must end
        // back in mode 0, at its origin x.
        assertEquals(22, BattleMatch.secondSide.gauge);
        assertEquals(0, first.mode);
        assertEquals(first.originX, first.actorSprite.x);
        assertTrue(battle.sprites.contains(BattleMatch.secondSide.actorSprite));
        // The run stopped when the queue emptied, so a new entry plus running set to true resumes
        // the same battle. The 22 damage empties the gauge, and the second actor leaves the sprite
        // list.
        BattleMatch.scriptQueue.addElement(entry(0, 0, 1, 22, 0));
        battle.running = true;
        Emulator.play(battle, 2000);
        assertEquals(0, BattleMatch.secondSide.gauge);
        assertFalse(battle.sprites.contains(BattleMatch.secondSide.actorSprite));
    }

    @Test
    public void everyMagicTimelineEnds() throws Exception {
        // Weapons 3 to 11, each with crit 0 and 1, make eighteen battles; each must stop running
        // with the caster in mode 0 on frame 0.
        for (int weapon = 3; weapon <= 11; ++weapon) {
            for (int crit = 0; crit < 2; ++crit) {
                BattleMatch battle = Emulator.battle(Emulator.unit(1, 0, 2, 0, 0), Emulator.unit(2, 5, 3, weapon, 1), new int[0],
                    new byte[][] {entry(1, 0, crit, 5, 0)});
                Emulator.play(battle, 2000);
                assertFalse("weapon " + weapon, battle.running);
                assertEquals(25, BattleMatch.firstSide.gauge);
                assertEquals(0, BattleMatch.secondSide.mode);
                assertEquals("weapon " + weapon, 0, BattleMatch.secondSide.frame);
            }
        }
    }

    @Test
    public void scriptPlaysInOrderToItsEnd() throws Exception {
        BattleMatch battle = Emulator.battle();
        Emulator.play(battle, 5000);
        assertFalse(battle.running);
        assertEquals(9, BattleMatch.firstSide.gauge);
        // After the whole default script the second gauge is -5, so a gauge may end below zero.
        assertEquals(-5, BattleMatch.secondSide.gauge);
        assertEquals(0, BattleMatch.scriptQueue.size());
        assertEquals(0, BattleMatch.scriptIndex);
        assertFalse(BattleSide.attackDone);
    }

    @Test
    public void everyPhysicalPathEnds() throws Exception {
        int[] weapons = {0, 1, 2, 21, 27, 35};
        for (int stance = 0; stance < 12; ++stance) {
            for (int w = 0; w < weapons.length; ++w) {
                for (int crit = 0; crit < 2; ++crit) {
                    // Twelve stances times six weapons times two crit values make 144 battles.
                    // Rank alternates between 2 and 18 with the parity of stance plus weapon
                    // index: stance 0 with weapon index 0 uses 2, and with weapon index 1 uses 18.
                    // The second unit is always one rank higher.
                    int rank = (stance + w) % 2 == 0 ? 2 : 18;
                    BattleMatch battle = Emulator.battle(Emulator.unit(1, stance, rank, weapons[w], 0), Emulator.unit(2, stance, rank + 1, 0, 1),
                        new int[0], new byte[][] {entry(0, crit, crit, 4, 0), entry(1, 0, crit, 3, 0)});
                    Emulator.play(battle, 3000);
                    String which = "stance " + stance + " weapon " + weapons[w] + " crit " + crit;
                    assertFalse(which, battle.running);
                    // With hit and crit at 0 the gauge ends at 26, 4 below the 30 it keeps when
                    // both are 1; the first side always ends at 27.
                    assertEquals(which, crit == 0 ? 26 : 30, BattleMatch.secondSide.gauge);
                    assertEquals(which, 27, BattleMatch.firstSide.gauge);
                    assertEquals(which, 0, BattleMatch.firstSide.frame);
                }
            }
        }
    }

    @Test
    public void gaugeClampsAtItsTargetBothWays() throws Exception {
        Emulator.battle();
        BattleSide side = BattleMatch.secondSide;
        // One update must take the gauge straight to its target and clear the flag, falling from
        // 30 to 22 and then rising from 22 to 24.
        side.opponent.attackType = 11;
        side.gauge = 30;
        side.gaugeTarget = 22;
        side.gaugeFalling = true;
        side.update();
        assertEquals(22, side.gauge);
        assertFalse(side.gaugeFalling);
        side.gaugeTarget = 24;
        side.gaugeRising = true;
        side.update();
        assertEquals(24, side.gauge);
        assertFalse(side.gaugeRising);
    }

    @Test
    public void gaugeTargetWrapsAsAByte() throws Exception {
        Emulator.battle(Emulator.unit(1, 0, 2, 0, 0), Emulator.unit(2, 5, 3, 3, 1), new int[0], new byte[][] {entry(0, 0, 1, 100, 0)});
        // A gauge of -100 minus damage 100 is -200, which as a byte is 56.
        BattleMatch.secondSide.gauge = -100;
        assertTrue(BattleSide.advanceScript());
        assertEquals(56, BattleMatch.secondSide.gaugeTarget);
    }

    @Test
    public void layoutFitsTheViewHeight() throws Exception {
        BattleMatch battle = Emulator.battle();
        // line is two small-font rows plus 5; the view heights below are 60 plus two lines plus 20
        // plus some spare room.
        int line = TextMetrics.lineHeight((byte) 0) * 2 + 5;
        Backdrop unit = new Backdrop(Emulator.unit(1, 0, 2, 0, 0), new String[] {"A", "a"});
        Emulator.behind(4, "expectedKey");
        // With 200 spare pixels the cell grows to line + 10 and the stage top sits 75 down.
        battle.viewHeight = 60 + line * 2 + 20 + 200;
        new BattleSide(battle, unit, null, false);
        assertEquals(line + 10, BattleSide.cellSize);
        assertEquals(20, BattleSide.marginY);
        assertEquals(70, BattleSide.stageHeight);
        assertEquals(75, BattleSide.marginTop);
        // With 40 spare pixels the cell is exactly line and the top margin is 20.
        battle.viewHeight = 60 + line * 2 + 20 + 40;
        new BattleSide(battle, unit, null, false);
        assertEquals(line, BattleSide.cellSize);
        assertEquals(20, BattleSide.marginTop);
        // With only 60 pixels the cell falls to 18, the top margin to 0, and baseY is marginY plus
        // that 18.
        battle.viewHeight = 60;
        new BattleSide(battle, unit, null, false);
        assertEquals(18, BattleSide.cellSize);
        assertEquals(0, BattleSide.marginTop);
        assertEquals(BattleSide.marginY + 18, BattleSide.baseY);
    }

    @Test
    public void alikeTerrainSharesTheCells() throws Exception {
        // With flag 49 and an empty script, both sides share their first cell set but keep
        // separate cells arrays.
        Emulator.battle(Emulator.unit(1, 0, 2, 0, 0), Emulator.unit(2, 5, 3, 3, 1), new int[] {49}, new byte[0][]);
        assertSame(BattleMatch.firstSide.cells[0], BattleMatch.secondSide.cells[0]);
        assertNotSame(BattleMatch.firstSide.cells, BattleMatch.secondSide.cells);
    }

    @Test
    public void failedChecksRefuseTheBattle() throws Exception {
        BattleMatch battle = Emulator.battle();
        // After Emulator.behind(4, "expectedKey") an entry still advances, yet the first side
        // stays in mode 0; after Emulator.behind(7, "checksum"), building a side throws
        // NullPointerException.
        Emulator.behind(4, "expectedKey");
        assertTrue(BattleSide.advanceScript());
        assertEquals(0, BattleMatch.firstSide.mode);
        Emulator.behind(7, "checksum");
        try {
            new BattleSide(battle, new Backdrop(Emulator.unit(1, 0, 2, 0, 0), new String[] {"A", "a"}), null, false);
            fail("built without its frames");
        } catch (NullPointerException e) {
            // buildActor leaves actorSprite unset.
        }
    }
}

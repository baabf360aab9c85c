/*
 * Paints a battle from Emulator.battle() into an off-screen MIDP image and reads single pixels
 * back, checking the gauges, cells, row lines and weapon label, the shake offset, the sky flash
 * and its end, and how BattleMatch.firstSide picks its head frame, weapon layers, offsets and
 * overlay. Each test builds a fresh battle first, because the statics it reads stay set between
 * tests.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Jobs 9 to 11: the HUD, the screen colour and flash, and the frame selection. */
public class ScreenTest {

    /**
     * The image has the battle's screen size, so every coordinate used below lies inside it.
     */
    private static Image paint(BattleMatch battle) {
        Image image = Image.createImage(battle.screenWidth, battle.screenHeight);
        battle.paint(image.getGraphics());
        return image;
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask 0xFFFFFF drops the alpha byte so colours compare as plain RGB.
        return rgb[0] & 16777215;
    }

    @Test
    public void paintDrawsGaugesCellsAndRowLinesWithTheShake() throws Exception {
        BattleMatch battle = Emulator.battle();
        BattleSide first = BattleMatch.firstSide;
        // The gauge starts after two glyph widths, each with one pixel of spacing, plus two more
        // pixels.
        int barX = (Font.glyphs[0].width + 1) * 2 + 2;
        // The gauge row lies one cell above baseY, moved down by a quarter of the cell height left
        // over after 5 px.
        int barY = BattleSide.baseY - BattleSide.cellSize + (BattleSide.cellSize - 5 >> 2);
        int cellY = BattleSide.baseY + BattleSide.stageHeight - first.cells[0].height + 5;
        Image image = paint(battle);
        // 30 HP fill two 16 px segments, then wrap onto a second row.
        assertEquals(0x3CDC3C, pixel(image, barX + 20, barY));
        // Five rows below the first, one pixel in, is the wrapped second row of the gauge.
        assertEquals(0x3CDC3C, pixel(image, barX + 1, barY + 5));
        assertEquals(0x5AAA46, pixel(image, battle.midX - first.stripWidth + 5, cellY));
        // The midline at baseY is black.
        assertEquals(0, pixel(image, battle.midX, BattleSide.baseY));
        // The weapon label ends at the right of the name's row, above the gauge.
        int labelY = BattleSide.marginTop + (BattleSide.marginY - 10 >> 1);
        int weapon = 0;
        // Scans the eight columns before the view's right edge, from the label row down to the
        // gauge, counting pixels of the label colour.
        for (int x = battle.viewWidth - 12; x < battle.viewWidth - 4; ++x) {
            for (int y = labelY; y < barY; ++y) {
                weapon += pixel(image, x, y) == 0xCCECFF ? 1 : 0;
            }
        }
        assertTrue(weapon > 0);
        // After the shake the second gauge row no longer starts at barX + 1 but is still filled at
        // barX + 3.
        battle.shake(1000, false);
        image = paint(battle);
        assertFalse(pixel(image, barX + 1, barY + 5) == 0x3CDC3C);
        assertEquals(0x3CDC3C, pixel(image, barX + 3, barY + 5));
        // With the gauge at zero, the spot that showed the fill now shows the empty segment
        // colour.
        first.gauge = 0;
        assertEquals(0x282828, pixel(paint(battle), barX + 22, barY));
    }

    @Test
    public void selectionColoursAndFlashesTheSkyUntilItsCountRunsOut() throws Exception {
        BattleMatch battle = Emulator.battle();
        BattleSide side = BattleMatch.firstSide;
        int y = BattleSide.baseY + 3;
        // A count of 2 keeps the flash for two updates: the first turns the sky white, the second
        // ends flashing and brings back the normal sky.
        side.flashScreen(0x123456, 2, true);
        assertEquals(0x123456, pixel(paint(battle), 1, y));
        side.update();
        assertEquals(0xFFFFFF, pixel(paint(battle), 1, y));
        side.update();
        assertFalse(BattleSide.flashing);
        assertEquals(8968191, pixel(paint(battle), 1, y));
    }

    @Test
    public void headFrameFollowsPhaseModeAndCounter() throws Exception {
        Emulator.battle();
        BattleSide side = BattleMatch.firstSide;
        Backdrop unit = side.unit;
        // Each case is {mode, counter, expected headId}; e.g. mode 2 with counter 94 gives 23,
        // while counters 50, 85 and 100 all give 14.
        int[][] cases = {{0, 0, 2}, {2, 5, 4}, {2, 15, 2}, {2, 50, 14}, {2, 85, 14}, {2, 94, 23}, {2, 100, 14}};
        for (int i = 0; i < cases.length; ++i) {
            unit.mode = cases[i][0];
            unit.counter = cases[i][1];
            // Reset to -1 first so that a value left from the previous case cannot pass the check.
            side.headId = -1;
            side.updateHead();
            assertEquals("counter " + cases[i][1], cases[i][2], side.headId);
        }
        // Phase 0, phase 2 with tick 2, and phase 7 each leave headId at -1, so none of them sets
        // a head frame.
        side.headId = -1;
        side.phase = 0;
        side.updateHead();
        side.phase = 2;
        unit.tick = 2;
        side.updateHead();
        side.phase = 7;
        side.updateHead();
        assertEquals(-1, side.headId);
    }

    @Test
    public void weaponLayersComeFromTheGroupModeAndPhaseRows() throws Exception {
        Emulator.battle();
        // clockBase now fits entry 0 instead of entry 7 set by battle().
        Emulator.behind(0, "expectedCheck0");
        BattleSide side = BattleMatch.firstSide;
        Backdrop unit = side.unit;
        side.phase = 4;
        side.buildLayers();
        // assertSame checks identity: the side holds the shared row arrays themselves.
        assertSame(BattleSide.layerRows[0], side.layerIds);
        assertSame(BattleSide.layerOffsetRows[4], side.layerOffsets);
        assertSame(side.weaponGroup, side.actorSprite.attached);
        side.phase = 0;
        unit.tick = 2;
        side.selectFrames();
        assertSame(BattleSide.layerOffsetRows[9], side.layerOffsets);
        unit.weaponId = 2;
        unit.mode = 2;
        side.selectFrames();
        assertSame(BattleSide.layerRows[8], side.layerIds);
        assertSame(BattleSide.layerOffsetRows[10], side.layerOffsets);
        unit.weaponId = 13;
        unit.mode = 0;
        side.phase = 4;
        side.selectFrames();
        assertEquals(4, side.layerIds[1]);
        assertSame(BattleSide.layerOffsetRows[7], side.layerOffsets);
        // For weapon 13 the first and fourth layers are the same frame.
        assertEquals(side.layerIds[0], side.layerIds[3]);
        unit.weaponId = 16;
        side.selectFrames();
        assertEquals(2, side.layerIds[0]);
        assertEquals(1, BattleSide.layerRows[1][0]);
        side.phase = 6;
        side.selectFrames();
        assertSame(BattleSide.layerOffsetRows[8], side.layerOffsets);
        unit.weaponId = 3;
        side.selectFrames();
        // Weapon 3 in phase 6 gets no layers at all.
        assertNull(side.layerIds);
    }

    @Test
    public void overlayBonusAndAllowedStatesFollowTheWeapon() throws Exception {
        Emulator.battle();
        BattleSide side = BattleMatch.firstSide;
        Backdrop unit = side.unit;
        unit.weaponId = 21;
        assertTrue(side.hasOverlay());
        assertTrue(side.isBonusState());
        unit.weaponId = 27;
        assertTrue(side.hasOverlay());
        assertFalse(side.isBonusState());
        // Without a weapon group there is no overlay, whatever the weapon.
        side.weaponGroup = null;
        assertFalse(side.hasOverlay());
        unit.weaponId = 0;
        // Weapon 0 is refused until entry 0 is made to pass; weapon 14 is refused even then.
        assertFalse(side.isAllowedState());
        Emulator.behind(0, "expectedCheck0");
        assertTrue(side.isAllowedState());
        unit.weaponId = 14;
        assertFalse(side.isAllowedState());
    }
}

/*
 * Checks text measuring and drawing, the effect lifecycle, delayed drawing, score adding and
 * number labels against one game screen that setUp starts once. All tests share the static game,
 * assets and effects, so each effect test begins with clearEffects. Drawn output is read back from
 * fresh pictures made by blackPicture, where 0 means an untouched pixel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Host.pixel;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextEffectsTest {

    static final int WHITE = 0xFFFFFF, RED = 0xC82828;
    static GameScreen game;
    static Assets assets;
    static EffectManager effects;

    @BeforeClass
    public static void setUp() {
        game = Host.run(360, 640);
        assets = game.assets;
        effects = game.effectManager;
    }

    /**
     * Fills a new full-size picture through renderBackground with 0, so any non-zero pixel
     * afterwards came from the draw under test.
     */
    static ImageLoader blackPicture() {
        ImageLoader picture = ImageLoader.create(360, 640);
        assets.renderBackground(360, 640, 0, picture.getSurface());
        return picture;
    }

    @Test
    public void textDrawsGlyphsAndSpritesWhereItsMeasuresSay() {
        // Font 87: 12x16 glyphs; sprite 53: 16x16. Line 1 is 24 wide, line 2 is 16 + 12; start -1
        // measures the whole text as one run.
        Draw font = game.fonts[1];
        StringBuffer text = new StringBuffer("AB\n#P0530000V00C");
        assertEquals(52, assets.measureTextWidth(font, text, -1, false));
        assertEquals(24, assets.measureTextWidth(font, text, 0, false));
        assertEquals(28, assets.measureTextWidth(font, text, 3, false));
        // Two lines of 16-high glyphs.
        assertEquals(32, assets.measureTextHeight(font, text));

        ImageLoader picture = blackPicture();
        assets.drawText(picture.getSurface(), font, 10, 10, text, 0, 0, 0);
        assertEquals(WHITE, pixel(picture, 10, 10));
        assertEquals(WHITE, pixel(picture, 33, 25));
        assertEquals(0, pixel(picture, 34, 10));
        assertEquals(RED, pixel(picture, 10, 26));
        assertEquals(RED, pixel(picture, 25, 41));
        assertEquals(WHITE, pixel(picture, 37, 41));
        assertEquals(0, pixel(picture, 38, 41));
        assertEquals(0, pixel(picture, 10, 42));

        // Centred on x 180 and y 320: each line is centred on its own width.
        picture = blackPicture();
        assets.drawText(picture.getSurface(), font, 180, 320, text, 0, 0, 1 | 2);
        assertEquals(0, pixel(picture, 167, 304));
        assertEquals(WHITE, pixel(picture, 168, 304));
        assertEquals(WHITE, pixel(picture, 191, 304));
        assertEquals(0, pixel(picture, 192, 304));
        assertEquals(0, pixel(picture, 165, 320));
        assertEquals(RED, pixel(picture, 166, 320));
        assertEquals(WHITE, pixel(picture, 193, 335));
        assertEquals(0, pixel(picture, 194, 335));

        // #F002 switches to font 60 (10 wide), #F999 back to the font passed in.
        assertEquals(12 + 10 + 12, assets.measureTextWidth(font, new StringBuffer("A#F002.......B#F999.......C"), -1, false));
    }

    @Test
    public void effectsStepUntilTheirRulesEndThem() {
        effects.clearEffects();
        // Taken after clearing, and every count assertion is relative to it rather than to zero.
        int count = effects.count;
        // Sprite 53 has 4 frames; a step of 400 leaves the screen region.
        int leaving = effects.spawnEffect(1, 0, 100, 100, 400, 0, 0, 53, 0, 0);
        int once = effects.spawnEffect(1, 16, 100, 100, 0, 0, 0, 53, 0, 0);
        int timed = effects.spawnEffect(5, 32, 100, 100, 0, 0, 0, 53, 1, 0);
        int text = effects.spawnEffect(1, 1, 50, 50, 3, 0, 0, 86 << 16 | 2, 0, 0);
        assertEquals(3, effects.maxIndex);
        assertEquals(count + 4, effects.count);
        // The test checks stored fields: field 11 packs 24 in the high half and 16 in the low
        // half.
        assertEquals(92, effects.effects[once][4]);
        assertEquals((24 << 16) | 16, effects.effects[text][11]);

        effects.updateEffects();
        // A single update ends the effect moving 400 per step, so the count drops by one while the
        // others advance to frame 1.
        assertEquals(0, effects.effects[leaving][0]);
        assertEquals(1, effects.effects[once][10]);
        assertEquals(86, effects.effects[text][10]);
        assertEquals(53, effects.effects[text][4]);
        assertEquals(count + 3, effects.count);
        effects.updateEffects();
        assertEquals(0, effects.effects[timed][0]);
        effects.updateEffects();
        // After three updates the 4-frame effect is on its last frame and still live; the fourth
        // update wraps it and ends it.
        assertEquals(1, effects.effects[once][0]);
        effects.updateEffects();
        assertEquals(0, effects.effects[once][0]);
        assertEquals(count + 1, effects.count);
        // The text effect in slot 3 is still live, so maxIndex stays at 3 even though lower slots
        // were freed.
        assertEquals(3, effects.maxIndex);

        // Played backwards, it starts at the last frame and ends when it comes round to it again.
        int backwards = effects.spawnEffect(1, 8 | 16, 100, 100, 0, 0, 0, 53, 0, 0);
        assertEquals(3, effects.effects[backwards][10]);
        for (int frame = 2; frame >= 0; frame--) {
            effects.updateEffects();
            assertEquals(frame, effects.effects[backwards][10]);
        }
        effects.updateEffects();
        assertEquals(0, effects.effects[backwards][0]);

        effects.clearEffects();
        effects.updateEffects();
        // With every slot empty, an update lowers maxIndex to -1.
        assertEquals(-1, effects.maxIndex);
    }

    @Test
    public void onlyEffectsPastTheirStartDelayAreDrawn() {
        effects.clearEffects();
        effects.spawnEffect(1, 4, 50, 50, 0, 0, 0, 53, 0, 0);
        // The last argument delays this effect by two updates; the first copy has no delay.
        effects.spawnEffect(1, 4, 150, 50, 0, 0, 0, 53, 0, 2);
        ImageLoader picture = blackPicture();
        effects.renderEffects(picture.getSurface());
        assertEquals(RED, pixel(picture, 50, 50));
        assertEquals(0, pixel(picture, 150, 50));
        effects.updateEffects();
        effects.updateEffects();
        effects.renderEffects(picture.getSurface());
        // The same picture is drawn on again, so the red pixel at (50, 50) from the first draw
        // remains.
        assertEquals(RED, pixel(picture, 150, 50));
    }

    @Test
    public void scoresAndNumbers() {
        game.totalScore = 0;
        game.cameraY = 0;
        effects.addScore(100);
        assertEquals(100, game.totalScore);
        game.cameraY = 1;
        effects.addScore(100);
        // With cameraY set to 1, the second 100 adds only 90.
        assertEquals(190, game.totalScore);
        game.totalScore = 9999950;
        effects.addScore(100);
        // The total is capped at 9999999 rather than reaching 10000050.
        assertEquals(9999999, game.totalScore);

        int[] values = {7, 42, 305, 1234};
        String[] shown = {"7", "42", "305", "234"};
        // The label used depends on the digit count; 1234 goes to the three-digit label, and only
        // its last three digits, "234", are shown.
        int[] labels = {69, 70, 71, 71};
        for (int i = 0; i < values.length; i++) {
            effects.showNumber(0, 0, values[i], 0, 0);
            assertEquals(shown[i], game.labels[labels[i]].toString());
        }
    }
}

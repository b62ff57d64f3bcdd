/*
 * Checks the engine's rules on the shared engine: number formatting, text layout and clipping, key
 * mapping, random and clamp, the builder's readers, sound gating and the screen layout. Work that
 * draws or changes engine state goes through Phone.run, and tests that change soundTypes or the
 * screen size put the old values back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that the game rests on, through the engine that MainClass made and the shipped files.
 */
public class RulesTest {

	GameCanvas canvas;
	GameEngine engine;

	@Before
	public void start() throws Exception {
		canvas = Phone.start();
		engine = canvas.engine;
	}

	/**
	 * Draws on a black 120x40 image on the phone; returns the box of the drawn pixels, left, top,
	 * right, bottom.
	 */
	int[] box(Runnable drawing) throws Exception {
		// If nothing is drawn the box keeps these values, which the clipping check expects.
		int[] box = {999, 999, -1, -1};
		Phone.run(() -> {
			Image image = Image.createImage(120, 40);
			GameEngine.graphics = image.getGraphics();
			GameEngine.setDrawColor(0);
			GameEngine.fillArea(0, 0, 120, 40);
			drawing.run();
			// Resets the clip so a clip set by the drawing does not reach later draws.
			engine.setTextClip(0, 0, engine.screenWidth, engine.screenHeight);
			int[] rgb = new int[120 * 40];
			image.getRGB(rgb, 0, 120, 0, 0, 120, 40);
			for (int i = 0; i < rgb.length; i++) {
				// Alpha is masked off; any pixel that is not black counts.
				if ((rgb[i] & 0xffffff) != 0) {
					box[0] = Math.min(box[0], i % 120);
					box[1] = Math.min(box[1], i / 120);
					box[2] = Math.max(box[2], i % 120);
					box[3] = Math.max(box[3], i / 120);
				}
			}
		});
		return box;
	}

	String number(int value, int mode) throws Exception {
		String[] text = new String[1];
		// formatInt writes into numberBuffer and returns the length written.
		Phone.run(() -> text[0] = new String(engine.numberBuffer, 0, engine.formatInt(value, mode)));
		return text[0];
	}

	@Test
	public void numbersAndTimesFormat() throws Exception {
		// Mode 0 is plain, 1 adds a percent sign, 2 pads to two digits and 4 always shows the
		// sign.
		assertEquals("42", number(42, 0));
		assertEquals("-7", number(-7, 0));
		assertEquals("5%", number(5, 1));
		assertEquals("07", number(7, 2));
		assertEquals("12", number(12, 2));
		assertEquals("+3", number(3, 4));
		assertEquals("-3", number(-3, 4));
		int[] width = new int[1];
		box(() -> width[0] = engine.drawNumber(-7, 0, 0, 0, 0));
		// Two 5-pixel glyphs, each with 1 pixel of spacing, make 12.
		assertEquals(12, width[0]);
		String[] seconds = new String[1];
		assertArrayEquals(new int[] {20, 10, 42, 17}, box(() -> {
			engine.drawTime(65, 20, 10);
			seconds[0] = new String(engine.numberBuffer, 0, 2);
		}));
		// 65 seconds is drawn as minutes and seconds, the seconds padded to 05.
		assertEquals("05", seconds[0]);
	}

	@Test
	public void textAlignsMeasuresAndClips() throws Exception {
		char[] ab = "AB\0".toCharArray();
		// Anchors follow MIDP Graphics: with the width of 12, HCENTER (1) starts at 20 - 6 = 14,
		// RIGHT (8) at 8, and with height 8 BOTTOM (0x20) starts at 2 and VCENTER (2) at 6.
		assertArrayEquals(new int[] {20, 10, 30, 17}, box(() -> engine.drawText(ab, 20, 10, 0)));
		assertArrayEquals(new int[] {14, 10, 24, 17}, box(() -> engine.drawText(ab, 20, 10, 1)));
		assertArrayEquals(new int[] {8, 10, 18, 17}, box(() -> engine.drawText(ab, 20, 10, 8)));
		assertArrayEquals(new int[] {20, 2, 30, 9}, box(() -> engine.drawText(ab, 20, 10, 0x20)));
		assertArrayEquals(new int[] {20, 6, 30, 13}, box(() -> engine.drawText(ab, 20, 10, 2)));
		char[] caret = "^A\0".toCharArray();
		// '^' draws nothing itself but selects the next char's glyph, so ^A draws one 5-pixel
		// glyph yet measures 6 with its spacing.
		assertArrayEquals(new int[] {20, 10, 24, 17}, box(() -> engine.drawText(caret, 20, 10, 0)));
		assertEquals(6, engine.textWidth(caret));
		char[] accent = "A\1B\0".toCharArray();
		int[] width = new int[1];
		box(() -> width[0] = engine.drawText(accent, 20, 10, 0));
		// \1 adds no width: A\1B measures 12, the same as AB, in drawing and in textWidth.
		assertEquals(12, width[0]);
		assertEquals(12, engine.textWidth(accent));
		assertArrayEquals(new int[] {999, 999, -1, -1}, box(() -> {
			// Text placed wholly below the clip draws nothing and returns width 0.
			engine.setTextClip(0, 0, 120, 20);
			width[0] = engine.drawText(ab, 20, 30, 0);
		}));
		assertEquals(0, width[0]);
	}

	@Test
	public void keysMapToActions() throws Exception {
		int[] codes = {'2', '4', '5', '6', '7', '8', -1, -2, -3, -4, -5, -6, -7, -8};
		int[] actions = new int[codes.length + 2];
		Phone.run(() -> {
			for (int i = 0; i < codes.length; i++) {
				canvas.keyPressed(codes[i]);
				canvas.keyReleased(codes[i]);
				actions[i] = engine.action;
			}
			// With keysEnabled false, a press records no action.
			engine.clearKey();
			engine.keysEnabled = false;
			canvas.keyPressed(-5);
			engine.keysEnabled = true;
			actions[codes.length] = engine.action;
			// clearKey drops the action of a press not yet read.
			canvas.keyPressed(-5);
			engine.clearKey();
			actions[codes.length + 1] = engine.action;
		});
		assertArrayEquals(new int[] {3, 1, 5, 2, 7, 4, 3, 4, 1, 2, 5, 5, 6, 8, 0, 0}, actions);
	}

	@Test
	public void randomStaysInRangeAndClampHoldsBothEnds() throws Exception {
		Phone.run(() -> {
			for (int i = 0; i < 100; i++) {
				// nextRandom needs the phone thread; it stays in 0 to n - 1 and gives 0 when n is
				// 0 or negative.
				int value = engine.nextRandom(7);
				assertTrue(value >= 0 && value < 7);
			}
			assertEquals(0, engine.nextRandom(0));
			assertEquals(0, engine.nextRandom(-4));
		});
		assertEquals(0, engine.clamp(-5, 0, 9));
		assertEquals(9, engine.clamp(12, 0, 9));
		assertEquals(4, engine.clamp(4, 0, 9));
	}

	@Test
	public void builderReadsTablesAndPackedFrames() {
		PngBuilder builder = new PngBuilder(engine);
		builder.data = new byte[] {0x2c, 1, 0, 0, -1, -128, 0, 0};
		// Ints are read little-endian with unsigned bytes: 0x2c + 1 * 256 is 300, and -1, -128
		// give 0xff + 0x80 * 256.
		assertEquals(300, builder.readIntAt(0));
		assertEquals(0x80ff, builder.readIntAt(4));
		builder.data = new byte[] {3, 0, 0, 0, 2, 0, 0, 0, 1, 'a', 0, 'b', 0, 1, 'c', 0};
		// Entry count 3, marked count 2, then zero-ended entries; a leading 1 marks an entry, and
		// its offset skips the marker, so 'a' sits at 9, 'b' at 11 and 'c' at 14.
		builder.readTables();
		assertArrayEquals(new short[] {0, 2}, builder.markedIndices);
		assertArrayEquals(new short[] {9, 11, 14}, builder.entries);

		builder = new PngBuilder(engine);
		builder.load("/gfx.dat", true);
		assertEquals(1327, builder.data.length);
		assertEquals(0, builder.data[0]);
		// The decoded payload starts with the palette; byte 3 is white's red.
		assertEquals(-1, builder.data[3]);
		assertEquals(8, builder.nextFrame().image.getHeight());
		Image cursor = builder.nextFrame().image;
		Image target = builder.nextFrame().image;
		assertEquals(16, cursor.getWidth());
		int[] rgb = new int[2];
		cursor.getRGB(rgb, 0, 1, 8, 8, 1, 1);
		target.getRGB(rgb, 1, 1, 8, 8, 1, 1);
		// The cursor's centre takes index 0, which is transparent, while the target's stays opaque
		// red.
		assertEquals(0, rgb[0] >>> 24);
		assertEquals(0xffe02020, rgb[1]);
		int end = builder.pos;
		assertNull(builder.nextFrame());
		// The two zero bytes after the last frame end the list, leaving pos on the glyph count
		// 127.
		assertEquals(end + 2, builder.pos);
		assertEquals(127, builder.data[builder.pos]);
		// Offset 768, just past the palette, is the font strip; with skipChunks set it is stepped
		// over without an image, so the next read gives the 16-pixel cursor.
		builder.pos = 768;
		builder.skipChunks = true;
		assertNull(builder.nextFrame());
		builder.skipChunks = false;
		assertEquals(16, builder.nextFrame().image.getWidth());
	}

	@Test
	public void soundPlaysOnlyWhenOnAndRestartsItsPlayer() throws Exception {
		Phone.run(() -> {
			byte[] types = engine.soundTypes;
			engine.players = new Player[2];
			engine.soundTypes = new byte[] {1, 0};
			engine.soundCount = 2;
			engine.currentSound = -1;
			engine.soundOn = false;
			// With sound off, and then for a sound of type 0, no player is built; type 1 builds
			// one, and replaying reuses it.
			engine.playSound(0, 100, false);
			assertNull(engine.players[0]);
			engine.soundOn = true;
			engine.playSound(1, 100, false);
			assertNull(engine.players[0]);
			assertNull(engine.players[1]);
			engine.playSound(0, 100, false);
			Player player = engine.players[0];
			assertNotNull(player);
			engine.playSound(0, 100, false);
			assertSame(player, engine.players[0]);
			engine.soundTypes = types;
			engine.soundCount = types.length;
		});
	}

	@Test
	public void layoutCapsAndCentresTheGameArea() throws Exception {
		int[] got = new int[8];
		Phone.run(() -> {
			int width = GameCanvas.screenWidth;
			int height = GameCanvas.screenHeight;
			GameCanvas.screenWidth = 400;
			GameCanvas.screenHeight = 400;
			engine.initLayout();
			got[0] = engine.screenWidth;
			got[1] = engine.screenHeight;
			got[2] = GameCanvas.offsetX;
			got[3] = GameCanvas.offsetY;
			GameCanvas.screenWidth = width;
			GameCanvas.screenHeight = height;
			engine.initLayout();
			got[4] = engine.screenWidth;
			got[5] = engine.screenHeight;
			got[6] = GameCanvas.offsetX;
			got[7] = GameCanvas.offsetY;
		});
		// A 400x400 screen is capped at 240x320 and centred at (400 - 240) / 2 = 80 and (400 -
		// 320) / 2 = 40; the emulator's 176x220 needs no cap or offset.
		assertArrayEquals(new int[] {240, 320, 80, 40, 176, 220, 0, 0}, got);
	}
}

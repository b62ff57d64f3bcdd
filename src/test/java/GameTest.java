/*
 * Plays the game through Phone and checks the state Game and the engine reach. The key codes map
 * as -1 up, -2 down, -3 left, -4 right, -5 and -6 fire, and -7 ends a round.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * What a user does, run from MainClass in MicroEmulator with keys through the canvas.
 */
public class GameTest {

	GameCanvas canvas;
	Game game;
	GameEngine engine;

	@Before
	public void start() throws Exception {
		canvas = Phone.start();
		game = canvas.game;
		engine = canvas.engine;
		// The MIDlet is shared between tests, so a round may still be running; -7 ends it and -1
		// walks the selection back to Play.
		Phone.frames(4);
		if (!Game.inMenu) {
			Phone.key(-7);
		}
		while (game.selected > 0) {
			Phone.key(-1);
		}
	}

	@Test
	public void startsAndLoadsEveryFile() {
		assertFalse(engine.showingIntro);
		assertTrue(Game.inMenu);
		// Palette byte 3 is the red of colour 1, white, so 0xff reads as -1.
		assertEquals(-1, Game.palette[3]);
		assertEquals(3, game.frames.length);
		assertEquals(16, game.frames[1].image.getWidth());
		// Three bytes, x, baseline and width, for each of 127 glyphs.
		assertEquals(127 * 3, engine.glyphMetrics.length);
		assertEquals(8, engine.fontHeight);
		assertArrayEquals("Play\0".toCharArray(), game.strings[game.menuItems[0]]);
		assertArrayEquals(new short[] {0, 1, 2}, game.menuItems);
		assertArrayEquals(new byte[] {1}, engine.soundTypes);
	}

	@Test
	public void menuMovesTurnsSoundOverAndPlays() throws Exception {
		Phone.key(-1);
		assertEquals(0, game.selected);
		Phone.key(-2);
		assertEquals(1, game.selected);
		// Fire on Sound turns it off; the digit 5 also fires and turns it back on.
		Phone.key(-5);
		assertFalse(engine.soundOn);
		Phone.key('5');
		assertTrue(engine.soundOn);
		Phone.key(-1);
		Phone.key(-6);
		assertFalse(Game.inMenu);
		// Up to one second of frames, 20, may pass before the check.
		assertEquals(1200, game.timeLeft, 20);
	}

	@Test
	public void roundScoresOnTheTargetAndEnds() throws Exception {
		Phone.key(-5);
		assertFalse(Game.inMenu);
		// Walks the cursor one cell per key press until it sits on the target.
		while (game.cursorX != game.targetX) {
			Phone.key(game.cursorX < game.targetX ? -4 : -3);
		}
		while (game.cursorY != game.targetY) {
			Phone.key(game.cursorY < game.targetY ? -2 : -1);
		}
		Phone.key(-5);
		assertEquals(1, game.score);
		// The hit played sound 0, which built its player.
		assertNotNull(engine.players[0]);
		Phone.key(-7);
		assertTrue(Game.inMenu);
	}

	@Test
	public void pauseFreezesTheRoundAndResumeBlanksTheScreen() throws Exception {
		Phone.key(-5);
		Phone.run(() -> MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp());
		int x = game.cursorX;
		int time = game.timeLeft;
		// A key while paused moves nothing, stops the clock and leaves no action pending.
		Phone.key(x > 0 ? -3 : -4);
		assertEquals(x, game.cursorX);
		assertEquals(time, game.timeLeft);
		assertEquals(0, engine.action);
		// After the resume, painting over red must leave the centre black, and that paint consumes
		// resetRequested.
		Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		int[] pixel = new int[1];
		Phone.run(() -> {
			try {
				MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			Graphics g = screen.getGraphics();
			g.setColor(0xff0000);
			g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			canvas.paint(g);
			screen.getRGB(pixel, 0, 1, GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, 1, 1);
		});
		assertEquals(0, pixel[0] & 0xffffff);
		assertFalse(MainClass.resetRequested);
		Phone.frames(6);
		assertEquals(0, GameCanvas.introTicks);
		Phone.key(x > 0 ? -3 : -4);
		assertTrue(game.cursorX != x);
		assertTrue(game.timeLeft < time);
	}
}

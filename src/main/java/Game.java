/*
 * Runs the game's three phases on GameEngine's input, drawing, sound and random numbers: an intro
 * that loads one data file per call, a menu of the marked string entries, and a timed round in
 * which fire on the target cell scores. The static inMenu flag records which phase is current;
 * startRound clears it, and updateIntro's last call or a round's end sets it. drawMenu and
 * updateGame read strings, menuItems and frames, so updateIntro's first two calls must run before
 * either.
 */
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class Game {

	public static byte[] palette;
	public static boolean inMenu;
	public StateFlags flags;
	public GameEngine engine;
	public MIDlet midlet;
	/**
	 * The string table's entries, each ended with '\0'; the marked ones are the menu items.
	 */
	public char[][] strings;
	public short[] menuItems;
	public Frame[] frames;
	/**
	 * Counts updateIntro calls; each of the first three loads one file.
	 */
	public int introCalls;
	public int selected;
	public int score;
	/**
	 * Frames left in the round, 20 to a second.
	 */
	public int timeLeft;
	public int columns;
	public int rows;
	public int cursorX;
	public int cursorY;
	public int targetX;
	public int targetY;

	public Game(MIDlet midlet) {
		this.midlet = midlet;
		engine = new GameEngine(this);
		flags = new StateFlags(this);
	}

	/**
	 * Loads one file per call; on the call that fills the loading bar it opens the menu.
	 */
	public final boolean updateIntro() {
		introCalls++;
		if (introCalls == 1) {
			PngBuilder builder = new PngBuilder(engine);
			builder.loadBytes("/text.dat");
			builder.readTables();
			menuItems = builder.markedIndices;
			strings = new char[builder.entryCount][];
			for (int i = 0; i < builder.entryCount; i++) {
				int start = builder.entries[i];
				builder.readPos = start;
				builder.skipCString();
				// Each entry is copied through its closing '\0', which stays as the last char, so
				// Play becomes the five chars Play\0.
				strings[i] = new char[builder.readPos - start];
				for (int j = 0; j < strings[i].length; j++) {
					// Masking with 0xff keeps bytes 128 to 255 as those char values instead of
					// negative ones.
					strings[i][j] = (char)(builder.data[start + j] & 0xff);
				}
			}
		} else if (introCalls == 2) {
			PngBuilder builder = new PngBuilder(engine);
			builder.load("/gfx.dat", true);
			Vector list = new Vector();
			Frame frame;
			while ((frame = builder.nextFrame()) != null) {
				list.addElement(frame);
			}
			frames = new Frame[list.size()];
			list.copyInto(frames);
			// The glyph metrics follow the last frame, where nextFrame left pos; frames[0] is the
			// font strip they index.
			engine.readGlyphFrame(frames[0], builder, builder.pos);
		} else if (introCalls == 3) {
			engine.loadSoundTable("/sound.dat");
		}
		// Calls past the third load nothing and only advance the loading bar until introCalls
		// reaches barSegments.
		if (introCalls < engine.barSegments) {
			return false;
		}
		inMenu = true;
		return true;
	}

	public final void drawMenu() {
		int count = menuItems.length;
		if (engine.action == 3) {
			selected = engine.clamp(selected - 1, 0, count - 1);
		}
		if (engine.action == 4) {
			selected = engine.clamp(selected + 1, 0, count - 1);
		}
		if (engine.action == 5) {
			engine.playSound(0, 100, false);
			if (selected == 0) {
				startRound();
			} else if (selected == 1) {
				engine.soundOn = !engine.soundOn;
			} else {
				midlet.notifyDestroyed();
			}
		}
		engine.clearKey();
		GameEngine.setDrawColor(0x000000);
		GameEngine.fillArea(0, 0, engine.screenWidth, engine.screenHeight);
		engine.setTextClip(engine.panelX, engine.panelTop, engine.panelWidth, engine.panelHeight);
		int rowHeight = engine.fontHeight * 2;
		for (int i = 0; i < count; i++) {
			// Row centres are spread evenly about the panel's middle: with count 3, fontHeight 8
			// and panelHeight 100, they fall 34, 50 and 66 below panelTop.
			int y = engine.panelTop + (engine.panelHeight + (2 * i + 1 - count) * rowHeight) / 2;
			if (i == selected) {
				GameEngine.setDrawColor(0x0080ff);
				GameEngine.fillArea(engine.panelX, y - rowHeight / 2, engine.panelWidth, rowHeight);
			}
			char[] item = strings[menuItems[i]];
			if (i == 1) {
				// Sound is followed by On (entry 3) or Off (entry 4).
				char[] state = strings[engine.soundOn ? 3 : 4];
				char[] line = new char[item.length + state.length];
				System.arraycopy(item, 0, line, 0, item.length);
				// The item's own '\0' slot becomes the space, so Sound\0 and On\0 join as Sound
				// On\0.
				line[item.length - 1] = ' ';
				System.arraycopy(state, 0, line, item.length, state.length);
				item = line;
			}
			engine.drawText(item, engine.panelX + engine.panelWidth / 2, y, 3);
		}
		engine.setTextClip(0, 0, engine.screenWidth, engine.screenHeight);
		engine.waitFrame();
	}

	public final void startRound() {
		// A 176x220 area gives 11 columns and 12 rows, the top 16 pixels being kept for the status
		// line.
		columns = engine.screenWidth / 16;
		rows = (engine.screenHeight - 16) / 16;
		cursorX = columns / 2;
		cursorY = rows / 2;
		targetX = engine.nextRandom(columns);
		targetY = engine.nextRandom(rows);
		score = 0;
		// 60 seconds at 20 frames a second.
		timeLeft = 60 * 20;
		inMenu = false;
	}

	/**
	 * One frame of a round: the cursor moves on a grid of 16-pixel cells under a status line.
	 */
	public final void updateGame() {
		int action = engine.action;
		if (action == 1) {
			cursorX = engine.clamp(cursorX - 1, 0, columns - 1);
		}
		if (action == 2) {
			cursorX = engine.clamp(cursorX + 1, 0, columns - 1);
		}
		if (action == 3) {
			cursorY = engine.clamp(cursorY - 1, 0, rows - 1);
		}
		if (action == 4) {
			cursorY = engine.clamp(cursorY + 1, 0, rows - 1);
		}
		// Fire scores only on the target cell; the new target may land under the cursor.
		if (action == 5 && cursorX == targetX && cursorY == targetY) {
			score++;
			engine.playSound(0, 100, false);
			targetX = engine.nextRandom(columns);
			targetY = engine.nextRandom(rows);
		}
		timeLeft--;
		// This frame still draws after the round ends here.
		if (timeLeft <= 0 || action == 6) {
			inMenu = true;
		}
		GameEngine.setDrawColor(0x000000);
		GameEngine.fillArea(0, 0, engine.screenWidth, engine.screenHeight);
		GameEngine.setDrawColor(0x202040);
		GameEngine.fillArea(0, 16, columns * 16, rows * 16);
		frames[2].draw(targetX * 16, 16 + targetY * 16, 0);
		frames[1].draw(cursorX * 16, 16 + cursorY * 16, 0);
		// drawText returns the label's width, so the score starts 4 pixels after the label.
		int x = 4 + engine.drawText(strings[5], 2, 4, 0);
		engine.drawNumber(score, 2 + x, 4, 0, 0);
		// Adding 19 rounds the seconds up: 20 frames left shows 1, 21 shows 2.
		engine.drawTime((timeLeft + 19) / 20, engine.screenWidth - 32, 4);
	}
}

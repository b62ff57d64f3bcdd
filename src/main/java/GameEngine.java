/*
 * Holds the shared drawing, input, timing, sound and bitmap-font state that the canvas and game
 * use. Graphics is a static set by the canvas on each paint, so every drawing helper works only
 * inside paint. Key events become an action code, and waitFrame busy-waits to pace frames. Encoded
 * resources are read as XOR-masked bytes; they supply the sound table, where each sound is built
 * into a Player on demand, and the font metrics that drawGlyph, drawText and formatInt use to
 * render text and numbers.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameEngine {

	public boolean initialized;
	public static Graphics graphics;
	public boolean soundOn = true;
	public int screenWidth;
	public int screenHeight;
	public int viewHeight;
	/**
	 * Rectangle repainted on each game frame, relative to the centred play area.
	 */
	public int clipX;
	public int clipY;
	public int clipWidth;
	public int clipHeight;
	/**
	 * Rectangle repainted while the menu is shown.
	 */
	public int viewX;
	public int viewY;
	public int viewWidth;
	public int panelWidth;
	public int panelX;
	public int panelTop;
	public int panelHeight;
	public boolean keysEnabled = true;
	public int action;
	/**
	 * lastKeyRaw keeps the pressed code until clearKey; lastKey is zeroed on release.
	 */
	public int lastKey;
	public int lastKeyRaw;
	public int randomIndex;
	/**
	 * Read in a cycle by nextRandom; it is shared state, so the sequence depends on every earlier
	 * call.
	 */
	public static final byte[] randomTable = {
		41, 67, 34, 0, 69, 24, 78, 58, 62, 64,
		5, 45, 81, 27, 61, 91, 95, 42, 36, 4,
		2, 53, 92, 82, 21, 16, 18, 47, 26, 71,
		38, 12, 99, 35, 94, 3, 11, 22, 33, 73,
		68, 44, 57, 37, 59, 23, 29, 90, 88, 6,
		40, 48, 46, 70, 50, 1, 93, 84, 54, 56,
		66, 76, 31, 8, 39, 15, 30, 77, 86, 72,
		97, 55, 74, 52, 7, 87, 83, 9, 13, 10,
		20, 96, 28, 17, 14, 51, 49, 19, 98, 89,
		85, 43, 80, 79, 75, 32, 25, 60, 63, 65
	};
	public long frameDelay = 50L;
	public long lastFrameTime;
	public Player[] players;
	public int soundCount;
	public int currentSound;
	public int loopCount;
	public byte[] soundTypes;
	public byte fontHeight;
	public Frame fontFrame;
	public byte[] glyphMetrics;
	public byte glyphBase;
	public int charOffset;
	public byte letterSpacing;
	public int textClipX;
	public int textClipY;
	public int textClipW;
	public int textClipH;
	public int lastGlyphWidth;
	public char[] numberBuffer;
	public char[] numberDigits;
	public boolean skipClipCheck;
	public boolean caretMode;
	public boolean showingIntro;
	public int introPhase;
	public int introFrame;
	public int barSegments;
	public boolean paused;
	/**
	 * Rectangle that run() repaints when the flags are active at level 0 and the game is not
	 * paused.
	 */
	public int hintX;
	public int hintY;
	public int hintW;
	public int hintH;

	public GameEngine(Game game) {
		currentSound = -1;
		loopCount = 1;
		textClipX = 0;
		textClipY = 0;
		textClipW = 0;
		textClipH = 0;
		showingIntro = true;
		// Phase 2 means the splash has not been drawn yet; updateIntro moves it to 1 on its first
		// call.
		introPhase = 2;
		introFrame = 0;
		barSegments = 10;
		Runtime.getRuntime().gc();
		initialized = true;
	}

	public static final void setDrawColor(int color) {
		graphics.setColor(color);
	}

	/**
	 * Empty or negative sizes draw nothing instead of reaching fillRect.
	 */
	public static final void fillArea(int x, int y, int w, int h) {
		if (w < 1 || h < 1) {
			return;
		}
		graphics.fillRect(x, y, w, h);
	}

	public static final void setClipRect(int x, int y, int w, int h) {
		graphics.setClip(x, y, w, h);
	}

	public static final void intersectClip(int x, int y, int w, int h) {
		graphics.clipRect(x, y, w, h);
	}

	public final int clamp(int value, int minimum, int maximum) {
		if (value < minimum) {
			return minimum;
		}
		if (value > maximum) {
			return maximum;
		}
		return value;
	}

	public final boolean classExists(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Centres the capped play area on the real screen. A 360x640 screen capped to 240x320 gives
	 * offsets (60, 160). Also asks the canvas for two more black frames.
	 */
	public final void centerCanvas() {
		GameCanvas.introTicks = 2;
		GameCanvas.offsetX = (GameCanvas.screenWidth - screenWidth) / 2;
		GameCanvas.offsetY = (GameCanvas.screenHeight - screenHeight) / 2;
	}

	/**
	 * Caps the play area at 240x320 and resets the game and menu rectangles to cover it. The panel
	 * is 160 wide and centred; with 240x320 that gives panelX 40 and panelHeight 320-78-20 = 222.
	 */
	public final void initLayout() {
		screenWidth = GameCanvas.screenWidth;
		screenHeight = GameCanvas.screenHeight;
		if (screenWidth > 240) {
			screenWidth = 240;
		}
		if (screenHeight > 320) {
			screenHeight = 320;
		}
		clipX = 0;
		clipY = 0;
		clipWidth = screenWidth;
		clipHeight = screenHeight;
		viewX = 0;
		viewY = 0;
		viewWidth = screenWidth;
		viewHeight = screenHeight;
		panelWidth = 160;
		panelX = (screenWidth - panelWidth) / 2;
		panelTop = 78;
		panelHeight = screenHeight - panelTop - 20;
		centerCanvas();
	}

	public final void onKeyPressed(int key) {
		if (!keysEnabled) {
			return;
		}
		// Negative device codes are folded to positive, so -3 and 3 map to the same action.
		if (key < 0) {
			key = -key;
		}
		lastKeyRaw = (byte)key;
		lastKey = lastKeyRaw;
		mapKeyToAction();
	}

	public final void onKeyReleased(int key) {
		if (!keysEnabled) {
			return;
		}
		lastKey = 0;
		mapKeyToAction();
	}

	public final void clearKey() {
		lastKeyRaw = 0;
		action = 0;
	}

	// Maps digit keys and device key codes to game actions
	public final void mapKeyToAction() {
		// The small codes 1 to 8 and the digit-key character codes never overlap, so at most one
		// test matches; any other key leaves action 0.
		action = 0;
		if (lastKeyRaw == Canvas.KEY_NUM5 || lastKeyRaw == 6 || lastKeyRaw == 5) {
			action = 5;
		}
		if (lastKeyRaw == Canvas.KEY_NUM4 || lastKeyRaw == 3) {
			action = 1;
		}
		if (lastKeyRaw == Canvas.KEY_NUM6 || lastKeyRaw == 4) {
			action = 2;
		}
		if (lastKeyRaw == Canvas.KEY_NUM2 || lastKeyRaw == 1) {
			action = 3;
		}
		if (lastKeyRaw == Canvas.KEY_NUM8 || lastKeyRaw == 2) {
			action = 4;
		}
		if (lastKeyRaw == 7) {
			action = 6;
		}
		if (lastKeyRaw == Canvas.KEY_NUM7) {
			action = 7;
		}
		if (lastKeyRaw == 8) {
			action = 8;
		}
	}

	/**
	 * Picks a value in [0, range) from the table. scale grows until range*scale reaches 100, and
	 * table entries above range*scale are skipped. For range 30, scale ends at 4, entries up to
	 * 120 are accepted, and the result is the entry mod 30. A range of zero or below returns 0
	 * without moving the index.
	 */
	public final int nextRandom(int range) {
		int scale;
		if (range <= 0) {
			return 0;
		}
		for (scale = 1; range * scale < 100; scale++) {}
		randomIndex++;
		randomIndex %= 100;
		while (randomTable[randomIndex] > range * scale) {
			randomIndex++;
			randomIndex %= 100;
		}
		return randomTable[randomIndex] % range;
	}

	/**
	 * Busy-waits until frameDelay has passed since the previous frame. With lastFrameTime 1000 and
	 * delay 50, a call at 1020 spins until 1050 and stores 1050. A call at 1100 is already late,
	 * so it stores 1100 and returns at once. A clock that moved backwards resets the mark to now
	 * before waiting.
	 */
	public final void waitFrame() {
		long now = System.currentTimeMillis();
		long delay = frameDelay;
		if (now > lastFrameTime + delay) {
			lastFrameTime = now;
			return;
		}
		if (now < lastFrameTime) {
			lastFrameTime = now;
		}
		while (now < lastFrameTime + delay) {
			now = System.currentTimeMillis();
		}
		lastFrameTime += delay;
	}

	// Reads a 3-byte length header followed by bytes XOR-ed with 0x7f
	public final byte[] loadEncodedBytes(String filename) {
		InputStream in = getClass().getResourceAsStream(filename);
		try {
			in.available();
		} catch (IOException e) {}
		int size = 0;
		try {
			// The first byte is read as a signed byte and the next two are shifted by 7 and 14
			// bits; the sum sizes the buffer.
			size = (byte)in.read() + (in.read() << 7) + (in.read() << 14);
		} catch (IOException e) {}
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			try {
				data[i] = (byte)in.read();
				// XOR with 127 undoes the mask on each stored byte.
				data[i] ^= 127;
			} catch (IOException e) {}
		}
		try {
			in.close();
		} catch (IOException e) {}
		return data;
	}

	public final void loadSoundTable(String filename) {
		PngBuilder builder = new PngBuilder(this);
		builder.loadBytes(filename);
		// Byte 0 is the sound count and the next count bytes are each sound's type; a type of 0
		// makes playSound ignore that sound.
		soundCount = builder.data[0];
		players = new Player[soundCount];
		soundTypes = new byte[soundCount];
		for (int i = 0; i < soundCount; i++) {
			soundTypes[i] = builder.data[1 + i];
		}
		soundOn = true;
	}

	public final void playSound(int index, int volume, boolean playing) {
		if (!soundOn) {
			return;
		}
		if (soundTypes[index] == 0) {
			return;
		}
		if (index >= soundCount) {
			return;
		}
		// Replaying the current sound restarts its existing Player instead of loading it again.
		if (index == currentSound) {
			try {
				players[currentSound].stop();
				players[currentSound].start();
			} catch (MediaException e) {}
			return;
		}
		Player player;
		if (currentSound >= 0 && (player = players[currentSound]) != null) {
			// Only one Player is kept open at a time; the previous one is closed before the new
			// sound is built.
			player.close();
		}
		currentSound = index;
		String path = new StringBuffer().
			append("/sound_").
			append(currentSound).
			append(".snd").toString();
		try {
			InputStream in;
			if ((in = getClass().getResourceAsStream(path)) != null) {
				// Type 1 is played as WAV and type 4 as AMR.
				switch (soundTypes[currentSound]) {
				case 1:
					players[currentSound] = Manager.createPlayer(in, "audio/x-wav");
					break;
				case 4:
					players[currentSound] = Manager.createPlayer(in, "audio/amr");
					break;
				}
				players[currentSound].realize();
				VolumeControl volumeControl;
				if ((volumeControl = (VolumeControl)players[currentSound].getControl("VolumeControl")) != null) {
					// VolumeControl takes levels from 0 to 100.
					volumeControl.setLevel(volume);
				}
				players[currentSound].prefetch();
				players[currentSound].setLoopCount(loopCount);
				players[currentSound].start();
			}
		} catch (MediaException me) {
		} catch (IOException ioe) {}
	}

	public final void initBuffers() {
		numberBuffer  = new char[128];
		numberDigits =  new char[16];
		setTextClip(0, 0, screenWidth, screenHeight);
	}

	public final void setFontData(
		Frame font,
		byte[] metrics,
		int height, int base, int offset, int spacing) {
		fontHeight = (byte)height;
		fontFrame  = font;
		glyphMetrics = metrics;
		glyphBase    = (byte)base;
		charOffset   = offset;
		letterSpacing = (byte)spacing;
	}

	/**
	 * Reads a font header at pos (glyph count, height, spacing, base, offset), then three metric
	 * bytes per glyph, and installs them. Returns the position after the metrics so the caller can
	 * continue reading.
	 */
	public final int readGlyphFrame(Frame frame, PngBuilder builder, int pos) {
		byte metricCount = builder.data[pos++];
		byte height = builder.data[pos++];
		byte spacing = builder.data[pos++];
		byte base = builder.data[pos++];
		int offset = builder.data[pos++];
		if (offset < 0) {
			// Turns the signed byte into its 0 to 255 value, so -1 becomes 255.
			offset = (offset & 127) + 128;
		}
		byte[] metrics = new byte[metricCount * 3];
		for (int i = 0; i < metricCount * 3; i++) {
			metrics[i] = builder.data[pos];
			pos++;
		}
		setFontData(frame, metrics, height, base, offset, spacing);
		return pos;
	}

	public final int glyphAdvance(char c) {
		// Each glyph has three metric bytes: x offset in the font image, y offset, and width.
		return glyphMetrics[(c - glyphBase) * 3 + 2] + letterSpacing;
	}

	// Codes below '\n' are drawn centred over the previous glyph
	public final int drawGlyph(char c, int x, int y) {
		int baseY, drawX, index;
		// A caret draws nothing and makes the next glyph use the alternate set 63 entries further
		// on.
		if (c == '^') {
			caretMode = true;
			return 0;
		}
		if (c < '\n') {
			index = c + charOffset - glyphBase;
			baseY = glyphMetrics[index * 3 + 1];
			if (baseY < 0) {
				baseY = (baseY & 127) + 128;
			}
			// Centres this glyph over the previous one: with a previous width of 8 and a mark
			// width of 4, it starts 6 pixels left of x.
			drawX = x - (lastGlyphWidth + glyphMetrics[index * 3 + 2]) / 2;
			// Clipping to one glyph cell, inside the text clip, lets the whole font image be drawn
			// offset so that only this glyph shows; the clip is then reset to the full screen.
			setClipRect(drawX - letterSpacing, y,
				        glyphMetrics[index * 3 + 2], fontHeight);
			intersectClip(textClipX, textClipY, textClipW, textClipH);
			fontFrame.draw(drawX - letterSpacing - glyphMetrics[index * 3], y - baseY, 0);
			setClipRect(0, 0, screenWidth, screenHeight);
			return 0;
		}
		// drawText sets skipClipCheck before each glyph because it has already checked the line;
		// direct calls check here, and the flag is cleared after one use.
		if (!skipClipCheck) {
			if (y > textClipY + textClipH - 3) {
				return 0;
			}
			if (y < textClipY - fontHeight + 3) {
				return 0;
			}
		}
		skipClipCheck = false;
		index = c - glyphBase;
		if (caretMode) {
			caretMode = false;
			index += 63;
		}
		setClipRect(x, y, glyphMetrics[index * 3 + 2], fontHeight);
		intersectClip(textClipX, textClipY, textClipW, textClipH);
		baseY = glyphMetrics[index * 3 + 1];
		if (baseY < 0) {
			baseY = (baseY & 127) + 128;
		}
		fontFrame.draw(x - glyphMetrics[index * 3], y - baseY, 0);
		setClipRect(0, 0, screenWidth, screenHeight);
		lastGlyphWidth = glyphMetrics[index * 3 + 2];
		return lastGlyphWidth + letterSpacing;
	}

	/**
	 * Draws a NUL-terminated char array and returns the width it advanced. The align bits match
	 * the MIDP anchors: 0x20 bottom, 2 vertical centre, 1 horizontal centre, 8 right. Lines that
	 * fall outside the text clip vertically draw nothing and return 0.
	 */
	public final int drawText(char[] text, int x, int y, int align) {
		int i = 0;
		int startX = x;
		if ((align & 0x20) != 0) {
			y -= fontHeight;
		}
		if ((align & 2) != 0) {
			y -= fontHeight / 2;
		}
		if (y > textClipY + textClipH - 3) {
			return 0;
		}
		if (y < textClipY - fontHeight + 3) {
			return 0;
		}
		if ((align & 1) != 0) {
			x -= textWidth(text) / 2;
		}
		if ((align & 8) != 0) {
			x -= textWidth(text);
		}
		for (; text[i] != '\0'; i++) {
			skipClipCheck = true;
			x += drawGlyph(text[i], x, y);
		}
		return x - startX;
	}

	/**
	 * Writes value into numberBuffer as NUL-terminated text and returns its length. Characters are
	 * collected in reverse in numberDigits and then flipped. Mode 1 adds a trailing '%', 2 pads a
	 * lone digit with a leading zero, and 4 adds '+' to a non-negative value. With -7 and mode 2,
	 * the collected digits "70-" become "-07".
	 */
	public final int formatInt(int value, int mode) {
		int offset = 0;
		if ((mode & 1) != 0) {
			numberDigits[0] = '%';
			offset++;
		}
		boolean isNegative = false;
		if (value < 0) {
			isNegative = true;
			value *= -1;
			mode &= ~4;
		}
		if (value == 0) {
			numberDigits[offset] = '0';
			offset++;
		}
		else {
			int digit;
			while (value != 0) {
				digit = value % 10;
				numberDigits[offset] = (char)('0' + digit);
				offset++;
				value /= 10;
			}
		}
		if ((mode & 2) != 0 && offset == 1) {
			numberDigits[1] = '0';
			offset++;
		}
		if ((mode & 4) != 0) {
			numberDigits[offset] = '+';
			offset++;
		}
		if (isNegative) {
			numberDigits[offset] = '-';
			offset++;
		}
		for (int i = 0; i < offset; i++) {
			numberBuffer[i] = numberDigits[offset - i - 1];
		}
		numberBuffer[offset] = '\0';
		return offset;
	}

	public final int drawNumber(int value, int x, int y, int align, int format) {
		formatInt(value, format);
		return drawText(numberBuffer, x, y, align);
	}

	/**
	 * Draws minutes, a colon, then zero-padded seconds: 125 is drawn as 2:05.
	 */
	public final void drawTime(int seconds, int x, int y) {
		x += drawNumber(seconds / 60, x, y, 0, 0);
		x += drawGlyph(':', x, y);
		x += drawNumber(seconds % 60, x, y, 0, 2);
	}

	public final int textWidth(char[] text) {
		int width = 0;
		int index = 0;
		for (; text[index] != '\0'; index++) {
			int c;
			// A caret adds nothing itself; the character after it is measured in the alternate
			// set. Codes of 30 and below add no width.
			if ((c = text[index]) == '^') {
				c = text[++index] + 63;
			}
			if (c > 30) {
				width += glyphMetrics[(c - glyphBase) * 3 + 2] + letterSpacing;
			}
		}
		return width;
	}

	public final void setTextClip(int x, int y, int w, int h) {
		textClipX = x;
		textClipY = y;
		textClipW = w;
		textClipH = h;
	}

	public final void updateIntro(boolean finished) {
		if (introPhase == 2) {
			drawIntroSplash();
			lastFrameTime = System.currentTimeMillis();
			introPhase = 1;
		}
		introFrame++;
		setDrawColor(0x0080ff);
		// Each call adds one bar segment of screenWidth/barSegments pixels, 24 on a 240-wide
		// screen, so ten calls fill the bar.
		int barW = screenWidth / barSegments;
		fillArea((introFrame - 1) * barW, screenHeight - 4, barW, 2);
		if (finished) {
			lastKeyRaw = 0;
			showingIntro = false;
			waitFrame();
		}
	}

	public final void drawIntroSplash() {
		setClipRect(0, 0, screenWidth, screenHeight);
		setDrawColor(0xffffff);
		fillArea(0, 0, screenWidth, screenHeight);
		Frame logo = new Frame("/kailab.img");
		logo.draw(screenWidth / 2, screenHeight / 2, 3);
	}
}

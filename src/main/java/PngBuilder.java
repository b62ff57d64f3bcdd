/*
 * Rebuilds images and tables from XOR-masked resource bytes held in data. load() may first copy a
 * 256-colour palette into Game.palette. nextFrame() then walks length-prefixed records at pos,
 * filling a fixed header template and copying palette colours and pixel data into pngBuffer to
 * make a Frame. readTables() instead uses readPos to index NUL-terminated strings.
 */
import javax.microedition.lcdui.Image;

public final class PngBuilder {

	public GameEngine engine;
	public byte[] data;
	public byte[] pngBuffer;
	public int pos;
	public int chunkLength;
	public int entryCount;
	public int markedCount;
	public boolean skipChunks;
	public static final byte[] pngHeader = {
		-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 34, 0, 0, 0, 96, 4, 3, 0, 0, 0, -118, -7, -67, -106, 0, 0, 0, 48, 80, 76, 84, 69
	};
	public static final byte[] trnsChunk = {
		0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102
	};
	public static final byte[] iendChunk = {
		0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
	};
	public int readPos;
	public short[] entries;
	public short[] markedIndices;

	public PngBuilder(GameEngine engine) {
		this.engine = engine;
	}

	public final void load(String filename, boolean readPalette) {
		data = engine.loadEncodedBytes(filename);
		// Fixed capacity, so the header, palette, optional transparency block, pixel data and end
		// block of one image must fit.
		pngBuffer = new byte[0x2e45];
		if (readPalette) {
			Game.palette = new byte[0x300];
			for (int i = 0; i < 0x300; i++) {
				Game.palette[i] = data[i];
			}
			// 0x300 bytes are 256 colours of three bytes each; reading the frames starts after
			// them.
			pos += 0x300;
		}
	}

	// Rebuilds a complete PNG from the compact chunk at the current position
	public final Frame nextFrame() {
		// Two zero bytes mark an empty slot and yield null.
		if (data[pos] == 0 && data[pos + 1] == 0) {
			pos += 2;
			return null;
		}
		chunkLength = (data[pos] << 7) + data[pos + 1];
		pos += 2;
		if (skipChunks) {
			pos += chunkLength;
			return null;
		}
		for (int i = 0; i < 41; i++) {
			pngBuffer[i] = pngHeader[i];
		}
		// Record layout after the length: bytes 0-1 pixel data length, 2 width, 3 height, 4-11
		// copied into fixed header positions, 12-27 sixteen palette indices, and the pixel data
		// from 28.
		int width  = data[2 + pos];
		int height = data[3 + pos];
		pngBuffer[19] = (byte)width;
		pngBuffer[23] = (byte)height;
		pngBuffer[29] = data[4 + pos];
		pngBuffer[30] = data[5 + pos];
		pngBuffer[31] = data[6 + pos];
		pngBuffer[32] = data[7 + pos];
		int bufSize = 41;
		boolean transparent = false;
		for (int i = 0; i < 16; i++) {
			int colorIdx;
			if ((colorIdx = data[12 + i + pos]) < 0) {
				// Palette indices are unsigned; 255 would otherwise read as -1.
				colorIdx = 256 + colorIdx;
			}
			// Palette index 0 in the first slot makes the image carry the transparency block.
			if (i == 0 && colorIdx == 0) {
				transparent = true;
			}
			// Game.palette must already be loaded, as load() with readPalette does.
			pngBuffer[41 + i * 3] = Game.palette[colorIdx * 3];
			pngBuffer[41 + i * 3 + 1] = Game.palette[colorIdx * 3 + 1];
			pngBuffer[41 + i * 3 + 2] = Game.palette[colorIdx * 3 + 2];
		}
		bufSize += 0x30;
		pngBuffer[89] = data[8 + pos];
		pngBuffer[90] = data[9 + pos];
		pngBuffer[91] = data[10 + pos];
		pngBuffer[92] = data[11 + pos];
		bufSize += 4;
		if (transparent) {
			for (int i = 0; i < 13; i++) {
				pngBuffer[93 + i] = trnsChunk[i];
			}
			bufSize += 13;
		}
		int dataSize = (data[pos] << 7) + data[1 + pos];
		for (int i = 0; i < dataSize; i++) {
			pngBuffer[bufSize + i] = data[28 + i + pos];
		}
		bufSize += dataSize;
		for (int i = 0; i < 12; i++) {
			pngBuffer[bufSize + i] = iendChunk[i];
		}
		bufSize += 12;
		Frame frame = new Frame();
		frame.image = Image.createImage(pngBuffer, 0, bufSize);
		pos += chunkLength;
		return frame;
	}

	public final void loadBytes(String filename) {
		data = engine.loadEncodedBytes(filename);
	}

	/**
	 * Returns the start offset of the string at readPos and leaves readPos past its terminator.
	 */
	public final int skipCString() {
		int start = readPos;
		while (data[readPos] != 0) {
			readPos++;
		}
		readPos++;
		return start;
	}

	// High 7 bits and low bit of each byte are stored separately
	public final int readIntAt(int index) {
		// Combines four bytes little-endian as unsigned values: bytes 5, 1, 0, 0 give (2+0)<<1
		// plus 1+256, which is 261.
		return (((data[index]     >> 1 & 127) << 0)
				      + ((data[index + 1] >> 1 & 127) << 8)
				      + ((data[index + 2] >> 1 & 127) << 16)
				      + ((data[index + 3] >> 1 & 127) << 24) << 1)
		+ (((data[index    ] & 1) << 0)
		  +((data[index + 1] & 1) << 8)
		  +((data[index + 2] & 1) << 16)
		  +((data[index + 3] & 1) << 24));
	}

	public final void readTables() {
		int count = 0;
		entryCount = readIntAt(0);
		entries = new short[entryCount];
		markedCount = readIntAt(4);
		markedIndices = new short[markedCount];
		readPos = 8;
		for (int i = 0; i < entryCount; i++) {
			// A 1 before a string marks that entry. Its index goes into markedIndices, which must have
			// room for every marked entry.
			if (data[readPos] == 1) {
				markedIndices[count] = (short)i;
				count++;
				readPos++;
			}
			entries[i] = (short)skipCString();
		}
	}
}

/*
 * Builds the resources the game loads: a logo PNG written as is, then gfx.dat, text.dat and
 * sound.dat, each passed through encoded, and one WAV tone. gfx.dat is a 768-byte RGB palette, the
 * frames frame packs from PNG chunk pieces, a zero pair ending the list, and the glyph metrics.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource files into src/main/resources, in the formats that the game reads.
 * The art is a blank placeholder: each image is one flat colour. Run from the project root:
 * java tools/MakeData.java
 */
public class MakeData {

	static final String DIR = "src/main/resources/";
	/**
	 * Palette slots 0 to 3; the other 252 slots stay black.
	 */
	static final int[] COLOURS = {0x000000, 0xffffff, 0xffd000, 0xe02020};

	public static void main(String[] args) throws IOException {
		BufferedImage logo = new BufferedImage(96, 48, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 48; y++) {
			for (int x = 0; x < 96; x++) {
				logo.setRGB(x, y, 0x0080ff);
			}
		}
		ImageIO.write(logo, "png", new File(DIR + "kailab.img"));

		ByteArrayOutputStream gfx = new ByteArrayOutputStream();
		byte[] palette = new byte[768];
		for (int i = 0; i < COLOURS.length; i++) {
			palette[i * 3] = (byte)(COLOURS[i] >> 16);
			palette[i * 3 + 1] = (byte)(COLOURS[i] >> 8);
			palette[i * 3 + 2] = (byte)COLOURS[i];
		}
		gfx.write(palette);
		frame(gfx, palette, 8, 8, 1, 0);   // the font strip, white
		frame(gfx, palette, 16, 16, 0, 2); // the cursor: index 0 transparent, a yellow border
		frame(gfx, palette, 16, 16, 3, 0); // the target, red
		// Two zero bytes, read as a frame size of 0, end the frame list.
		gfx.write(new byte[2]);
		// Glyph metrics: count, height, spacing, base code ' ', char offset 149 (codes 1..9 give 150..158),
		// then x, baseline and width for each of the codes 32..158 ('^' glyphs are codes 95.. reached by '^').
		gfx.write(new byte[] {127, 8, 1, 32, (byte)149});
		for (int i = 0; i < 127; i++) {
			// Code 32, the space, is 3 wide; every other glyph is 5 wide, at x 0 and baseline 0.
			gfx.write(new byte[] {0, 0, (byte)(i == 0 ? 3 : 5)});
		}
		encoded("gfx.dat", gfx.toByteArray());

		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// Entry count 6 and marked count 3 as little-endian ints.
		text.write(new byte[] {6, 0, 0, 0, 3, 0, 0, 0});
		// \1 marks the menu items; the order puts On, Off and Score at indices 3, 4 and 5, which
		// Game uses.
		String[] entries = {"\1Play", "\1Sound", "\1Exit", "On", "Off", "Score"};
		for (String entry : entries) {
			text.write(entry.getBytes("ISO-8859-1"));
			text.write(0);
		}
		encoded("text.dat", text.toByteArray());
		// One sound, of type 1, which GameTest expects in soundTypes.
		encoded("sound.dat", new byte[] {1, 1});

		// A tenth of a second of 880 Hz, 16-bit mono at 8000 Hz.
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		int samples = 800;
		wav.write("RIFF".getBytes());
		// The RIFF size counts the 36 header bytes that follow it plus the samples.
		int32(wav, 36 + samples * 2);
		wav.write("WAVEfmt ".getBytes());
		int32(wav, 16);
		// PCM format 1 and one channel, as two little-endian shorts.
		int32(wav, 1 | 1 << 16);
		int32(wav, 8000);
		// Bytes per second are 8000 samples times 2 bytes, then block align 2 and 16 bits a
		// sample.
		int32(wav, 16000);
		int32(wav, 2 | 16 << 16);
		wav.write("data".getBytes());
		int32(wav, samples * 2);
		for (int i = 0; i < samples; i++) {
			int sample = (int)(8000 * Math.sin(i * 2 * Math.PI * 880 / 8000));
			// Low byte first; write keeps only the low 8 bits of each value.
			wav.write(sample);
			wav.write(sample >> 8);
		}
		write("sound_0.snd", wav.toByteArray());
	}

	static void int32(ByteArrayOutputStream out, int value) {
		for (int i = 0; i < 4; i++) {
			out.write(value >> i * 8);
		}
	}

	/**
	 * A 4-bit palette frame as PngBuilder.nextFrame reads it. Pixels within two of the edge take
	 * colour 1 when border is set, the rest colour 0.
	 */
	static void frame(ByteArrayOutputStream out, byte[] palette, int w, int h, int first, int border) throws IOException {
		int[] indices = new int[16];
		indices[0] = first;
		indices[1] = border;
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			// Each PNG row starts with filter type 0, none.
			raw.write(0);
			for (int x = 0; x < w; x += 2) {
				// Two 4-bit pixels to a byte, the left one in the high nibble.
				raw.write((edge(x, y, w, h, border) << 4) | edge(x + 1, y, w, h, border));
			}
		}
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(packed);
		deflater.write(raw.toByteArray());
		deflater.close();
		byte[] idat = chunk("IDAT", packed.toByteArray());
		// Width and height are big-endian with only their low byte set, so both must be below 256;
		// then bit depth 4, colour type 3 (palette) and zero compression, filter and interlace.
		byte[] ihdr = chunk("IHDR", new byte[] {0, 0, 0, (byte)w, 0, 0, 0, (byte)h, 4, 3, 0, 0, 0});
		byte[] colours = new byte[48];
		for (int i = 0; i < 48; i++) {
			// PLTE entry n copies the RGB of palette slot indices[n]; unset indices are 0, the
			// first colour.
			colours[i] = palette[indices[i / 3] * 3 + i % 3];
		}
		byte[] plte = chunk("PLTE", colours);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Two 7-bit bytes, high first, so IDAT must stay below 16384 bytes.
		body.write(idat.length >> 7);
		body.write(idat.length & 127);
		body.write(w);
		body.write(h);
		// Only the 4-byte CRCs of IHDR and PLTE are stored, taken from the end of each chunk; w, h
		// and the indices carry the rest of their content.
		body.write(ihdr, ihdr.length - 4, 4);
		body.write(plte, plte.length - 4, 4);
		for (int i = 0; i < 16; i++) {
			body.write(indices[i]);
		}
		body.write(idat);
		// The whole body's size, in the same two-byte form.
		out.write(body.size() >> 7);
		out.write(body.size() & 127);
		body.writeTo(out);
	}

	static int edge(int x, int y, int w, int h, int border) {
		// In a 16x16 frame with a border, rows and columns 0, 1, 14 and 15 take index 1.
		return border != 0 && (x < 2 || y < 2 || x >= w - 2 || y >= h - 2) ? 1 : 0;
	}

	static byte[] chunk(String type, byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG lengths and CRCs are big-endian, so bytes are reversed before int32's little-endian
		// write; the CRC covers type and data but not length.
		int32(out, Integer.reverseBytes(data.length));
		CRC32 crc = new CRC32();
		crc.update(type.getBytes());
		crc.update(data);
		out.write(type.getBytes(), 0, 4);
		out.write(data, 0, data.length);
		int32(out, Integer.reverseBytes((int)crc.getValue()));
		return out.toByteArray();
	}

	/**
	 * Three length bytes of 7 bits each, low first, then the bytes XOR 0x7f.
	 */
	static void encoded(String name, byte[] data) throws IOException {
		// Lengths up to 2^21 - 1 fit; for example 1327 is stored as 47, 10, 0.
		byte[] out = new byte[data.length + 3];
		out[0] = (byte)(data.length & 127);
		out[1] = (byte)(data.length >> 7 & 127);
		out[2] = (byte)(data.length >> 14 & 127);
		for (int i = 0; i < data.length; i++) {
			out[i + 3] = (byte)(data[i] ^ 0x7f);
		}
		write(name, out);
	}

	static void write(String name, byte[] data) throws IOException {
		// DIR is relative, so the working directory decides where the file lands; an existing file
		// is overwritten.
		FileOutputStream out = new FileOutputStream(DIR + name);
		out.write(data);
		out.close();
	}
}

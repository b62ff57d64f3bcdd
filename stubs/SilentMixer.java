// Stand-in for a sound device, which these machines lack: a Java Sound mixer provider whose one
// mixer hands out clips that keep their data, format, position and running state and make no sound.
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class SilentMixer extends MixerProvider {

	public static final Mixer.Info INFO = new Mixer.Info("Silent", "stubs", "Makes no sound", "1") {};
	public static final Line.Info CLIP = new Line.Info(Clip.class);

	public final Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {INFO};
	}

	public final Mixer getMixer(Mixer.Info info) {
		if (info != null && info != INFO) {
			throw new IllegalArgumentException();
		}
		return new Device();
	}

	public static final class Device implements Mixer, Clip {

		public AudioFormat format;
		public byte[] data = new byte[0];
		public int frames;
		public int position;
		public boolean running;
		public boolean open;

		public final Mixer.Info getMixerInfo() {
			return INFO;
		}

		public final Line.Info[] getSourceLineInfo() {
			return new Line.Info[] {CLIP};
		}

		public final Line.Info[] getTargetLineInfo() {
			return new Line.Info[0];
		}

		public final Line.Info[] getSourceLineInfo(Line.Info info) {
			return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo();
		}

		public final Line.Info[] getTargetLineInfo(Line.Info info) {
			return getTargetLineInfo();
		}

		public final boolean isLineSupported(Line.Info info) {
			return CLIP.matches(info);
		}

		public final Line getLine(Line.Info info) throws LineUnavailableException {
			if (!isLineSupported(info)) {
				throw new IllegalArgumentException("No line matching " + info);
			}
			return new Device();
		}

		public final int getMaxLines(Line.Info info) {
			return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
		}

		public final Line[] getSourceLines() {
			return new Line[0];
		}

		public final Line[] getTargetLines() {
			return new Line[0];
		}

		public final void synchronize(Line[] lines, boolean maintainSync) {
			throw new IllegalArgumentException();
		}

		public final void unsynchronize(Line[] lines) {
		}

		public final boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}

		public final Line.Info getLineInfo() {
			return CLIP;
		}

		public final void open() {
			open = true;
		}

		public final void close() {
			open = false;
			running = false;
		}

		public final boolean isOpen() {
			return open;
		}

		public final Control[] getControls() {
			return new Control[0];
		}

		public final boolean isControlSupported(Control.Type type) {
			return false;
		}

		public final Control getControl(Control.Type type) {
			throw new IllegalArgumentException("Unsupported control " + type);
		}

		/**
		 * Listeners are dropped, so no START or STOP events are ever sent, unlike a real line.
		 */
		public final void addLineListener(LineListener listener) {
		}

		public final void removeLineListener(LineListener listener) {
		}

		/**
		 * Returns at once; a real Clip's drain blocks until its queued data has played.
		 */
		public final void drain() {
		}

		public final void flush() {
		}

		public final void start() {
			running = true;
		}

		public final void stop() {
			running = false;
		}

		public final boolean isRunning() {
			return running;
		}

		public final boolean isActive() {
			return running;
		}

		public final AudioFormat getFormat() {
			return format;
		}

		public final int getBufferSize() {
			return data.length;
		}

		public final int available() {
			return 0;
		}

		/**
		 * The position never moves while running, unlike a real Clip, whose frame position
		 * advances as it plays.
		 */
		public final int getFramePosition() {
			return position;
		}

		public final long getLongFramePosition() {
			return position;
		}

		public final long getMicrosecondPosition() {
			return (long)(position * 1000000.0 / format.getFrameRate());
		}

		public final float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}

		public final void open(AudioFormat format, byte[] data, int offset, int size) {
			this.format = format;
			this.data = new byte[size];
			System.arraycopy(data, offset, this.data, 0, size);
			frames = size / Math.max(1, format.getFrameSize());
			position = 0;
			open = true;
		}

		public final void open(AudioInputStream stream) throws IOException {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = stream.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			byte[] bytes = out.toByteArray();
			open(stream.getFormat(), bytes, 0, bytes.length);
		}

		public final int getFrameLength() {
			return frames;
		}

		public final long getMicrosecondLength() {
			return (long)(frames * 1000000.0 / format.getFrameRate());
		}

		public final void setFramePosition(int frame) {
			position = Math.max(0, Math.min(frame, frames));
		}

		public final void setMicrosecondPosition(long microseconds) {
			setFramePosition((int)(microseconds * format.getFrameRate() / 1000000.0));
		}

		public final void setLoopPoints(int start, int end) {
		}

		/**
		 * Only marks the clip running; unlike a real Clip it neither loops nor uses loop points,
		 * which setLoopPoints ignores.
		 */
		public final void loop(int count) {
			running = true;
		}
	}
}

/*
 * Shares one headless MicroEmulator run among all tests: start boots MainClass once, then polls
 * every 50 ms, up to 200 times, until the canvas is current and its intro done. run queues work
 * with callSerially, so it runs after whatever the event thread already has queued.
 */
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator, as the phone does, and runs test code between its frames.
 */
public final class Phone {

	public static MainClass midlet;
	public static GameCanvas canvas;

	public static synchronized GameCanvas start() throws Exception {
		if (canvas == null) {
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "MainClass"});
			midlet = (MainClass)MIDletBridge.getCurrentMIDlet();
			for (int i = 0; i < 200 && (canvas == null || canvas.engine.showingIntro); i++) {
				Thread.sleep(50);
				canvas = (GameCanvas)Display.getDisplay(midlet).getCurrent();
			}
		}
		return canvas;
	}

	/**
	 * Runs the job on the phone's event thread, between two frames, and waits for it.
	 */
	public static void run(Runnable job) throws Exception {
		Throwable[] failure = new Throwable[1];
		boolean[] done = new boolean[1];
		Display.getDisplay(midlet).callSerially(() -> {
			try {
				job.run();
			} catch (Throwable e) {
				failure[0] = e;
			}
			synchronized (done) {
				done[0] = true;
				done.notifyAll();
			}
		});
		synchronized (done) {
			if (!done[0]) {
				done.wait(10000);
			}
		}
		// A job still pending after 10 seconds, or one that threw, fails the test with the phone's
		// exception as cause.
		if (!done[0] || failure[0] != null) {
			throw new AssertionError("on the phone", failure[0]);
		}
	}

	/**
	 * Presses and releases a key, then lets the game take a frame or two.
	 */
	public static void key(int code) throws Exception {
		run(() -> {
			canvas.keyPressed(code);
			canvas.keyReleased(code);
		});
		// Two empty jobs give the game time to act on the key.
		frames(2);
	}

	public static void frames(int count) throws Exception {
		for (int i = 0; i < count; i++) {
			run(() -> {});
		}
	}
}

/*
 * The MIDlet entry: the first startApp builds Game, engine and canvas, lays out and buffers the
 * screen, then asks for a frame; later calls only resume.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainClass extends MIDlet {

	/**
	 * Set on resume; the canvas then blanks the screen again.
	 */
	public static boolean resetRequested;
	public Game game;

	public final void startApp() {
		if (game != null) {
			// Clears the flag pauseApp set, which froze the round, and has the canvas blank the
			// screen.
			game.flags.active = false;
			resetRequested = true;
			return;
		}
		game = new Game(this);
		GameCanvas canvas = new GameCanvas(Display.getDisplay(this));
		canvas.game = game;
		canvas.engine = game.engine;
		game.engine.initLayout();
		game.engine.initBuffers();
		Display.getDisplay(this).setCurrent(canvas);
		canvas.requestFrame();
	}

	public final void pauseApp() {
		game.flags.active = true;
	}

	public final void destroyApp(boolean unconditional) {
	}
}

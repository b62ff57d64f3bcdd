/*
 * Runs the display loop for a full-screen canvas. run() asks for a repaint of a rectangle chosen
 * by the current mode, then queues itself again through Display.callSerially. paint() draws that
 * mode through the shared GameEngine and Game. While introTicks is non-zero the whole screen is
 * painted black; after that, drawing is shifted to the centred play area. Key events go straight
 * to the engine.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {

	public GameEngine engine;
	public Display display;
	public Game game;
	public static int screenWidth;
	public static int screenHeight;
	public static int offsetX;
	public static int offsetY;
	/**
	 * run() counts this down and paint() blanks the screen while it is non-zero. Starting at 3,
	 * run() asks for two full-screen repaints before it first asks for the play area.
	 */
	public static int introTicks = 3;

	public final void keyPressed(int key) {
		engine.onKeyPressed(key);
	}

	public final void keyReleased(int key) {
		engine.onKeyReleased(key);
	}

	public GameCanvas(Display display) {
		this.display = display;
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	/**
	 * Starts the loop: the callSerially call queues the first run(), and each run() then queues
	 * the next one.
	 */
	public final void requestFrame() {
		repaintArea(0, 0, screenWidth, screenHeight);
		display.callSerially(this);
	}

	public final void paint(Graphics g) {
		GameEngine.graphics = g;
		if (MainClass.resetRequested) {
			MainClass.resetRequested = false;
			introTicks = 3;
		}
		// Blank the whole screen for the first few frames
		if (introTicks != 0) {
			GameEngine.setDrawColor(0x000000);
			GameEngine.fillArea(0, 0, screenWidth, screenHeight);
			return;
		}
		// Drawing from here on is relative to the centred area whose offsets
		// GameEngine.centerCanvas computes.
		g.translate(offsetX, offsetY);
		if (engine.showingIntro) {
			engine.updateIntro(game.updateIntro());
		} else if (game.flags != null && game.flags.active) {
			engine.clearKey();
			engine.waitFrame();
		} else if (Game.inMenu) {
			game.drawMenu();
		} else {
			// Resets the frame pace on every game frame, so a delay set elsewhere lasts only until
			// the next game frame.
			engine.frameDelay = 50L;
			game.updateGame();
			engine.clearKey();
			engine.waitFrame();
		}
	}

	public final void repaintArea(int x, int y, int w, int h) {
		repaint(x, y, w, h);
	}

	public final void run() {
		if (introTicks != 0) {
			introTicks--;
			if (introTicks != 0) {
				repaintArea(0, 0, screenWidth, screenHeight);
			} else {
				repaintArea(offsetX, offsetY, engine.screenWidth, engine.screenHeight);
			}
			display.callSerially(this);
		} else {
			if (engine.showingIntro) {
				repaintArea(offsetX, offsetY, engine.screenWidth, engine.screenHeight);
				display.callSerially(this);
			} else if (game.flags != null && game.flags.active) {
				// Only level 0 while not paused repaints just the hint rectangle; otherwise the
				// whole play area is repainted.
				if (game.flags.level == 0 && !engine.paused) {
					repaintArea(offsetX + engine.hintX, offsetY + engine.hintY, engine.hintW, engine.hintH);
				} else {
					repaintArea(offsetX, offsetY, engine.screenWidth, engine.screenHeight);
				}
				display.callSerially(this);
			} else if (Game.inMenu) {
				repaintArea(offsetX + engine.viewX, offsetY + engine.viewY, engine.viewWidth, engine.viewHeight);
				display.callSerially(this);
			} else {
				repaintArea(offsetX + engine.clipX, offsetY + engine.clipY, engine.clipWidth, engine.clipHeight);
				display.callSerially(this);
			}
		}
	}
}

/*
 * Holds one MIDP image, left null if the named resource fails to load, and draws it on
 * GameEngine.graphics.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Frame {

	public Image image;

	public Frame() {
	}

	public Frame(String name) {
		try {
			image = Image.createImage(name);
		} catch (IOException e) {}
	}

	public final void draw(int x, int y, int anchor) {
		GameEngine.graphics.drawImage(image, x, y, anchor);
	}
}

/*
 * MIDlet that builds one GameCanvas on first start, makes it current, forwards pauses to it, and
 * ends the application through exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

	public GameCanvas canvas;
	Display display;

	public Main() {
		display = Display.getDisplay(this);
	}

	protected void startApp() {
		// startApp also runs on resume, so this guard keeps the existing canvas.
		if (canvas == null) {
			canvas = new GameCanvas(this);
			display.setCurrent(canvas);
		}
	}

	protected void pauseApp() {
		canvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void exit() {
		destroyApp(false);
		this.notifyDestroyed();
	}
}

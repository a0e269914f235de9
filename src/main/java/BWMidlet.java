import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: shows one GameScreen and starts its frame thread.
 */
public class BWMidlet extends MIDlet {
    static BWMidlet instance;
    static Display display;
    static GameScreen canvas;

    protected void startApp() {
        // The phone calls startApp again after a pause; the game is created only once.
        if (canvas == null) {
            instance = this;
            display = Display.getDisplay(this);
            GameScreen screen = new GameScreen();
            display.setCurrent(screen);
            screen.start();
            canvas = screen;
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
    private FishCanvas canvas;

    protected void startApp() {
        // startApp runs again after every pause; only the first call builds the game.
        if (canvas == null) {
            canvas = new FishCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    protected void pauseApp() {
        // FishCanvas.hideNotify pauses the game.
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}

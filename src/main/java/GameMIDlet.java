import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the GameData canvas, whose thread builds the game (AiController) and runs it.
 */
public class GameMIDlet extends MIDlet {
    private GameData canvas;

    protected void startApp() {
        if (canvas == null) {
            ArrayUtil.app = this;
            canvas = new GameData();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}

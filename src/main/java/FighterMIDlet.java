/*
 * Entry point: the constructor builds one FightCanvas and stores itself in the static instance;
 * startApp shows that canvas, and exitApp uses the instance to call destroyApp then
 * notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class FighterMIDlet extends MIDlet {
    FightCanvas gameCanvas;
    static FighterMIDlet instance;

    public FighterMIDlet() {
        gameCanvas = new FightCanvas(this);
        FighterMIDlet.instance = this;
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public void exitApp() {
        FighterMIDlet.instance.destroyApp(true);
        FighterMIDlet.instance.notifyDestroyed();
    }
}

/*
 * Entry point that creates the GameState canvas, shows it on the display and stamps its startTime;
 * the lifecycle callbacks do nothing except on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Lovepet extends MIDlet {
    
    GameState canvas;
    Display display;
    
    public Lovepet() {
        display = Display.getDisplay(this); 
        canvas = new GameState(this); 
        display.setCurrent(canvas);
        canvas.startTime = System.currentTimeMillis();
    }
    
    public void pauseApp() { }    
    protected void startApp() { }
    
    public void destroyApp(boolean unconditional) {
        // Only an unconditional destroy ends the MIDlet; a conditional request is ignored.
        if (unconditional)notifyDestroyed();
    }
}

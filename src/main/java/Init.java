import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Init extends MIDlet {
    
    private Display display;
    private GameCanvas gameCanvas;
    
    public void startApp() {
        // First start builds the display and canvas; a restart after pauseApp reuses the existing
        // canvas.
        if ( display==null || gameCanvas==null ) {
            display = Display.getDisplay(this);
            gameCanvas = new GameCanvas(this, display);
        } else {
            // resuming after pauseApp: unpause and show again what was shown, the existing canvas
            // or the name entry over it
            GameCanvas.paused = false;
            GameCanvas.running = true;
            display.setCurrent(display.getCurrent());
        }
    }
    
    public void pauseApp() {
        if ( gameCanvas!=null ) {
            // Only paused is set here; startApp clears it on resume.
            GameCanvas.paused = true;
        }
    }

    public void destroyApp(boolean unconditional) {
        gameCanvas = null;
        display = null;
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }
    
}

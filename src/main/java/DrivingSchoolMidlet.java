import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the one canvas, which runs the loading sequence and then opens the menu.
 */
public class DrivingSchoolMidlet extends MIDlet {
    private DrivingCanvas canvas;

    protected void startApp() {
        // startApp runs again after pauseApp; the canvas and its state are kept then.
        if (canvas == null) {
            canvas = new DrivingCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.restart();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Shows the message of a failure in an error alert that stays until it is dismissed.
     */
    public void handleError(Exception e) {
        Alert alert = new Alert(null, e.getMessage(), null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(this).setCurrent(alert);
    }
}

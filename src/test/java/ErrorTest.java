/*
 * Breaks every stored question so that practice mode fails while loading a sign, then checks that
 * the failure arrives as an error alert carrying the load message.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A question whose sign image is missing reaches handleError, which shows an error alert.
 */
public class ErrorTest {
    @Test
    public void missingSignImageShowsAnErrorAlert() throws Exception {
        Phone.start();
        // This is the bank's own array, so the first byte changed here, the sign index, reaches
        // every later read of a question.
        byte[][] records = (byte[][]) Phone.field(QuestionBank.getInstance(), "records");
        for (int index = 0; index < records.length; index++)
            records[index][0] = (byte) 200;

        Phone.choose("Výuka");
        Phone.waitFor("the alert", () -> Phone.current() instanceof Alert);
        Alert alert = (Alert) Phone.current();
        assertEquals(AlertType.ERROR, alert.getType());
        assertEquals("Cannot load roadsign: ", alert.getString().substring(0, 22));
    }
}

import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * Test: twelve answers, then the result counts. The time stands still while the menu is shown and
 * runs out when a question is left unanswered.
 */
public class ExamTest {
    @Test
    public void twelveAnswersGiveTheResultCounts() throws Exception {
        Phone.start();
        Theme.getInstance().examTimeMs = 2000;
        Phone.choose("Test");
        DrivingCanvas canvas = Phone.canvas();
        Phone.waitForPhase(canvas, 4);
        ProblemReader first = (ProblemReader) Phone.field(canvas, "currentQuestion");

        Phone.key(-6);
        Phone.waitFor("the menu", () -> Phone.current() instanceof List);
        Thread.sleep(3000);
        Phone.choose("Pokračovat");
        // Back on the canvas, the question still has its time.
        Thread.sleep(300);
        assertSame(first, Phone.field(canvas, "currentQuestion"));
        assertEquals(4, Phone.intField(canvas, "phase"));
        assertEquals(0, Phone.intField(canvas, "attemptCount"));

        // Nine right answers, two wrong ones, and the last question left until its time is up.
        for (int answer = 0; answer < 12; answer++) {
            Phone.waitForPhase(canvas, 4);
            ProblemReader question = (ProblemReader) Phone.field(canvas, "currentQuestion");
            if (answer < 11)
                Phone.key('1' + (question.correctIndex + (answer < 9 ? 0 : 1)) % 3);
            int count = answer + 1;
            Phone.waitFor("answer " + count, () -> Phone.intField(canvas, "attemptCount") == count);
        }

        Phone.waitForPhase(canvas, 6);
        assertArrayEquals(new int[] {9, 2, 1}, (int[]) Phone.field(canvas, "answerCounts"));
    }
}

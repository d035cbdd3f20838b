/*
 * Runs one practice question. The test checks that key 0 toggles the hint on and off, that a wrong
 * answer shows feedback for at least 800 ms and then the same question again, and that a right
 * answer moves to a question with another title.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Výuka: a wrong answer repeats the question, a right one moves on, 0 toggles the hint.
 */
public class PracticeTest {
    @Test
    public void wrongRepeatsRightMovesOnZeroTogglesHint() {
        Phone.start();
        Phone.choose("Výuka");
        DrivingCanvas canvas = Phone.canvas();
        Phone.waitForPhase(canvas, 4);
        ProblemReader question = (ProblemReader) Phone.field(canvas, "currentQuestion");

        Phone.key('0');
        Phone.waitFor("the hint", () -> (Boolean) Phone.field(canvas, "showHints"));
        Phone.key('0');
        Phone.waitFor("no hint", () -> !(Boolean) Phone.field(canvas, "showHints"));

        // (correctIndex + 1) % 3 is always a wrong slot. Example: correctIndex 2 gives 0, so key
        // '1' is pressed.
        Phone.key('1' + (question.correctIndex + 1) % 3);
        // The feedback stays about a second before the same question comes back.
        Phone.waitForPhase(canvas, 5);
        long feedbackShown = System.currentTimeMillis();
        Phone.waitForPhase(canvas, 4);
        // Phase 5 is the feedback, phase 4 the question again; the gap between them is measured
        // here.
        assertTrue(System.currentTimeMillis() - feedbackShown >= 800);
        assertEquals(1, Phone.intField(canvas, "lastAnswer"));
        assertSame(question, Phone.field(canvas, "currentQuestion"));

        Phone.key('1' + question.correctIndex);
        Phone.waitFor("the next question", () -> Phone.field(canvas, "currentQuestion") != question);
        Phone.waitForPhase(canvas, 4);
        assertEquals(0, Phone.intField(canvas, "lastAnswer"));
        assertNotEquals(question.title, ((ProblemReader) Phone.field(canvas, "currentQuestion")).title);
    }
}

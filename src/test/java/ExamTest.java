import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

/**
 * Test: twelve answers, then the result counts.
 */
public class ExamTest {
    @Test
    public void twelveAnswersGiveTheResultCounts() {
        Phone.start();
        Phone.choose("Test");
        DrivingCanvas canvas = Phone.canvas();

        for (int answer = 0; answer < 12; answer++) {
            Phone.waitForPhase(canvas, 4);
            ProblemReader question = (ProblemReader) Phone.field(canvas, "currentQuestion");
            // Nine right answers, then three wrong ones.
            Phone.key('1' + (question.correctIndex + (answer < 9 ? 0 : 1)) % 3);
            int count = answer + 1;
            Phone.waitFor("answer " + count, () -> Phone.intField(canvas, "attemptCount") == count);
        }

        Phone.waitForPhase(canvas, 6);
        assertArrayEquals(new int[] {9, 3, 0}, (int[]) Phone.field(canvas, "answerCounts"));
    }
}

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Hra: right answers add points, a wrong one or the time limit ends the run, and the best score
 * is kept in the "score" record store.
 */
public class GameTest {
    @Test
    public void scoreCountsUpAndBestScoreIsKept() throws Exception {
        Phone.start();
        // A limit of one time step: the first right answer brings it to 0 and ends the run, which
        // counts as the best score as well.
        Theme.getInstance().maxTimeMs = Theme.getInstance().timeStepMs;
        Phone.choose("Hra");
        DrivingCanvas canvas = Phone.canvas();
        Phone.waitForPhase(canvas, 4);
        ProblemReader question = (ProblemReader) Phone.field(canvas, "currentQuestion");
        Phone.key('1' + question.correctIndex);
        Phone.waitForPhase(canvas, 6);
        int firstScore = Phone.intField(canvas, "score");
        assertTrue("score " + firstScore, firstScore >= 5);
        assertEquals(firstScore, Phone.intField(canvas, "bestScore"));
        assertTrue((Boolean) Phone.field(canvas, "newBestScore"));
        assertEquals(firstScore, storedBest());

        Theme.getInstance().maxTimeMs = 50 * 1000;
        Phone.key(-6);
        Phone.choose("Hra");
        Phone.waitForPhase(canvas, 4);
        ProblemReader first = (ProblemReader) Phone.field(canvas, "currentQuestion");
        Phone.key('1' + first.correctIndex);
        Phone.waitFor("the next question", () -> Phone.field(canvas, "currentQuestion") != first);
        Phone.waitForPhase(canvas, 4);
        int score = Phone.intField(canvas, "score");
        // 5 points and one for each 500 ms left of the 50 s limit.
        assertTrue("score " + score, score > 5 && score <= 105);

        answerWrong(canvas);
        assertEquals(score, Phone.intField(canvas, "bestScore"));
        assertTrue((Boolean) Phone.field(canvas, "newBestScore"));
        assertEquals(score, storedBest());

        Phone.key(-6);
        Phone.choose("Hra");
        Phone.waitForPhase(canvas, 4);
        answerWrong(canvas);
        assertEquals(0, Phone.intField(canvas, "score"));
        assertFalse((Boolean) Phone.field(canvas, "newBestScore"));
        assertEquals(score, storedBest());
    }

    private void answerWrong(DrivingCanvas canvas) {
        ProblemReader question = (ProblemReader) Phone.field(canvas, "currentQuestion");
        Phone.key('1' + (question.correctIndex + 1) % 3);
        Phone.waitForPhase(canvas, 6);
    }

    private int storedBest() throws Exception {
        RecordStore store = RecordStore.openRecordStore("score", false);
        assertEquals(1, store.getNumRecords());
        int best = new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
        store.closeRecordStore();
        return best;
    }
}

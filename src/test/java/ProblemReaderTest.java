/*
 * Builds question records in the format ProblemReader expects and checks how it reads them. The
 * tests cover the header values, the answers in shuffled order with correctIndex following the
 * right one, an out-of-range correct index, truncated data and the IndexPermutation cycle that the
 * shuffle relies on.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The question format: three plain header bytes, then the title and answers scrambled with
 * Theme.scrambleKey, each answer put into the slot IndexPermutation gives it.
 */
public class ProblemReaderTest {
    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    private static byte[] question(int correct, String... texts) throws IOException {
        ByteArrayOutputStream scrambled = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(scrambled);
        for (String text : texts)
            out.writeUTF(text);
        byte[] bytes = scrambled.toByteArray();
        for (int index = 0; index < bytes.length; index++)
            bytes[index] ^= Theme.getInstance().scrambleKey;

        ByteArrayOutputStream all = new ByteArrayOutputStream();
        // Header: sign index 7, then the answer count (the texts minus the title), then the
        // correct answer's position in writing order.
        all.write(new byte[] {7, (byte) (texts.length - 1), (byte) correct});
        all.write(bytes);
        return all.toByteArray();
    }

    @Test
    public void answersAreShuffledAndCorrectIndexFollowsTheRightOne() throws Exception {
        boolean[] slotsSeen = new boolean[3];
        // Over 60 readings, the right answer must land in each of the three slots. With a uniform
        // shuffle, the chance that one given slot is never hit is (2/3)^60, about 3e-11.
        for (int round = 0; round < 60; round++) {
            ProblemReader reader = new ProblemReader(new ByteArrayInputStream(question(1, "Značka?", "Ano", "Správně", "Ne")));
            assertEquals(7, reader.signIndex);
            assertEquals("Značka?", reader.title);
            assertEquals("Správně", reader.answers[reader.correctIndex]);
            String[] sorted = reader.answers.clone();
            Arrays.sort(sorted);
            assertEquals(Arrays.asList("Ano", "Ne", "Správně"), Arrays.asList(sorted));
            slotsSeen[reader.correctIndex] = true;
        }
        assertEquals("[true, true, true]", Arrays.toString(slotsSeen));
    }

    @Test
    public void correctIndexStaysMinusOneWhenHeaderIsOutOfRange() throws Exception {
        // Position 3 lies outside slots 0..2, so no answer is marked correct.
        assertEquals(-1, new ProblemReader(new ByteArrayInputStream(question(3, "Značka?", "A", "B", "C"))).correctIndex);
    }

    @Test
    public void truncatedDataIsADataFormatException() throws Exception {
        byte[] data = question(0, "Značka?", "A", "B", "C");
        try {
            // Dropping the last byte makes the final readUTF run out of data, which ProblemReader
            // reports with its own message.
            new ProblemReader(new ByteArrayInputStream(data, 0, data.length - 1));
            fail();
        } catch (DataFormatException e) {
            assertEquals("Cannot read problem: ", e.getMessage().substring(0, 21));
        }
    }

    @Test
    public void permutationGivesEachIndexOnceThenRepeats() {
        IndexPermutation permutation = new IndexPermutation(12);
        int[] first = new int[12];
        boolean[] seen = new boolean[12];
        // Twelve calls that mark all twelve indices as seen must return each index exactly once.
        // The next twelve repeat the same order, because next wraps to the start without
        // reshuffling.
        for (int index = 0; index < 12; index++) {
            first[index] = permutation.next();
            seen[first[index]] = true;
        }
        for (int index = 0; index < 12; index++) {
            assertEquals(true, seen[index]);
            assertEquals(first[index], permutation.next());
        }
    }
}

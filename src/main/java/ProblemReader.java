/*
 * Reads one quiz problem from a stream: three unsigned header bytes give the sign index, the
 * answer count and the correct answer's position in stored order, then the title and answers
 * follow as modified-UTF strings. The Theme decoding key is set only after the header bytes.
 * Answers land in slots drawn from IndexPermutation, and any IOException becomes
 * DataFormatException.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProblemReader
{
    public int signIndex;
    public int count;
    public int correctIndex;
    public String title;
    public String[] answers;

    public ProblemReader(InputStream is) throws DataFormatException {
        DecodingInputStream dis = new DecodingInputStream(is);
        DataInputStream in = new DataInputStream(dis);
        try {
            signIndex = in.readUnsignedByte();
            count = in.readUnsignedByte();
            int orderedCorrectIndex = in.readUnsignedByte();
            dis.setKey(Theme.getInstance().scrambleKey);
            title = in.readUTF();
            correctIndex = -1;
            IndexPermutation iterator = new IndexPermutation(count);
            answers = new String[count];
            for (int i=0; i < count; i++) {
                int slot = iterator.next();
                answers[slot] = in.readUTF();
                // If the stored position is not below count, correctIndex stays -1.
                if (correctIndex == -1 && i == orderedCorrectIndex) {
                    correctIndex = slot;
                }
            }
        } catch (IOException e) {
            throw new DataFormatException("Cannot read problem: " + e.getMessage());
        }
    }
}

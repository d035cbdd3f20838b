import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The questions of /questions.dat, read on the first getInstance call. The file holds the question
 * count as an unsigned byte, then each question as an unsigned short length followed by that many
 * bytes in ProblemReader's format.
 */
public class QuestionBank {
    private static QuestionBank instance;

    private byte[][] records;

    private QuestionBank(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);

        try {
            records = new byte[in.readUnsignedByte()][];

            for (int index = 0; index < records.length; index++) {
                records[index] = new byte[in.readUnsignedShort()];
                in.readFully(records[index]);
            }
        } finally {
            in.close();
        }
    }

    public static QuestionBank getInstance() throws DataFormatException {
        if (instance == null) {
            InputStream is = QuestionBank.class.getResourceAsStream("/questions.dat");

            if (is == null)
                throw new DataFormatException("Cannot find questions");

            try {
                instance = new QuestionBank(is);
            } catch (IOException e) {
                throw new DataFormatException("Cannot read questions: " + e.getMessage());
            }
        }

        return instance;
    }

    public int getCount() {
        return records.length;
    }

    /**
     * Each call reads the question anew, so its answers get a new order.
     */
    public ProblemReader getQuestion(int index) throws DataFormatException {
        return new ProblemReader(new ByteArrayInputStream(records[index]));
    }
}

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProblemReader
{
    public int version;
    public int count;
    public int correctIndex;
    public String title;
    public String[] problemTexts;

    /**
     * The three header bytes are read before the key is set; the title and answers are read after
     * it. Each answer goes into the slot that IndexPermutation gives it. Any IOException is turned
     * into DataFormatException.
     */
    public ProblemReader(InputStream is) throws DataFormatException {
        Theme theme = Theme.getInstance();
        DecodingInputStream dis = new DecodingInputStream(is);
        DataInputStream in = new DataInputStream(dis);
        try {
            version = in.readUnsignedByte();
            count = in.readUnsignedByte();
            int orderedCorrectIndex = in.readUnsignedByte();
            dis.setKey(theme.scrambleKey);
            title = in.readUTF();
            correctIndex = -1;
            IndexPermutation iterator = new IndexPermutation(count);
            problemTexts = new String[count];
            for (int i=0; i < count; i++) {
                int o = iterator.next();
                problemTexts[o] = in.readUTF();
                // Records where the stored correct answer landed. It stays -1 when the header
                // index is not below count.
                if (correctIndex == -1 && i == orderedCorrectIndex) {
                    correctIndex = o;
                }
            }
        } catch (IOException e) {
            throw new DataFormatException("Cannot read problem: " + e.getMessage());
        }
    }
}

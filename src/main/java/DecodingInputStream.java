import java.io.IOException;
import java.io.InputStream;

/**
 * Passes bytes through unchanged until a key is set; from then on each byte is XORed with the key.
 */
public class DecodingInputStream extends InputStream {
    private InputStream in;
    private int key;

    public DecodingInputStream(InputStream in) {
        this.in = in;
    }

    public void setKey(byte key) {
        this.key = key & 0xff;
    }

    public int read() throws IOException {
        int value = in.read();
        return value < 0 ? value : value ^ key;
    }

    public void close() throws IOException {
        in.close();
    }
}

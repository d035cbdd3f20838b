/**
 * Thrown when the question data or a road sign image cannot be read.
 */
public class DataFormatException extends Exception {
    public DataFormatException(String message) {
        super(message);
    }
}

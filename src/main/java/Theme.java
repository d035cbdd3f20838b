import javax.microedition.lcdui.Font;

/**
 * Shared settings for layout, timing, colours, fonts and texts, created on the first getInstance
 * call.
 */
public class Theme
{
    // Layout metrics
    public int lineSpacing = 9;
    public int fontSize = 11;
    public int borderWidth = 2;
    public int padding = 2;
    public int gap = 2;
    public int margin = 2;
    public int originX = 0;

    // Parameters
    public int columns = 3;
    public int rows = 4;
    public int selectedIndex = 1;
    public int answerCount = 12;
    public int startTimeMs = 15 * 1000;
    public int maxTimeMs = 50 * 1000;
    public int timeStepMs = 2 * 1000;
    public int cellHeight = 49;
    public boolean debugMode = false;
    /**
     * ProblemReader sets this key on its decoder after reading the three header bytes.
     */
    public byte scrambleKey = 0x55;

    // Color scheme
    public int highlightColor = 0xd01040;
    public int [] gradientColors = {0x607080, 0xc0d0e0, 0xc0d0e0};
    public int whiteColor = 0xffffff;
    public int bgColor = 0x000000;
    public int errorColor = 0xcc0000;
    /**
     * Field initializers run in order, so this copies bgColor's value here, as wrongColor copies
     * errorColor's. Later changes to the source fields do not carry over.
     */
    public int textColorDark = bgColor;
    public int grayColor = 0xaaaaaa;
    public int lightColor = 0xffffff;
    public int borderColor = 0x3399;
    public int shadowColor = 0;
    public int wrongColor = errorColor;

    public Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public Font linkFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public UiStrings strings = new UiStrings();

    /**
     * One buffer is reused by both format methods, and each call clears it first.
     */
    private StringBuffer buffer = new StringBuffer(100);
    private static Theme instance;

    public static Theme getInstance() {
        if (instance == null) {
            instance = new Theme();
        }
        return instance;
    }

    public String formatOne(String format, int value) {
        buffer.setLength(0);
        buffer.append(format);
        int start = format.indexOf("{0}");
        // For "Skóre: {0}" start is 7. A missing "{0}" gives -1, and delete then throws.
        buffer.delete(start, start + 3);
        buffer.insert(start, value);
        return buffer.toString();
    }

    public String formatTwo(String format, int value0, int value1) {
        buffer.setLength(0);
        buffer.append(format);
        int start0 = format.indexOf("{0}");
        int start1 = format.indexOf("{1}");
        // The later placeholder is replaced first, so a multi-digit number cannot shift the
        // earlier offset. For "Správně: {0} z {1}" with 9 and 12, the result is "Správně: 9 z 12".
        if (start0 < start1) {
            buffer.delete(start1, start1 + 3);
            buffer.insert(start1, value1);
            buffer.delete(start0, start0 + 3);
            buffer.insert(start0, value0);
        } else {
            buffer.delete(start0, start0 + 3);
            buffer.insert(start0, value0);
            buffer.delete(start1, start1 + 3);
            buffer.insert(start1, value1);
        }
        return buffer.toString();
    }
}

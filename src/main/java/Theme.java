/*
 * Keeps one lazily created shared instance holding layout metrics, timing and game parameters,
 * colors, fonts and the UI strings, all as public mutable fields. ProblemReader takes scrambleKey
 * from it as its decoding key. formatOne and formatTwo replace "{0}" and "{1}" placeholders with
 * integers, both working in the same StringBuffer and returning a new String on each call.
 */
import javax.microedition.lcdui.Font;

public class Theme
{
    // Layout metrics
    public int numberWidth = 9;
    public int numberHeight = 11;
    public int topMargin = 2;
    public int leftMargin = 2;
    public int bottomMargin = 2;
    public int rightMargin = 2;
    public int barBottomMargin = 0;

    // Parameters
    public int blockGap = 3;
    public int barWidth = 4;
    public int barGap = 1;
    public int examQuestionCount = 12;
    public int examTimeMs = 15 * 1000;
    public int maxTimeMs = 50 * 1000;
    public int timeStepMs = 2 * 1000;
    public int signCount = 49;
    public boolean cacheSignImages = false;
    public byte scrambleKey = 0x55;

    // Color scheme
    public int timeBarColor = 0xd01040;
    public int [] answerBarColors = {0x607080, 0xc0d0e0, 0xc0d0e0};
    public int backgroundColor = 0xffffff;
    public int textColor = 0x000000;
    public int recordColor = 0xcc0000;
    /**
     * Field initializers run in order, so this copies textColor's value here, as hintColor copies
     * recordColor's. Later changes to the source fields do not carry over.
     */
    public int resultColor = textColor;
    public int grayColor = 0xaaaaaa;
    public int lightColor = 0xffffff;
    public int questionColor = 0x3399;
    public int optionColor = 0;
    public int hintColor = recordColor;

    public Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public Font optionFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public UiStrings strings = new UiStrings();

    /**
     * Shared by both format methods; each call clears it with setLength(0) before copying the
     * format in.
     */
    private StringBuffer buffer = new StringBuffer(100);
    private static Theme instance;

    public static Theme getInstance() {
        if (instance == null) {
            instance = new Theme();
        }
        return instance;
    }

    /**
     * The format must contain "{0}", and only its first occurrence is replaced. Example: "Skóre:
     * {0}" with 250 gives "Skóre: 250".
     */
    public String formatOne(String format, int value) {
        buffer.setLength(0);
        buffer.append(format);
        int start = format.indexOf("{0}");
        buffer.delete(start, start + 3);
        buffer.insert(start, value);
        return buffer.toString();
    }

    public String formatTwo(String format, int value0, int value1) {
        buffer.setLength(0);
        buffer.append(format);
        int start0 = format.indexOf("{0}");
        int start1 = format.indexOf("{1}");
        // Replacing the later placeholder first keeps the earlier index valid, because inserting
        // digits shifts everything after it. Example: "Správně: {0} z {1}" with 9 and 12 has {0}
        // at 9 and {1} at 15, giving "Správně: {0} z 12" and then "Správně: 9 z 12".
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

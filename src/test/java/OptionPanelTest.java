/*
 * Checks word wrapping by line count: each wrapped text's height divided by one font line gives
 * its number of lines. The tests cover breaks at spaces and line breaks, words cut wider than the
 * width, the minimum height and the line limit.
 */
import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Word wrapping: heights are whole lines of the font, at least the minimum.
 */
public class OptionPanelTest {
    private static Font font;
    private static int line;

    @BeforeClass
    public static void startPhone() {
        Phone.start();
        font = Theme.getInstance().optionFont;
        line = font.getHeight();
    }

    /**
     * A limit of 100 lines and a minimum of 0 make the height exactly the number of wrapped lines
     * times the line height.
     */
    private static int lines(String text, int width) {
        OptionPanel panel = new OptionPanel(font, 0, 100);
        panel.setText(text, width);
        return panel.getHeight(0) / line;
    }

    @Test
    public void wrapsAtSpacesAndLineBreaks() {
        int width = font.stringWidth("Zákaz stání");
        assertEquals(1, lines("Zákaz stání", width));
        assertEquals(2, lines("Zákaz stání vozidel", width));
        assertEquals(3, lines("Zákaz stání vozidel", font.stringWidth("vozidel")));
        assertEquals(2, lines("Zákaz\nstání", 1000));
    }

    @Test
    public void cutsWordsWiderThanTheWidth() {
        // No space to break at, so the word is cut between characters into three pieces.
        assertEquals(3, lines("abcdef", font.stringWidth("ab")));
    }

    @Test
    public void heightIsAtLeastTheMinimumAndLinesStopAtMaxLines() {
        OptionPanel panel = new OptionPanel(font, 0, 2);
        // At width 1 every piece overflows, but only two lines are kept. The minimum then only
        // wins when it is larger.
        panel.setText("a b c d", 1);
        assertEquals(2 * line, panel.getHeight(0));
        assertEquals(5 * line, panel.getHeight(5 * line));
        assertEquals(line, panel.getScrollStep());
    }
}

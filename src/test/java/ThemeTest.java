/*
 * Checks that formatOne and formatTwo replace the numbered placeholders of the theme's format
 * strings.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ThemeTest {
    @BeforeClass
    public static void startPhone() {
        Phone.start();
    }

    @Test
    public void formatsFillTheirPlaceholders() {
        Theme theme = Theme.getInstance();
        assertEquals("Skóre: 42", theme.formatOne(theme.strings.scoreFormat, 42));
        assertEquals("75 %", theme.formatOne(theme.strings.resultFormats[0], 75));
        assertEquals("Správně: 9 z 12", theme.formatTwo(theme.strings.resultFormats[1], 9, 12));
        // Placeholders in reverse order, numbers of several digits.
        assertEquals("1234 / 56", theme.formatTwo("{1} / {0}", 56, 1234));
    }
}

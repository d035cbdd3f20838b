/*
 * Checks the title and the item order of the menu shown after loading, before any mode has run.
 */
import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StartTest {
    @Test
    public void startShowsTheMenuAfterLoading() {
        Phone.start();
        List menu = (List) Phone.current();
        assertEquals("AŠ Křižovatky", menu.getTitle());
        // No Pokračovat item, since nothing has been started yet.
        String[] items = {"Hra", "Test", "Výuka", "Nápověda", "O aplikaci", "Konec"};
        assertEquals(items.length, menu.size());
        for (int index = 0; index < items.length; index++)
            assertEquals(items[index], menu.getString(index));
    }
}

/*
 * Drives the menu from a practice question. The test checks that both soft keys open a menu whose
 * first item returns to the untouched question, that help and about list their paragraphs and lead
 * back, and that Konec ends the MIDlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The soft keys open the menu over a question and Pokračovat returns to it; help and about show
 * their texts with a way back; Konec ends the MIDlet.
 */
public class MenuTest {
    @Test
    public void softKeysContinueHelpAboutAndExit() {
        DrivingSchoolMidlet midlet = Phone.start();
        Phone.choose("Výuka");
        DrivingCanvas canvas = Phone.canvas();
        Phone.waitForPhase(canvas, 4);
        ProblemReader question = (ProblemReader) Phone.field(canvas, "currentQuestion");

        // Covers the two soft key codes, -7 and then -6, each opening the menu and returning
        // through Pokračovat.
        for (int softKey = -7; softKey <= -6; softKey++) {
            Phone.key(softKey);
            Phone.waitFor("the menu", () -> Phone.current() instanceof List);
            assertEquals("Pokračovat", ((List) Phone.current()).getString(0));
            Phone.choose("Pokračovat");
            assertSame(canvas, Phone.canvas());
            // The same question object and phase show that returning to the canvas restarted
            // nothing.
            assertSame(question, Phone.field(canvas, "currentQuestion"));
            assertEquals(4, Phone.intField(canvas, "phase"));
        }

        Phone.key(-6);
        UiStrings texts = Theme.getInstance().strings;
        checkInfoScreen(canvas, "Nápověda", texts.modeDescriptions);
        checkInfoScreen(canvas, "O aplikaci", texts.aboutTexts);

        Phone.choose("Konec");
        Phone.waitFor("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    private void checkInfoScreen(DrivingCanvas canvas, String item, String[] paragraphs) {
        Phone.choose(item);
        Phone.waitFor(item, () -> Phone.current() instanceof Form);
        Form form = (Form) Phone.current();
        assertEquals(item, form.getTitle());
        // One item per paragraph. startsWith allows for the line break that showInfo appends to
        // each paragraph.
        assertEquals(paragraphs.length, form.size());
        for (int index = 0; index < paragraphs.length; index++)
            assertTrue(((StringItem) form.get(index)).getText().startsWith(paragraphs[index]));

        // The form has no list to select from, so its back command is fetched through the canvas's
        // menu controller and fired directly on the form.
        Command back = (Command) Phone.field(Phone.field(canvas, "menuController"), "backCommand");
        assertEquals("Zpět", back.getLabel());
        Phone.displayAccess().commandAction(back, form);
        Phone.waitFor("the menu", () -> Phone.current() instanceof List);
        // Pokračovat comes back because the menu is rebuilt with the layout it had before.
        assertEquals("Pokračovat", ((List) Phone.current()).getString(0));
    }
}

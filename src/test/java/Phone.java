/*
 * Starts one headless MicroEmulator run of the MIDlet for the whole test JVM and gives tests a
 * small toolkit: key presses, menu choices, reflective field reads and polling waits. Every test
 * class shares that one MIDlet, its canvas and its singletons. Each test begins from whatever
 * screen the previous one left, so tests usually open a fresh mode through the menu.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the MIDlet in MicroEmulator without a window, once per test JVM, and presses its keys
 * through the emulator's display as the phone does.
 */
public class Phone {
    private static DrivingSchoolMidlet midlet;

    public static DrivingSchoolMidlet start() {
        if (midlet == null) {
            // Record stores live in memory, and the MIDlet class is loaded by the system class
            // loader, so tests see the same classes and statics as the MIDlet.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "DrivingSchoolMidlet"});
            waitFor("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof DrivingSchoolMidlet);
            midlet = (DrivingSchoolMidlet) MIDletBridge.getCurrentMIDlet();
            // Only the first start waits for loading to finish and the menu to appear.
            waitFor("the menu opens", () -> current() instanceof List);
        }
        return midlet;
    }

    public static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static DisplayAccess displayAccess() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public static void key(int keyCode) {
        // A key press followed by a release, as from a phone keypad.
        displayAccess().keyPressed(keyCode);
        displayAccess().keyReleased(keyCode);
    }

    /**
     * Selects the item with this text in the current menu list.
     */
    public static void choose(String item) {
        waitFor("a list showing " + item, () -> current() instanceof List);
        List list = (List) current();
        for (int index = 0; index < list.size(); index++) {
            if (list.getString(index).equals(item)) {
                // Selecting the item and sending SELECT_COMMAND is what an implicit list does when
                // an item is picked.
                list.setSelectedIndex(index, true);
                displayAccess().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no menu item " + item);
    }

    public static DrivingCanvas canvas() {
        waitFor("the canvas", () -> current() instanceof DrivingCanvas);
        return (DrivingCanvas) current();
    }

    public static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so fields inherited from
            // superclasses are not found.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static int intField(Object owner, String name) {
        // Going through Number lets this read any numeric field type.
        return ((Number) field(owner, name)).intValue();
    }

    /**
     * Waits until the canvas is in this phase (see DrivingCanvas.PHASE_*).
     */
    public static void waitForPhase(DrivingCanvas canvas, int phase) {
        waitFor("phase " + phase, () -> intField(canvas, "phase") == phase);
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 10 ms for up to 20 seconds, then fails with the name of what was awaited.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

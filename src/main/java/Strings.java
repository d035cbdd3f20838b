/*
 * Builds the main menu list and the help and about forms, and turns their commands into actions on
 * the canvas or the MIDlet. showMenu and showInfo each build a new screen, keep it in a field and
 * show it. commandAction tells screens apart by comparing with those fields, so only the newest
 * menu or form reacts. canContinue carries the menu layout from showMenu to the item mapping in
 * commandAction and to the menu that the back command rebuilds.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * The main menu with its help and about screens, texts taken from UiStrings.
 */
public class Strings implements CommandListener {
    private DrivingSchoolMidlet midlet;
    private DrivingCanvas canvas;
    private UiStrings texts;
    private List menu;
    private Form infoScreen;
    private Command backCommand;
    /**
     * Whether the menu offers continueButton, kept so the back command restores the same menu.
     */
    private boolean canContinue;

    public Strings(DrivingSchoolMidlet midlet, DrivingCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        this.texts = Theme.getInstance().strings;
        // Created once and added to every info form, so commandAction can recognise it by
        // identity.
        this.backCommand = new Command(texts.backButton, Command.BACK, 1);
    }

    /**
     * continueItem adds continueButton at the top, which returns to the canvas as it was.
     */
    public void showMenu(boolean continueItem) {
        canContinue = continueItem;
        menu = new List(texts.modeCrossroads, List.IMPLICIT);

        if (continueItem)
            menu.append(texts.continueButton, null);

        menu.append(texts.gameMode, null);
        menu.append(texts.testMode, null);
        menu.append(texts.practiceMode, null);
        menu.append(texts.helpButton, null);
        menu.append(texts.aboutButton, null);
        menu.append(texts.exitButton, null);
        menu.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(menu);
    }

    private void showInfo(String title, String[] paragraphs) {
        infoScreen = new Form(title);

        for (int index = 0; index < paragraphs.length; index++)
            infoScreen.append(paragraphs[index] + "\n");

        infoScreen.addCommand(backCommand);
        infoScreen.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(infoScreen);
    }

    public void commandAction(Command command, Displayable displayable) {
        // The back command rebuilds the menu with the layout it had before the form was opened.
        if (displayable == infoScreen && command == backCommand)
            showMenu(canContinue);
        else if (displayable == menu && command == List.SELECT_COMMAND) {
            // Without continueButton the items start one place lower.
            switch (menu.getSelectedIndex() + (canContinue ? 0 : 1)) {
                // Example: without continueButton, the first item has index 0, which gives 0 + 1 =
                // case 1 and starts the game. With continueButton, index 0 is case 0 and index 1
                // is case 1.
                case 0:
                    // Shows the canvas as it was left, without starting anything anew.
                    Display.getDisplay(midlet).setCurrent(canvas);
                    break;
                case 1:
                    canvas.startGame();
                    break;
                case 2:
                    canvas.startExam();
                    break;
                case 3:
                    canvas.startPractice();
                    break;
                case 4:
                    showInfo(texts.helpButton, texts.modeDescriptions);
                    break;
                case 5:
                    showInfo(texts.aboutButton, texts.aboutTexts);
                    break;
                case 6:
                    // destroyApp runs first, then notifyDestroyed tells the platform that the
                    // MIDlet has ended.
                    midlet.destroyApp(true);
                    midlet.notifyDestroyed();
                    break;
            }
        }
    }
}

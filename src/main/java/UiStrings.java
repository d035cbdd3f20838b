/**
 * Holds the Czech user-interface texts as public fields: menu and back labels, help and about
 * paragraphs, loading lines, answer verdicts, and labels for the test and game reports. Theme
 * keeps one instance in its strings field. Texts containing "{0}" or "{1}" are templates for
 * Theme.formatOne and formatTwo, which put integers in the placeholders.
 */
public class UiStrings {
    // Main menu options
    public String modeCrossroads = "AŠ Křižovatky";
    public String continueButton = "Pokračovat";
    public String gameMode = "Hra";
    public String testMode = "Test";
    public String practiceMode = "Výuka";
    public String helpButton = "Nápověda";
    public String aboutButton = "O aplikaci";
    public String exitButton = "Konec";

    // Back button
    public String backButton = "Zpět";

    // Help texts
    public String[] modeDescriptions = {
        "V každém z režimů autoškoly se k zadání správné odpovědi používají číslice odpovídající číslům zobrazených odpovědí.",
        "\"Výuka\" slouží k procvičování značek. Tlačítko \"0\" zobrazí/skryje správnou odpověď.",
        "Režim \"Test\" předloží s časovým limitem 12 značek k řešení. Překročení času je bráno jako špatná odpověď.",
        "\"Hra\" předkládá k zodpovězení otázky se značkami s neustále se zkracujícím časovým limitem. " +
            "Úspěšné vyřešení přidá body v závislosti na zbývajícím čase, neúspěšná odpověď končí hru."
    };

    // About texts
    public String[] aboutTexts = {
        "Autoškola do kapsy 1.1\nZNAČKY\n(c)2004 Example Studio, s.r.o.",
        "www.sample-publisher.example\nwww.example-studio.example",
        "Děkujeme, že používáte naši aplikaci. Budeme rádi, když nám veškeré dotazy, připomínky nebo náměty zašlete na adresu info@sample-publisher.example, do předmětu mailu prosím napište \"Autoškola do kapsy\". Děkujeme."
    };

    // Loading
    public String[] loadingMessages = {
        "Nahrávám data,",
        "počkejte, prosím."
    };

    // Answer results
    public String correctAnswerLabel = "Správná odpověď";
    public String wrongAnswerLabel = "Špatná odpověď";
    public String timeUpLabel = "Čas vypršel";

    // Test report
    public String testSuccessLabel = "Úspěšnost testu";
    /**
     * The first entry has one placeholder and suits formatOne; the second has two and suits
     * formatTwo.
     */
    public String[] resultFormats = {
        "{0} %",
        "Správně: {0} z {1}"
    };

    // Game over report
    public String gameOverLabel = "Konec hry";
    /**
     * Takes the score as {0}, as recordFormat takes the record.
     */
    public String scoreFormat = "Skóre: {0}";
    public String newRecordMessage = "Gratuluji, rekord!";
    public String recordFormat = "Rekord je {0}";

    // Whole game running score
    public String runningScoreLabel = "Průběžné skóre";
}

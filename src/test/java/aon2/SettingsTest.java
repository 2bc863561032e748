/*
 * Checks the buttons that write the altimeter's settings: upload with its SipHash tag, set units,
 * reset jumps and set offset. answer clicks a button, types into the dialog that shows, presses OK
 * and returns the dialog's text. The lines the process prints show what the altimeter took. STORED
 * is what the process reports when the settings read at start are written back unchanged.
 */
package aon2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class SettingsTest extends AltimeterTest {

    /**
     * The alarms are stored in metres with tones numbered from 1, while the table shows them in
     * feet.
     */
    static final String STORED = "altimeter: upload OK, stored: serial 1234; firmware 0x1a2b3c4d; units feet; "
            + "climb beeps on; speed normal; jumps 321; alarm 1000 m tone 1 volume 200 3000 ms; "
            + "alarm 1500 m tone 5 volume 255 2000 ms; alarm 300 m tone 8 volume 128 2500 ms";

    /** Answers the dialog that the click shows with OK, after typing into its text field if given; gives its text. */
    String answer(String buttonId, String typed) throws Exception {
        clickLater(stage, buttonId);
        Stage dialog = dialog();
        return onFx(() -> {
            // These dialogs have a DialogPane as their scene root; a text field is looked up only
            // when there is text to type.
            DialogPane pane = (DialogPane) dialog.getScene().getRoot();
            if (typed != null) {
                ((TextField) pane.lookup(".text-field")).setText(typed);
            }
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            return pane.getContentText();
        });
    }

    @Test
    void uploadSendsATaggedMessageAndShowsWhetherTheAltimeterTookItOrIsMissing() throws Exception {
        assertEquals(ResourceBundle.getBundle("aon2.strings").getString("uploadSuccessString"), answer("#uploadButton", null));
        assertEquals(STORED, nextPrinted());
        // Flipping one key bit makes the program's tag differ from the altimeter's; each test has
        // a new Main, so the change goes no further.
        main.testKey[0] ^= 1;
        assertEquals("Communication Error: Invalid hash", answer("#uploadButton", null));
        // The altimeter still receives all 157 bytes and refuses them because of the tag.
        assertEquals("altimeter: upload refused, wrong tag (157 bytes)", nextPrinted());
        assertEquals("Connection error. Please check USB connection and try again.", unplugged(() -> answer("#uploadButton", null)));
    }

    @Test
    @SuppressWarnings("unchecked")
    void setUnitsConvertsTheAlarmsAndFlipsTheUnitBitThatTheOffsetFollows() throws Exception {
        clickLater(stage, "#setUnitsButton");
        Stage dialog = dialog();
        onFx(() -> {
            ((ChoiceBox<String>) node(dialog, "#unitsBox")).getSelectionModel().select(1);
            return null;
        });
        click(dialog, "#okButton");
        assertEquals(List.of(1500, 1000, 300), altitudes());
        // Bit 0 of byte 6 is the unit bit, and it is 1 for metres.
        assertEquals(1, main.getAltiData().get(6) & 1);
        assertEquals("metres", text(stage, "#unitsLabel"));
        type(stage, "#offsetTextField", "-100");
        click(stage, "#setOffsetButton");
        // In metres, the typed -100 is sent unchanged.
        assertEquals("altimeter: altitude offset -100 m", nextPrinted());
    }

    @Test
    void resetJumpsWritesBytes7And8ButNotForANonNumber() throws Exception {
        answer("#resetJumpsButton", "abc");
        // A non-number leaves bytes 7 and 8 at 1 and 65, that is 1×256+65 = 321 jumps.
        assertEquals(List.of(1, 65), onFx(() -> List.copyOf(main.getAltiData().subList(7, 9))));
        answer("#resetJumpsButton", "300");
        // 300 is 1×256+44.
        assertEquals(List.of(1, 44), onFx(() -> List.copyOf(main.getAltiData().subList(7, 9))));
        assertEquals("300", text(stage, "#jumpsLabel"));
    }

    @Test
    void setOffsetSendsTheSignAndMetresWithATagButNothingForANonNumber() throws Exception {
        type(stage, "#offsetTextField", "abc");
        // A non-number makes the handler throw, and nothing is sent.
        assertThrows(ExecutionException.class, () -> click(stage, "#setOffsetButton"));
        type(stage, "#offsetTextField", "-100");
        click(stage, "#setOffsetButton");
        // In feet, -100 is -30.48 m, which is sent as -30.
        assertEquals("altimeter: altitude offset -30 m", nextPrinted());
    }
}

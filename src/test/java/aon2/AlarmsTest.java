/*
 * Works the main window's alarm table and the alarm dialog as a user would, starting from the
 * three alarms the altimeter answers with at start, which show in feet as 4921, 3281 and 984. Each
 * test opens a dialog with clickLater, finds it with dialog() and reads the table back through
 * altitudes().
 */
package aon2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.NumberFormat;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Slider;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class AlarmsTest extends AltimeterTest {

    /**
     * Selects a row on the FX thread so that the edit and delete buttons act on it; row 0 holds
     * the highest alarm.
     */
    void select(int row) throws Exception {
        TableView<Alarm> table = node(stage, "#tableView");
        onFx(() -> {
            table.getSelectionModel().select(row);
            return null;
        });
    }

    @Test
    void newAddsTheAlarmInItsPlaceByAltitude() throws Exception {
        clickLater(stage, "#newButton");
        Stage dialog = dialog();
        type(dialog, "#altitudeField", "2000");
        click(dialog, "#okButton");
        // 2000 ft sorts between 3281 and 984, so the table stays ordered highest first.
        assertEquals(List.of(4921, 3281, 2000, 984), altitudes());
    }

    @Test
    void editFillsTheDialogFromTheRowAndChangesItOnOkButNotWithoutAltitude() throws Exception {
        select(1);
        clickLater(stage, "#editButton");
        Stage dialog = dialog();
        assertEquals("3281", onFx(((TextField) node(dialog, "#altitudeField"))::getText));
        type(dialog, "#altitudeField", "");
        // With an empty altitude the OK handler throws, which onFx reports as ExecutionException,
        // and the table is left as it was.
        assertThrows(ExecutionException.class, () -> click(dialog, "#okButton"));
        assertEquals(List.of(4921, 3281, 984), altitudes());
        type(dialog, "#altitudeField", "6000");
        click(dialog, "#okButton");
        // The edited row takes 6000 and moves to the top.
        assertEquals(List.of(6000, 4921, 984), altitudes());
    }

    @Test
    void deleteRemovesTheSelectedAlarmButNeverTheLast() throws Exception {
        // Each pass deletes row 0, so 4921 goes first and then 3281; the third pass still leaves
        // 984 because the last alarm is kept.
        for (List<Integer> left : List.of(List.of(3281, 984), List.of(984), List.of(984))) {
            select(0);
            click(stage, "#deleteButton");
            assertEquals(left, altitudes());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void testPlaysTheDialogsToneOnTheAltimeterButNothingWithoutIt() throws Exception {
        clickLater(stage, "#newButton");
        Stage dialog = dialog();
        type(dialog, "#durationField", NumberFormat.getInstance().format(2.5));
        onFx(() -> {
            ((ChoiceBox<String>) node(dialog, "#alarmToneBox")).getSelectionModel().select(2);
            ((Slider) node(dialog, "#alarmVolumeSlider")).setValue(50);
            return null;
        });
        click(dialog, "#testButton");
        // Tone index 2 is tone 3, 2.5 s is 2500 ms, and the slider's 50 percent of 255 gives 127.
        assertEquals("altimeter: test tone 3, 2500 ms, volume 127", nextPrinted());
        // With no port listed, the click must still end without throwing, since click would report
        // a throw as ExecutionException.
        unplugged(() -> {
            click(dialog, "#testButton");
            return null;
        });
    }
}

/*
 * Checks what the main window shows from the settings the altimeter answers with at start.
 */
package aon2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

class StartTest extends AltimeterTest {

    @Test
    void mainWindowShowsTheAltimetersSettingsHighestAlarmFirstInFeet() throws Exception {
        TableView<Alarm> table = node(stage, "#tableView");
        // The stand-in holds 1000 m, 1500 m and 300 m.
        assertEquals(List.of(4921, 3281, 984), altitudes());
        Alarm top = onFx(() -> table.getItems().get(0));
        // The top row is the 1500 m alarm: volume 255, tone index 4 (tone 5 when numbered from 1)
        // and 2.0 seconds.
        assertEquals(List.of(255, 4, 2.0), List.of(top.getAlarmVolume(), top.getToneInt(), top.getAlarmDuration()));
        assertEquals("1234", text(stage, "#serialLabel"));
        assertEquals("0x1a2b3c4d", text(stage, "#firmwareVersionLabel"));
        assertEquals("321", text(stage, "#jumpsLabel"));
        assertEquals("feet", text(stage, "#unitsLabel"));
    }
}

package aon2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class FirmwareUpdateTest extends AltimeterTest {

    @Test
    void doneWritesTheNewIdIntoBytes2To5AndTheMainWindowShowsAndUploadsIt() throws Exception {
        main.getVersionData().set(0, 0x5e6f7a8b);
        clickLater(stage, "#firmwareUpdateButton");
        Stage dialog = dialog();
        assertEquals("5e6f7a8b", text(dialog, "#updateVersionLabel"));
        click(dialog, "#doneButton");
        Stage uploaded = dialog();
        onFx(() -> {
            uploaded.hide();
            return null;
        });
        assertEquals(List.of(0x5e, 0x6f, 0x7a, 0x8b), onFx(() -> List.copyOf(main.getAltiData().subList(2, 6))));
        assertEquals("0x5e6f7a8b", text(stage, "#firmwareVersionLabel"));
        assertTrue(nextPrinted().startsWith("altimeter: upload OK, stored: serial 1234; firmware 0x5e6f7a8b;"));
    }
}

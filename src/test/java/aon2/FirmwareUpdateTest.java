/*
 * Runs the firmware dialog's Update and Done paths. Every https read is answered from a temporary
 * folder, and the bootloader's port is given by a system property. update presses Update and
 * reports whether Done or an error window came. The second test follows Done as the new commit id
 * reaches bytes 2 to 5, the main window's label and the altimeter.
 */
package aon2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.Node;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FirmwareUpdateTest extends AltimeterTest {

    /** The download site's files/ folder: https URLs are read from here. */
    static Path site;

    @BeforeAll
    static void serveTheSiteFromAFolder() throws IOException {
        site = Files.createTempDirectory("site");
        // The file's name carries the commit id 5e6f7a8b, which update sets as the newest.
        Files.writeString(site.resolve("brilliant_pebbles_5e6f7a8b.hex"), ":0100000000FF\n:00000001FF\n");
        // The factory may be set only once per JVM; returning null leaves every other protocol to
        // the default handlers.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // Only the URL's last path segment picks the file, and the folder holds no
                // version.txt, so the newest version read at start stays 0 until a test sets it.
                return site.resolve(Path.of(url.getPath()).getFileName().toString()).toUri().toURL().openConnection();
            }
        });
    }

    /** Presses Update and waits until Done or an error shows; true for Done. */
    boolean update(String bootloaderPort) throws Exception {
        System.setProperty("serialpundit.port.16d0_0cc4", bootloaderPort);
        main.getVersionData().set(0, 0x5e6f7a8b);
        clickLater(stage, "#firmwareUpdateButton");
        Stage dialog = dialog();
        click(dialog, "#updateButton");
        // Waits up to 300 times, 100 ms apart (30 seconds in all).
        for (int tries = 0; tries < 300; tries++) {
            Thread.sleep(100);
            boolean done = onFx(() -> ((Node) node(dialog, "#doneButton")).isVisible());
            // A third window, besides the main window and the update dialog, is the error alert.
            boolean error = onFx(() -> Window.getWindows().size() > 2);
            if (done || error) {
                onFx(() -> {
                    List<Window> shown = Window.getWindows().stream().filter(w -> w != stage).toList();
                    // Closes the windows in reverse of the list's order, so the alert closes
                    // before the dialog under it.
                    for (int i = shown.size() - 1; i >= 0; i--) {
                        shown.get(i).hide();
                    }
                    return null;
                });
                return done;
            }
        }
        throw new AssertionError("The update neither ended nor failed");
    }

    @Test
    void updateWritesTheDownloadedFirmwareWithAvrdudeAndFailsWithoutTheBootloader() throws Exception {
        assertTrue(update(run.resolve("bootloader").toString()));
        assertTrue(nextPrinted().startsWith("bootloader: received"));
        // A port path with no file behind it cannot open, and /dev/null is no bootloader, so both
        // updates must fail.
        assertFalse(update(run.resolve("unplugged").toString()));
        assertFalse(update("/dev/null"));
    }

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
        // 0x5e6f7a8b lands most significant byte first, as 0x5e, 0x6f, 0x7a and 0x8b.
        assertEquals(List.of(0x5e, 0x6f, 0x7a, 0x8b), onFx(() -> List.copyOf(main.getAltiData().subList(2, 6))));
        assertEquals("0x5e6f7a8b", text(stage, "#firmwareVersionLabel"));
        assertTrue(nextPrinted().startsWith("altimeter: upload OK, stored: serial 1234; firmware 0x5e6f7a8b;"));
    }
}

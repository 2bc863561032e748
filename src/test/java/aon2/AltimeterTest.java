/*
 * Starts the altimeter process once per test class, then starts a fresh Main against it before
 * each test. The process's merged output lines land in printed, which tests read in order with
 * nextPrinted to see what the altimeter received. The process's port is given by a system property
 * whose name carries the vendor and product ids that Main.readAltiData searches for, and unplugged
 * removes that property for the length of one action. The helpers run every window action on the
 * FX thread, and all windows are hidden after each test.
 */
package aon2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the program against a fresh altimeter stand-in (stubs/altimeter.py) for each
 * test class, and works its windows the way a user does.
 */
abstract class AltimeterTest {

    /**
     * This queue is shared by the tests of a class, so a test must take every line it causes, or
     * the next test reads that line first.
     */
    static final BlockingQueue<String> printed = new LinkedBlockingQueue<>();
    static Process altimeter;
    static Path run;
    Main main;
    Stage stage;

    static void startToolkit() {
        try {
            // Startup throws IllegalStateException when the toolkit already runs, which happens
            // from the second test class on.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
        // Without this, hiding every window after a test would end the toolkit, and the next test
        // could not start.
        Platform.setImplicitExit(false);
    }

    @BeforeAll
    static void startStandIn() throws Exception {
        startToolkit();
        run = Files.createTempDirectory("altimeter");
        altimeter = new ProcessBuilder("python3", "stubs/altimeter.py", run.toString()).redirectErrorStream(true).start();
        printed.clear();
        // The reader is a daemon thread, so its blocking read of the process's output never keeps
        // the JVM alive.
        Thread reader = new Thread(() -> altimeter.inputReader().lines().forEach(printed::add));
        reader.setDaemon(true);
        reader.start();
        // The process announces that it is ready before any test talks to it.
        assertTrue(nextPrinted().startsWith("altimeter: ready"));
        System.setProperty("serialpundit.port.16d0_0cf0", run.resolve("altimeter").toString());
    }

    @AfterAll
    static void stopStandIn() {
        altimeter.destroy();
    }

    @BeforeEach
    void startProgram() throws Exception {
        main = new Main();
        // A Stage must be made on the FX thread.
        stage = onFx(Stage::new);
        onFx(() -> {
            main.start(stage);
            return null;
        });
        // This line confirms that Main.start read the settings from the process.
        assertEquals("altimeter: sent its settings", nextPrinted());
    }

    @AfterEach
    void closeWindows() throws Exception {
        onFx(() -> {
            // The list is copied first because hiding a window removes it from Window.getWindows.
            Window.getWindows().stream().toList().forEach(Window::hide);
            return null;
        });
    }

    /** Runs the action with the altimeter unplugged, so that its port is listed no more. */
    static <T> T unplugged(Callable<T> action) throws Exception {
        // clearProperty gives back the old value, which the finally block restores even when the
        // action throws.
        String port = System.clearProperty("serialpundit.port.16d0_0cf0");
        try {
            return action.call();
        } finally {
            System.setProperty("serialpundit.port.16d0_0cf0", port);
        }
    }

    static String nextPrinted() throws InterruptedException {
        // Gives null when no line arrives within 10 seconds.
        return printed.poll(10, TimeUnit.SECONDS);
    }

    static <T> T onFx(Callable<T> action) throws Exception {
        // Runs the action on the FX thread and waits up to 10 seconds; an exception in the action
        // arrives as ExecutionException and a timeout as TimeoutException.
        FutureTask<T> task = new FutureTask<>(action);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /** Clicks a button whose handler waits for a dialog; the test goes on at once. */
    static void clickLater(Window window, String id) {
        // This is not waited on, because a handler that calls showAndWait returns only when its
        // dialog closes.
        Platform.runLater(() -> ((Button) window.getScene().lookup(id)).fire());
    }

    /** Clicks a button and waits for its handler to end. */
    static void click(Window window, String id) throws Exception {
        onFx(() -> {
            ((Button) window.getScene().lookup(id)).fire();
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    static <T> T node(Window window, String id) {
        return (T) window.getScene().lookup(id);
    }

    static void type(Window window, String id, String text) throws Exception {
        onFx(() -> {
            ((TextField) node(window, id)).setText(text);
            return null;
        });
    }

    List<Integer> altitudes() throws Exception {
        TableView<Alarm> table = node(stage, "#tableView");
        return onFx(() -> table.getItems().stream().map(Alarm::getAlarmValue).toList());
    }

    static String text(Window window, String id) throws Exception {
        return onFx(() -> ((Labeled) node(window, id)).getText());
    }

    /** The window that shows over the main window, once it does. */
    Stage dialog() throws Exception {
        // Polls up to 200 times, 50 ms apart (10 seconds in all), for any window other than the
        // main stage.
        for (int tries = 0; tries < 200; tries++) {
            Window dialog = onFx(() -> Window.getWindows().stream().filter(w -> w != stage).findFirst().orElse(null));
            if (dialog != null) {
                return (Stage) dialog;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No dialog showed");
    }
}

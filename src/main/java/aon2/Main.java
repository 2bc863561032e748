package aon2;

import com.serialpundit.core.SerialComException;
import com.serialpundit.serial.SerialComManager;
import com.serialpundit.usb.SerialComUSB;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * The program's start. It reads the altimeter's settings, shows them in the main window and opens
 * the dialogs that the main window asks for.
 */
public class Main extends Application {

    /** The newest firmware's commit id, published beside its hex files. */
    static final String VERSION_URL = "https://firmware.example/files/version.txt";
    /** The SipHash key that this program shares with the altimeter. */
    final byte[] testKey = {
        (byte) 0x3a, (byte) 0x91, (byte) 0x5c, (byte) 0x07, (byte) 0xe2, (byte) 0x48, (byte) 0xb6, (byte) 0x1f,
        (byte) 0x8d, (byte) 0x24, (byte) 0xc9, (byte) 0x70, (byte) 0x13, (byte) 0xfa, (byte) 0x65, (byte) 0xae
    };
    private final ResourceBundle bundle = ResourceBundle.getBundle("aon2.strings");
    /** The altimeter's 157 bytes, each 0-255, laid out as MainWindowController describes. */
    private final ObservableList<Integer> altiData = FXCollections.observableArrayList();
    private final ObservableList<Alarm> alarmData = FXCollections.observableArrayList();
    /** Item 0: the newest firmware's commit id, 0 while unknown. */
    private final ObservableList<Integer> versionData = FXCollections.observableArrayList(0);
    private final List<String> port = new ArrayList<>();
    private Stage primaryStage;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage primaryStage) throws IOException {
        this.primaryStage = primaryStage;
        readVersion();
        try {
            readAltiData();
        } catch (IOException | InterruptedException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.SEVERE, null, ex);
            Alert alert = new Alert(Alert.AlertType.ERROR, bundle.getString("noAltimeterString"));
            alert.setHeaderText(null);
            alert.showAndWait();
            Platform.exit();
            return;
        }
        FXMLLoader loader = new FXMLLoader(Main.class.getResource("MainWindow.fxml"), bundle);
        primaryStage.setScene(new Scene(loader.load()));
        primaryStage.setTitle(bundle.getString("mainTitle"));
        MainWindowController controller = loader.getController();
        controller.setMain(this);
        controller.setAltiParams(bundle);
        primaryStage.show();
    }

    /** Reads the newest firmware's commit id (8 hex digits) into versionData; unknown, it stays 0. */
    private void readVersion() {
        try {
            URLConnection connection = new URL(VERSION_URL).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                versionData.set(0, Integer.parseUnsignedInt(new String(in.readAllBytes()).trim(), 16));
            }
        } catch (IOException | NumberFormatException ex) {
            Logger.getLogger(Main.class.getName()).log(Level.WARNING, "The newest firmware is unknown", ex);
        }
    }

    /** Asks the altimeter for its settings with "1" and keeps the 157 bytes that it answers. */
    private void readAltiData() throws IOException, InterruptedException {
        SerialComUSB scmu = new SerialComUSB(null, null);
        port.addAll(Arrays.asList(scmu.findComPortFromUSBAttributes(0x16D0, 0x0CF0, null)));
        if (port.isEmpty()) {
            throw new SerialComException("No altimeter found");
        }
        SerialComManager scm = new SerialComManager();
        long handle = scm.openComPort(port.get(0), true, true, true);
        scm.configureComPortData(handle, SerialComManager.DATABITS.DB_8, SerialComManager.STOPBITS.SB_1, SerialComManager.PARITY.P_NONE, SerialComManager.BAUDRATE.B57600, 0);
        scm.configureComPortControl(handle, SerialComManager.FLOWCONTROL.NONE, 'x', 'x', false, false);
        scm.clearPortIOBuffers(handle, true, true);
        scm.writeString(handle, "1", 0);
        // The answer is given a second to arrive.
        for (int wait = 0; altiData.size() < 157 && wait < 20; wait++) {
            Thread.sleep(50);
            byte[] data = scm.readBytes(handle, 157 - altiData.size());
            if (data != null) {
                for (byte b : data) {
                    altiData.add(b & 0xFF);
                }
            }
        }
        scm.closeComPort(handle);
        if (altiData.size() < 157) {
            throw new SerialComException("The altimeter sent " + altiData.size() + " of 157 bytes");
        }
    }

    public ObservableList<Integer> getAltiData() {
        return altiData;
    }

    public ObservableList<Alarm> getAlarmData() {
        return alarmData;
    }

    public ObservableList<Integer> getVersionData() {
        return versionData;
    }

    /** The altimeter's ports, the one in use first. */
    public List<String> getPort() {
        return port;
    }

    /** Opens the alarm dialog on an alarm to edit, or on null to add one; true when OK edited it. */
    public boolean newAlarmWindow(Alarm alarm) {
        Stage dialog = new Stage();
        NewAlarmViewController controller = openDialog("NewAlarmView.fxml", "alarmTitle", dialog);
        controller.setMain(this, dialog, alarm, bundle);
        dialog.showAndWait();
        return controller.isOkClicked();
    }

    public boolean setUnitsWindow() {
        Stage dialog = new Stage();
        SetUnitsViewController controller = openDialog("SetUnitsView.fxml", "unitsTitle", dialog);
        controller.setMain(this, dialog);
        controller.setAltiParams(bundle);
        dialog.showAndWait();
        return controller.isOkClicked();
    }

    public boolean updateFirmwareWindow() {
        Stage dialog = new Stage();
        UpdateFirmwareController controller = openDialog("UpdateFirmware.fxml", "updateTitle", dialog);
        controller.setMain(this, dialog, bundle);
        controller.displayButtons();
        dialog.showAndWait();
        return controller.isOkClicked();
    }

    /** Loads a dialog's view into a modal stage over the main window and gives its controller. */
    private <T> T openDialog(String view, String titleKey, Stage dialog) {
        FXMLLoader loader = new FXMLLoader(Main.class.getResource(view), bundle);
        try {
            dialog.setScene(new Scene(loader.load()));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        dialog.setTitle(bundle.getString(titleKey));
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(primaryStage);
        return loader.getController();
    }
}

/*
 * Drives the firmware update dialog. displayButtons must run first, because it formats version
 * entry 0 of main as eight hex digits and stores the result in firmwareVersionString, which later
 * steps read. handleUpdate starts a background Task that downloads the matching .hex file into a
 * temp file. The Task then extracts avrdude, its config and a DLL into the working directory,
 * briefly opens the device's serial port at 1200 baud, and finds the new port by its USB
 * attributes. It then runs avrdude to write the file to flash and reveals the Done button. The
 * static tempFilePath and the fields avrDir and avrFile carry the paths from the two save methods
 * to the task. handleDone copies the four version bytes into altimeter data entries 2 to 5 and
 * sets okClicked.
 */
package aon2;

import com.serialpundit.core.SerialComException;
import com.serialpundit.serial.SerialComManager;
import com.serialpundit.usb.SerialComUSB;
import com.sun.javafx.PlatformUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

/**
 * Controller class for update firmware dialog
 */
public class UpdateFirmwareController {
    private boolean okClicked = false;
    private Main main;
    private Stage stage;
    @FXML
    Button doneButton;
    @FXML
    Button updateButton; 
    @FXML
    Button cancelButton;
    @FXML
    Label updateProgressLabel;
    @FXML
    Label updateVersionLabel;
    @FXML
    ProgressIndicator updateIndicator;
    @FXML
    ProgressBar updateProgressBar;
    /**
     * This field is static, so it is shared by all instances. saveFileFromUrl sets it, and the
     * task reads it when building the avrdude flash argument.
     */
    static String tempFilePath;
    static String tempFileDir;
    String firmwareVersionString;
    @FXML
    ResourceBundle bundle;
    BufferedReader stdError;
    BufferedReader stdOutPut;
    OutputStream out;
    private String avrPath;
    private String avrDir;
    private String avrFile;

    @FXML
    public void initialize() {
    }

    /**
     * Sets main and stage
     * @param main Main instance
     * @param stage Stage instance
     * @param resource Current resource bundle
     */
    public void setMain(Main main, Stage stage, ResourceBundle resource) {
        this.main = main;
        this.stage = stage;
        this.bundle = resource;
    }
    
    /**
     * Closes form
     */
    @FXML 
    public void handleCancel() {
        stage.close();
    }

    /**
     * Gets okClicked status
     * @return boolean okClicked
     */
    public boolean isOkClicked() {
        return okClicked;
    }

    @FXML 
    public void handleDone() {
        // Each pair of hex digits becomes one byte. For example, "01020a0f" stores 1, 2, 10 and 15
        // in entries 2, 3, 4 and 5.
        main.getAltiData().set(2, Integer.parseInt(firmwareVersionString.substring(0, 2), 16));
        main.getAltiData().set(3, Integer.parseInt(firmwareVersionString.substring(2, 4), 16));
        main.getAltiData().set(4, Integer.parseInt(firmwareVersionString.substring(4, 6), 16));
        main.getAltiData().set(5, Integer.parseInt(firmwareVersionString.substring(6, 8), 16));        
                
        okClicked = true;
        stage.close();
    }

    @FXML
    public void displayButtons() {
        doneButton.setVisible(false);
        updateIndicator.setVisible(false);
        // %08x pads the value to eight lowercase hex digits. For example, 0x1020304 becomes
        // "01020304", which handleDone later splits into pairs.
        firmwareVersionString = String.format("%08x", main.getVersionData().get(0));
        updateVersionLabel.setText(firmwareVersionString);
    }
    
    @FXML
    public void handleUpdate() {
        // Update and Cancel are hidden while the task runs. Cancel returns only in the failure
        // handler, and Update stays hidden after that.
        updateButton.setVisible(false);
        cancelButton.setVisible(false);
        updateIndicator.setVisible(true);
        
        // Task downloads and writes the firmware, reporting progress
        Task task = new Task<Void>() {
        @Override public Void call() throws Exception {
            // A download error is caught in this method, so the task then completes normally
            // without flashing. It leaves the "download failed" message in the progress label.
            boolean downloadSuccess = false;
            String fileToDownload;
            
            try {
                updateMessage(bundle.getString("updateStart"));
                // The file name includes the version string that displayButtons showed.
                fileToDownload = "https://firmware.example/files/brilliant_pebbles_" + firmwareVersionString + ".hex";
                saveFileFromUrl(fileToDownload);
                downloadSuccess = true;
            } catch (IOException ex) {
                Logger.getLogger(UpdateFirmwareController.class.getName()).log(Level.SEVERE, null, ex);
                updateMessage(bundle.getString("downloadFailed"));
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle("Download error");
                alert.setHeaderText("Download error");
                alert.setContentText("Unable to download new firmware. Please check internet connection.");
                alert.showAndWait();
            }
            if (downloadSuccess) {    
                try {
                    saveAvrDude();
                    SerialComManager scm = new SerialComManager();
                    // The port used is the first entry of main's port list. The port is configured
                    // as 8 data bits, 1 stop bit, no parity at 1200 baud and is closed at once,
                    // and nothing is written to it.
                    long handle = scm.openComPort(main.getPort().get(0), true, true, true);
                    scm.configureComPortData(handle, SerialComManager.DATABITS.DB_8, SerialComManager.STOPBITS.SB_1, SerialComManager.PARITY.P_NONE, SerialComManager.BAUDRATE.B1200, 0);
                    scm.closeComPort(handle);

                    // Pause briefly for the virtual COM port to appear after opening at 1200 baud
                    Thread.sleep(2000);

                    // Find the new virtual COM port by its USB vendor and product IDs
                    SerialComUSB scmu = new SerialComUSB(null, null);
                    // The first port matching the given USB attributes is used as the avrdude -P
                    // target.
                    String[] portlist = scmu.findComPortFromUSBAttributes(5840, 3268, null);
                    System.out.println(portlist[0]);
                    String portarg = "-P" + portlist[0];
                    // avrdude's -U option writes the downloaded temp file to flash, and the
                    // trailing i marks it as Intel hex.
                    String firmwarearg = "-Uflash:w:" + tempFilePath + ":i";

                    updateMessage(bundle.getString("writingFirmware"));
                    updateProgress(0.1, 1.0);
                    
                    // The options select part atmega32u4 (-p), programmer type avr109 (-c) and
                    // 57600 baud (-b). -D skips chip erase and -V skips verification. The relative
                    // config path works because the working directory is set to avrDir just below.
                    ProcessBuilder updateProc = new ProcessBuilder(avrFile, "-Cavrdude.conf", "-v", "-patmega32u4", "-cavr109", portarg, "-b57600", "-D", "-V", firmwarearg);
                    updateProc.directory(new File(avrDir));

                    Process updateProcess = updateProc.start();
                    stdError = new BufferedReader(new InputStreamReader(updateProcess.getErrorStream()));

                    String line;
                    // With -v, avrdude reports its progress on the error stream. Reading that
                    // stream until it closes echoes the output to the console before the exit code
                    // is checked.
                    while ((line = stdError.readLine()) != null) {
                        System.out.println(line);
                    }
                    // A non-zero exit becomes an IOException, which the general catch below
                    // rethrows so that the task fails.
                    if (updateProcess.waitFor() != 0) {
                        throw new IOException("avrdude exited with " + updateProcess.exitValue());
                    }
                    
                    updateMessage(bundle.getString("updateComplete"));
                    updateProgress(1.0, 1.0); 
                    // The task runs off the FX thread, so the button changes are posted to it with
                    // runLater.
                    Platform.runLater(() -> {
                        updateButton.setVisible(false);
                        cancelButton.setVisible(false);
                        doneButton.setVisible(true);
                        updateIndicator.setVisible(false);
                    });

                } catch (SerialComException ex) {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Connection error");
                    alert.setHeaderText("Connection error");
                    alert.setContentText("Connection error. Please check USB connection and try again.");
                    alert.showAndWait();
                    Logger.getLogger(UpdateFirmwareController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (InterruptedException ex) {
                    Logger.getLogger(UpdateFirmwareController.class.getName()).log(Level.SEVERE, null, ex);
                } catch (FileNotFoundException ex) {
                    Logger.getLogger(UpdateFirmwareController.class.getName()).log(Level.SEVERE, null, ex);
                    // The exception is rethrown so that the task reaches its failed state and the
                    // handler below runs.
                    throw ex;
                } catch (Exception ex) {
                    // The task fails, so its failure handler shows the error and Cancel again.
                    Logger.getLogger(UpdateFirmwareController.class.getName()).log(Level.SEVERE, null, ex);
                    throw ex;
                }    			
            }
            return null;
        }
        };
    
        // This handler runs on the FX thread once call() throws. It restores Cancel, hides the
        // spinner and shows a localized error.
        task.setOnFailed(evt -> {
            cancelButton.setVisible(true);
            updateIndicator.setVisible(false);
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(bundle.getString("updateError"));
            alert.setHeaderText(bundle.getString("unableToUpdate"));
            alert.setContentText(bundle.getString("downloadErrorMessage"));
            alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            alert.showAndWait();
        });

        // The label and the bar are bound before the thread starts, so every updateMessage and
        // updateProgress call from the task is shown.
        updateProgressLabel.textProperty().bind(task.messageProperty());    
        updateProgressBar.progressProperty().bind(task.progressProperty());    
        new Thread(task).start();

	}
	
        /**
         * Saves firmware from website to temporary file
         * @param fileUrl Full URL to firmware file (HTTP or HTTPS)
         * @throws MalformedURLException
         * @throws IOException 
         */
        private static void saveFileFromUrl(String fileUrl) throws MalformedURLException, IOException {
            BufferedInputStream in = null;
            FileOutputStream fout = null;
            String prefix = "brilliantpebbles";
            String suffix = ".hex";
            // The temp file is created in the default temp directory with a generated middle part,
            // and it is marked for deletion when the JVM exits.
            File tempFile = File.createTempFile(prefix, suffix);
            tempFile.deleteOnExit();
            tempFilePath = tempFile.getCanonicalFile().toString();
            // The directory is the canonical path cut at its last separator. For example,
            // "/tmp/brilliantpebbles123.hex" gives "/tmp".
            tempFileDir = tempFile.getCanonicalPath().substring(0, tempFilePath.lastIndexOf(File.separator));

            try {
                URLConnection connection = new URL(fileUrl).openConnection();
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
                connection.connect();
                in = new BufferedInputStream(connection.getInputStream());
                fout = new FileOutputStream(tempFile);

                // The copy works in 1 KB chunks and writes only the count bytes returned by each
                // read, until read returns -1 at end of stream.
                final byte data[] = new byte[1024];
                int count;
                while ((count = in.read(data, 0, 1024)) != -1) {
                fout.write(data, 0, count);
                }
            } finally {
                // The finally block closes both streams whether the copy finishes or throws.
                if (in != null) {
                    in.close();
                }
                if (fout != null) {
                    fout.close();
                }
            }
	}
        
        /**
         * Saves avrdude binary, configuration and libusb DLL to the working directory
         * @throws IOException 
         */
        private void saveAvrDude() throws IOException {
		InputStream in = null;
                InputStream inconf = null;
                InputStream inDll = null;
		FileOutputStream fout = null;
                FileOutputStream outconf = null;
                FileOutputStream outDll = null;
           
                
		// All three files go in user.dir, the JVM's working directory, and later become avrdude's
		// working directory.
		File tempBinary = new File(System.getProperty("user.dir") + "/avrdude.bin");
                File tempConf = new File(System.getProperty("user.dir") + "/avrdude.conf");
                File tempDll = new File(System.getProperty("user.dir") + "/libusb0.dll");
		tempBinary.deleteOnExit();
                tempConf.deleteOnExit();
                tempDll.deleteOnExit();
                avrPath = tempBinary.getCanonicalFile().toString();
                // avrDir is the directory part of the binary's canonical path. avrFile is the full
                // path, the same string as avrPath.
                avrDir = tempBinary.getCanonicalPath().substring(0, avrPath.lastIndexOf(File.separator));
                avrFile = tempBinary.getCanonicalPath();
                System.out.println(avrDir);
                System.out.println(avrFile);

		try {
                    // The resource is chosen by the OS. Whichever one it is, it is written to the
                    // same avrdude.bin file.
                    if (PlatformUtil.isWindows()) {
                        in = UpdateFirmwareController.class.getResource("/aon2/res/avrdude.exe").openStream();
                    } else if (PlatformUtil.isMac()) {
                        in = UpdateFirmwareController.class.getResource("/aon2/res/avrdude-mac").openStream();
                    } else {
                        in = UpdateFirmwareController.class.getResource("/aon2/res/avrdude.linux").openStream();
                    }
                    
                    fout = new FileOutputStream(tempBinary);

                    final byte data[] = new byte[1024];
                    int count;
                    while ((count = in.read(data, 0, 1024)) != -1) {
                    fout.write(data, 0, count);
                    }
		} finally {
                    if (in != null) {
                        in.close();
                    }
                    if (fout != null) {
			fout.close();
                    }
		}
                
                // Config file, no OS use, just avrdude
                try {
                    // The config is copied on every OS, because avrdude reads it through the -C
                    // argument.
                    inconf = UpdateFirmwareController.class.getResource("/aon2/res/avrdude.conf").openStream();
                    outconf = new FileOutputStream(tempConf);

                    final byte data[] = new byte[1024];
                    int count;
                    while ((count = inconf.read(data, 0, 1024)) != -1) {
                    outconf.write(data, 0, count);
                    }
		} finally {
                    if (inconf != null) {
                        inconf.close();
                    }
                    if (outconf != null) {
			outconf.close();
                    }
		}
                
                // Windows DLL
                try {
                    // The DLL is copied whatever the OS, next to the binary.
                    inDll = UpdateFirmwareController.class.getResource("/aon2/res/libusb0.dll").openStream();
                    outDll = new FileOutputStream(tempDll);

                    final byte data[] = new byte[1024];
                    int count;
                    while ((count = inDll.read(data, 0, 1024)) != -1) {
                    outDll.write(data, 0, count);
                    }
		} finally {
                    if (inDll != null) {
                        inDll.close();
                    }
                    if (outDll != null) {
			outDll.close();
                    }
		}
		
		// The executable bit is set only after the binary has been written and closed, so that
		// ProcessBuilder can start it on systems that check that bit.
		tempBinary.setExecutable(true);
	}
    
}

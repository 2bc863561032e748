/*
 * Runs the dialog for adding or editing one alarm. setMain hands over Main, the dialog's stage,
 * the alarm to edit (null to add one) and the resource bundle, and fills the fields when editing.
 * handleOk parses the fields and either changes that alarm in place, making isOkClicked return
 * true, or appends a new Alarm to Main's alarm list, then closes the stage. handleTest opens the
 * USB serial port and plays the chosen tone on the device with command "2", keeping the manager
 * and handle in fields between its two steps.
 */
package aon2;

import com.serialpundit.core.SerialComException;
import com.serialpundit.serial.SerialComManager;
import com.serialpundit.usb.SerialComUSB;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class NewAlarmViewController {
    
    private Main main;
    private Stage stage;
    private Alarm alarm;
    private boolean okClicked = false;
    /**
     * Uses the user's format locale, so durations show and parse with the local decimal separator,
     * e.g. "2,5" is 2.5 where the comma is the separator.
     */
    private final NumberFormat localFormat = NumberFormat.getInstance(Locale.getDefault(Locale.Category.FORMAT));
    private SerialComManager scm;
    private long handle;
    
    @FXML
    ResourceBundle bundle;
    
    @FXML
    private ChoiceBox alarmToneBox;
    @FXML
    private Label unitsLabel;
    @FXML
    private Label errorLabel;
    @FXML
    private TextField altitudeField;
    @FXML
    private TextField durationField;    
    @FXML
    private Slider alarmVolumeSlider;
    
    /**
     * List position is the tone number: fillAlarmDetails picks the entry by getToneInt, and
     * handleOk and handleTest use the selected index.
     */
    ObservableList<String> toneList = FXCollections.observableArrayList(
        "tone 1 (high)","tone 2 (high)","tone 3 (high)","tone 4 (high)",
        "tone 5 (high)","tone 6 (med)","tone 7 (med)","tone 8 (low)",
        "tone 9 (low)");
    
    @FXML
    public void initialize(){
        alarmToneBox.setItems(toneList);
        alarmToneBox.setValue(toneList.get(0));        
        altitudeField.setTextFormatter(new TextFieldValidator(
            TextFieldValidator.ValidationModus.MAX_INTEGERS, 5).getFormatter());
        durationField.setTextFormatter(new TextFieldValidator(
            TextFieldValidator.ValidationModus.MAX_FRACTION_DIGITS, 2).getFormatter());
    }
    
    public void setMain(Main main,Stage stage,Alarm alarm,ResourceBundle bundle){
        this.main = main;
        this.stage = stage;
        this.alarm = alarm;
        this.bundle = bundle;
        // Update units in UI
        if((main.getAltiData().get(6) & 0x01) == 0){
            unitsLabel.setText(" ("+bundle.getString("feetString.text")+")");
        }else{
            unitsLabel.setText(" ("+bundle.getString("metresString.text")+")");
        }
        
        if(alarm != null){
            fillAlarmDetails();
        }
    }
    
    public boolean isOkClicked(){
        return okClicked;
    }
    
    public void fillAlarmDetails(){
        altitudeField.setText(Integer.toString(alarm.getAlarmValue()));
        alarmToneBox.setValue(toneList.get(alarm.getToneInt()));
        durationField.setText(localFormat.format(alarm.getAlarmDuration()));
        // Volume 0–255 maps to slider 0–100, e.g. 128 gives 50.2, which handleOk rounds back to
        // 128.
        alarmVolumeSlider.setValue(alarm.getAlarmVolume() / 255.0 * 100.0);
    }
    
    @FXML
    public void handleOk(){
        Integer altitude = Integer.parseInt(altitudeField.getText());        
        
        //If string contains non number, return default value 3.0 seconds
        Number number = 3;
        try{
            number = localFormat.parse(durationField.getText());
        }catch(ParseException ex){
            Logger.getLogger(NewAlarmViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
        double duration = number.doubleValue();
        // Capped at 10 s, e.g. 12.5 becomes 10.
        if(duration > 10){
            duration = 10;
        }
        Integer alarmtone = alarmToneBox.getSelectionModel().getSelectedIndex();
        Integer alarmVolume = (int) Math.round((alarmVolumeSlider.getValue()/100.0 * 255));
        // An edited alarm changes in place, which the table can't see, so okClicked tells the
        // caller to refresh. A new alarm goes into the list itself, where the sorted table view
        // picks it up, and okClicked stays false.
        if(alarm != null){
            //Update alarm if alarm data passed to controller
            alarm.setAlarmValue(altitude);
            alarm.setDuration(duration);
            alarm.setToneInt(alarmtone);
            alarm.setAlarmVolume(alarmVolume);
            okClicked = true;
        }else{
            //Add to Observable list
            Alarm newAlarm = new Alarm(altitude,alarmVolume,alarmtone,duration);
            main.getAlarmData().add(newAlarm);
        }
        stage.close();
    }
    
    @FXML
    public void handleEnterDuration(){
        // Each text change is parsed again: durations above 3 s show the note, shorter ones clear
        // it, and text that can't parse is logged and leaves the note as it was.
        durationField.textProperty().addListener((observable, oldValue, newValue) -> {
            try{
                Double duration = localFormat.parse(newValue).doubleValue();
                if(duration>3){
                    errorLabel.setText("Note: Only 1 alarm can be active at a time."
                            + "If an alarm altitude is reached while another alarm "
                            + "is still active, it will not activate.");
                }else{
                    errorLabel.setText("");
                }
            }catch(ParseException ex){
                Logger.getLogger(NewAlarmViewController.class.getName()).log(Level.SEVERE, null, ex);
            }
        });
        
    }
    
    @FXML
    public void handleCancel(){
        stage.close();
    }
    
    // Sends message to altimeter to test sound
    @FXML
    public void handleTest(){        
        try {
            SerialComUSB scmu = new SerialComUSB(null,null);
            String[] portlist = scmu.findComPortFromUSBAttributes(0x16D0, 0x0CF0, null);
            scm = new SerialComManager();
            // The manager and handle go into fields because the second try block below writes
            // through them.
            handle = scm.openComPort(portlist[0], true, true, true); // open port
            scm.configureComPortData(handle, SerialComManager.DATABITS.DB_8, SerialComManager.STOPBITS.SB_1, 
                    SerialComManager.PARITY.P_NONE, SerialComManager.BAUDRATE.B57600, 0);
            scm.configureComPortControl(handle, SerialComManager.FLOWCONTROL.NONE, 'x', 'x', false, false);
            // Input and output buffers are emptied before the command goes out.
            scm.clearPortIOBuffers(handle, true, true);
        } catch (SerialComException | ArrayIndexOutOfBoundsException ex) {
            // Also reached with no altimeter attached, when the port list is empty. Nothing is
            // sent then.
            System.out.println(ex);
            return;
        } catch(IOException ex){
            System.out.println(ex);
            Logger.getLogger(NewAlarmViewController.class.getName()).log(Level.SEVERE, null, ex);
            return;
        }
        
        //If string contains non number, return default value 3.0 seconds
        double durationTestDouble = 3.0;
        try{
            durationTestDouble = localFormat.parse(durationField.getText()).doubleValue();
        }catch(ParseException ex){
            System.out.println(ex);
            Logger.getLogger(NewAlarmViewController.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Capped at 10 s, the same limit handleOk applies.
        if(durationTestDouble>10){
            durationTestDouble = 10;            
        }
        /* convert duration to byte array
            and load into array 'dur'
         */
        int duration = (int) (durationTestDouble*1000);
        byte[] dur = new byte[2];
        dur[0] = (byte) ((duration>>>8) & 0xFF);
        dur[1] = (byte) (duration & 0xFF);
        /* convert volume to byte array
            and load into array 'vol'
         */
        byte[] vol = new byte[1];
        // Sent uninverted, unlike the stored alarm records, and truncated: slider 50 gives 127.5,
        // sent as 127, where handleOk would round it to 128.
        vol[0] = (byte) ((int) (alarmVolumeSlider.getValue()/100.0 * 255));
        
        try{
            // Command "2" goes out first, then the tone index, the two duration bytes and the
            // volume byte, in that order.
            scm.writeString(handle, "2", 0);
            byte[] tonebyte = new byte[1];
            tonebyte[0] = (byte) (alarmToneBox.getSelectionModel().getSelectedIndex() & 0xFF);
            scm.writeBytes(handle, tonebyte); //write tone
            scm.writeBytes(handle, dur); //write tone duration
            scm.writeBytes(handle, vol); //write volume
            scm.clearPortIOBuffers(handle, true, true);
            scm.closeComPort(handle);
        }catch(SerialComException | ArrayIndexOutOfBoundsException ex){
            System.out.println(ex);
        }
        
    }
}

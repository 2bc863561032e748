/*
 * Drives the main window of an altimeter settings tool. It decodes the settings list held by Main
 * into labels, controls and a table of alarms, lets the user add, edit and delete alarms and
 * change settings, and writes everything back over a USB serial port. setMain must run first, then
 * setAltiParams, which sets the resource bundle that refreshTableView and the later handlers read.
 * On upload, updateAltiDataArray rewrites the shared settings list from the controls and alarms,
 * createMsgWithHash turns it into a byte message ending in an eight-byte SipHash, and handleUpload
 * sends it after command "3" and reports the device's reply.
 */
package aon2;

import com.serialpundit.core.SerialComException;
import com.serialpundit.serial.SerialComManager;
import com.serialpundit.usb.SerialComUSB;

import java.io.IOException;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;

public class MainWindowController {

    @FXML
    Label serialLabel;
    @FXML
    Label firmwareVersionLabel;
    @FXML
    Label batteryLabel;
    @FXML
    Label jumpsLabel;
    @FXML
    Label unitsLabel;
    @FXML
    Label unitsLabel2;
    @FXML
    TableView<Alarm> tableView;
    @FXML
    TableColumn<Alarm,Integer> alarmValueColumn ;
    @FXML
    TableColumn<Alarm,String> alarmTypeColumn;
    @FXML 
    TableColumn<Alarm,String> toneColumn;
    @FXML
    TableColumn<Alarm,Double> durationColumn;
    @FXML
    Button firmwareUpdateButton;
    @FXML
    ResourceBundle bundle;
    @FXML
    CheckBox climbbeeps_chkbox;
    @FXML 
    TextField offsetTextField;
    @FXML
    ChoiceBox speedChoiceBox;
    /**
     * List position matters: updateAltiDataArray writes the selected index into config bit 2, so
     * entry 0 clears the bit and entry 1 sets it.
     */
    ObservableList<String> speedList = FXCollections.observableArrayList(
        "normal (13m/s)","fast (35m/s)");
    
    private Main main;
    /**
     * Built by createMsgWithHash just before handleUpload sends it, with the same length as the
     * settings list.
     */
    private byte[] msg;
    /**
     * Eleven bytes built by createOffsetMsg: a sign character, the magnitude in metres as high and
     * low byte, then the eight-byte SipHash of those first three.
     */
    private byte[] offsetmsg;
    private String uploadOk;
    /**
     * Shared by both message builders and re-initialized with main.testKey each time, so one
     * message's hash state never carries into the next.
     */
    private SipHash_2_4 sipHash = new SipHash_2_4();
    /**
     * Current jump count as shown, also the default text of the reset dialog.
     */
    private int jumpno;
    /**
     * Copy of settings byte 6: bit 0 is units (0 feet, 1 metres), bit 1 set means no climb beeps,
     * bit 2 is the speed entry.
     */
    private int configByte;
    private int hdSpeedBit;
    
    /**
     * Runs once the FXML fields are injected; turning off column sorting leaves row order to the
     * SortedList comparator set in setMain.
     */
    public void initialize(){
        alarmValueColumn.setSortable(false);
        alarmTypeColumn.setSortable(false);
        toneColumn.setSortable(false);
        durationColumn.setSortable(false);
        alarmValueColumn.setCellValueFactory(new PropertyValueFactory<>("alarmValue"));
        alarmTypeColumn.setCellValueFactory(new PropertyValueFactory<>("alarmType"));
        toneColumn.setCellValueFactory(new PropertyValueFactory<>("tone"));
        durationColumn.setCellValueFactory(new PropertyValueFactory<>("alarmDuration"));
        speedChoiceBox.setItems(speedList);
        speedChoiceBox.setValue(speedList.get(0));        
    }
    
    //Main is passed as reference
    public void setMain(Main main){
        // The table and the double-click handler read Main's alarm list, so this must run before
        // the table is used.
        this.main = main;
        
        // Sort by highest altitude first
        SortedList<Alarm> sortedList = new SortedList<>(main.getAlarmData(),
        (Alarm alarm1, Alarm alarm2)->
        {
            // Orders by alarm value, highest first: comparing 1000 with 3000 returns 1, so 3000 is
            // listed above 1000.
            if (alarm1.getAlarmValue()<alarm2.getAlarmValue()){
                return 1;
            }else if(alarm1.getAlarmValue()>alarm2.getAlarmValue()){
                return -1;
            }else{
                return 0;
            }      
        });      
        
        tableView.setItems(sortedList);
        tableView.setOnMousePressed(new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            // Only a primary-button double click opens the dialog, for the selected row or for a
            // new alarm.
            if (event.isPrimaryButtonDown() && event.getClickCount() == 2) {                  
                    Alarm alarm = tableView.getSelectionModel().getSelectedItem();
                    // With no row selected the dialog adds an alarm, so handleNew's limit holds.
                    boolean okClicked = (alarm != null || main.getAlarmData().size()<20) && main.newAlarmWindow(alarm);
                    // The dialog changes an existing Alarm in place, which the list reports no
                    // change for, so the table is rebuilt by hand.
                    if(okClicked){
                        refreshTableView();
                    }
                } 
         }
        });
    }
    
    public void refreshTableView(){
        // Detaching the items and laying out before attaching a fresh sorted view makes rows whose
        // Alarm fields changed in place redraw and re-sort. The table is laid out empty, not with
        // null items, which its skin can't lay out.
        tableView.setItems(FXCollections.emptyObservableList());
        tableView.layout();  
        SortedList<Alarm> sortedList = new SortedList<>(main.getAlarmData(),
        (Alarm alarm1, Alarm alarm2)->
        {
            if (alarm1.getAlarmValue()<alarm2.getAlarmValue()){
                return 1;
            }else if(alarm1.getAlarmValue()>alarm2.getAlarmValue()){
                return -1;
            }else{
                return 0;
            }
        });
        tableView.setItems(sortedList);
        // Units are read again from byte 6 because Set units can change them.
        if((main.getAltiData().get(6) & 0x01) == 0){
            unitsLabel.setText(bundle.getString("feetString.text"));
            unitsLabel2.setText(bundle.getString("feetString.text"));
        }else if((main.getAltiData().get(6) & 0x01) == 1){
            unitsLabel.setText(bundle.getString("metresString.text"));
            unitsLabel2.setText(bundle.getString("metresString.text"));
        }
    }
    
    @FXML
    public void setAltiParams(ResourceBundle resource){
        bundle = resource;
        
        // Bytes 0–1 hold the serial number, 2–5 the firmware commit id, 6 the config bits and 7–8
        // the jump count, all high byte first. Alarm slot i (1 to 20) starts at 7i+2 with seven
        // bytes: altitude in metres high and low, tone, inverted volume, an enabled flag at 7i+6,
        // and duration in milliseconds high and low. Slot 1 covers bytes 9–15 and slot 20 covers
        // bytes 142–148.
        for(int i=1;i<21;i++){
            if(main.getAltiData().get(i*7+6)==1){
                int j = i*7+2;
                // Example: bytes 0x01, 0x31 give 305 m, which feet mode turns into round(305 ×
                // 3.28084) = 1001 ft; duration bytes 0x09, 0xC4 give 2500 ms, or 2.5 s.
                int alarmalt = main.getAltiData().get(j)*256+main.getAltiData().get(j+1);
                // Volume is stored as 255 minus the volume, so a raw 0 reads as full volume 255;
                // updateAltiDataArray inverts it back.
                int alarmvol = 255-main.getAltiData().get(j+3);
                int alarmtone = main.getAltiData().get(j+2);
                double alarmdur = ((main.getAltiData().get(j+5)*256)+main.getAltiData().get(j+6))/1000.0;
                System.out.print("feet/m:");
                System.out.println(main.getAltiData().get(6));
                if((main.getAltiData().get(6) & 0x01) == 0){
                    alarmalt = (int) Math.round(alarmalt*3.28084);
                }
                // Appended to Main's alarm list, which the SortedList built in setMain watches, so
                // the table shows the alarms without a refresh.
                main.getAlarmData().add(new Alarm(alarmalt,alarmvol,alarmtone,alarmdur));
            }
        }
        configByte = main.getAltiData().get(6);
        if((configByte & 0x01) == 0){
            unitsLabel.setText(bundle.getString("feetString.text"));
            unitsLabel2.setText(bundle.getString("feetString.text"));
        }else if((configByte & 0x01) == 1){
            unitsLabel.setText(bundle.getString("metresString.text"));
            unitsLabel2.setText(bundle.getString("metresString.text"));
        }
        
        // A clear bit 1 means climb beeps are on, so the box is ticked when the bit is 0.
        if((configByte & 0x02) == 0){
            climbbeeps_chkbox.setSelected(true);
        }else{
            climbbeeps_chkbox.setSelected(false);
        }
        if((configByte & 0x04)==0){
            speedChoiceBox.setValue(speedList.get(0));
        }else{
            speedChoiceBox.setValue(speedList.get(1));
        }
        // Example: bytes 0x01, 0x2C give serial number 300.
        int serialNo = main.getAltiData().get(1) +(main.getAltiData().get(0)<<8);
        serialLabel.setText(Integer.toString(serialNo));
        int commitid = main.getAltiData().get(5)
                + (main.getAltiData().get(4)<<8)
                + (main.getAltiData().get(3)<<16)
                + (main.getAltiData().get(2)<<24);
        // Zero-padded to eight hex digits, e.g. bytes 0x00, 0x0a, 0xbc, 0xde show as 0x000abcde.
        firmwareVersionLabel.setText("0x"+String.format("%08x",commitid));
        jumpno = main.getAltiData().get(8) + (main.getAltiData().get(7)<<8);
        jumpsLabel.setText(Integer.toString(jumpno));
        // The update button is hidden when the first version entry is 0 or already equals the
        // device's commit id.
        if(main.getVersionData().get(0)==0 || main.getVersionData().get(0)==commitid){
            firmwareUpdateButton.setVisible(false);
        }else{
            firmwareUpdateButton.setVisible(true);
        }               
        
    }

    @FXML
    public void handleNew(){
        
        // The cap of 20 matches the twenty alarm slots. No refresh is needed because the added
        // alarm reaches the table through the SortedList.
        if(main.getAlarmData().size()<20){
            main.newAlarmWindow(null);
        }
    }
    
    @FXML
    public void handleEdit(){
        Alarm alarm = tableView.getSelectionModel().getSelectedItem();
        // With no row selected the dialog adds an alarm, so handleNew's limit holds.
        boolean okClicked = (alarm != null || main.getAlarmData().size()<20) && main.newAlarmWindow(alarm);
        if(okClicked){
           refreshTableView();       
        }
    }
    
    @FXML
    public void handleDelete(){
        // At least one alarm always stays in the list.
        if(main.getAlarmData().size()>1){
            main.getAlarmData().remove(tableView.getSelectionModel().getSelectedItem());
        }
    }
    
    @FXML
    public void handleUpload(){
       // Settings must be written into the list before hashing, or the message and its hash would
       // carry the old values.
       updateAltiDataArray();
       createMsgWithHash();
       try{
            SerialComUSB scmu = new SerialComUSB(null,null);
            // Finds the serial port by USB vendor and product id and uses the first match.
            String[] portlist = scmu.findComPortFromUSBAttributes(0x16D0, 0x0CF0, null);
            SerialComManager scm = new SerialComManager();
            long handle = scm.openComPort(portlist[0], true, true, true); // open port
            // 57600 baud, 8 data bits, 1 stop bit, no parity and no flow control, the same setup
            // as the other serial handlers.
            scm.configureComPortData(handle, SerialComManager.DATABITS.DB_8, SerialComManager.STOPBITS.SB_1, SerialComManager.PARITY.P_NONE, SerialComManager.BAUDRATE.B57600, 0);
            scm.configureComPortControl(handle, SerialComManager.FLOWCONTROL.NONE, 'x', 'x', false, false);
            // Command character "3" goes out before the settings message.
            scm.writeString(handle, "3", 0);
            scm.writeBytes(handle, msg);
            // The 200 ms pause gives the device time to answer before readString collects what has
            // arrived. A reply containing OK means success, any other reply is reported as an
            // invalid hash, and a null reply shows no dialog.
            Thread.sleep(200);
            uploadOk = scm.readString(handle);
            System.out.println(uploadOk);
            if(uploadOk!=null){
                //true if uploadOk
                if(uploadOk.contains("OK")){
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("Altimeter Upload");
                    alert.setHeaderText(null);
                    alert.setContentText(bundle.getString("uploadSuccessString"));
                    alert.showAndWait();
                }else{
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Altimeter Upload");
                    alert.setHeaderText(null);
                    alert.setContentText("Communication Error: Invalid hash");
                    alert.showAndWait();
                }                
            }
            scm.closeComPort(handle);
        }catch(SerialComException | InterruptedException | ArrayIndexOutOfBoundsException ex){
            // Also reached with no altimeter attached, when the port list is empty.
            System.out.println(ex);
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Altimeter Upload");
            alert.setHeaderText(null);
            alert.setContentText("Connection error. Please check USB connection and try again.");
            alert.showAndWait();
        }catch(IOException ex){
            Logger.getLogger(MainWindowController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    @FXML
    public void handleSetUnits(){
        boolean okClicked = main.setUnitsWindow();
        
        if(okClicked){
            refreshTableView();
        }
    }
    
    @FXML
    public void handleFirmwareUpdate(){
        // After the firmware window reports OK, the commit id is read again from bytes 2–5 and the
        // current settings are uploaded through handleUpload.
        boolean okClicked = main.updateFirmwareWindow();
        
        if(okClicked){
            int commitid = main.getAltiData().get(5)
                + (main.getAltiData().get(4)<<8)
                + (main.getAltiData().get(3)<<16)
                + (main.getAltiData().get(2)<<24);
            firmwareVersionLabel.setText("0x"+String.format("%08x",commitid));
            handleUpload();
        }
    }
    
    @FXML
    public void handleResetJumps(){
        TextInputDialog dialog = new TextInputDialog(Integer.toString(jumpno));
        dialog.setTitle(bundle.getString("setJumpString"));
        dialog.setHeaderText(bundle.getString("jumpCountString"));
        dialog.setContentText(bundle.getString("jumpNumberString"));
        Optional<String> result = dialog.showAndWait();
        try{
            if (result.isPresent()){
                // Non-numeric or signed text throws and is swallowed below, leaving the count and
                // data unchanged.
                // Only the low 16 bits are kept, as shown and in bytes 7 and 8, e.g. 300 becomes
                // 0x01, 0x2C.
                jumpno = Integer.parseUnsignedInt(result.get()) & 0xFFFF;
                jumpsLabel.setText(Integer.toString(jumpno));
                int jumplsb = jumpno & 0xFF;
                int jumpmsb = (jumpno>>8)& 0xFF;
                // Written only into the settings list. It reaches the device with the next upload,
                // because bytes 7 and 8 lie below index 9, where updateAltiDataArray starts
                // clearing, and the hash covers them.
                main.getAltiData().set(7, jumpmsb);
                main.getAltiData().set(8, jumplsb);
            }
        }catch(Exception e){
        }
    }
    
    @FXML
    public void handleSetOffset(){
        // createOffsetMsg parses the text field, so non-numeric text throws NumberFormatException
        // out of this method before any port is opened.
        createOffsetMsg();
        System.out.println("handlesetoffset");
        try{
            SerialComUSB scmu = new SerialComUSB(null,null);
            String[] portlist = scmu.findComPortFromUSBAttributes(0x16D0, 0x0CF0, null);
            SerialComManager scm = new SerialComManager();
            long handle = scm.openComPort(portlist[0], true, true, true); // open port
            scm.configureComPortData(handle, SerialComManager.DATABITS.DB_8, SerialComManager.STOPBITS.SB_1, SerialComManager.PARITY.P_NONE, SerialComManager.BAUDRATE.B57600, 0);
            scm.configureComPortControl(handle, SerialComManager.FLOWCONTROL.NONE, 'x', 'x', false, false);
            // Command "6" is followed by the 11-byte offset message; no reply is read.
            scm.writeString(handle, "6", 0);
            scm.writeBytes(handle, offsetmsg);
            Thread.sleep(200);
            scm.closeComPort(handle);
        }catch(SerialComException | InterruptedException ex){
            System.out.println(ex);
        }catch(IOException ex){
            System.out.println(ex);
            Logger.getLogger(MainWindowController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private void createOffsetMsg(){
        offsetmsg = new byte[11];
        System.out.println(Integer.parseInt(offsetTextField.getText()));
        int offsetAlt = Integer.parseInt(offsetTextField.getText());
        if (offsetAlt<0){
            offsetmsg[0]='-';
        }else{
            offsetmsg[0]='+';
        }
        int intalt;
        // Units come from bit 0 of byte 6, which Set units changes too. Feet are converted, e.g.
        // -100 ft becomes '-' with 30 as 0x00, 0x1E.
        if((main.getAltiData().get(6) & 1) ==0){
            intalt = (int) Math.round(Math.abs(offsetAlt) / 3.28084);
        }else{
            intalt = Math.abs(offsetAlt);
        }
        // Only the low 16 bits of the magnitude are sent, high byte first.
        offsetmsg[1] = (byte) (intalt>>8);
        offsetmsg[2] = (byte) intalt;
        
        // The hash covers the sign and magnitude, bytes 0–2, and its eight bytes are placed in
        // bytes 3–10 in the order longToBytes returns them.
        sipHash.initialize(main.testKey);
        for(int i=0;i<3;i++){
            sipHash.updateHash(offsetmsg[i]);
        }
        long hashResult = sipHash.finish();
        byte[] sipresult = SipHash_2_4.longToBytes(hashResult);
        offsetmsg[3] = sipresult[0];
        offsetmsg[4] = sipresult[1];
        offsetmsg[5] = sipresult[2];
        offsetmsg[6] = sipresult[3];
        offsetmsg[7] = sipresult[4];
        offsetmsg[8] = sipresult[5];
        offsetmsg[9] = sipresult[6];
        offsetmsg[10] = sipresult[7];
    }
    
    /*
    Copies main.getAltiData() into array msg, replacing the last 8 bytes 
    with the SipHash hash value of the preceding data.
    */
    private void createMsgWithHash(){
        // msg has the list's length; the last eight positions get the hash instead of the list's
        // values.
        msg = new byte[main.getAltiData().size()];

        sipHash.initialize(main.testKey);
        // Each Integer is narrowed to its low byte, e.g. 200 becomes 0xC8.
        for(int i=0;i<main.getAltiData().size()-8;i++){
            sipHash.updateHash(main.getAltiData().get(i).byteValue());
            msg[i] = main.getAltiData().get(i).byteValue();
        }
        long hashResult = sipHash.finish();
        byte[] sipresult = SipHash_2_4.longToBytes(hashResult);
        msg[main.getAltiData().size()-8] = sipresult[0];
        msg[main.getAltiData().size()-7] = sipresult[1];
        msg[main.getAltiData().size()-6] = sipresult[2];
        msg[main.getAltiData().size()-5] = sipresult[3];
        msg[main.getAltiData().size()-4] = sipresult[4];
        msg[main.getAltiData().size()-3] = sipresult[5];
        msg[main.getAltiData().size()-2] = sipresult[6];
        msg[main.getAltiData().size()-1] = sipresult[7];
        
    }
    
    /* 
    Updates main.getAltiData() so that it matches current alarm settings and other settings
    */
    private void updateAltiDataArray(){
        // Clears every alarm slot from index 9 up, plus the trailing hash positions, so deleted
        // alarms leave no stale enabled flags; bytes 0–8 are kept.
        for(int i=9;i<main.getAltiData().size();i++){
            main.getAltiData().set(i, 0);
        }
        // update beep on climb setting
        if(climbbeeps_chkbox.isSelected()){
            //climb bit = 0 if beep on climb
            configByte = main.getAltiData().get(6) & 0x01;
        }else{
            //climb bit = 1 if not beep on climb
            configByte = (main.getAltiData().get(6) & 0x01) | 0x02;
        }
        configByte |= (speedChoiceBox.getSelectionModel().getSelectedIndex()) << 2;
        main.getAltiData().set(6,configByte);
        
        //iterate through all alarms and update
        for(int i=0;i<main.getAlarmData().size();i++){
            // Alarm i, counted from 0, goes into slot i+1, so the first starts at index 9, the
            // layout setAltiParams reads.
            int j = (i+1)*7+2;
            double altMetres;            
            /* set alarm values in array
            if units are feet, convert altitude value to metres
            */
            if((configByte & 1 )==0){
                // Example: 1000 ft / 3.28084 = 304.8, rounded to 305 m and stored as 0x01, 0x31.
                altMetres = main.getAlarmData().get(i).getAlarmValue()/3.28084;
            }else{
                altMetres = main.getAlarmData().get(i).getAlarmValue();
            }
            int altibyte0 = ((int) Math.round(altMetres)>>> 8);
            int altibyte1 = ((int) Math.round(altMetres) & 0xFF);
            // Stored inverted, as setAltiParams expects when it reads the slot back.
            int altiVol = 255 - main.getAlarmData().get(i).getAlarmVolume();
            int altiTone = main.getAlarmData().get(i).getToneInt();
            // 2.5 s becomes 2500 ms, stored as 0x09, 0xC4; the cast drops any fraction of a
            // millisecond.
            double durationMillis = main.getAlarmData().get(i).getAlarmDuration()*1000;
            int durbyte0 = ((int) durationMillis >>> 8);
            int durbyte1 = ((int) durationMillis & 0xFF);

            main.getAltiData().set(j, altibyte0);
            main.getAltiData().set(j+1, altibyte1);
            main.getAltiData().set(j+2, altiTone);
            main.getAltiData().set(j+3, altiVol);
            // j+4 equals 7(i+1)+6, the byte setAltiParams tests to decide whether a slot holds an
            // alarm.
            main.getAltiData().set(j+4, 1);//alarm enabled
            main.getAltiData().set(j+5, durbyte0);
            main.getAltiData().set(j+6, durbyte1);
        }
    }
}

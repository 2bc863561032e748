/*
 * Lets the user switch the altimeter's altitude units between feet and metres, which are kept in
 * bit 0 of entry 6 of the main altimeter data list (0 for feet, 1 for metres). setMain must be
 * called before setAltiParams, because setAltiParams reads that entry through main to preselect
 * the current unit. On OK, handleOk writes the new bit and converts every alarm value to the new
 * unit. isOkClicked then reports true only if the units changed.
 */
package aon2;

import java.util.Objects;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.stage.Stage;

public class SetUnitsViewController {
    private Main main;
    private Stage stage;
    private boolean okClicked = false;
    @FXML
    private ChoiceBox unitsBox;
    @FXML
    ResourceBundle bundle;
    
    /**
     * Initializes the controller class.
     */
    @FXML
    public void initialize() {
    }
    
    /**
     * Gets instance of okClicked
     * @return boolean okClicked
     */
    public boolean isOkClicked() {
        return okClicked;
    }

    /**
     * Sets main and stage
     * @param main Main instance
     * @param stage Stage instance
     */
    public void setMain(Main main, Stage stage) {
        this.main = main;
        this.stage = stage;
    }
    
    /**
     * Sets parameters for units box
     * Depends on altimeter configuration byte bit 0
     * @param bundle Current string resource bundle
     */
    @FXML
    public void setAltiParams(ResourceBundle bundle) {
        ObservableList<String> unitsList = FXCollections.observableArrayList(
            bundle.getString("feetString.text"),
            bundle.getString("metresString.text")
        );
        // Masking with 1 can only give 0 or 1, so one of the two branches always sets the current
        // value.
        if ((main.getAltiData().get(6) & 1) == 0) {
            unitsBox.setValue(bundle.getString("feetString.text"));
        } else if ((main.getAltiData().get(6) & 1) == 1) {
            unitsBox.setValue(bundle.getString("metresString.text"));
        }
        // Feet is at index 0 and metres at index 1, so the selected index in handleOk is also the
        // new value of bit 0.
        unitsBox.setItems(unitsList);
    }
    
    /**
     * Closes form when Cancel button is clicked
     */
    @FXML 
    public void handleCancel() {
        stage.close();
    }
    
    /**
     * Takes action when Ok button is clicked
     */
    @FXML 
    public void handleOk() {
        Integer newValue = unitsBox.getSelectionModel().getSelectedIndex();
        // The selected index is autoboxed, so comparing it through Objects.equals checks whether
        // the chosen unit differs from bit 0. If the unit did not change, nothing is written.
        if (!Objects.equals(newValue, (main.getAltiData().get(6) & 1))) {
            // Only bit 1 is kept and every other bit is cleared before the new bit 0 is OR-ed in.
            // For example, 11 (binary 1011) with metres chosen becomes 2 | 1 = 3.
            int oldConfigByte = (main.getAltiData().get(6) & 2);
            int newConfigByte = (oldConfigByte | newValue);
            main.getAltiData().set(6, newConfigByte);
            if (newValue == 1) {
                for (Alarm alarm : main.getAlarmData()) {
                    int oldalt = alarm.getAlarmValue();
                    // Converts feet to metres with a factor of 3.28, rounded to the nearest whole
                    // number. For example, 1000 ft gives 304.88, which is stored as 305.
                    int newalt = (int) Math.round(oldalt / 3.28);
                    alarm.setAlarmValue(newalt);
                    System.out.println(alarm.getAlarmValue());
                }                
            } else if (newValue == 0) {
                for (Alarm alarm : main.getAlarmData()) {
                    int oldalt = alarm.getAlarmValue();
                    // Converts metres to feet. For example, 305 m gives 1000.4, which is stored as
                    // 1000.
                    int newalt = (int) Math.round(oldalt * 3.28);
                    alarm.setAlarmValue(newalt);
                    System.out.println(alarm.getAlarmValue());
                }                
            }
            
            okClicked = true;
        }
        stage.close();
    }
}

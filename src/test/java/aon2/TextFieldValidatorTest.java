/*
 * Feeds a text field through each validator one chunk at a time and checks which chunks were
 * refused. Each chunk is a change tested against the field's whole new text, and a refused one
 * leaves the text as it was.
 */
package aon2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.DecimalFormatSymbols;

import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TextFieldValidatorTest {

    @BeforeAll
    static void startToolkit() {
        AltimeterTest.startToolkit();
    }

    static String typed(TextFieldValidator validator, String... texts) {
        TextField field = new TextField();
        field.setTextFormatter(validator.getFormatter());
        for (String text : texts) {
            field.appendText(text);
        }
        return field.getText();
    }

    @Test
    void refusesWhatIsNoNumberOrTooLong() {
        TextFieldValidator integers = new TextFieldValidator(TextFieldValidator.ValidationModus.MAX_INTEGERS, 5);
        // With at most five digits, "-", a sixth digit "6", "a" and ".5" are all refused.
        assertEquals("12345", typed(integers, "123", "-", "45", "6", "a", ".5"));
        // The validator also takes the separator of the default format locale, as getInstance
        // does.
        char separator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        TextFieldValidator fraction = new TextFieldValidator(TextFieldValidator.ValidationModus.MAX_FRACTION_DIGITS, 2);
        // "x", a third fraction digit "5" and a second separator are refused, which leaves 12, the
        // separator, then 34.
        assertEquals("12" + separator + "34", typed(fraction, "12", "x", String.valueOf(separator), "34", "5", String.valueOf(separator)));
    }
}

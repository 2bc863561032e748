package aon2;

import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.regex.Pattern;

import javafx.scene.control.TextFormatter;

/**
 * Lets a text field take only numbers: at most a number of digits, or a number with at most a
 * number of digits after the user's decimal separator. Other text is refused.
 */
public class TextFieldValidator {

    public enum ValidationModus {
        MAX_INTEGERS, MAX_FRACTION_DIGITS
    }

    private final Pattern pattern;

    public TextFieldValidator(ValidationModus modus, int count) {
        if (modus == ValidationModus.MAX_INTEGERS) {
            pattern = Pattern.compile("\\d{0," + count + "}");
        } else {
            char separator = DecimalFormatSymbols.getInstance(Locale.getDefault(Locale.Category.FORMAT)).getDecimalSeparator();
            pattern = Pattern.compile("\\d*(" + Pattern.quote(String.valueOf(separator)) + "\\d{0," + count + "})?");
        }
    }

    public TextFormatter<Object> getFormatter() {
        return new TextFormatter<>(change -> pattern.matcher(change.getControlNewText()).matches() ? change : null);
    }
}

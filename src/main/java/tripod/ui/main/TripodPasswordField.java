package tripod.ui.main;

import javax.swing.JPasswordField;

/**
 * Password field with the same border as TripodTextField.
 */
public class TripodPasswordField extends JPasswordField {
    public TripodPasswordField () {
        setBorder (TripodTextField.BORDER);
    }
}

/*
 * Exposes a view's Swing component together with its bounded range model.
 */
package tripod.ui.content;

import java.awt.Component;

import javax.swing.BoundedRangeModel;

public interface ComponentView {
    public Component getComponent ();
    public BoundedRangeModel getBoundedRangeModel ();
}

package tripod.ui.main;

import java.util.EventObject;

/**
 * An event about the application context, published on the EventBus.
 */
public class TripodContextEvent extends EventObject {
    public TripodContextEvent (Object source) {
        super (source);
    }
}

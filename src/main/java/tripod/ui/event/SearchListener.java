/*
 * Listener interface told through searchPerformed when a SearchEvent occurs.
 */
package tripod.ui.event;

import java.util.EventListener;

public interface SearchListener extends EventListener {
  void searchPerformed (SearchEvent evt);
}

/*
 * A source-list entry bound to one Content. It mirrors that content's busy flag and count from
 * ContentChangeEvents on the EventBus. It loads the content at most once unless a reload is
 * forced.
 */
package tripod.ui.main;

import com.explodingpixels.macwidgets.SourceListItem;

import java.util.logging.Logger;

import javax.swing.Icon;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;

import tripod.ui.content.Content;
import tripod.ui.content.ContentChangeEvent;

public class ContentSourceListItem 
    extends SourceListItem 
    implements EventSubscriber<ContentChangeEvent> {
    static private final Logger logger = 
        Logger.getLogger(ContentSourceListItem.class.getName());

    private Content content;
    private boolean loaded = false;

    /**
     * Leaves content null and does not subscribe, so no change events reach this item.
     */
    protected ContentSourceListItem (String text, Icon icon) {
        super (text, icon);
    }

    public ContentSourceListItem (Content content) {
        super (content.getName(), content.getIcon());
        this.content = content;
        EventBus.subscribe(ContentChangeEvent.class, this);
    }

    /**
     * Events are matched by identity. A "busy" event drives the busy indicator, while "size" and
     * "newcount" both set the counter, so whichever arrives last wins.
     */
    public void onEvent (ContentChangeEvent e) {
        if (content != e.getContent()) 
            return;

        String prop = e.getName();
        if (prop.equals("busy")) {
            setBusy ((Boolean)e.getNewValue());
        }
        else if (prop.equals("size") || prop.equals("newcount")) {
            setCounterValue ((Integer)e.getNewValue());
        }
    }

    public Content getContent () { return content; }
    /**
     * With force true, content.load() runs even when already loaded; setLoaded(false) makes the
     * next plain load() run again.
     */
    public void load (boolean force) {
        if (!loaded || force) {
            content.load();
            loaded = true;
        }
    }
    public void load () { load (false); }
    public void reload () { load (true); }
    public void setLoaded (boolean loaded) { this.loaded = loaded; }
    public boolean isLoaded () { return loaded; }
}

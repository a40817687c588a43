package tripod.ui.content;

import ca.odell.glazedlists.EventList;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;

import tripod.core.Entity;
import tripod.ui.util.UIUtil;

/**
 * The record view of a content: one entity at a time, the content's current entity (or its first
 * one). Subclasses build the view in createView (or fill getContentPane) and draw an entity in
 * show. setMessage covers the view with a message while it is busy.
 */
public class RecordViewPanel extends JPanel 
    implements ComponentView, EventSubscriber<ContentChangeEvent> {
    private static final Logger logger = 
        Logger.getLogger(RecordViewPanel.class.getName());

    /**
     * A form of a record view, with helpers for its fields.
     */
    public abstract class UIRecordPanel<T> extends JPanel 
        implements UIRecord<T> {
        protected final Border BORDER = UIUtil.BORDER;

        public UIRecordPanel () {
        }

        public UIRecordPanel (LayoutManager layout) {
            super (layout);
        }

        public Component component () { return this; }
        public Component trailer () { return null; }

        /**
         * A read-only text field.
         */
        protected JTextField field () {
            JTextField tf = new JTextField ();
            tf.setEditable(false);
            tf.setBackground(Color.white);
            return tf;
        }

        /**
         * A read-only HTML pane whose links open in the browser.
         */
        protected JEditorPane createEP () {
            JEditorPane ep = new JEditorPane ();
            ep.setContentType("text/html");
            ep.setEditable(false);
            ep.setOpaque(false);
            ep.addHyperlinkListener(new HyperlinkListener () {
                    public void hyperlinkUpdate (HyperlinkEvent e) {
                        if (e.getEventType() 
                            == HyperlinkEvent.EventType.ACTIVATED
                            && e.getURL() != null)
                            launchBrowser (e.getURL().toString());
                    }
                });
            return ep;
        }

        protected JComponent createSimpleScrollPane (JEditorPane ep) {
            JScrollPane sp = new JScrollPane (ep);
            sp.setBorder(BORDER);
            sp.getViewport().setBackground(Color.white);
            return sp;
        }

        protected JComponent createSimpleScrollPane (String title, 
                                                     JEditorPane ep) {
            JComponent sp = createSimpleScrollPane (ep);
            sp.setBorder(BorderFactory.createTitledBorder(BORDER, title));
            return sp;
        }

        protected JSplitPane createSplitPane (int orientation) {
            JSplitPane split = new JSplitPane (orientation);
            split.setContinuousLayout(true);
            split.setBorder(BorderFactory.createEmptyBorder());
            split.setDividerSize(5);
            return split;
        }
    }

    private Content content;
    private JComponent view;
    private JLabel message = new JLabel ("", SwingConstants.CENTER);
    private int index = -1;
    private Entity current;

    public RecordViewPanel (Content content) {
        super (new CardLayout ());
        this.content = content;

        view = createView ();
        add (view, "view");
        JPanel mp = new JPanel (new BorderLayout ());
        mp.setBackground(Color.white);
        mp.add(message);
        add (mp, "message");
        setMessage (null);

        EventBus.subscribe(ContentChangeEvent.class, this);
    }

    /**
     * The view's own component; called from the constructor.
     */
    protected JComponent createView () {
        return new JPanel (new BorderLayout ());
    }

    public Container getContentPane () { return view; }
    public Content getContent () { return content; }
    public Component getComponent () { return this; }

    /**
     * None by default: the size slider is off for this view.
     */
    public BoundedRangeModel getBoundedRangeModel () { return null; }

    /**
     * The entities the view steps through.
     */
    protected EventList<Entity> getEntityList () {
        return content.getEntities();
    }

    /**
     * Shows the entity at this position of the entity list, or nothing when there is none.
     */
    public void updateView (int index) {
        EventList<Entity> list = getEntityList ();
        Entity e = null;
        list.getReadWriteLock().readLock().lock();
        try {
            if (index >= 0 && index < list.size())
                e = list.get(index);
        }
        finally {
            list.getReadWriteLock().readLock().unlock();
        }
        this.index = e != null ? index : -1;
        clear ();
        show (e);
    }

    public void next () {
        if (index + 1 < getEntityList().size())
            updateView (index + 1);
    }

    public void previous () {
        if (index > 0)
            updateView (index - 1);
    }

    public int getIndex () { return index; }

    protected void clear () {
        current = null;
    }

    /**
     * Records the entity shown; subclasses draw it.
     */
    protected void show (Entity e) {
        current = e;
    }

    /**
     * Covers the view with the message; null shows the view again.
     */
    public void setMessage (String mesg) {
        message.setText(mesg);
        ((CardLayout)getLayout()).show(this, mesg != null ? "message" : "view");
    }

    /**
     * Follows the content's current entity; when the shown entity leaves the list, shows the
     * first one.
     */
    public void onEvent (ContentChangeEvent e) {
        if (e.getContent() != content)
            return;

        String prop = e.getName();
        if (prop.equals("entity")) {
            Entity ent = (Entity)e.getNewValue();
            if (ent != null && ent != current) {
                int i = getEntityList().indexOf(ent);
                if (i >= 0)
                    updateView (i);
                else {
                    clear ();
                    show (ent);
                }
            }
        }
        else if (prop.equals("content")) {
            if (current == null || getEntityList().indexOf(current) < 0)
                updateView (0);
        }
    }

    static void launchBrowser (String url) {
        try {
            new BrowserLauncher ().openURLinBrowser(url);
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't launch external browser "+url, ex);
        }
    }
}

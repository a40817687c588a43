/*
 * Panel listing the curators of one Content as collapsible task panes, each holding an HTML card
 * with affiliation and URL. setContent sets the content and rebuilds the list. After that, a
 * "content" ContentChangeEvent for that same content rebuilds it again from content.getCurators().
 * Links in the cards open in the external browser via BrowserLauncher, and hovering over a link
 * shows its URL as a tooltip.
 */
package tripod.ui.main;

import edu.stanford.ejalbert.BrowserLauncher;

import java.awt.BorderLayout;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.jdesktop.swingx.JXTaskPane;
import org.jdesktop.swingx.JXTaskPaneContainer;

import tripod.core.Curation;
import tripod.ui.content.Content;
import tripod.ui.content.ContentChangeEvent;
import tripod.ui.util.UIUtil;

public class CuratorPane extends JPanel 
    implements EventSubscriber<ContentChangeEvent>,
               HyperlinkListener {
    private static final Logger logger = 
        Logger.getLogger(CuratorPane.class.getName());

    private JXTaskPaneContainer taskPane;
    private Content content;

    public CuratorPane () {
        setLayout (new BorderLayout ());
        taskPane = new JXTaskPaneContainer ();
        add (UIUtil.iTunesScrollPane(taskPane));
        EventBus.subscribe(ContentChangeEvent.class, this);
    }

    /**
     * Empties the container first, so a null array simply clears it.
     */
    public void setCurators (Curation.Curator[] curators) {
        taskPane.removeAll();   
        if (curators != null) {     
            for (Curation.Curator c : curators) {
                taskPane.add(createCuratorTaskPane (c));
            }
        }
    }

    /**
     * Only the "content" property of the current content rebuilds the list; other properties leave
     * it as is.
     */
    public void onEvent (ContentChangeEvent e) {
        if (e.getContent() != content)
            return;

        if (e.getName().equals("content")) 
            setCurators (content.getCurators());
    }

    public void clear () { taskPane.removeAll(); }
    /**
     * Does nothing when the same instance is set again; null clears the panes.
     */
    public void setContent (Content content) {
        if (this.content != content) {
            this.content = content;
            if (content != null) 
                setCurators (content.getCurators());
            else
                clear ();
        }
    }
    public Content getContent () { return content; }

    /**
     * Each pane starts collapsed. A blank or whitespace-only name is shown as "Anonymous Hero";
     * because the name is trimmed, getName() must not return null.
     */
    JXTaskPane createCuratorTaskPane (Curation.Curator curator) {
        JXTaskPane tp = new JXTaskPane ();
        tp.setOpaque(false);
        tp.setLayout(new BorderLayout ());
        tp.setScrollOnExpand(true);

        String name = curator.getName().trim();
        if (name.length() == 0)
            name = "Anonymous Hero";
        tp.setTitle(name);
        tp.setCollapsed(true);
        tp.setScrollOnExpand(true);
        
        StringBuilder sb = new StringBuilder 
            ("<html><body style=\"font: 10px 'Lucida Grande',Verdana, "
             +"Helvetica, Arial, Geneva, sans-serif; color: #333;\">");
        sb.append("<table>");

        // A missing affiliation or URL becomes an empty cell. A present URL is wrapped in an
        // anchor so the editor pane reports it to hyperlinkUpdate.
        String affl = curator.getAffiliation();
        sb.append("<tr valign=\"top\"><td align=\"right\"><b>Affiliation</b></td><td>"
                  +(affl != null ? affl : "")+"</td></tr>");

        String url = curator.getURL();
        sb.append("<td align=\"right\"><b>URL</b></td><td>"
                  +(url != null ? ("<a href=\""+url+"\">"+url+"</a>"): "")+"</td>");
        sb.append("</tr>");
        sb.append("</table>");

        // The pane is read-only, which JEditorPane needs for hyperlink events to fire. It is also
        // transparent so the task pane background shows.
        JEditorPane ep = new JEditorPane ();
        ep.setContentType("text/html");
        ep.setEditable(false);
        ep.setOpaque(false);
        ep.addHyperlinkListener(this);
        ep.setText(sb.toString());
        tp.add(ep);

        return tp;
    }

    /**
     * ACTIVATED opens the link in the system browser, logging and swallowing any launch failure.
     * ENTERED sets the tooltip on the source editor pane, or null when the link has no URL.
     */
    public void hyperlinkUpdate (HyperlinkEvent e) {
        URL url = e.getURL();
        
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            // malformed links have no URL
            if (url == null)
                return;
            logger.info("launching "+url.toString());
            try {
                BrowserLauncher launcher = new BrowserLauncher ();
                launcher.openURLinBrowser(url.toString());
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "Can't launch external browser "
                           +url, ex);
            }
        }
        else if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
            JComponent c = (JComponent)e.getSource();
            c.setToolTipText(url != null ? url.toString() : null);                
        }
    }
}

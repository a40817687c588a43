/*
 * Shows one compound as a Marvin structure pane beside an HTML table of its details, with a resize
 * weight of 0.5 so extra width is shared equally. show builds the table from rows that skip null
 * or empty values. Plain text is escaped, while the curator list is assembled as ready HTML. clear
 * empties both panes before the base clearing. The constructor shows the first entity straight
 * away when the content has any.
 */
package tripod.ui.content;

import java.awt.BorderLayout;
import java.awt.Color;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import chemaxon.marvin.beans.MViewPane;
import chemaxon.struc.Molecule;

import tripod.core.Compound;
import tripod.core.Curation;
import tripod.core.Entity;
import tripod.core.XRef;
import tripod.core.util.EntityUtils;
import tripod.ui.util.UIUtil;

/**
 * Record view of a compound: its structure beside its names, identifiers, properties, xrefs and
 * curations.
 */
public class CompoundRecordViewPanel extends RecordViewPanel {
    /**
     * Prefix of every HTML page written to the info pane.
     */
    static final String STYLE = "<body style=\"font: 10px 'Lucida Grande',"
        +"Verdana, Helvetica, Arial, Geneva, sans-serif; color: #333;\">";

    private MViewPane mview;
    private JEditorPane infoEP;

    public CompoundRecordViewPanel (CompoundContent content) {
        super (content);
        // Shows the first entry right away, but only when the list is not empty.
        if (!content.getEntities().isEmpty())
            updateView (0);
    }

    protected JComponent createView () {
        mview = new MViewPane ();
        mview.setBackground(Color.white);
        mview.setBorder(UIUtil.BORDER);

        infoEP = new JEditorPane ();
        infoEP.setContentType("text/html");
        infoEP.setEditable(false);
        JScrollPane sp = UIUtil.iTunesScrollPane(infoEP);
        
        JSplitPane split = new JSplitPane 
            (JSplitPane.HORIZONTAL_SPLIT, mview, sp);
        split.setContinuousLayout(true);
        split.setResizeWeight(.5);
        split.setBorder(null);

        JPanel pane = new JPanel (new BorderLayout ());
        pane.add(split);
        return pane;
    }

    /**
     * The curations shown for the compound.
     */
    protected Curation[] getCurations (Entity e) {
        return getContent().getCurations(e);
    }

    protected void clear () {
        // A null molecule empties slot 0 of the viewer.
        mview.setM(0, (Molecule)null);
        infoEP.setText(null);
        super.clear();
    }

    protected void show (Entity e) {
        // Base handling runs first; for a non-compound the method returns with both panes left as
        // they were.
        super.show(e);
        if (!(e instanceof Compound))
            return;

        Compound c = (Compound)e;
        EntityUtils.instrument(c);
        Object mol = c.getExtObj();
        // Only a Molecule ext object is drawn.
        if (mol instanceof Molecule)
            mview.setM(0, (Molecule)mol);

        StringBuilder sb = new StringBuilder (STYLE);
        sb.append("<table>");
        row (sb, "ID", c.getId());
        row (sb, "Name", c.getName());
        row (sb, "Synonyms", join (c.getSynonyms()));
        // CAS is read with an empty array as the default, so a missing field joins to "" and no
        // row appears.
        row (sb, "CAS", join (c.get(Compound.CAS, new Object[0])));
        row (sb, "Formula", c.getFormula());
        if (c.getMolWt() != null) {
            // Uses the default locale with at most three decimals, so 180.15588 shows as 180.156.
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(3);
            row (sb, "Mol. weight", nf.format(c.getMolWt()));
        }
        // A timestamp of zero or less counts as unknown and yields null, which omits the row.
        row (sb, "Updated", c.getLastUpdate() > 0 
             ? DateFormat.getDateInstance().format
             (new Date (c.getLastUpdate())) : null);

        StringBuilder xs = new StringBuilder ();
        for (XRef x : getContent().getXRefs(c)) {
            if (xs.length() > 0) xs.append(", ");
            xs.append(x.getName());
        }
        row (sb, "Collections", xs.toString());

        StringBuilder cs = new StringBuilder ();
        for (Curation cur : getCurations (c)) {
            if (cs.length() > 0) cs.append("<br>");
            Curation.Curator who = cur.getCurator();
            // Names are escaped here because the result goes through htmlRow, which adds no
            // escaping, and the <br> separators must survive.
            cs.append((who != null ? escape (String.valueOf(who.getName())) : "?")+" ("
                      +DateFormat.getDateInstance().format
                      (new Date (cur.getLastUpdate()))+")");
        }
        htmlRow (sb, "Curations", cs.toString());
        sb.append("</table>");
        infoEP.setText(sb.toString());
        infoEP.setCaretPosition(0);
    }

    /**
     * Null values add no row; other values are turned into text and escaped.
     */
    static void row (StringBuilder sb, String name, Object value) {
        if (value == null)
            return;
        htmlRow (sb, name, escape (value.toString()));
    }

    private static void htmlRow (StringBuilder sb, String name, String html) {
        // Empty strings add no row, so empty joins such as no xrefs or no curations simply drop
        // out.
        if (html == null || html.length() == 0)
            return;
        sb.append("<tr valign=\"top\"><td align=\"right\"><b>"+name
                  +"</b></td><td>"+html+"</td></tr>");
    }

    /**
     * Escapes the four characters that matter in HTML text and attributes; for example, A&B <x>
     * becomes A&amp;B &lt;x&gt;.
     */
    static String escape (String s) {
        StringBuilder sb = new StringBuilder (s.length());
        for (int i = 0; i < s.length(); ++i) {
            char ch = s.charAt(i);
            switch (ch) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Joins with "; ". A null element appears as "null", and an empty array gives "", which
     * htmlRow drops.
     */
    static String join (Object[] values) {
        StringBuilder sb = new StringBuilder ();
        for (Object v : values) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(v);
        }
        return sb.toString();
    }
}

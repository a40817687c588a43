/*
 * Keeps the table's row selection and the content's "selection" property in step, in both
 * directions. valueChanged sends each settled table selection to the content. onEvent, subscribed
 * on the shared event bus, picks out this content's "selection" changes and reselects the matching
 * rows. The selections field holds the last array passed either way, so an event carrying the
 * array this panel just sent is spotted by reference and ignored. stateChanged turns the range
 * model's value into the row height.
 */
package tripod.ui.content;

import ca.odell.glazedlists.EventList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;

import tripod.core.Entity;
import tripod.ui.base.EntityTable;
import tripod.ui.base.EntityTableModel;
import tripod.ui.util.UIUtil;

/**
 * The list view of a content: a table of its entities. The range model sets the row height. Row
 * selection becomes the content's selection (and its first row the content's entity); the
 * content's context menu opens on the table.
 */
public class ListViewPanel extends JPanel 
    implements ComponentView, ChangeListener, ListSelectionListener,
               EventSubscriber<ContentChangeEvent> {

    protected Content content;
    protected EntityTable table;
    protected BoundedRangeModel range;
    /**
     * Last selection array sent to or received from the content; onEvent compares against it by
     * reference, not by contents.
     */
    private Entity[] selections;

    public ListViewPanel (Content content) {
        super (new BorderLayout ());
        this.content = content;

        table = new EntityTable ();
        range = createBoundedRangeModel ();
        // The first height comes straight from the model; later changes go through stateChanged.
        table.setRowHeight(range.getValue());
        range.addChangeListener(this);
        table.getSelectionModel().addListSelectionListener(this);
        table.addMouseListener(new MouseAdapter () {
                public void mousePressed (MouseEvent e) { showPopup (e); }
                public void mouseReleased (MouseEvent e) { showPopup (e); }
            });
        add (UIUtil.iTunesScrollPane(table));

        // The bus delivers changes from every content, so onEvent first filters on its own
        // content.
        EventBus.subscribe(ContentChangeEvent.class, this);
    }

    protected BoundedRangeModel createBoundedRangeModel () {
        // Value 30, extent 0, range 20 to 200: rows start 30 pixels high, and the slider can set
        // them from 20 to 200.
        return new DefaultBoundedRangeModel (30, 0, 20, 200);
    }

    public EntityTable getTable () { return table; }
    public Content getContent () { return content; }

    public void setListSource (Class<? extends Entity> clazz, 
                               EventList<Entity> list) {
        table.setModel(new EntityTableModel (clazz, list));
    }

    public Component getComponent () { return this; }
    public BoundedRangeModel getBoundedRangeModel () { return range; }

    public void stateChanged (ChangeEvent e) {
        // Kept at 1 or more because JTable rejects row heights below 1.
        table.setRowHeight(Math.max(1, range.getValue()));
    }

    public void valueChanged (ListSelectionEvent e) {
        if (e.getValueIsAdjusting())
            return;

        Entity[] sel = table.getSelectedEntities();
        // An empty selection is skipped when the content already had none, so repeated clears send
        // nothing.
        if (sel.length == 0 && (selections == null || selections.length == 0))
            return;
        selections = sel;
        content.setSelections(sel);
        if (sel.length > 0)
            content.setEntity(sel[0]);
    }

    public void onEvent (ContentChangeEvent e) {
        if (e.getContent() != content 
            || !"selection".equals(e.getName())
            || e.getNewValue() == selections)
            return;

        Entity[] sel = (Entity[])e.getNewValue();
        selections = sel;
        // When the array has as many entities as the table has rows, selectAll is used and the
        // entities are not compared.
        if (sel != null && sel.length > 0 && sel.length == table.getRowCount())
            table.selectAll();
        else {
            // a part of the rows: select the rows of those entities, as one change
            List<Entity> part = Arrays.asList(sel != null ? sel : new Entity[0]);
            // While the adjusting flag is set, valueChanged returns early for each row added;
            // clearing the flag afterwards lets one settled change through.
            table.getSelectionModel().setValueIsAdjusting(true);
            table.clearSelection();
            for (int row = 0; row < table.getRowCount(); ++row)
                if (part.contains(((EntityTableModel)table.getModel())
                                  .getElementAt(table.convertRowIndexToModel(row))))
                    table.addRowSelectionInterval(row, row);
            table.getSelectionModel().setValueIsAdjusting(false);
        }
    }

    void showPopup (MouseEvent e) {
        JPopupMenu popup = content.getContextMenu();
        // Both press and release call this, because platforms differ in which of the two is the
        // popup trigger.
        if (!e.isPopupTrigger() || popup == null)
            return;
        
        int row = table.rowAtPoint(e.getPoint());
        // A right-click on an unselected row first selects only that row, so the menu acts on it;
        // a click inside the current selection keeps that selection.
        if (row >= 0 && !table.isRowSelected(row))
            table.setRowSelectionInterval(row, row);
        popup.show(table, e.getX(), e.getY());
    }
}

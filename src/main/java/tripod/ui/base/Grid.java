/*
 * Keeps a list of values, with every access synchronized on the list, and paints them as square
 * cells in row-major order. The number of columns is the width divided by cellSize, and never less
 * than 1. getCellBounds and getCellAt are the two directions of that same mapping, used by
 * painting, mouse handling and editor placement. At most one cell is selected (selected, -1 for
 * none). While a cell is being edited, editing holds its index and editorComponent sits as a child
 * over the cell. editorListener writes the edited value back and removes the component. As a
 * Scrollable, the grid follows the viewport width, so rows rewrap when it changes.
 */
package tripod.ui.base;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;

/**
 * Square cells laid out in rows that wrap with the width, each drawn by the cell renderer (e.g. a
 * structure). A click selects a cell, a double click opens the cell editor on it. An annotator adds
 * text under a cell and a badge in its corner; a highlighter colours its background.
 */
public class Grid extends JComponent implements Scrollable {
    /**
     * Colour of the selection outline; the selected cell's fill comes from
     * MolCellRenderer.SELECTION instead.
     */
    static final Color SELECTION = new Color (0x5d, 0x8d, 0xd6);
    static final Color BADGE = new Color (0x8c, 0x9a, 0xb4);
    /**
     * Pixels taken off each side of a cell, so neighbouring cells end up 4 pixels apart.
     */
    static final int GAP = 2;

    private final List<Object> values = new ArrayList<Object>();
    /**
     * Side of a cell in pixels; setCellSize keeps it at 10 or more.
     */
    private int cellSize = 100;
    private int selected = -1;
    private boolean useDefaultBackground = true;
    private MolCellRenderer renderer = new MolCellRenderer ();
    private MolCellEditor editor;
    private GridCellAnnotator annotator;
    private GridCellHighlighter highlighter;
    private CellRendererPane rendererPane = new CellRendererPane ();
    /**
     * Non-null only between editCell and removeEditor.
     */
    private Component editorComponent;
    /**
     * Index of the cell under edit, or -1; paintComponent skips that cell so only the editor shows
     * there.
     */
    private int editing = -1;

    private final CellEditorListener editorListener = new CellEditorListener () {
            public void editingStopped (ChangeEvent e) {
                // Writes back only if the index still names a cell, replacing that cell's value in
                // place; the editor is removed either way.
                if (editing >= 0 && editing < getCellCount ()) {
                    synchronized (values) {
                        values.set(editing, editor.getCellEditorValue());
                    }
                }
                removeEditor ();
            }
            public void editingCanceled (ChangeEvent e) {
                removeEditor ();
            }
        };

    public Grid () {
        // No layout manager, because editCell places the editor component with explicit bounds.
        setLayout (null);
        setOpaque (true);
        setBackground (Color.white);
        setFocusable (true);
        // The renderer pane must be a child of the grid to stamp renderer components onto it in
        // paintComponent.
        add (rendererPane);

        addMouseListener(new MouseAdapter () {
                public void mousePressed (MouseEvent e) {
                    requestFocusInWindow ();
                    int cell = getCellAt (e.getX(), e.getY());
                    // A press anywhere but the edited cell, including outside all cells where cell
                    // is -1, commits the edit through editingStopped before the selection changes.
                    if (editing >= 0 && cell != editing)
                        editor.stopCellEditing();
                    if (cell >= 0) {
                        setSelectedCell (cell);
                        // The first press of a double click has already selected the cell; the
                        // second opens the editor.
                        if (e.getClickCount() >= 2)
                            editCell (cell);
                    }
                }
            });
        addKeyListener(new KeyAdapter () {
                public void keyPressed (KeyEvent e) {
                    // Escape cancels only while editing, and reaches here only when the grid has
                    // focus, which a press requests.
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE && editing >= 0)
                        editor.cancelCellEditing();
                }
            });
    }

    public void setCellRenderer (MolCellRenderer renderer) {
        this.renderer = renderer;
        repaint ();
    }
    public MolCellRenderer getCellRenderer () { return renderer; }

    public void setCellEditor (MolCellEditor editor) {
        // The listener moves from the old editor to the new one, so only the current editor's stop
        // and cancel events reach the grid.
        if (this.editor != null)
            this.editor.removeCellEditorListener(editorListener);
        this.editor = editor;
        if (editor != null)
            editor.addCellEditorListener(editorListener);
    }
    public MolCellEditor getCellEditor () { return editor; }

    public void setCellAnnotator (GridCellAnnotator annotator) {
        this.annotator = annotator;
        repaint ();
    }

    public void setCellHighlighter (GridCellHighlighter highlighter) {
        this.highlighter = highlighter;
        repaint ();
    }

    public void setCellSize (int cellSize) {
        // E.g. setCellSize(4) gives 10. An open edit is cancelled because its bounds were laid out
        // for the old size.
        this.cellSize = Math.max(10, cellSize);
        if (editing >= 0)
            editor.cancelCellEditing();
        revalidate ();
        repaint ();
    }
    public int getCellSize () { return cellSize; }

    /**
     * With false, cells take the grid's own background; otherwise they are white.
     */
    public void setUseDefaultBackground (boolean useDefaultBackground) {
        this.useDefaultBackground = useDefaultBackground;
        repaint ();
    }
    public boolean isUseDefaultBackground () { return useDefaultBackground; }

    /**
     * Background of an unselected cell without highlight.
     */
    public Color getCellBackground () {
        return useDefaultBackground ? Color.white : getBackground ();
    }

    public void clear () {
        // Cancelling first keeps editing from pointing past the emptied list.
        if (editing >= 0)
            editor.cancelCellEditing();
        synchronized (values) {
            values.clear();
        }
        // Set directly, so unlike setSelectedCell no selection property change is fired.
        selected = -1;
        revalidate ();
        repaint ();
    }

    public void addValue (Object value) {
        synchronized (values) {
            // Values are only appended, so the indices of existing cells, selected and editing
            // stay valid.
            values.add(value);
        }
        revalidate ();
        repaint ();
    }

    public Object getValueAt (int cell) {
        synchronized (values) {
            // An index outside the list throws IndexOutOfBoundsException from the list.
            return values.get(cell);
        }
    }

    public int getCellCount () {
        synchronized (values) {
            return values.size();
        }
    }

    public Object getSelectedValue () {
        synchronized (values) {
            // Reads selected under the lock, and gives null when no cell is selected or the index
            // is past the list.
            return selected >= 0 && selected < values.size() 
                ? values.get(selected) : null;
        }
    }

    /**
     * Only one cell is selected at a time.
     */
    public void setCellSelected (int cell, boolean select) {
        // Deselecting a cell other than the selected one does nothing; e.g. with cell 3 selected,
        // setCellSelected(5, false) keeps 3.
        if (select)
            setSelectedCell (cell);
        else if (cell == selected)
            setSelectedCell (-1);
    }

    public boolean isCellSelected (int cell) { return cell == selected; }

    void setSelectedCell (int cell) {
        int old = selected;
        selected = cell;
        // The property change is an int pair, so no event goes out when the same cell is selected
        // again.
        firePropertyChange ("selection", old, cell);
        repaint ();
    }

    int getColumns () {
        // E.g. width 350 and cellSize 100 give 3 columns, with a 50-pixel strip left at the right.
        return Math.max(1, getWidth () / cellSize);
    }

    public Rectangle getCellBounds (int cell) {
        int cols = getColumns ();
        // E.g. cell 7 with 3 columns is column 1 of row 2, at (100, 200).
        return new Rectangle ((cell % cols)*cellSize, (cell / cols)*cellSize,
                              cellSize, cellSize);
    }

    /**
     * The cell at a point, or -1.
     */
    public int getCellAt (int x, int y) {
        int cols = getColumns ();
        int col = x / cellSize;
        // Integer division rounds -5/100 to 0, so negative coordinates need their own test; x in
        // the leftover right strip gives col == cols and is rejected.
        if (col >= cols || x < 0 || y < 0)
            return -1;
        // E.g. (250, 120) with 3 columns of 100 gives row 1, col 2: cell 5, or -1 when fewer cells
        // exist.
        int cell = (y / cellSize)*cols + col;
        return cell < getCellCount () ? cell : -1;
    }

    void editCell (int cell) {
        if (editor == null)
            return;
        // Set before the component is fetched and added, so the next paint already skips this
        // cell.
        editing = cell;
        editorComponent = editor.getGridCellEditorComponent
            (this, getValueAt (cell), true, cell);
        Rectangle r = getCellBounds (cell);
        // Uses the same inset as a painted cell, so the editor covers exactly the visible cell.
        r.grow(-GAP, -GAP);
        editorComponent.setBounds(r);
        add (editorComponent);
        // With the null layout the editor is not laid out by the grid, so it is validated here to
        // lay out its own children.
        editorComponent.validate();
        repaint ();
    }

    void removeEditor () {
        if (editorComponent != null)
            remove (editorComponent);
        editorComponent = null;
        editing = -1;
        // With editing back at -1, the next paint draws the cell itself again.
        repaint ();
    }

    /**
     * A change of width changes the number of rows, so the layout is redone.
     */
    public void setBounds (int x, int y, int width, int height) {
        // Compared before super.setBounds updates the width; only the width matters, since it
        // alone sets the column count.
        boolean changed = width != getWidth ();
        super.setBounds(x, y, width, height);
        if (changed)
            revalidate ();
    }

    public Dimension getPreferredSize () {
        int n = getCellCount ();
        // Before the first layout the width is 0, so up to 4 columns are assumed; e.g. 10 values
        // give 4 columns and 3 rows, 400 by 300. With no values the size is 0 by 0.
        int cols = getWidth () > 0 ? getColumns () : Math.max(1, Math.min(n, 4));
        int rows = (n + cols - 1)/cols;
        return new Dimension (Math.min(n, cols)*cellSize, rows*cellSize);
    }

    protected void paintComponent (Graphics g) {
        // Works on a copy so the antialiasing hint does not leak into later painting; the copy is
        // disposed at the end.
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(getCellBackground ());
        // Fills the whole area, including the leftover right strip and the space below the last
        // row.
        g2.fillRect(0, 0, getWidth (), getHeight ());

        Rectangle clip = g2.getClipBounds();
        // A null clip means nothing is clipped, so every cell is tested against the full area.
        if (clip == null)
            clip = new Rectangle (0, 0, getWidth (), getHeight ());
        
        FontMetrics fm = g2.getFontMetrics();
        Object[] cells;
        synchronized (values) {
            // A snapshot, so the renderer and annotator are called without holding the lock, over
            // a list that cannot change mid-paint.
            cells = values.toArray();
        }
        for (int i = 0; i < cells.length; ++i) {
            Rectangle r = getCellBounds (i);
            // Cells outside the repaint area are skipped, as is the edited cell, which the editor
            // component covers.
            if (!r.intersects(clip) || i == editing)
                continue;
            r.grow(-GAP, -GAP);

            Object value = cells[i];
            boolean sel = i == selected;
            String note = annotator != null 
                ? annotator.getGridCellAnnotation(this, value, i) : null;
            String badge = annotator != null 
                ? annotator.getGridCellBadgeAnnotation(this, value, i) : null;
            
            Rectangle cr = new Rectangle (r);
            // The note keeps a strip one font height plus 2 pixels tall; e.g. with a 15-pixel
            // font, the renderer area loses 17 pixels.
            if (note != null) // the annotation gets its own strip at the bottom
                cr.height -= fm.getHeight() + 2;
            
            Color color = highlighter != null 
                ? highlighter.getCellColor(this, value, i) : null;
            // Selection fill wins over the highlight colour; when not selected, the highlight
            // colour also becomes the renderer component's background.
            Color fill = sel ? MolCellRenderer.SELECTION : color;
            if (fill != null) {
                g2.setColor(fill);
                g2.fillRect(r.x, r.y, r.width, r.height);
            }
            // Small cells can leave no room after the note strip, e.g. cellSize 10 leaves 6
            // pixels; the renderer is then skipped.
            if (renderer != null && cr.height > 0) {
                Component c = renderer.getGridCellRendererComponent
                    (this, value, sel, i);
                if (color != null && !sel)
                    c.setBackground(color);
                // The final true makes the pane validate the renderer component before painting it
                // at the cell's size.
                rendererPane.paintComponent(g2, c, this, cr.x, cr.y, 
                                            cr.width, cr.height, true);
            }
            
            if (note != null) {
                g2.setColor(Color.darkGray);
                int tw = fm.stringWidth(note);
                // Centred, but never left of the cell when the note is wider than it; the baseline
                // sits 1 pixel above the descent.
                g2.drawString(note, r.x + Math.max(0, (r.width - tw)/2),
                              r.y + r.height - fm.getDescent() - 1);
            }
            if (badge != null) {
                // The badge is the text width plus 8 pixels wide and sits 2 pixels in from the
                // top-right corner, so its text starts 4 pixels inside the pill.
                int tw = fm.stringWidth(badge) + 8, th = fm.getHeight();
                g2.setColor(BADGE);
                g2.fillRoundRect(r.x + r.width - tw - 2, r.y + 2, 
                                 tw, th, th, th);
                g2.setColor(Color.white);
                g2.drawString(badge, r.x + r.width - tw + 2, 
                              r.y + 2 + fm.getAscent());
            }

            if (sel) {
                g2.setColor(SELECTION);
                // Drawn last, so the outline stays on top of the renderer output and the badge.
                g2.drawRoundRect(r.x, r.y, r.width-1, r.height-1, 8, 8);
            }
        }
        g2.dispose();
    }

    // Scrollable
    public Dimension getPreferredScrollableViewportSize () {
        return getPreferredSize ();
    }
    public int getScrollableUnitIncrement (Rectangle visible, 
                                           int orientation, int direction) {
        // A quarter of a cell per arrow step, never below 1 pixel.
        return Math.max(1, cellSize/4);
    }
    public int getScrollableBlockIncrement (Rectangle visible, 
                                            int orientation, int direction) {
        // Vertical paging keeps one row of overlap but moves at least one cell; e.g. a visible
        // height of 450 with cells of 100 scrolls 350.
        return orientation == SwingConstants.VERTICAL 
            ? Math.max(cellSize, visible.height - cellSize) : cellSize;
    }
    /**
     * Following the viewport width rules out horizontal scrolling and lets getColumns rewrap the
     * rows on resize.
     */
    public boolean getScrollableTracksViewportWidth () { return true; }
    public boolean getScrollableTracksViewportHeight () {
        // When the cells need less height than the parent, the grid stretches to fill it, so the
        // background and clicks cover the whole view.
        return getParent () != null 
            && getParent().getHeight() > getPreferredSize().height;
    }
}

/*
 * Shows a row of rounded toggle buttons, one labelled All plus one per XRef, and reports clicks on
 * them as property change events. Each XRef button keeps its XRef under the client property
 * ".xref", and the xrefs map indexes the same objects by id; add, setXRefs, remove and clear keep
 * the map and the buttons in step. actionPerformed allows a single selection unless Ctrl is held,
 * and fires "XRef" or "XRefAll" through a private PropertyChangeSupport that the listener
 * overrides also use.
 */
package tripod.ui.content;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

import tripod.core.XRef;
import tripod.ui.util.ColorUtil;

public class XRefPanel extends JPanel implements XRefModel, ActionListener {
    private static final int BORDER_WIDTH = 1;
    private static final int TOP_AND_BOTTOM_MARGIN = 2;
    private static final int LEFT_AND_RIGHT_MARGIN = 13;
    private static final float FONT_SIZE = 11f;
    
    private static final Color BACKGROUND = Color.white;
    private static final Color FOREGROUND = ColorUtil.ForegroundXRef;
    private static final Color TOP_COLOR = new Color (0xbbbbbb);
    private static final Color BOTTOM_COLOR = new Color (0x969696);
    
    /**
     * A new instance is installed on each button, so active belongs to one button. paint sets
     * active before super.paint, which draws the label through paintText in the same pass, so the
     * text colour follows the state just computed.
     */
    static class XRefButtonUI extends BasicButtonUI {
        boolean active;
        RoundRectangle2D rect = new RoundRectangle2D.Double ();
        
        protected void installDefaults (AbstractButton b) {
            super.installDefaults(b);

            b.setOpaque(false);            
            b.setHorizontalTextPosition(SwingConstants.CENTER);
            // The next call replaces this border, so the effective insets are 2 top, 13 left, 1
            // bottom and 13 right.
            b.setBorder(BorderFactory.createEmptyBorder
                        (BORDER_WIDTH, BORDER_WIDTH,
                         BORDER_WIDTH, BORDER_WIDTH));
            b.setBorder(BorderFactory.createEmptyBorder
                        (TOP_AND_BOTTOM_MARGIN, LEFT_AND_RIGHT_MARGIN,
                         BORDER_WIDTH, LEFT_AND_RIGHT_MARGIN));

            Font font = UIManager.getFont ("Button.font");
            b.setFont(font.deriveFont(Font.BOLD, FONT_SIZE));
            b.setForeground(FOREGROUND);
        }
        
        public void paint (Graphics g, JComponent c) {
            AbstractButton btn = (AbstractButton)c;
            Graphics2D g2 = (Graphics2D)g;
            btn.getForeground();
            
            // Disabled buttons are painted at half opacity, and the composite stays on g2 for the
            // rest of this paint, text included.
            if (!c.isEnabled()) {
                g2.setComposite(AlphaComposite.getInstance
                                (AlphaComposite.SRC_OVER, 0.5f));
            }
            
            g2.setRenderingHint
                (RenderingHints.KEY_ANTIALIASING, 
                 RenderingHints.VALUE_ANTIALIAS_ON);

            ButtonModel model = btn.getModel();
            active = model.isPressed() ||  model.isRollover()
                || model.isSelected();
            
            if (active) {
                // The fill is inset by BORDER_WIDTH on each side. For example, a 60 by 24 button
                // gives a 58 by 22 pill starting at (1,1), with arc 22.
                int width = c.getWidth() - BORDER_WIDTH*2;
                int height = c.getHeight() - BORDER_WIDTH*2;
                int arc = getRoundedDiameter (height);
                rect.setRoundRect(BORDER_WIDTH, BORDER_WIDTH, 
                                  width, height, arc, arc);
                
                // Vertical gradient from TOP_COLOR at y=1 to BOTTOM_COLOR at y=height, so the
                // colour changes only from top to bottom.
                GradientPaint paint = new GradientPaint
                    (0, BORDER_WIDTH, TOP_COLOR, 0, height, BOTTOM_COLOR);
                g2.setPaint(paint);
                g2.fill(rect);
                
                // The outline is one pixel narrower and shorter than the fill, so the stroked edge
                // stays within the component.
                rect.setRoundRect(BORDER_WIDTH, BORDER_WIDTH,
                                  width-BORDER_WIDTH,
                                  height-BORDER_WIDTH, arc, arc);
                g2.setColor(ColorUtil.DarkShadow);
                g2.draw(rect);
            }
            super.paint(g, c);
        }
        
        /**
         * Rounds 98% of the height to the nearest integer, then drops it to an even value. For 23:
         * 22.54+0.5 truncates to 23, which becomes 22. For 18 the result stays 18.
         */
        private int getRoundedDiameter(int controlHeight) {
            int roundedDiameter = (int) ((controlHeight * 0.98) + 0.5);
            return roundedDiameter - (roundedDiameter % 2);
        }
        
        protected void paintText (Graphics g, AbstractButton button,
                                  Rectangle textRect, String text) {
            FontMetrics fontMetrics = g.getFontMetrics(button.getFont());
            int mnemonicIndex = button.getDisplayedMnemonicIndex();
            
            // White text on the gradient while active, otherwise the button's own foreground. The
            // mnemonic character is underlined, and both coordinates add getTextShiftOffset().
            g.setColor(active ? Color.white : button.getForeground());
            BasicGraphicsUtils.drawStringUnderlineCharAt
                (g, text, mnemonicIndex,
                 textRect.x + getTextShiftOffset(),
                 textRect.y + fontMetrics.getAscent()
                 + getTextShiftOffset());
        }
    }

    /**
     * Listeners registered through this panel's add and remove overrides live here, not in the
     * component's own Swing listener list.
     */
    private PropertyChangeSupport pcs = new PropertyChangeSupport (this);    
    private JPanel xpane;
    private AbstractButton allBtn;
    /**
     * Keyed by XRef id. ConcurrentHashMap rejects null keys and values, so add throws for an XRef
     * whose id is null.
     */
    private Map<String, XRef> xrefs = new ConcurrentHashMap<String, XRef>();
    
    public XRefPanel () {
        init ();
    }
    
    public void addPropertyChangeListener (PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void addPropertyChangeListener (String prop,
                                           PropertyChangeListener l) {
        pcs.addPropertyChangeListener(prop, l);
    }

    public void removePropertyChangeListener (PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    public void removePropertyChangeListener
        (String prop, PropertyChangeListener l) {
        pcs.removePropertyChangeListener(prop, l);
    }
    
    protected void init () {
        setLayout(new BorderLayout ());
        setBorder(null);
      
        xpane = new JPanel (new FlowLayout (FlowLayout.LEADING));
        // A width of -1 with a height of 30 fixes only the strip's preferred height; buttons flow
        // from the leading edge.
        xpane.setPreferredSize(new Dimension (-1, 30));
        xpane.setOpaque(true);
        xpane.setBackground(BACKGROUND);
        add (xpane);
        
        // The All button carries no ".xref" property and starts selected.
        allBtn = createXRef ("All");
        allBtn.setSelected(true);
        xpane.add(allBtn);
    }
    
    protected AbstractButton createXRef (String name) {
        // Rollover must be enabled for hovering to count as active when the button UI paints.
        JToggleButton btn = new JToggleButton (name);
        btn.setUI(new XRefButtonUI ());
        btn.addActionListener(this);
        btn.setRolloverEnabled(true);
        return btn;
    }
    
    protected AbstractButton createXRef (XRef xref) {
        AbstractButton ab = createXRef (xref.getName());
        // actionPerformed, remove and getSelectedXRefs find a button's XRef through this key;
        // buttons made from a plain string lack it.
        ab.putClientProperty(".xref", xref);     
        return ab;
    }
    
    public void add (XRef xref) {
        // Duplicates are found with equals over the map values, so a second equal XRef adds
        // neither a button nor an entry.
        if (!xrefs.containsValue(xref)) {
            xpane.add(createXRef (xref));
            xrefs.put(xref.getId(), xref);
            revalidate();
        }
    }
    
    /**
     * Tabs added this way have no XRef, so clicking one takes the same branch as All in
     * actionPerformed and fires "XRefAll".
     */
    public void add (String tab) {
        xpane.add(createXRef (tab));
        revalidate();
    }

    /**
     * Example: with A and B shown, setXRefs(B, C, C) reduces the argument to [B, C], removes A,
     * keeps B's button and appends C, so the buttons end as All, B, C.
     */
    public void setXRefs (XRef... xrefs) {
        List<XRef> newrefs = new ArrayList<XRef>();
        for (XRef x : xrefs) {
            if (newrefs.indexOf(x) < 0)
                newrefs.add(x);
        }
        
        List<XRef> remove = new ArrayList<XRef>();
        // XRefs already present are taken out of newrefs so they are not added twice. Only those
        // missing from the argument are removed, with their buttons.
        for (XRef x : this.xrefs.values()) {
            if (!newrefs.contains(x))
                remove.add(x);
            else newrefs.remove(x);
        }

        remove (remove.toArray(new XRef[0]));
        
        for (XRef x : newrefs) {
            add (x);
        }
    }

    public XRef getXRef (String id) { return this.xrefs.get(id); }
    
    public void actionPerformed (ActionEvent e) {
        AbstractButton ab = (AbstractButton)e.getSource();
        XRef xref = (XRef)ab.getClientProperty(".xref");

        if (xref != null) {
            if (allBtn.isSelected()) {
                allBtn.setSelected(false);
            }
            // Without Ctrl, a newly selected XRef becomes the only selected button; with Ctrl,
            // other selections are kept. Deselecting never changes other buttons.
            if (ab.isSelected() 
                && (ActionEvent.CTRL_MASK 
                    & e.getModifiers()) == 0) {
                // not a multi-selection
                for (Component c : xpane.getComponents()) {
                    if (c != ab)
                        ((AbstractButton)c).setSelected(false);
                }
            }
            // The old value is the XRef and the new value a Boolean. PropertyChangeSupport skips
            // an event only when both values are non-null and equal, so every click is reported.
            firePropertyChange ("XRef", xref, ab.isSelected());
        }
        else {
            // Any button without an XRef clears all other buttons, XRef buttons and All alike, and
            // the null old value below means the event is always delivered.
            for (Component c : xpane.getComponents()) {
                if (c != ab)
                    ((AbstractButton)c).setSelected(false);
            }
            firePropertyChange ("XRefAll", null, ab.isSelected());
        }
    }

    protected void firePropertyChange (String prop,
                                       Object oldValue, Object newValue) {
        // The JPanel constructor runs before pcs is initialised and may call this override, so pcs
        // can be null at that point.
        if (pcs != null)
            pcs.firePropertyChange(prop, oldValue, newValue);
    }

    public boolean isAllSelected () { return allBtn.isSelected(); }    

    public void setAllVisible (boolean visible) {
        // Hiding All leaves its selection state as it was, so isAllSelected can still return true.
        allBtn.setVisible(visible);
        revalidate();
    }
    
    /**
     * remove all but "All"
     */
    public void clear () {
        // Only All is kept, and its selection state is left unchanged.
        ArrayList<Component> remove = new ArrayList<Component>();
        for (Component c : xpane.getComponents()) {
            if (c != allBtn)
                remove.add(c);
        }
        for (Component c : remove)
            xpane.remove(c);
        
        xrefs.clear();
        revalidate();
    }

    public void remove (XRef... xrefs) {
        ArrayList<Component> remove = new ArrayList<Component>();
        for (XRef x : xrefs) {
            Component[] comps = xpane.getComponents();
            for (Component c : comps) {
                // Every child of xpane is expected to be a button made by createXRef; any other
                // component would make this cast throw.
                AbstractButton ab = (AbstractButton)c;
                // Buttons are matched with equals() against their XRef, as add compares.
                if (x.equals(ab.getClientProperty(".xref")))
                    remove.add(c);
            }
            // The map entry is dropped by id even when no button matched.
            this.xrefs.remove(x.getId());
        }
        
        for (Component c : remove)
            xpane.remove(c);
        revalidate();
    }

    /**
     * Returned in button order. All and string tabs are skipped because they carry no XRef.
     */
    public XRef[] getSelectedXRefs () {
        Component[] comps = xpane.getComponents();
        ArrayList<XRef> xrefs = new ArrayList<XRef>();
        for (Component c : comps) {
            AbstractButton ab = (AbstractButton)c;
            if (ab.isSelected()) {
                XRef xf = (XRef)ab.getClientProperty(".xref");
                if (xf != null)
                    xrefs.add(xf);
            }
        }
        return xrefs.toArray(new XRef[0]);
    }

    public XRef[] getXRefs () {
        // The order follows ConcurrentHashMap iteration, not the order of the buttons.
        return xrefs.values().toArray(new XRef[0]);
    }
    
    public static void main (String[] argv) throws Exception {
        EventQueue.invokeLater(new Runnable () {
            public void run () {
                XRefPanel xp = new XRefPanel ();
                JFrame f = new JFrame ("XRefPane test");
                f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                f.getContentPane().add(xp);
                f.setSize(400, 400);
                // pack() runs after setSize, so the frame ends at its preferred size rather than
                // 400 by 400.
                f.pack();
                f.setVisible(true);
            }
        });
    }
}

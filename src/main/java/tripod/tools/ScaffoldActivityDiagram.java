/*
 * Builds and shows a scaffold hierarchy for a set of compounds. Each compound read by LoadData is
 * cut into frameworks by MolecularFramework, and frameworks with the same hash key are pooled into
 * a FragmentGroup. buildDiagram prunes those groups, keeps the largest substructure-connected set
 * and turns it into a prefuse Graph, in which scaffold nodes link to their member compounds and to
 * each other. NetworkView draws the graph as a radial tree and colors member edges by the numeric
 * property held in the static ACTIVITY, which the combo box in NetworkViewPane sets. AddScaffold
 * inserts a sketched scaffold from a background worker and then reloads the view, while
 * StructureSearchTupleSet marks the nodes whose compound matches a query.
 */
package tripod.tools;

import chemaxon.formats.MolImporter;
import chemaxon.marvin.MolPrinter;
import chemaxon.marvin.beans.MSketchPane;
import chemaxon.sss.search.MolSearch;
import chemaxon.struc.DPoint3;
import chemaxon.struc.MolAtom;
import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import gov.nih.ncgc.descriptor.MolecularFramework;
import gov.nih.ncgc.util.MolStandardizer;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jnlp.FileContents;
import javax.jnlp.FileOpenService;
import javax.jnlp.ServiceManager;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdesktop.swingworker.SwingWorker;

import prefuse.Constants;
import prefuse.Display;
import prefuse.Visualization;
import prefuse.action.Action;
import prefuse.action.ActionList;
import prefuse.action.GroupAction;
import prefuse.action.RepaintAction;
import prefuse.action.animate.ColorAnimator;
import prefuse.action.animate.PolarLocationAnimator;
import prefuse.action.animate.QualityControlAnimator;
import prefuse.action.animate.VisibilityAnimator;
import prefuse.action.assignment.ColorAction;
import prefuse.action.assignment.FontAction;
import prefuse.action.assignment.StrokeAction;
import prefuse.action.layout.CollapsedSubtreeLayout;
import prefuse.action.layout.graph.RadialTreeLayout;
import prefuse.activity.SlowInSlowOutPacer;
import prefuse.controls.ControlAdapter;
import prefuse.controls.DragControl;
import prefuse.controls.FocusControl;
import prefuse.controls.HoverActionControl;
import prefuse.controls.NeighborHighlightControl;
import prefuse.controls.PanControl;
import prefuse.controls.ToolTipControl;
import prefuse.controls.WheelZoomControl;
import prefuse.controls.ZoomControl;
import prefuse.controls.ZoomToFitControl;
import prefuse.data.Edge;
import prefuse.data.Graph;
import prefuse.data.Node;
import prefuse.data.Tuple;
import prefuse.data.event.TupleSetListener;
import prefuse.data.tuple.DefaultTupleSet;
import prefuse.data.tuple.TupleSet;
import prefuse.render.AbstractShapeRenderer;
import prefuse.render.DefaultRendererFactory;
import prefuse.render.EdgeRenderer;
import prefuse.util.ColorLib;
import prefuse.util.FontLib;
import prefuse.util.GraphicsLib;
import prefuse.util.display.DisplayLib;
import prefuse.util.ui.JCustomTooltip;
import prefuse.util.ui.JRangeSlider;
import prefuse.util.ui.UILib;
import prefuse.visual.EdgeItem;
import prefuse.visual.NodeItem;
import prefuse.visual.VisualGraph;
import prefuse.visual.VisualItem;
import prefuse.visual.expression.InGroupPredicate;
import prefuse.visual.sort.TreeDepthItemSorter;

/**
 * Holds the state of one load: fragment groups keyed by hash key, numeric or string property
 * ranges keyed by name, and every compound read. add fills this state and buildDiagram reads it.
 * LoadData makes a fresh instance for each load.
 */
public class ScaffoldActivityDiagram {
    private static final Logger logger = Logger.getLogger
	(ScaffoldActivityDiagram.class.getName());

    /**
     * Set true only by JnlpLaunch.main. It makes the Load menu use the JNLP file-open service
     * instead of a JFileChooser.
     */
    static boolean JNLP = false;
    /**
     * Offset added by ActivityRange.scale and removed by value. Scaled values therefore run from
     * MIN at the range minimum to MIN+1 at the maximum.
     */
    static final double MIN = 0.;

    /**
     * One scaffold together with every compound it was found in. The natural order puts groups
     * with more members first, then larger scaffolds, then SMILES in ascending order. Equality and
     * hashing use hashKey only.
     */
    static class FragmentGroup implements Comparable<FragmentGroup> {
	String hashKey;
	String smiles;
	Molecule frag, _frag; // non-anchored fragment and the anchored frag
	/**
	 * Fingerprint of the anchored fragment, made with the same generateFingerprintInInts
	 * parameters as the compound fingerprints so the two can be compared bit by bit. It stays null
	 * if the constructor's try block fails.
	 */
	int[] fp;	
	/**
	 * Anchored copies of this fragment, one per addMember call. Each copy carries its compound
	 * under the property ref and that compound's fingerprint under fp.
	 */
	List<Molecule> members = new ArrayList<Molecule>();

	/**
	 * _frag keeps the input's atoms and coordinates with every atom map set to 0, so it can act as
	 * a plain search query or target. frag is rebuilt from the SMILES string and given fresh 2D
	 * coordinates for display. If parsing throws, frag and fp stay null and the error is only
	 * logged.
	 */
	FragmentGroup (String hashKey, Molecule frag) {
	    _frag = frag.cloneMolecule();
	    // isQuery becomes true as soon as any atom is a query atom.
	    boolean isQuery = false;
	    for (MolAtom a : _frag.getAtomArray()) {
		a.setAtomMap(0);
		isQuery = isQuery || a.isQuery();
	    }
	    
	    this.hashKey = hashKey;
	    // Canonical SMILES can't carry query atoms, so a query fragment is written as CXSMARTS
	    // instead and parsed back as a query.
	    smiles = isQuery ? frag.toFormat("cxsmarts:u")
		: MolStandardizer.canonicalSMILES(frag);
	    try {
		MolHandler mh = new MolHandler (smiles, isQuery);
		this.frag = mh.getMolecule();
		this.frag.clean(2, null); // clean 2D
		
		// The fingerprint is taken from the aromatic form because compound fingerprints in
		// addMember are also taken after aromatizing, so screening compares like with like.
		_frag.aromatize();
		mh.setMolecule(_frag);
		fp = mh.generateFingerprintInInts(16, 2, 6);
	    }
	    catch (Exception ex) {
		logger.log(Level.SEVERE, "Bogus fragment: "+smiles, ex);
	    }
	}

	public String getHashKey () { return hashKey; }
	public String getSmiles () { return smiles; }
	public Molecule getFragment () { return frag; }
	public int[] getFp () { return fp; }
	public int size () { return frag.getAtomCount(); }
	public int getMemberCount () { return members.size(); }
	/**
	 * Anchors f onto ref. An atom of f whose atom map is k > 0 takes the coordinates of atom k-1
	 * of ref, so the fragment is drawn in the compound's own layout; for example, map 3 reads
	 * coords[2]. An atom with map 0 keeps its own position and is only logged. A null ref is
	 * rejected before anything is changed.
	 */
	public void addMember (Molecule f, Molecule ref) {
	    if (ref == null)
	    	throw new IllegalArgumentException 
		    ("Reference molecule can't be null");

	    f.setPropertyObject("ref", ref);
	    
	    // f gets 2D coordinates first so that atoms without a mapping still have a position after
	    // the transfer.
	    if (f.getDim() < 2) {
		f.clean(2, null);
	    }
	    
	    // transfer coordinates from reference structure
	    DPoint3[] coords = ref.getPoints();
	    for (MolAtom a : f.getAtomArray()) {
		int i = a.getAtomMap()-1;
		if (i < 0) {
		    logger.log(Level.SEVERE, "Atom "+(f.indexOf(a)+1)
			       +" of fragment "+f.toFormat("smiles:q")
			       +" has no mapping!");
		}
		else {
		    DPoint3 pt = coords[i];
		    a.setXYZ(pt.x, pt.y, pt.z);
		}
	    }

	    // The compound's fingerprint is computed only once and cached on ref under fp. A second
	    // fragment cut from the same compound reuses that same array.
	    int[] fp = (int[])ref.getPropertyObject("fp");
	    if (fp == null) {
		MolHandler mh = new MolHandler (ref);
		// ref is aromatized only for the fingerprint and dearomatized right after, so its drawn
		// form stays as loaded.
		ref.aromatize();
		fp = mh.generateFingerprintInInts(16, 2, 6);
		ref.dearomatize();
		ref.setPropertyObject("fp", fp);
	    }
	    f.setPropertyObject("fp", fp);
	    
	    members.add(f);	
	}

	public List<Molecule> getMembers () { return members; }
	/**
	 * Orders members by decreasing Tanimoto similarity between each member's compound fingerprint
	 * and that of the member with the most atoms (the first such member when tied). That member
	 * therefore leads and its nearest analogues follow. Equal similarities keep their previous
	 * order because Collections.sort is stable. An empty group is left as it is.
	 */
	public void sortMembers () {
	    if (getMemberCount() == 0)
		return;
	    
	    // find anchor
	    Molecule anchor  = null;
	    for (Molecule m : getMembers ()) {
		if (anchor == null || m.getAtomCount() > anchor.getAtomCount())
		    anchor = m;
	    }
	    
	    final int[] ref = (int[])anchor.getPropertyObject("fp");
	    Collections.sort(getMembers(), new Comparator<Molecule>() {
		    public int compare (Molecule m1, Molecule m2) {
			double t1 = tanimoto (ref, (int[])m1.getPropertyObject("fp"));
			double t2 = tanimoto (ref, (int[])m2.getPropertyObject("fp"));
			if (t2 < t1)
			    return -1;
			if (t2 > t1)
			    return 1;
			return 0;
		    }
		});
	}
	
	/**
	 * Tests whether fg's scaffold is contained in this group's scaffold. A bit set in fg.fp but
	 * not in fp rules the match out. For example, the word 0b1010 against fg's 0b0110 fails, since
	 * 0b1010 & 0b0110 is 0b0010, not 0b0110. Only groups that pass this screen run a full
	 * MolSearch, with fg._frag as query and this _frag as target. A search error counts as no
	 * match.
	 */
	public boolean isSubstructure (FragmentGroup fg) {
	    for (int i = 0; i < fp.length; ++i) {
		if ((fp[i] & fg.fp[i]) != fg.fp[i])
		    return false;
	    }
		
	    MolSearch ms = new MolSearch ();
	    ms.setQuery(fg._frag);
	    ms.setTarget(_frag);
	    try {
		return ms.isMatching();
	    }
	    catch (Exception ex) {
		logger.log(Level.SEVERE, "Substructure searching failed", ex);
		return false;
	    }
	}

	public boolean isSingleton () { return members.size() == 1; }
	/**
	 * True when fg's scaffold lies inside this one and every compound behind fg also stands behind
	 * this group, so fg adds no compounds of its own. buildDiagram prunes such groups. The
	 * compounds are compared as the ref objects, using HashSet membership.
	 */
	public boolean isSubGroup (FragmentGroup fg) {
	    // check to make sure the reference structures have the same substructure
	    if (!isSubstructure(fg))
		return false;
	    
	    Set set = new HashSet ();
	    for (Molecule f : fg.members)
		set.add(f.getPropertyObject("ref"));
	    
	    for (Molecule f : members) {
		set.remove(f.getPropertyObject("ref"));
	    }
	    
	    return set.isEmpty();
	}

	/**
	 * Sorts by member count in descending order, then by atom count in descending order, then by
	 * SMILES. For example, a 12-member group comes before an 8-member one, and of two 8-member
	 * groups the 20-atom scaffold comes before the 14-atom one. A result of 0 needs equal counts,
	 * equal sizes and equal SMILES, and a TreeSet keeps only one of such groups.
	 */
	public int compareTo (FragmentGroup fg) {
	    int d = fg.getMemberCount() - getMemberCount();
	    if (d == 0)
		d = fg.size()-size();
	    if (d == 0)
		d = smiles.compareTo(fg.smiles); // secondary string sort
	    return d;
	}

	public boolean equals (Object obj) {
	    if (obj == this)
		return true;

	    if (obj instanceof FragmentGroup)
		return hashKey.equals(((FragmentGroup)obj).hashKey);
	    
	    return false;
	}

	public int hashCode () { return hashKey.hashCode(); }

	/**
	 * The verbose form adds one line per member with its name and SMILES.
	 */
	public String toString (boolean verbose) {
	    StringBuilder sb = new StringBuilder
		("{"+hashKey+","+smiles+","+size()+","+getMemberCount()+"}");
	    if (verbose) {
		for (Molecule f : members) {
		    sb.append("\n  "+f.getName()+" "+f.toFormat("smiles:q"));
		}
	    }
	    return sb.toString();
	}
	
	public String toString () { return toString (false); }
    }

    /**
     * Tooltip body that draws a compound on a translucent rounded square whose side is MINSIZE
     * times the display zoom. NetworkView.showFragment supplies the molecule and the scale.
     */
    static class OverlapComponent extends JPanel {
        Color color = new Color (0xdc, 0xdc, 0xdc, 130);
        Color border = new Color (0x66, 0x66, 0x66);
        static final int MINSIZE = 90;
        int size = MINSIZE;
        RoundRectangle2D rect = new RoundRectangle2D.Double ();
        Molecule mol;

        OverlapComponent () {
            setOpaque (false);
            // The extra 2 pixels leave room for the image being drawn at offset (1,1).
            setPreferredSize (new Dimension (size+2, size+2));
            setBackground (color);
        }

        void setMol (Molecule mol) {
            this.mol = mol;
            repaint ();
        }

        void setScale (double s) {
            // Rounds to the nearest pixel. For example, scale 1.26 gives 113.4 + 0.5, which
            // truncates to 113. The square is only redrawn at the new size once the tooltip lays
            // it out again.
            size = (int)(MINSIZE*s+.5);
            setPreferredSize (new Dimension (size+2, size+2));
        }

        protected void paintComponent (Graphics g) {
            // Nothing is drawn until setMol has supplied a molecule.
            if (mol == null)
                return;

            Graphics2D g2 = (Graphics2D)g;
            Rectangle bounds = getBounds ();
            // draw to a translucent buffer first, then copy it onto g2
            BufferedImage img = g2.getDeviceConfiguration ()
                .createCompatibleImage (bounds.width, bounds.height,
                                        Transparency.TRANSLUCENT);
            Graphics2D g2img = img.createGraphics ();
            renderStructure (g2img, bounds, mol);
            g2img.dispose ();
            // now loop through and fix the alpha
            for (int x = 0; x < bounds.width; x++)
                for (int y = 0; y < bounds.height; y++) {
                    int rgb = img.getRGB (x, y);
                    int alpha = (rgb>>>24)&0xff;
                    if (alpha != 0)
                        img.setRGB (x, y, (alpha<<24)|(rgb&0xffffff));
                }
            // The buffer is drawn one pixel in from the top-left corner.
            g2.drawImage (img, 1, 1, img.getWidth (), img.getHeight (), null);
        }

        /**
         * Fills the rounded square and strokes its border, then lets MolPrinter draw the molecule
         * in monochrome at the largest scale that fits the square's bounds. The molecule is
         * dearomatized in place first, so the caller's molecule is changed too.
         */
        void renderStructure (Graphics2D g2, Rectangle bounds, Molecule mol) {
            g2.setRenderingHint
                (RenderingHints.KEY_RENDERING,
                 RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint
                (RenderingHints.KEY_ANTIALIASING,
                 RenderingHints.VALUE_ANTIALIAS_ON);

            int x = 0, y = 0;
            rect.setRoundRect(x, y, size, size, 15, 15);
            g2.setPaint(color);
            g2.fill(rect);
            g2.setPaint(border);
            g2.draw(rect);

            mol.dearomatize ();
            Rectangle r = rect.getBounds();
            MolPrinter molprinter = new MolPrinter(mol);
            molprinter.setColorScheme("mono");
            molprinter.setBackgroundColor(color);
            molprinter.setScale(molprinter.maxScale(r));
            molprinter.paint(g2, r);            
        }
    }

    /**
     * Running minimum, maximum and count of one property's numeric values, plus the type that
     * parseProperties settles on. toString returns the bare name, which is the text the property
     * combo box shows. min starts at +infinity and max at -infinity so that the first add sets
     * both.
     */
    static class ActivityRange {
        Class type;
        double min = Double.POSITIVE_INFINITY,  max = Double.NEGATIVE_INFINITY;
        String name;
        int count = 0;

        ActivityRange (String name) { this.name = name; }
        /**
         * This constructor leaves name and type null.
         */
        ActivityRange (double min, double max) { 
            this.min = min; this.max = max; 
        }

        void add (double x) {
            if (x < min) min = x;
            if (x > max) max = x;
            ++count;
        }

        /**
         * updateMin and updateMax widen the bounds without counting a value.
         */
        void updateMin (double x) { if (x < min) min = x; }
        void updateMax (double x) { if (x > max) max = x; }
        double getMax () { return max; }
        double getMin () { return min; }
        String getName () { return name; }
        /**
         * Maps x linearly onto the range. For example, with min 2 and max 10, x = 6 gives (6-2)/8
         * + MIN = 0.5. When min equals max the division yields NaN or an infinity.
         */
        double scale (double x) { return scale (x, min, max); }
        /**
         * The inverted form subtracts the scaled value from 1.5. For example, a scaled value of
         * 0.5 becomes 1.0.
         */
        double scale (double x, boolean invert) {
            return invert ? 1.5-scale (x, min, max) : scale (x, min, max);
        }
        static double scale (double x, double min, double max) {
            return MIN+(x-min)/(max-min);
        }
        /**
         * Inverse of scale. With min 2 and max 10, x = 0.5 gives 2 + 8*0.5 = 6. When invert is
         * set, x is first replaced by 1.5 - x.
         */
        double value (double x, boolean invert) {
            return min+(max-min)*((invert ? 1.5-x : x)-MIN);
        }
        double value (double x) { return value (x, false); }
                
        public String toString () { return toString (false); }
        public String toString (boolean verbose) {
            return verbose ? 
                (type+"{name="+name+",min="+min+",max="+max+",count="+count+"}") 
                : name;
        }
    }

    /**
     * Makes the focused node the root of the graph's spanning tree, so the radial layout that
     * follows it in the filter list centres on that node. It does nothing when there is no focus.
     * It returns at the first focus tuple that is not a Node. Otherwise the last focus tuple
     * decides: if that tuple is not in this graph, the tree is left unchanged.
     */
    public static class TreeRootAction extends GroupAction {
        public TreeRootAction (String graphGroup) {
            super (graphGroup);
        }
        
        public void run (double frac) {
            TupleSet focus = m_vis.getGroup(Visualization.FOCUS_ITEMS); 
            if ( focus==null || focus.getTupleCount() == 0 ) return;
            
            Graph g = (Graph)m_vis.getGroup(m_group);
            Node f = null;
            Iterator tuples = focus.tuples();
            while (tuples.hasNext()) {
                Tuple tuple = (Tuple)tuples.next();
                if ( !(tuple instanceof Node) ) return;
                if ( !g.containsTuple((f=(Node)tuple)) ) f = null;
            }
            if ( f == null )
                return;
            else
                g.getSpanningTree(f);
        }
    }

    /**
     * Colors of the activity scale, lowest values at index 0. Edge coloring and the palette bar
     * both read it.
     */
    static final int[] PALETTE = ColorLib.getCoolPalette();
    /**
     * Property whose values color the edges and fill the hover text. LoadData.done sets it to the
     * first numeric property by name, and the combo box changes it afterwards. It stays null when
     * the data has no numeric property.
     */
    static ActivityRange ACTIVITY = null;

    /**
     * Configured in the constructor to emit atom mappings, which addMember needs to copy
     * coordinates.
     */
    private MolecularFramework framework;

    /**
     * Bar showing PALETTE from left to right. In horizontal mode each color fills a cell of
     * round(width / colors) pixels. For example, a 100-pixel bar with 8 colors gets 13-pixel
     * cells, so the last cell ends past the bar's edge.
     */
    static class PalettePane extends JComponent {
	boolean vertical = false;
	
	public PalettePane () { this (false); }
	public PalettePane (boolean vertical) {
	    this.vertical = vertical;
	    if (vertical)
		setPreferredSize(new Dimension (5, -1));
	    else
		setPreferredSize(new Dimension (100, -1));
	}

	protected void paintComponent (Graphics g) {
	    Graphics2D g2 = (Graphics2D)g;
	    g2.setRenderingHint
		(RenderingHints.KEY_RENDERING,
		 RenderingHints.VALUE_RENDER_QUALITY);
	    g2.setRenderingHint
		(RenderingHints.KEY_ANTIALIASING,
		 RenderingHints.VALUE_ANTIALIAS_ON);
	    Rectangle bounds = getBounds();
	    Rectangle r = new Rectangle ();
	    int w, h;
	    if (vertical) {
		w = bounds.width;
		h = (int)(1.*bounds.height/PALETTE.length+.5);
	    }
	    else {
		w = (int)(1.*bounds.width/PALETTE.length+.5);
		h = bounds.height;
		r.x = 0;
		r.y = 0;
		r.width = w;
		r.height = h;
		for (int i = 0; i < PALETTE.length; ++i) {
		    g2.setPaint(ColorLib.getColor(PALETTE[i]));
		    g2.fill(r);
		    r.x += w;
		}
	    }
	}
    }

    /**
     * Node fills are transparent unless a node is hovered, is a structure-search hit or is in the
     * focus set.
     */
    public static class NodeColorAction extends ColorAction {
	public NodeColorAction (String group) {
	    
	    super(group, VisualItem.FILLCOLOR, ColorLib.rgba(255,255,255,0));
	    add("_hover", ColorLib.gray(220, 230));
	    add("ingroup('_search_')", ColorLib.rgb(0,0,255));
	    add("ingroup('_focus_')", ColorLib.rgb(198,229,229));
	}
    }

    /**
     * Node outlines are light gray and turn orange while highlighted by the neighbour-highlight
     * control.
     */
    public static class NodeStrokeColorAction extends ColorAction {
	public NodeStrokeColorAction (String group) {
	    super (group, VisualItem.STROKECOLOR, ColorLib.rgb(200,200,200));
	    add(VisualItem.HIGHLIGHT, ColorLib.rgb(255,200,125));
	}
    }

    public static class EdgeStrokeColorAction extends ColorAction {
	static int highlightColor = ColorLib.rgb(255,200,125);
	static int defaultColor = ColorLib.rgb(200,200,200);
	
	public EdgeStrokeColorAction (String group) {
	    super (group, VisualItem.STROKECOLOR, defaultColor);
	    add  ("ingroup('_search_')", ColorLib.rgb(0,0,255));
	}

	public int getDefaultColor () { return defaultColor; }
	/**
	 * This override picks the color itself and does not call the inherited rule lookup.
	 * Highlighted or hovered edges get the highlight color. Otherwise a named item with a value
	 * for ACTIVITY is scaled and rounded to a palette index: with 7 colors and a scaled value of
	 * 0.5, (int)(6*0.5 + .5) gives 3. Any exception, such as an index outside PALETTE, falls back
	 * to the default color. Scaffold-to-scaffold edges carry no name and so stay gray.
	 */
	public int getColor (VisualItem item) {
	    if ( item.isHighlighted() || item.isHover() ) {
		return highlightColor;
	    }
	    
	    if (ACTIVITY != null && item.getString("name") != null
		&& item.canGetDouble(ACTIVITY.getName())) {
		try {
		    double x = item.getDouble(ACTIVITY.getName());
		    // scale and then map to a color
		    int index = (int)((PALETTE.length-1)
				      *ACTIVITY.scale(x)+.5);
		    return PALETTE[index];
		}
		catch (Exception ex) {
		}
	    }
	    return defaultColor;
	}
    }

    /**
     * Highlighted edges are drawn with a 2-pixel stroke.
     */
    public static class EdgeStrokeAction extends StrokeAction {
	public EdgeStrokeAction (String group) {
	    super (group);
	    add (VisualItem.HIGHLIGHT, new BasicStroke (2f));
	}
    }
    
    public static class TextColorAction extends ColorAction {
	public TextColorAction (String group) {
	    super(group, VisualItem.TEXTCOLOR, ColorLib.gray(0));
	    add("_hover", ColorLib.rgb(255,0,0));
	}
    }

    /**
     * Background worker that adds a sketched scaffold to the shown graph. It links the new
     * scaffold node to every existing scaffold it contains or is contained in, and searches each
     * loaded compound for it. Each hit becomes a member node. It returns the group, or null when
     * no compound matched, in which case done reports that instead of reloading.
     */
    static class AddScaffold extends SwingWorker<FragmentGroup, String> {
	NetworkView nv;
	Molecule scaffold;

	AddScaffold (NetworkView nv, Molecule scaffold) {
	    this.nv = nv;
	    this.scaffold = scaffold;
	}

	protected FragmentGroup doInBackground () {
	    try {
		// Status events go to listeners registered on this worker; NetworkViewFrame shows them in
		// the status field.
		firePropertyChange("status", null, "Adding scaffold...");
		return search ();
	    }
	    catch (Exception ex) {
		logger.log(Level.SEVERE, "Can't generate fragment group", ex);
	    }
	    return null;
	}

	FragmentGroup search () throws Exception {
	    // dataset and properties are the client properties that createDiagram put on the graph.
	    Graph g = (Graph)nv.getVis().getSourceData("tree");
	    @SuppressWarnings("unchecked")
 		List<Molecule> dataset = (List<Molecule>)g.getClientProperty("dataset");
	    @SuppressWarnings("unchecked")
		Map<String, ActivityRange> properties =
		(Map<String, ActivityRange>)g.getClientProperty("properties");

	    FragmentGroup fg =
		new FragmentGroup (MolStandardizer.hashKey(scaffold), scaffold);
	    final int[] newfp = fg.getFp();

	    MolSearch ms = new MolSearch ();
	    Node newNode = null;
	    setProgress(0);
	    // Progress counts existing nodes first and compounds after. For example, 40 nodes and 160
	    // compounds give a total of 200, so the step with cnt 49 reports 100*49/200 + .5, which is
	    // 25.
	    int total = g.getNodeCount()+dataset.size();
	    int cnt = 0;
	    // g is shown, so it is changed under the lock that painting and layout take
	    synchronized (nv.getVis()) {
	    for (Iterator iter = g.nodes(); iter.hasNext(); ) {
		Node n = (Node)iter.next();
		setProgress((int)(100.*(cnt++/(double)total)+.5));
		
		// Only scaffold nodes carry fgroup, so member nodes are skipped.
		FragmentGroup f = (FragmentGroup)n.get("fgroup");
		if (f == null)
		    continue; // unlikely
		
		final int[] fp = f.getFp();
		
		// First the new scaffold is tried inside the existing one. If it fits, the edge runs from
		// the new node to the existing one. Otherwise the reverse containment is tried and the
		// edge runs the other way. Edges always point from the contained scaffold to the one
		// containing it, as in createDiagram.
		ms.setQuery(fg._frag);
		ms.setTarget(f._frag);
		boolean matched = ms.isMatching();
		logger.info(ms.getQuery().toFormat("cxsmarts")+" <=> "
			    +ms.getTarget().toFormat("cxsmarts")+" "+matched);
		if (matched) {
		    // The node is created lazily, so a scaffold with no relations and no hits adds nothing
		    // to the graph.
		    if (newNode == null) {
			newNode = g.addNode();
			newNode.set("fgroup", fg);
			newNode.set("_structure", fg.frag);
		    }
		    g.addEdge(newNode, n);
		}
		else {
		    ms.setQuery(f._frag);
		    ms.setTarget(fg._frag);
		    matched = ms.isMatching();
		    logger.info(ms.getQuery().toFormat("cxsmarts")+" <=> "
				+ms.getTarget().toFormat("cxsmarts")+" "+matched);
		    if (matched) {
			if (newNode == null) {
			    newNode = g.addNode();
			    newNode.set("fgroup", fg);
			    newNode.set("_structure", fg.frag);
			}
			g.addEdge(n, newNode);
		    }
		}
	    }
	    }
	    
	    // The query is set once for every compound. Only the target changes inside the loop.
	    ms.setQuery(fg._frag); // fixed query
	    
	    // now check the dataset
	    for (Molecule m : dataset) {
		setProgress((int)(100.*(cnt++/(double)total)+.5));
		int[] fp = (int[])m.getPropertyObject("fp");
		for (int i = 0; fp != null && i < fp.length; ++i) {
		    if ((fp[i] & newfp[i]) != newfp[i]) {
		    }
		}
		    
		// An aromatized copy is searched, so the shown compound is left as it is.
		Molecule t = m.cloneMolecule();
		t.aromatize();
		ms.setTarget(t);
		// findFirst returns, for each query atom in order, the index of the target atom it
		// matched. The clone keeps the compound's atom order, so those indices also hold for m.
		// Only the first hit is used, so each compound gives at most one member.
		int[] hit = ms.findFirst();
		if (hit != null) {
		    synchronized (nv.getVis()) {
		    if (newNode == null) {
			newNode = g.addNode();
			newNode.set("fgroup", fg);
			newNode.set("_structure", fg.frag);
		    }
		    }
		    
		    // produce a anchored fragment from template
		    Molecule f = scaffold.cloneMolecule();
		    f.setName(m.getName());
		    MolAtom[] atoms = f.getAtomArray();
		    // Atom i of the scaffold copy gets map hit[i]+1, the 1-based form that addMember
		    // reads. This relies on fg._frag being a clone of scaffold with the same atom order.
		    for (int i = 0; i < atoms.length; ++i)
			atoms[i].setAtomMap(hit[i]+1);
		    fg.addMember(f, m);
		}
	    }

	    // Members are sorted before nodes are made, so nodes are added in order of similarity to
	    // the lead compound.
	    fg.sortMembers();

	    // now add all members
	    synchronized (nv.getVis()) {
	    // Each member gets its own node and an edge from the scaffold node. Both receive the
	    // compound's numeric property values, so edge coloring and the tooltips can read them.
	    for (Molecule f : fg.getMembers()) {
		Node n = g.addNode();
		n.set("_frag", f);
		n.setString("name", f.getName());
		
		Edge e = g.addEdge(newNode, n);
		e.setString("name", f.getName());
		e.set("_frag", f);
		
		Molecule m = (Molecule)f.getPropertyObject("ref");
		for (int i = 0; i < m.getPropertyCount(); ++i) {
		    String prop = m.getPropertyKey(i);
		    String value = m.getProperty(prop);
		    ActivityRange ar = properties.get(prop);
		    if (ar != null && ar.type != String.class
			&& value != null && value.length() > 0) {
			double x = Double.parseDouble(value);
			e.setDouble(ar.getName(), x);
			n.setDouble(ar.getName(), x);
		    }
		}
	    }
	    }

	    logger.info("New fragment group: "+fg.toString());

	    // A scaffold that only relates to other scaffolds, with no matching compound, still
	    // returns null.
	    return fg.getMemberCount() > 0 ? fg : null;
	}

	/**
	 * Runs on the event thread after the search. Any exception thrown by get is logged. A
	 * successful search reloads the view so the new nodes get visual items and are indexed for
	 * searching.
	 */
	protected void done () {
	    try {
		setProgress(0);
		FragmentGroup fg = get ();
		if (fg == null) {
		    firePropertyChange("status", null,
				       "Scaffold doesn't have any meaningful matches!");
		}
		else {
		    nv.reload();
		}
	    }
	    catch (Exception ex) {
		logger.log(Level.SEVERE, "Adding scaffold", ex);
	    }
	}
    }

    /**
     * Focus set holding the tuples whose compound contains a query structure. Tuples are
     * registered under a column name by index, and search reads the fragment stored in that
     * column. Each search replaces the previous contents and fires one event. Direct addTuple and
     * removeTuple throw.
     */
    static class StructureSearchTupleSet extends DefaultTupleSet {
	Map<String, TupleSet> indexes = new HashMap<String, TupleSet>();
	Molecule query;
	
	/**
	 * Returns at once when given the same query object again; identity is compared, not structure.
	 * For each indexed tuple, the fragment's ref compound is tested: first a fingerprint screen,
	 * then a full search on the compound after aromatizing it, which is undone afterwards. Results
	 * are cached per compound. A compound that is a member of three scaffold groups is therefore
	 * searched once, and all three nodes join the set.
	 */
	public void search (Molecule query) {
	    if ( query == this.query ) {
		// no need to change anything..
		return;
	    }
	    this.query = query;
	    MolHandler mh = new MolHandler (query);
	    mh.aromatize();
	    final int[] queryFp = mh.generateFingerprintInInts(16, 2, 6);
	    
	    MolSearch ms = new MolSearch ();
	    ms.setQuery(query);
	    logger.info("Searching for "+query.toFormat("cxsmarts")+"...");
	    Map<Molecule, Boolean> cache = new HashMap<Molecule, Boolean>();
	    // clearInternal empties the set and returns the old tuples, so one event can report both
	    // the removals and the new hits.
	    Tuple[] rem = clearInternal ();
	    for (Map.Entry<String, TupleSet> e : indexes.entrySet()) {
		String field = e.getKey();
		TupleSet ts = e.getValue();
		logger.info("Field "+field+": "+ts.getTupleCount());

		nextTuple:
		for (Iterator iter = ts.tuples(); iter.hasNext(); ) {
		    Tuple t = (Tuple)iter.next();
		    Molecule f = (Molecule)t.get(field);
		    if (f == null)
			continue;
		    
		    System.err.print(f.getName()+"...");
		    Molecule m = (Molecule)f.getPropertyObject("ref");
		    Boolean matched = cache.get(m);
		    if (matched == null) {
			int[] fp = (int[])m.getPropertyObject("fp");
			if (fp != null) {
			    // now check the fingerprint
			    for (int i = 0; i < fp.length; ++i) {
				// A query bit missing from the compound fingerprint proves no match, so the
				// compound is cached as false without a full search.
				if ((fp[i] & queryFp[i]) != queryFp[i]) {
				    cache.put(m, false);
				    continue nextTuple;
				}
			    }
			}
			
			m.aromatize();
			ms.setTarget(m);
			try {
			    matched = ms.isMatching();
			    if (matched) {
				addInternal (t);
				System.err.print("Ok");
			    }
			    cache.put(m, matched);
			}
			catch (Exception ex) {
			    // A failed search counts as no match and is cached so it isn't retried.
			    cache.put(m, false);
			}
			System.err.println();
			m.dearomatize();
		    }
		    else {
			if (matched) {
			    addInternal (t);
			}
		    }
		}
	    }
	    
	    logger.info(getTupleCount()+" total matches!");
	    // When there are no hits, null is passed as the added array.
	    Tuple[] add = getTupleCount() > 0 ? toArray() : null;
	    fireTupleEvent(add, rem);
	}
	
	public void clearIndexes () {
	    indexes.clear();
	}
	
	public void index (Iterator tuples, String field) {
	    while (tuples.hasNext()) {
		Tuple t = (Tuple)tuples.next();
		index (t, field);
	    }
	}
	
	/**
	 * A field's tuple set is created on first use.
	 */
	public void index (Tuple t, String field) {
	    TupleSet ts = indexes.get(field);
	    if (ts == null)
		indexes.put
		    (field, ts = new DefaultTupleSet ());
	    
	    ts.addTuple(t);
	}
	
	public void unindex (Tuple t, String field) {
	    TupleSet ts = indexes.get(field);
	    if (ts != null) {
		ts.removeTuple(t);
	    }
	}
	
	public Tuple addTuple (Tuple t) {
	    throw new UnsupportedOperationException ();
	}
	public boolean removeTuple (Tuple t) {
	    throw new UnsupportedOperationException ();
	}
    }
    
    /**
     * prefuse Display for the scaffold graph. The constructor registers named actions. "filter"
     * sets the root, fonts, radial layout and colors, and is chained to "animate", a 1.25 s polar
     * transition, which is chained to "resize", which fits the view. Any run of filter, such as a
     * node click or setGraph, therefore ends with the tree fitted to the view. "recolor" and
     * "repaint" only reapply colors, and "animatePaint" fades node colors after a search.
     */
    static class NetworkView extends Display implements ActionListener {
	private static final String tree = "tree";
	private static final String treeNodes = "tree.nodes";
	private static final String treeEdges = "tree.edges";
	private static final String linear = "linear";
	private static final String fragments = "fragments";
	
	MViewRenderer nodeRenderer;
	EdgeRenderer edgeRenderer;
	OverlapComponent overlap;
	JPopupMenu popup;
	/**
	 * Item last pressed or popup-triggered. The popup menu commands act on it.
	 */
	VisualItem currentSelectedItem = null;
	RadialTreeLayout treeLayout;
	/**
	 * Fires "hover" and "copyMol" events, which NetworkViewPane listens for.
	 */
	PropertyChangeSupport pcs = new PropertyChangeSupport (this);
	StructureSearchTupleSet searcher;

	NetworkView () {
	    super (new Visualization ());
	    overlap = new OverlapComponent ();
	    // The overlap component serves as the body of every custom tooltip.
	    setCustomToolTip (new JCustomTooltip (this, overlap));
	    popup = createPopupMenu ();

	    nodeRenderer = new MViewRenderer ("_structure", "label");
            nodeRenderer.setRenderType(AbstractShapeRenderer.RENDER_TYPE_FILL);
	    nodeRenderer.setHorizontalAlignment(Constants.CENTER);
	    nodeRenderer.setRoundedCorner(8,8);
	    edgeRenderer = new EdgeRenderer ();
	    DefaultRendererFactory rf = new DefaultRendererFactory (nodeRenderer);
	    // Items in tree.edges use the edge renderer; everything else uses nodeRenderer.
	    rf.add(new InGroupPredicate(treeEdges), edgeRenderer);
	    m_vis.setRendererFactory(rf);
	    
	    NodeColorAction  action = new NodeColorAction (treeNodes);
	    TextColorAction textColorAction = new TextColorAction (treeNodes);
	    m_vis.putAction("textColor", textColorAction);
	    EdgeStrokeColorAction edgeStrokeColorAction =
		new EdgeStrokeColorAction (treeEdges);
	    NodeStrokeColorAction nodeStrokeColorAction =
		new NodeStrokeColorAction (treeNodes);
	    EdgeStrokeAction edgeStrokeAction = new EdgeStrokeAction (treeEdges);
	    FontAction fonts = new FontAction(treeNodes, 
					      FontLib.getFont("Tahoma", 10));
	    fonts.add("ingroup('_focus_')", FontLib.getFont("Tahoma", 11));
	    
	    ActionList recolor = new ActionList ();
	    recolor.add(edgeStrokeAction);
	    recolor.add(action);
	    recolor.add(edgeStrokeColorAction);
	    recolor.add(nodeStrokeColorAction);
	    recolor.add(textColorAction);
	    m_vis.putAction("recolor", recolor);
	    
	    ActionList repaint = new ActionList ();
	    repaint.add(recolor);
	    repaint.add(new RepaintAction());
	    m_vis.putAction("repaint", repaint);
	    
	    // animated paint change
	    ActionList animatePaint = new ActionList(400);
	    animatePaint.add(new ColorAnimator(treeNodes));
	    animatePaint.add(new RepaintAction());
	    m_vis.putAction("animatePaint", animatePaint);

	    // Ring spacing starts at 150 pixels; setRadialRadius changes it later.
	    treeLayout = new RadialTreeLayout (tree, 150);
	    m_vis.putAction("treeLayout", treeLayout);
	    
	    CollapsedSubtreeLayout subLayout = new CollapsedSubtreeLayout(tree);
	    m_vis.putAction("subLayout", subLayout);
	    
	    // Fits the view to the laid-out tree over 1250 ms, with a padding of 10 plus
	    // (int)(1/zoom). For example, padding is 10 at zoom 2, since (int)0.5 is 0, and 14 at zoom
	    // 0.25. A tree with zero width is left alone.
	    Action resizeAction = new Action () {
		    public void run (double frac) {
			// recompute zoom
			Rectangle2D bounds = m_vis.getBounds(tree);
			if (bounds.getWidth() == 0)
			    return;
			
			GraphicsLib.expand(bounds,
					   10+(int)(1/m_vis.getDisplay(0).getScale()));
			DisplayLib.fitViewToBounds(m_vis.getDisplay(0),
						   bounds, 1250);			
		    }
		};
	    m_vis.putAction("resize", resizeAction);
	    
	    ActionList filter = new ActionList ();
	    // TreeRootAction runs before the layout so that the layout uses the new root.
	    filter.add(new TreeRootAction(tree));
	    filter.add(fonts);
	    filter.add(treeLayout);
	    filter.add(subLayout);
	    filter.add(textColorAction);    
	    filter.add(action);
	    filter.add(edgeStrokeColorAction);
	    filter.add(nodeStrokeColorAction);
	    filter.add(edgeStrokeAction);
	    m_vis.putAction("filter", filter);

	    ActionList animate = new ActionList (1250);
	    animate.setPacingFunction(new SlowInSlowOutPacer ());
	    animate.add(new QualityControlAnimator ());
	    animate.add(new VisibilityAnimator(tree));
	    animate.add(new PolarLocationAnimator(treeNodes, linear));
	    animate.add(new ColorAnimator(treeNodes));
	    animate.add(new RepaintAction ());
	    m_vis.putAction("animate", animate);
	    // Chaining makes every filter run animate and then refit, without callers having to run
	    // the later steps themselves.
	    m_vis.alwaysRunAfter("filter", "animate");
	    m_vis.alwaysRunAfter("animate", "resize");
	    
	    setItemSorter(new TreeDepthItemSorter(true));
	    addControlListener(new DragControl ());
	    addControlListener(new ZoomToFitControl ());
	    // zoom with right mouse
	    addControlListener(new ZoomControl ());
	    addControlListener(new PanControl ());
	    // zoom with the wheel
	    addControlListener(new WheelZoomControl ());
	    // A single click focuses a node and reruns filter, which re-roots the tree at it.
	    addControlListener(new FocusControl(1, "filter"));
	    // Hover entry and exit rerun repaint, so the hover colors show at once.
	    addControlListener(new HoverActionControl ("repaint"));
	    
	    addControlListener(new NeighborHighlightControl () {
		    public void itemEntered (VisualItem item, MouseEvent e) {
			doHighlight (item, true);
		    }
		    public void itemExited  (VisualItem item, MouseEvent e) {
			doHighlight (item, false);
		    }
		    // For a node, the node and its neighbours are highlighted. For an edge, the edge and
		    // both its end nodes are highlighted.
		    void doHighlight (VisualItem item, boolean highlight) {
			if (item instanceof NodeItem) {
			    setNeighborHighlight ((NodeItem)item, highlight);
			    
			} else if (item instanceof EdgeItem) {
			    item.setHighlighted(highlight);
			    ((EdgeItem)item).getSourceItem().setHighlighted(highlight);
			    ((EdgeItem)item).getTargetItem().setHighlighted(highlight);
			}
		    }
		});

	    addControlListener(new ToolTipControl ("name") {
		    @Override
			public void itemEntered (VisualItem item, MouseEvent e) {
			if (ACTIVITY != null) {
			    Display dis = (Display)e.getSource();
			    String text = item.getString("name");
			    if (text != null && item.canGetDouble(ACTIVITY.getName())) {
				text += ": "
				    +String.format("%1$.3f", 
						   item.getDouble(ACTIVITY.getName()));
				// show the fragment
				Molecule frag = (Molecule)item.get("_frag");
				showFragment (frag);
			    }
			    dis.setToolTipText(text);
			}
			else
			    super.itemEntered(item, e);
		    }
		});

	    addControlListener(new ControlAdapter () {
                    public void itemPressed (VisualItem item, MouseEvent e) {
                        currentSelectedItem = item;

                        // The popup trigger is checked on both press and release because platforms
                        // differ on which mouse event carries it.
                        if (e.isPopupTrigger()) {
                            showPopup (e);
                        }
                    }

                    public void itemReleased (VisualItem item, MouseEvent e) {
                        if (e.isPopupTrigger()) {
                            currentSelectedItem = item;
                            showPopup (e);
                        }
                    }

		    @Override
		    public void itemEntered (VisualItem item, MouseEvent e) {
			if (ACTIVITY != null
			    && item.canGetDouble(ACTIVITY.getName())) {
			    String text = ACTIVITY.type == Double.class 
				? String.format("%1$.3f", 
						item.getDouble(ACTIVITY.getName()))
				: String.format("%1$.0f",
						item.getDouble(ACTIVITY.getName()));
			    String name = item.getString("name");
			    if (name != null)
				text += " "+name;
			    pcs.firePropertyChange("hover", null, text);
			}
		    }		    
                });

	    // The linear group holds the path from the focused node up to the root, which
	    // PolarLocationAnimator reads.
	    m_vis.addFocusGroup(linear, new DefaultTupleSet());
	    m_vis.getGroup(Visualization.FOCUS_ITEMS).addTupleSetListener
		(new TupleSetListener () {
			public void tupleSetChanged (TupleSet t, Tuple[] add, Tuple[] rem) {
			    TupleSet linearInterp = m_vis.getGroup(linear);
			    // Events that only remove tuples leave the path as it is. Otherwise the first
			    // added node and its spanning-tree ancestors replace the old path.
			    if ( add.length < 1 ) return;
			    linearInterp.clear();
			    if ( add[0] instanceof Node ) {
				Node n = (Node)add[0];
				while ( n != null ) {
				    linearInterp.addTuple(n);
				    n = n.getParent();
				}
			    }
			}
		    });

	    searcher = new StructureSearchTupleSet ();
	    // The searcher is registered as the search group, so the ingroup('_search_') color rules
	    // read its contents.
	    m_vis.addFocusGroup(Visualization.SEARCH_ITEMS, searcher);
	    searcher.addTupleSetListener(new TupleSetListener () {
                    public void tupleSetChanged (TupleSet t, Tuple[] add, Tuple[] rem) {
                        // Any running fade is cancelled before recoloring so that the new fade
                        // starts from the current colors.
                        m_vis.cancel("animatePaint");
                        m_vis.run ("recolor");
                        m_vis.run ("animatePaint");
                    }                   
		});
	}

	/**
	 * Marks the fragment inside its compound. Atom and bond set numbers are reset to 0, each
	 * mapped atom is put in set 1, and each bond joining two mapped atoms is put in set 1 too.
	 * btab[a][b] holds the bond index between atoms a and b, negative when they aren't bonded; a
	 * fragment with 6 mapped atoms checks 15 pairs. The compound is then shown in the overlap
	 * component at the display's zoom. The set numbers stay on the compound afterwards.
	 */
	void showFragment (Molecule frag) {
	    if (frag == null)
		return;

	    Molecule ref = (Molecule)frag.getPropertyObject("ref");
	    ref.setAtomSetSeqs(0);
	    ref.setBondSetSeqs(0);
	    
	    MolAtom[] atoms = frag.getAtomArray();
	    int[] map = new int[atoms.length];
	    for (int i = 0; i < atoms.length; ++i) {
		map[i] = atoms[i].getAtomMap()-1;
		if (map[i] >= 0) {
		    ref.getAtom(map[i]).setSetSeq(1);
		}
	    }
	    
	    int[][] btab = ref.getBtab();
	    for (int i = 0; i < map.length; ++i) {
		if (map[i] >= 0) {
		    for (int j = i+1; j < map.length; ++j) {
			if (map[j] >= 0) {
			    int a = map[i];
			    int b = map[j];
			    int c = btab[a][b];
			    if (c >= 0) {
				ref.getBond(c).setSetSeq(1);
			    }
			}
		    }
		}
	    }	
	    
	    overlap.setScale(getScale ());
	    overlap.setMol(ref);
	}

	/**
	 * Item labels double as commands, and actionPerformed matches them in lower case.
	 */
	JPopupMenu createPopupMenu () {
	    JPopupMenu menu = new JPopupMenu ();
	    JMenuItem item;

	    menu.add(item=new JMenuItem ("Hide"));
	    item.setToolTipText("Hide node");
	    item.addActionListener(this);

	    menu.addSeparator();
	    menu.add(item=new JMenuItem ("Copy to editor"));
	    item.setToolTipText("Copy this structure to the editor");
	    item.addActionListener(this);

	    return menu;
	}

	void showPopup (MouseEvent e) {
            popup.show(this, e.getX(), e.getY());
        }

	/**
	 * "hide" is run later on the event thread and hides the selected item, along with every edge
	 * of a node. "copy" takes a scaffold node's _structure, or a member's _frag if there is none,
	 * clones and aromatizes it so the shown molecule is untouched, and fires copyMol. The value
	 * fired is null when the item has neither column.
	 */
	public void actionPerformed (ActionEvent e) {
            String cmd = e.getActionCommand().toLowerCase();
            logger.info("Action "+cmd);
	    if (currentSelectedItem == null) {
		logger.info("No item selected!");
		return;
	    }

            if (cmd.equals("hide")) {
                SwingUtilities.invokeLater(new Runnable () {
                        public void run () {
                            if (currentSelectedItem instanceof NodeItem) {
                            NodeItem node = (NodeItem)currentSelectedItem;
                            for (Iterator iter = node.edges();
                                 iter.hasNext(); ) {
                                EdgeItem edge = (EdgeItem)iter.next();
                                edge.setVisible(false);
                            }
                            }
                            currentSelectedItem.setVisible(false);
                            currentSelectedItem = null;
                        }
                    });
            }
	    else if (cmd.startsWith("copy")) {
		Molecule mol = (Molecule) currentSelectedItem.get("_structure");
		if (mol == null)
		    mol = (Molecule) currentSelectedItem.get("_frag");
		if (mol != null) {
		    mol = mol.cloneMolecule();
		    mol.aromatize();
		}
		pcs.firePropertyChange("copyMol", null, mol);
	    }
        }

	void selectItem (VisualItem item, MouseEvent e) {
	    currentSelectedItem = item;
	    logger.info("Item selected: "+item);
	}

	/**
	 * Resets the visualization and adds the graph under "tree", then runs filter to lay it out and
	 * animate it. The node tuples are indexed under _frag for structure search afterwards, because
	 * tree.nodes exists only once the graph has been added.
	 */
	public void setGraph (Graph network) {
	    m_vis.reset();
	    m_vis.addGraph(tree, network);
	    m_vis.run("filter");
	    TupleSet ts = m_vis.getGroup(treeNodes);
	    searcher.clearIndexes();
	    searcher.index(ts.tuples(), "_frag");
	}

	/**
	 * Adds the same source graph again, so nodes added since the last load get visual items and
	 * search indexes.
	 */
	public void reload () {
	    Graph g = (Graph)m_vis.getSourceData(tree);
	    setGraph (g);
	}

	public void run (String action) {
	    m_vis.run(action);
	}

	/**
	 * Parses the string as a query molecule. A parse failure becomes an IllegalArgumentException.
	 */
	public void structureSearch (String query) {
	    try {
		MolHandler mh = new MolHandler (query, true);
		search (mh.getMolecule());
	    }
	    catch (Exception ex) {
		throw new IllegalArgumentException (ex);
	    }
	}
	/**
	 * Deferred to the event thread because a change to the set fires listeners that run display
	 * actions.
	 */
	public void search (final Molecule query) {
	    SwingUtilities.invokeLater(new Runnable () {
		    public void run () { searcher.search(query); }
		});
	}
	public void clearSearch () { searcher.clear(); }
	
	/**
	 * The layout reruns only when a graph with tuples is loaded; otherwise the new spacing waits
	 * for the next filter run.
	 */
	public void setRadialRadius (int radius) {
	    treeLayout.setRadiusIncrement(radius);
	    TupleSet ts = m_vis.getSourceData(tree);
	    if (ts != null && ts.getTupleCount() > 0) {
		// rerun
		m_vis.run("filter");
	    }
	}
	
	/**
	 * Deferred to the event thread. It makes every node and edge visible again, undoing any number
	 * of Hide commands.
	 */
	public void unhideAll () {
	    SwingUtilities.invokeLater(new Runnable () {
		    public void run () {
			VisualGraph vg = (VisualGraph)m_vis.getVisualGroup(tree);
			for (Iterator iter = vg.nodes(); iter.hasNext(); ) {
			    NodeItem n = (NodeItem)iter.next();
			    n.setVisible(true);
			}
			for (Iterator iter = vg.edges(); iter.hasNext(); ) {
			    EdgeItem e = (EdgeItem)iter.next();
			    e.setVisible(true);
			}
		    }
		});
	}
	
	public Visualization getVis () { return m_vis; }
	
	public void addPropertyChangeListener (PropertyChangeListener l) {
	    pcs.addPropertyChangeListener(l);
	}
	public void removePropertyChangeListener (PropertyChangeListener l) {
	    pcs.removePropertyChangeListener(l);
	}
    }
    
    /**
     * Panel combining the view with a palette bar and low/high labels above a status row, which
     * holds the property box, a read-only text field and a radius spinner. It also owns the
     * sketcher that the scaffold dialog reads. Hover text and copied molecules reach it from the
     * view as property changes.
     */
    static class NetworkViewPane extends JPanel implements ActionListener, 
	PropertyChangeListener {
	NetworkView nv;
	JRangeSlider rangeSlider;
	JComboBox propCb;
	JTextField textField;
	JLabel low, high;
	MSketchPane msketch = new MSketchPane ();

	JSlider slider;
	
	NetworkViewPane (NetworkView nv) {
	    initUI (nv);
	}	
	
	void initUI (NetworkView nv) {
	    this.nv = nv;
	    setLayout(new BorderLayout (0, 2));
	    setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

	    JPanel top = new JPanel (new BorderLayout (0, 1));
	    top.add(nv);
	    top.add(createPalettePane (), BorderLayout.SOUTH);
	    add(top);
	    add(createStatusPane (), BorderLayout.SOUTH);

	    nv.addPropertyChangeListener(new PropertyChangeListener () {
		    public void propertyChange (PropertyChangeEvent e) {
			String prop = e.getPropertyName();
			// Hover text goes to the status field, and copied molecules go into the sketcher.
			if (prop.equals("hover")) {
			    textField.setText((String)e.getNewValue());
			}
			else if (prop.equals("copyMol")) {
			    Molecule mol = (Molecule)e.getNewValue();
			    msketch.setMol(mol);
			}
		    }
		});
	}
	
	Component createStatusPane () {
	    Box hbox = Box.createHorizontalBox();

	    hbox.add(propCb = new JComboBox ());
	    // The pane also listens to the box's own property changes, so a new model, which setModel
	    // reports as "model", refreshes the range labels.
	    propCb.addPropertyChangeListener(this);
	    propCb.setPreferredSize(new Dimension (200, -1));
	    propCb.addActionListener(this);
	    propCb.setToolTipText("Property selection");

	    hbox.add(Box.createHorizontalStrut(5));	    
	    hbox.add(textField = new JTextField ());
	    textField.setEditable(false);
	    hbox.add(Box.createHorizontalGlue());
	    
	    hbox.add(Box.createHorizontalStrut(5));
	    // The radius runs from 100 to 500 in steps of 20. The view's layout changes only when the
	    // value changes.
	    JSpinner spinner = new JSpinner
		(new SpinnerNumberModel (200, 100, 500, 20));
	    hbox.add(spinner);
	    spinner.setToolTipText("Adjust layout radius");
	    spinner.addChangeListener(new ChangeListener () {
		    public void stateChanged (ChangeEvent e) {
			JSpinner spinner = (JSpinner)e.getSource();
			if (nv != null) {
			    int radius = ((Number)spinner.getValue()).intValue();
			    nv.setRadialRadius(radius);
			    logger.info("Adjust radius "+radius);
			}
		    }
		});

	    JPanel pane = new JPanel (new BorderLayout ());
	    pane.setBorder(BorderFactory.createCompoundBorder
			   (BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
			    BorderFactory.createEmptyBorder(1, 1, 1, 1)));
	    pane.add(hbox);

	    return pane;
	} // createStatusPane ()

	Component createPalettePane () {
	    JPanel pane = new JPanel (new BorderLayout (2, 0));
	    pane.setBackground(Color.white);
	    pane.add(low = new JLabel ("", JLabel.TRAILING), BorderLayout.WEST);
	    pane.add(new PalettePane ());
	    pane.add(high = new JLabel (), BorderLayout.EAST);
	    low.setBackground(Color.white);
	    high.setBackground(Color.white);
	    low.setOpaque(false);
	    high.setOpaque(false);
	    low.setPreferredSize(new Dimension (80, 15));
	    high.setPreferredSize(new Dimension (80, 15));
	    pane.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
	    
	    return pane;
	} // createPalettePane ()

	/**
	 * The selected range becomes the shared ACTIVITY. The labels then follow it, and repaint
	 * reruns recolor so the edges pick up the new palette mapping.
	 */
	public void actionPerformed (ActionEvent e) {
	    ACTIVITY = (ActivityRange)propCb.getSelectedItem();
	    updateRangeLabels ();
	    revalidate();
	    nv.run("repaint");
	}

	public void propertyChange (PropertyChangeEvent e) {
	    String prop = e.getPropertyName();
	    if ("model".equals(prop)) {
		if (ACTIVITY != null) {
		    updateRangeLabels ();
		}
	    }
	}
	
	/**
	 * Integer ranges print without decimals and Double ranges with three. For example, 3..12 shows
	 * "3" and "12", and 0.25..9.5 shows "0.250" and "9.500".
	 */
	void updateRangeLabels () {
	    low.setText(ACTIVITY.type == Double.class 
			? String.format("%1$.3f", ACTIVITY.getMin())
			: String.format("%1$.0f", ACTIVITY.getMin()));
	    high.setText(ACTIVITY.type == Double.class
			 ? String.format("%1$.3f", ACTIVITY.getMax())
			 : String.format("%1$.0f", ACTIVITY.getMax()));
	}

	public void setStatus (String mesg) {
	    textField.setText(mesg);
	}

	public void setMol (Molecule mol) {
	    msketch.setMol(mol);
	}

	public Molecule getMol () { return msketch.getMol(); }
    }

    /**
     * Groups keyed by MolStandardizer.hashKey of the fragment, so equal frameworks from different
     * compounds meet in one group.
     */
    private Map<String, FragmentGroup> fragments =
	new HashMap<String, FragmentGroup>();
    /**
     * A TreeMap keeps the properties in name order. That order is the one in which LoadData fills
     * the combo box and picks the first activity.
     */
    private Map<String, ActivityRange> properties =
	new TreeMap<String, ActivityRange>();
    /**
     * Every compound read, in input order. AddScaffold searches this list.
     */
    private List<Molecule> dataset = new ArrayList<Molecule>();
    static final String TITLE = "Acme Scaffold Activity Diagram";

    public ScaffoldActivityDiagram () {
	framework = new MolecularFramework ();
	// Atom mappings link each fragment atom to its compound atom, which addMember relies on to
	// copy coordinates.
	framework.setGenerateAtomMapping(true);
    }

    /**
     * Works out each property's type over all compounds. A whole number gives Integer, a
     * fractional one Double; an Integer range is promoted to Double on the first fractional value,
     * and Double is never demoted. Once a non-numeric value is seen the range is String for good:
     * values 3, 4.5, n/a give Integer, then Double, then String. A non-numeric value before any
     * numeric one creates a String range.
     */
    void parseProperties (Map<String, ActivityRange> properties,
			  Molecule mol) {
	for (int j = 0; j < mol.getPropertyCount(); ++j) {
	    String prop = mol.getPropertyKey(j);
	    String value = mol.getProperty(prop);
	    
	    if (value != null && value.length() > 0) {
		try {
		    Class valueType;
		    double x = Double.parseDouble(value);
		    // A value equal to its rounded self counts as Integer. For example, 4.0 counts as
		    // Integer and 4.5 as Double.
		    if (Math.rint(x) != x) {
			valueType = Double.class;
		    }
		    else {
			valueType = Integer.class;
		    }
		    
		    ActivityRange ar = properties.get(prop);
		    if (ar == null) {
			ar = new ActivityRange (prop);
			ar.type = valueType;
			properties.put(prop, ar);
		    }
		    
		    if (ar.type != String.class) {
			if (ar.type == Integer.class)
			    ar.type = valueType; // promote type
			// Only values seen while the range is numeric widen min and max.
			ar.add(x);
		    }
		}
		catch (NumberFormatException ex) {
		    ActivityRange ar = properties.get(prop);
		    if (ar == null)
			properties.put(prop, ar = new ActivityRange (prop));
		    ar.type = String.class;
		}
	    }
	}
    }

    /**
     * Counts the bits set in both fingerprints. For example, 0b1011 and 0b0110 share one bit.
     */
    static int fpOverlap (int[] fp1, int[] fp2) {
	int cnt = 0;
	for (int i = 0; i < fp1.length; ++i)
	    cnt += Integer.bitCount(fp1[i] & fp2[i]);
	return cnt;
    }
    /**
     * Tanimoto similarity: shared bits c over bits in either, a+b-c. For example, a = 4, b = 3 and
     * c = 2 give 2/5 = 0.4. Two empty fingerprints give 0/0, which is NaN.
     */
    static double tanimoto (int[] fp1, int[] fp2) {
	int a = 0, b = 0, c = 0;
	for (int i = 0; i < fp1.length; ++i) {
	    c += Integer.bitCount(fp1[i] & fp2[i]);
	    a += Integer.bitCount(fp1[i]);
	    b += Integer.bitCount(fp2[i]);
	}
	return c/(double)(a+b-c);
    }
    
    public void add (Molecule... mols) {
        for (Molecule m : mols) {
	    // Coordinates are made first because addMember copies them from the compound onto its
	    // fragments.
	    if (m.getDim() < 2)
		m.clean(2, null);
	    framework.setMolecule(m, true);
	    framework.run();
	    Enumeration<Molecule> en = framework.getFragments();
	    while (en.hasMoreElements()) {
		Molecule frag = en.nextElement();
		String hashKey = MolStandardizer.hashKey(frag);
		
		// A group is created on the first sight of a hash key; later fragments with that key join
		// it as members.
		FragmentGroup fg = fragments.get(hashKey);
		if (fg == null)
		    fragments.put(hashKey, fg = new FragmentGroup (hashKey, frag));
		fg.addMember(frag, m);
	    }
	    
	    parseProperties (properties, m);
	    
	    dataset.add(m);
	}
    }
    
    /**
     * Groups are scanned in natural order, most members first. A later group is pruned when an
     * earlier one contains its scaffold and all its compounds; for example, an 8-member group
     * whose scaffold lies inside a 12-member group made of the same compounds is dropped. A group
     * already marked as pruned still prunes the groups after it. Groups with fewer than min
     * members are pruned too. The survivors are linked by containment, and only the largest linked
     * set is drawn. Returns null when nothing survives.
     */
    public Graph buildDiagram () {
	Set<FragmentGroup> fgroups = new TreeSet<FragmentGroup>(fragments.values());
	logger.info(fgroups.size()+" fragment groups!");	

	int min = 5; // by default, we ignore fragment that have less than 5 instances
	
	// prune redundant groups
	FragmentGroup[] fgs = fgroups.toArray(new FragmentGroup[0]);
	Set<FragmentGroup> pruned = new TreeSet<FragmentGroup>();
	for (int i = 0; i < fgs.length; ++i) {
	    FragmentGroup fgi = fgs[i];
	    for (int j = i+1; j < fgs.length; ++j) {
		FragmentGroup fgj = fgs[j];
		if (fgi.isSubGroup(fgj))
		    pruned.add(fgj);
	    }
	    
	    if (fgi.getMemberCount() < min)
		pruned.add(fgi);
	}
	fgroups.removeAll(pruned);
	if (fgroups.isEmpty())
	    return null;
	
	fgs = fgroups.toArray(new FragmentGroup[0]);
	BitSet[] ccomps = new BitSet[fgs.length];
	for (int i = 0; i < fgs.length; ++i) {
	    ccomps[i] = new BitSet (fgs.length);
	}
	for (int i = 0; i < fgs.length; ++i) {
	    FragmentGroup fgi = fgs[i];
	    for (int j = i+1; j < fgs.length; ++j) {
		FragmentGroup fgj = fgs[j];
		// The adjacency is symmetric because only connectivity matters here; direction is set
		// later in createDiagram.
		if (fgj.isSubstructure(fgi)) {
		    ccomps[i].set(j);
		    ccomps[j].set(i);
		}
	    }
	}
	
	int[][] components = connectedComponents (ccomps);
	fgroups.clear();
	
	logger.info(components.length+" connected components!");
	for (int i = 0; i < components.length; ++i)
	    System.err.println("## Component "+i+": "+components[i].length);
	// Components come back largest first, so index 0 is the biggest. It always exists because the
	// empty case returned earlier.
	for (int i = 0; i < components[0].length; ++i)
	    fgroups.add(fgs[components[0][i]]);
	    
	logger.info("Pruned fragments: "+fgroups.size());
		
	return createDiagram (fgroups);
    }
    
    /**
     * Builds the prefuse graph. Each group gets a node holding the group and its display
     * structure. Each member gets a node and an edge from that scaffold node, and the member's
     * numeric property values are copied onto both. The scaffold node receives, per property, the
     * median of its members' values. Edges between groups are then added from contained to
     * containing scaffold. The graph also carries dataset and properties as client properties for
     * AddScaffold.
     */
    Graph createDiagram (Collection<FragmentGroup> fgroups) {
	// Keys are both groups and member fragments, so looking up a member reuses a node if the same
	// fragment object appears again.
	Map nodes = new HashMap ();
	Graph network = new Graph ();
	network.putClientProperty("dataset", dataset);
	network.putClientProperty("properties", properties);
	network.addColumn("fgroup", FragmentGroup.class);
	network.addColumn("_structure", Molecule.class);
	network.addColumn("_frag", Molecule.class); // anchored fragment
	network.addColumn("label", String.class);
	network.addColumn("name", String.class);
	network.addColumn("fp", int[].class);
	
	logger.info("Activities...");
	// now add all the activity attributes
	for (Map.Entry<String, ActivityRange> e : properties.entrySet()) {
	    ActivityRange ar = e.getValue();
	    if (ar.type != String.class) {
		// One double column per numeric property, named after it; string properties get no column.
		network.addColumn(ar.getName(), double.class);		
		System.err.println(e.getKey()+": "+ar.toString(true));
	    }
	}
	
	for (FragmentGroup fg : fgroups) {
	    Node n = network.addNode();
	    n.set("fgroup", fg);
	    n.set("_structure", fg.frag);
	    nodes.put(fg, n);
	    Map<String, ArrayList<Double>> median = 
		new HashMap<String, ArrayList<Double>>();
	    
	    // Sorting first makes member nodes appear in order of similarity to the group's lead
	    // compound.
	    fg.sortMembers();
	    for (Molecule m : fg.getMembers()) {
		Node t = (Node)nodes.get(m);
		if (t == null) {
		    t = network.addNode();
		    nodes.put(m, t);
		    t.set("_frag", m);
		    t.setString("name", m.getName());
		}
		Edge e = network.addEdge(n, t);
		
		Molecule f = (Molecule)m.getPropertyObject("ref");
		
                for (int i = 0; i < f.getPropertyCount(); ++i) {
                    String prop = f.getPropertyKey(i);
                    String value = f.getProperty(prop);
                    if (value != null && value.length() > 0) {
                        ActivityRange ar = properties.get(prop);
                        if (ar != null && ar.type != String.class) {
                            double x = Double.parseDouble(value);
                            e.setDouble(ar.getName(), x);
			    t.setDouble(ar.getName(), x);
			    
			    ArrayList<Double> vec = median.get(ar.getName());
			    if (vec == null) 
				median.put(ar.getName(), vec = new ArrayList<Double>());
			    vec.add(x);
                        }
                    }
                }
		e.setString("name", m.getName());
		e.set("_frag", m);
	    }
	    
	    // compute the median
	    for (Map.Entry<String, ArrayList<Double>> e : median.entrySet ()) {
		ArrayList<Double> vec = e.getValue();
		if (vec.size() == 1) {
		    n.set(e.getKey(), vec.get(0));
		}
		else {
		    Collections.sort(vec);
		    int mid = vec.size()/2;
		    if (vec.size()%2 == 0) {
			// even elements
			double x = (vec.get(mid-1)+vec.get(mid))/2.;
			n.set(e.getKey(), x);
		    }
		    else {
			// odd elements
			n.set(e.getKey(), vec.get(mid));
		    }
		}
	    }
	} // for each fg
	
	logger.info("Interaction network contains "+network.getNodeCount()+" nodes and "
		    +network.getEdgeCount()+" edges!");
	
	FragmentGroup[] fgs = fgroups.toArray(new FragmentGroup[0]);
	for (int i = 0; i < fgs.length; ++i) {
	    FragmentGroup fgi = fgs[i];
	    Node ni = (Node)nodes.get(fgi);
	    for (int j = i+1; j < fgs.length; ++j) {
		FragmentGroup fgj = fgs[j];
		Node nj = (Node)nodes.get(fgj);
		// The edge points from the contained scaffold fgi to the containing scaffold fgj.
		if (fgj.isSubstructure(fgi)) {
		    network.addEdge(ni, nj);
		}		
	    }
	}

	return network;
    }
    
    /**
     * Splits the graph into node sets reachable through neighbours by recursive depth-first
     * search, and returns them sorted from largest to smallest.
     */
    static Node[][] connectedComponents (Graph g) {
	ArrayList<Node[]> components = new ArrayList<Node[]>();
	Set<Node> processed = new HashSet<Node>();
	for (Iterator iter = g.nodes(); iter.hasNext(); ) {
	    Node n = (Node)iter.next();
	    if (!processed.contains(n)) {
		Set<Node> comp = new HashSet<Node>();
		dfs (comp, n);
		components.add(comp.toArray(new Node[0]));
		processed.addAll(comp);
	    }
	}
	
	Node[][] cc = components.toArray(new Node[0][]);
	Arrays.sort(cc, new Comparator<Node[]>() {
		public int compare (Node[] c1, Node[] c2) {
		    return c2.length - c1.length;
		}
	    });
	
	return cc;
    }

    /**
     * Same split over an adjacency array, where bit j of g[i] means i and j are linked. Each
     * component's indices come in ascending order. For example, links 0-2, 1-3 and 2-4 among 5
     * groups give {0,2,4} and {1,3}. Equal sizes keep the order of discovery because the sort is
     * stable.
     */
    static int[][] connectedComponents (BitSet[] g) {
	ArrayList<int[]> components = new ArrayList<int[]>();
	BitSet processed = new BitSet (g.length);
	for (int i = 0; i < g.length; ++i) {
	    if (!processed.get(i)) {
		BitSet comp = new BitSet (g.length);
		dfs (comp, i, g);
		int[] cc = new int[comp.cardinality()];
		for (int j = comp.nextSetBit(0), k = 0; 
		     j >= 0; j = comp.nextSetBit(j+1), ++k) {
		    cc[k] = j;
		    processed.set(j);
		}
		components.add(cc);
	    }
	}

	int[][] cc = components.toArray(new int[0][]);
	Arrays.sort(cc, new Comparator<int[]>() {
		public int compare (int[] c1, int[] c2) {
		    return c2.length - c1.length;
		}
	    });
	
	return cc;
    }
    
    /**
     * Marks i and recursively every unvisited neighbour, so visited ends up holding i's whole
     * component.
     */
    static void dfs (BitSet visited, int i, BitSet[] g) {
	visited.set(i);
	for (int j = g[i].nextSetBit(0); j >= 0; j = g[i].nextSetBit(j+1)) {
	    if (!visited.get(j))
		dfs (visited, j, g);
	}
    }
    
    static void dfs (Set<Node> visited, Node n) {
	visited.add(n);
	for (Iterator iter = n.neighbors(); iter.hasNext(); ) {
	    Node nb = (Node)iter.next();
	    if (!visited.contains(nb))
		dfs (visited, nb);
	}
    }
    
    /**
     * Background loader that reads every molecule from a File, a JNLP FileContents or a URL into a
     * fresh ScaffoldActivityDiagram. It publishes progress lines to the status field and returns
     * the built graph. done then runs on the event thread: it fills the property box, resets
     * ACTIVITY and hands the graph to the view, or shows a message when no graph came back.
     */
    static class LoadData extends SwingWorker<Graph, String> {
	Object input;
	NetworkViewPane nvp;
	ScaffoldActivityDiagram sad;
	String name;

	LoadData (NetworkViewPane nvp, Object input) {
	    this (nvp, input, null);
	}

	LoadData (NetworkViewPane nvp, Object input, String name) {
	    this.nvp = nvp;
	    this.input = input;
	    this.name = name;
	    // A fresh diagram per load keeps groups and properties from earlier loads out of the new
	    // one.
	    sad = new ScaffoldActivityDiagram ();
	}

        protected Graph doInBackground () {
	    publish(new String [] {"Loading \""+getName()+"\"..."});
	    MolImporter mi = null;
	    try {
		if (input instanceof File) {
    		    File file = (File)input;
		    logger.info("Loading "+file.getName());
		    mi = new MolImporter (new FileInputStream (file));
		}
		else if (input instanceof FileContents) {
		    FileContents contents = (FileContents)input;
		    logger.info("Loading "+contents.getName());
		    mi = new MolImporter (contents.getInputStream());
		}
		else if (input instanceof URL) {
		    URL url = (URL)input;
		    logger.info("Loading "+url.getFile());
		    mi = new MolImporter (url.openStream());
		}
		else {
		    logger.log(Level.WARNING, "Unknown input type!");
		    return null;
		}

		int cnt = 0;
		// read returns null at the end of input. cnt counts molecules, so the first status line
		// shows 1.
		for (Molecule m; (m = mi.read()) != null; ++cnt) {
		    sad.add(m);
		    publish(new String [] {"Processing "+String.format("%1$5d", cnt+1)
					   +": "+m.getName()+"..."});
		}
		mi.close();
		publish(new String [] {cnt+" structures loaded!"});
		
		// buildDiagram returns null when every group was pruned, and done reports that case.
		return sad.buildDiagram();
	    }
	    catch (Exception ex) {
		logger.log(Level.SEVERE, "Can't load data", ex);
	    }
	    finally {
		if (mi != null) {
		    try {
			mi.close();
		    }
		    catch (Exception ex) {
		    }
		}
	    }
	    return null;
	}

        protected void process (List<String> mesg) {
	    for (String s : mesg)
		nvp.setStatus(s);
	}

	protected void done () {
	    try {
		Graph g = get();
		if (g == null || g.getNodeCount() == 0) {
		    JOptionPane.showMessageDialog
			(nvp, "No meaningful scaffold hierarchy found for \""
			 +getName()+"\"", "Message", JOptionPane.PLAIN_MESSAGE);
		    return;
		}
		
		// Only numeric ranges are offered. ACTIVITY becomes the first in name order and is null
		// when none exist.
		DefaultComboBoxModel model = new DefaultComboBoxModel ();
		ACTIVITY = null;
		for (ActivityRange ar : sad.properties.values()) {
		    if (ar.type != String.class) {
			if (ACTIVITY == null)
			    ACTIVITY = ar;
			model.addElement(ar);
		    }
		}
		nvp.propCb.setModel(model);
		if (model.getSize() > 0)
		    nvp.propCb.setSelectedItem(0);
		
		// The graph is set after ACTIVITY so that the first layout and coloring already use it.
		nvp.nv.setGraph(g);
	    }
	    catch (Exception ex) {
		logger.log(Level.SEVERE, "Can't load data", ex);
	    }
	} // done ()

	/**
	 * An explicit name, such as an example menu label, wins. Otherwise the name comes from the
	 * input. Returns null for an unknown input type and an empty string when reading the name
	 * throws.
	 */
	public Object getName () {
	    if (name != null)
		return name;

	    try {
		if (input instanceof FileContents)
		    return ((FileContents)input).getName();
		if (input instanceof File)
		    return ((File)input).getName();
		if (!(input instanceof URL))
		    return null;
		
		return ((URL)input).getFile();
	    }
	    catch (Exception ex) {
		logger.log(Level.SEVERE, "Can't get input name", ex);
	    }
	    return "";
	}
    } // class LoadData

    /**
     * Main window. It builds the view and its pane, menus and a sketcher dialog, starts a load of
     * argv[0] when given, and listens to its workers for the title and status messages.
     */
    static class NetworkViewFrame extends JFrame implements ActionListener,
							    PropertyChangeListener {
	NetworkView nv = new NetworkView ();
	NetworkViewPane nvp = new NetworkViewPane (nv);
	Object chooser;
	JDialog scaffDialog;

	NetworkViewFrame (String[] argv) {
	    super (TITLE);
	    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	    
	    setJMenuBar(createMenuBar ());

	    getContentPane().add(nvp);
	    pack();
	    // The fixed size replaces the packed size.
	    setSize(600, 600);
	    setVisible(true);
	    
	    // The dialog is built after the pane because it embeds the pane's sketcher.
	    setupScaffoldDialog ();

	    addComponentListener(new ComponentAdapter () {
		    public void componentResized (ComponentEvent e) {
			// Resizing reruns animate, which is chained to resize, so the tree is refitted to the
			// new window.
			nv.run("animate");
		    }
		});

	    if (argv.length > 0) {
		// load the first file
		LoadData loader = new LoadData (nvp, new File (argv[0]));
		loader.addPropertyChangeListener(this);
		loader.execute();
	    }
	}

	JMenuBar createMenuBar () {
	    JMenuBar menubar = new JMenuBar ();

	    JMenu file = new JMenu ("File");
	    menubar.add(file);

	    JMenuItem item;
	    file.add(item = new JMenuItem ("Load"));
	    item.setToolTipText("Load dataset");
	    item.addActionListener(this);

	    file.addSeparator();
	    JMenu submenu = new JMenu ("Example datasets");
	    file.add(createExampleDatasetMenu ());

	    file.addSeparator();
	    file.add(item = new JMenuItem ("Quit"));
	    item.addActionListener(this);

	    JMenu edit = new JMenu ("Edit");
	    menubar.add(edit);
	    edit.add(item=new JMenuItem ("Search/Add scaffold"));
	    item.setToolTipText("Search/Add scaffold from/to diagram");
	    item.addActionListener(this);
	    edit.add(item=new JMenuItem ("Show R-group table"));
	    item.setToolTipText("Show R-group table for selected scaffold");
	    item.addActionListener(this);
	    item.setEnabled(false);
	    edit.addSeparator();
	    
	    edit.add(item = new JMenuItem ("Unhide All"));
	    item.setToolTipText("Unhide all hidden nodes");
	    item.addActionListener(this);
	    edit.add(item = new JMenuItem ("Clear search"));
	    item.setToolTipText("Clear search results");
	    item.addActionListener(this);
	    
	    return menubar;
	}

	/**
	 * Each item carries the URL of a resource next to this class. A missing resource gives a null
	 * URL, and actionPerformed then ignores the item.
	 */
	JMenu createExampleDatasetMenu () {
	    JMenu menu = new JMenu ("Example datasets");
	    menu.setToolTipText("Load example datasets");

	    final String[] names = {"5HT2C", "DHFR", "HIV-1", "HRH1", "p38", "CRE"};
	    for (String n : names) {
		URL url = getClass().getResource("datasets/"+n+".smi");
		JMenuItem item = new JMenuItem (n);
		item.putClientProperty("url", url);
		item.addActionListener(this);
		menu.add(item);
	    }

	    return menu;
	}
	
	/**
	 * Non-modal dialog around the shared sketcher. Add starts an AddScaffold whose status messages
	 * reach this frame, and Search runs a structure search on the view. An empty or missing
	 * molecule gets an error message instead.
	 */
	void setupScaffoldDialog () {
	    JPanel pane = new JPanel (new BorderLayout (0, 2));
	    pane.add(nvp.msketch);
	    
	    // control panel
	    JPanel cntrl = new JPanel (new GridLayout (1, 3));
	    ((GridLayout)cntrl.getLayout()).setHgap(2);
	    JButton btn;
	    cntrl.add(btn=new JButton ("Add"));
	    btn.setToolTipText("Add given scaffold to diagram");
	    btn.addActionListener(new ActionListener () {
		    public void actionPerformed (ActionEvent e) {
			Molecule mol = nvp.getMol();
			if (mol != null && mol.getAtomCount() != 0) {
			    AddScaffold as = new AddScaffold (nv, mol);
			    as.addPropertyChangeListener(NetworkViewFrame.this);
			    as.execute();
			}
			else 
			    JOptionPane.showMessageDialog
				(NetworkViewFrame.this, "Can't add empty scaffold!",
				 "Error", JOptionPane.ERROR_MESSAGE);
		    }
		});
	    cntrl.add(btn=new JButton ("Search"));
	    btn.setToolTipText("Search given scaffold from diagram");
	    btn.addActionListener(new ActionListener () {
		    public void actionPerformed (ActionEvent e) {
			Molecule mol = nvp.getMol();
			if (mol != null && mol.getAtomCount() != 0) {
			    // do search
			    nv.search(mol);
			}
			else 
			    JOptionPane.showMessageDialog
				(NetworkViewFrame.this, "Can't search empty scaffold!",
				 "Error", JOptionPane.ERROR_MESSAGE);
		    }
		});
	    cntrl.add(btn=new JButton ("Close"));
	    btn.setToolTipText("Close sketcher");
	    btn.addActionListener(new ActionListener () {
		    public void actionPerformed (ActionEvent e) {
			scaffDialog.setVisible(false);
		    }
		});
	    JPanel bp = new JPanel ();
	    bp.add(cntrl);
	    pane.add(bp, BorderLayout.SOUTH);
	    
	    scaffDialog = new JDialog (this, false);
	    scaffDialog.setTitle("Add scaffold");
	    scaffDialog.getContentPane().add(pane);
	    scaffDialog.pack();
	}

	/**
	 * When a loader finishes, the title shows the dataset name and the frame stops listening to
	 * it. AddScaffold status text goes to the status field.
	 */
	public void propertyChange (PropertyChangeEvent e) {
	    String name = e.getPropertyName();
	    Object source = e.getSource();
	    if (source instanceof LoadData) {
		LoadData loader = (LoadData)source;
		if (name.equals("state")) {
		    SwingWorker.StateValue state = 
			(SwingWorker.StateValue)e.getNewValue();
		    if (state == SwingWorker.StateValue.DONE) {
			setTitle(TITLE+": "+loader.getName());
			loader.removePropertyChangeListener(this);
		    }
		}
	    }
	    else if (source instanceof AddScaffold) {
		AddScaffold as = (AddScaffold)source;
		if (name.equals("status")) {
		    nvp.setStatus((String)e.getNewValue());
		}
	    }
	}

	/**
	 * Commands are matched against lowercased item labels. Labels that match no command fall
	 * through to the URL branch, so the "p38" item loads datasets/p38.smi under the name "p38". An
	 * item without a URL does nothing.
	 */
	public void actionPerformed (ActionEvent e) {
	    String cmd = e.getActionCommand().toLowerCase();
	    if (cmd.equals("quit")) {
		System.exit(1);
	    }
	    else if (cmd.equals("load")) {
                if (JNLP) {
                    try {
                        // chooser is created lazily and kept, which is why it is typed as Object:
                        // it holds either the JNLP service or a JFileChooser, which then remembers
                        // the last directory.
                        if (chooser == null) {
                            chooser = (FileOpenService)ServiceManager.lookup
                                ("javax.jnlp.FileOpenService");
                        }
                        FileContents contents = ((FileOpenService)chooser)
                            .openFileDialog(".", new String[]{"sdf","mol","smi","smiles","cml","sd"});
			if (contents != null) {
			    LoadData loader = new LoadData (nvp, contents);
			    loader.addPropertyChangeListener(this);
			    loader.execute();
			}
                    }
                    catch (Exception ex) {
                        logger.log(Level.SEVERE, "Can't open file", ex);
                        JOptionPane.showMessageDialog
                            (this, "Can't open file!", "Error",
                             JOptionPane.ERROR_MESSAGE);
                    }
                }
                else {
                    if (chooser == null) {
                        chooser = new JFileChooser (".");
                        ((JFileChooser)chooser).setDialogTitle
                            ("Select dataset(s)");
                    }
                    int rc = ((JFileChooser)chooser).showOpenDialog(this);
                    if (JFileChooser.APPROVE_OPTION == rc) {
			LoadData loader = new LoadData (nvp,
							((JFileChooser)chooser)
							.getSelectedFile());
			loader.addPropertyChangeListener(this);
			loader.execute();
                    }
                }		
	    }
	    else if (cmd.startsWith("search/add")) {
		scaffDialog.setVisible(true);
	    }
	    else if (cmd.startsWith("unhide")) {
		nv.unhideAll();
	    }
	    else if (cmd.startsWith("clear")) {
		nv.clearSearch();
	    }
	    else {
		JMenuItem item = (JMenuItem)e.getSource();
		URL url = (URL)item.getClientProperty("url");
		if (url != null) {
		    LoadData loader = new LoadData (nvp, url, item.getText());
		    loader.addPropertyChangeListener(this);
		    loader.execute();
		}
	    }
	}
    } // class NetworkViewFrame

    /**
     * The look and feel is set before any component is made. The frame shows itself from its own
     * constructor, so the local is not used again.
     */
    static void launch (final String[] argv) {
        UILib.setPlatformLookAndFeel();

        final JFrame f = new NetworkViewFrame (argv);
    }

    /**
     * The UI is built on the event thread.
     */
    public static void main (final String[] argv) throws Exception {
        SwingUtilities.invokeLater(new Runnable () {
                public void run () {
                    launch (argv);
                }
           } );
    }

    /**
     * JNLP entry point. It sets JNLP before launching, so Load uses the JNLP file-open service.
     */
    public static class JnlpLaunch {
        public static void main (final String[] argv) throws Exception {
            JNLP = true;
            SwingUtilities.invokeLater(new Runnable () {
                    public void run () {
                        launch (argv);
                    }
                });
        }
    }

}

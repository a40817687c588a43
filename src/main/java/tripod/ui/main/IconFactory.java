/*
 * Loads named icons from this class's resource map, which is looked up once through the
 * application context when the single instance is created. The plain getters return each icon as
 * the map supplies it. The sized getters scale the icon so its longer side equals the requested
 * size, and they cache the result under the name joined with the size. The string constants are
 * the resource keys passed in as names.
 */
package tripod.ui.main;

import java.awt.Image;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

/**
 * Convenience wrapper around resource map.
 **/
public class IconFactory {
    public static final String VIEW_LIST = "View.list";
    public static final String VIEW_GRID = "View.grid";
    public static final String VIEW_RECORD = "View.record";
    public static final String VIEW_COLUMN = "View.column";
    
    public static final String ICON_COMPOUND = "Icon.compound";
    public static final String ICON_FRAGMENT = "Icon.fragment";
    public static final String ICON_ASSAY = "Icon.assay";
    public static final String ICON_TARGET = "Icon.target";
    public static final String ICON_DOCUMENT = "Icon.document";
    public static final String ICON_DRUG = "Icon.drug";
    public static final String ICON_GENE = "Icon.gene";
    public static final String ICON_PATHWAY = "Icon.pathway";
    public static final String ICON_DISEASE = "Icon.disease";
    public static final String ICON_CLINICAL_TRIAL = "Icon.clinicaltrial";
    public static final String ICON_PROJECT = "Icon.project";

    public static final String ICON_AVAILABLE = "Icon.status.available";
    public static final String ICON_NONE = "Icon.status.none";
    public static final String ICON_PARTIAL = "Icon.status.partial";
    public static final String ICON_UNAVAILABLE = "Icon.status.unavailable";

    // default explicit size icon for importer
    public static final String ICON_IMPORT = "Icon.import";

    // default explicit size preference icon
    public static final String ICON_PREF = "Icon.pref";

    // default explicit size forward/backward buttons
    public static final String ICON_FORWARD = "Icon.forward";
    public static final String ICON_BACKWARD = "Icon.backward";

    // default explicit size clear button
    public static final String ICON_CLEAR = "Icon.clear";

    // default explicit size search button
    public static final String ICON_SEARCH = "Icon.search";

    // default explicit size substance icon
    public static final String ICON_SUBSTANCE = "Icon.substance";

    // default explicit icon for toolbar 
    public static final String ICON_DATABASE = "Icon.database";
    public static final String ICON_ADDTAG = "Icon.addtag";
    public static final String ICON_NETWORK_OK = "Icon.network_ok";  
    public static final String ICON_NETWORK_REMOVE = "Icon.network_remove";
    public static final String ICON_LEFT_TRIANGLE = "Icon.smallLeftTriangle";
    public static final String ICON_RIGHT_TRIANGLE = "Icon.smallRightTriangle";
    public static final String ICON_CHECK_MARK = "Icon.check_mark";
    public static final String ICON_ENTER_FULLSCREEN = "Icon.enter_fullscreen";
    public static final String ICON_EXIT_FULLSCREEN = "Icon.exit_fullscreen";

    // icons for set operations
    public static final String ICON_SET_OR = "Icon.set_or";
    public static final String ICON_SET_AND = "Icon.set_and";
    public static final String ICON_SET_XOR = "Icon.set_xor";
    public static final String ICON_SET_ANDNOT = "Icon.set_andnot";
    public static final String ICON_SET_NOTAND = "Icon.set_notand";
 
    
    // default explicit size logo
    public static final String ICON_LOGO1 = "Icon.logo1";
    public static final String ICON_LOGO2 = "Icon.logo2";
    public static final String ICON_LOGO3 = "Icon.logo3";
    public static final String ICON_LOGO4 = "Icon.logo4";

    /**
     * Created eagerly, so getInstance always returns this one object.
     */
    private static IconFactory instance = new IconFactory ();
    
    private ResourceMap resource;
    /**
     * WeakHashMap holds its keys weakly, and the keys are strings built on each call, so an entry
     * can be dropped once nothing refers to its key; the icon is then scaled again.
     */
    private Map<String, ImageIcon> cache = new WeakHashMap<String, ImageIcon>();
    
    private IconFactory () {
        resource = Application.getInstance().getContext()
            .getResourceMap(IconFactory.class);
    }
    
    public static synchronized IconFactory getInstance () {
        return instance;
    }
    
    /**
     * Unscaled and uncached; gives the same result as getImageIcon(String).
     */
    public Icon getIcon (String name) {
	return resource.getImageIcon(name);
    }
    /**
     * Goes through the cached scaling path.
     */
    public Icon getIcon (String name, int size) {
	return getImageIcon (name, size);
    }
    
    public ImageIcon getImageIcon (String name) {
	return resource.getImageIcon(name);
    }
    
    public ImageIcon getImageIcon (String name, int size) {
	// For example, the name "Icon.logo4" with size 64 gives the key "Icon.logo464".
	String key = name+size;
	ImageIcon icon = cache.get(key);
	if (icon == null) {
	    icon = resource.getImageIcon(name);
	    // A missing resource returns null without being cached, so every later call repeats the
	    // lookup.
	    if (icon == null) {
		return icon;
	    }
	    else if (size == Math.max(icon.getIconWidth(),
				      icon.getIconHeight())) {
		// leave it alone then
	    }
	    else {
		// Worked example: a 128x64 icon at size 64 gives scale 2 and a 64x32 result, and a 16x16
		// icon at size 64 gives scale 0.25 and a 64x64 result. Adding 0.5 before truncating rounds
		// to the nearest pixel.
		double w = icon.getIconWidth();
		double h = icon.getIconHeight();
		double scale = Math.max(w, h)/(double)size;
                
		// SCALE_SMOOTH favors image quality over scaling speed.
		icon = new ImageIcon (icon.getImage().getScaledInstance
				      ((int)(w/scale+0.5), (int)(h/scale+0.5), Image.SCALE_SMOOTH));
	    }
	    // An icon that already has the requested size is cached unscaled as well.
	    cache.put(key, icon);
	}
	return icon;
    }
    
}

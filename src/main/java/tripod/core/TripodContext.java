/*
 * Manages a per-host context id and a list of local data source configurations, all kept in this
 * package's user preferences node. A context id is 16 bytes: eight random bytes XORed with MAGIC,
 * followed by the same eight random bytes, so an id is checked by recomputing its first half from
 * its second. Ids are passed around as four dash-separated groups of eight hex digits, converted
 * by contextIdString and contextIdBytes. Each configuration is a child of a config node with path,
 * port and read-only keys, and the config node also records which child is the default.
 */
package tripod.core;

import gov.nih.ncgc.util.Base26T;

import java.io.File;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import tripod.core.server.LocalDataSourceConfig;

/**
 * TripodContext is used to define an execution context using a unique
 * id. It also provides some utility method to configure local 
 * data source.
 * 
 *
 */
public class TripodContext {
	/*
	 * context id mask; placeholder value
	 */
	private static byte[] MAGIC = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0
	};
        
	private static final Logger logger = 
		Logger.getLogger(TripodContext.class.getName());

	public static final String CONTEXT_KEY = "tripod-client";
	public static final String SESSION_KEY = "tripod-session";
	private static final String CONFIG_NODE = "config";
	private static final String DEFAULT_KEY = "default";

	private TripodContext () {}

	/**
	 * Every method reads and writes through this per-user node, so removing it also discards the
	 * saved configurations beneath it.
	 */
	protected static Preferences getPrefs() {
		return Preferences.userNodeForPackage(TripodContext.class);
	}
	
	/**
	 * Get the context id that uniquely identifies this host instance.
	 * @return context id as a formatted string
     * @see #contextIdString
	 */
	public static String getContextId () {
		Preferences prefs = getPrefs();
		String id = null;
		try {
			// sync picks up values stored by other processes before the id is read.
			prefs.sync();
			id = prefs.get(CONTEXT_KEY, null);
			// On first use, a new id is generated, stored and flushed so that later calls return
			// the same value.
			if (id == null) {
				id = contextIdString(createContextId());
				prefs.put(CONTEXT_KEY, id);
				prefs.flush();
			}
            else {
                // this is the old style context id; just toss it out
                String[] toks = id.split("-");
                // contextIdString writes four groups, so a value with five groups is regenerated
                // and overwritten.
                if (toks.length == 5) {
				    id = contextIdString(createContextId());
				    prefs.put(CONTEXT_KEY, id);
				    prefs.flush();
                }
            }
		}
		catch (Exception ex) {
			// On failure the method returns whatever id it has reached: null if reading failed, or
			// a newly generated id that may not have been saved.
			logger.log(Level.SEVERE, "Exception in preferences", ex);
		}
        
		return id;
	}
    
    public static boolean isValidContextId (String id) {
        // A string without four dash-separated groups makes contextIdBytes throw
        // IllegalArgumentException instead of returning false.
        return isValidContextId (contextIdBytes(id));
    }
    
    public static boolean isValidContextId (byte[] id) {
        if (id.length != 16)
            return false;
        
        for (int i = 0; i < 8; ++i) {
            // Each first-half byte XORed with MAGIC again must equal the matching second-half
            // byte, which undoes createContextId; the byte cast keeps the sign in line with
            // id[i+8] when both are promoted to int.
            if ((byte)(id[i] ^ MAGIC[i]) != id[i+8])
                return false;
        }
        return true;
    }
    
    public static byte[] createContextId () {
        byte[] uu = new byte[8];
        new SecureRandom().nextBytes(uu);

        byte[] id = new byte[16];
        int i=0; 
        // i carries over between the loops, so bytes 0..7 hold the masked values and bytes 8..15
        // repeat uu[0..7] unchanged.
        for (; i < 8; ++i)
            id[i] = (byte)(uu[i] ^ MAGIC[i]);
        
        for (; i < 16; ++i)
            id[i] = uu[i-8];
        
        return id;
    }
    
    /**
     * Produces 35 characters: four groups of eight lowercase hex digits joined by dashes. %02x
     * prints a negative byte as its unsigned value, so byte -1 becomes ff.
     */
    public static String contextIdString (byte[] id) {
        if (id.length != 16)
            throw new IllegalArgumentException 
                ("Invalid context byte length: "+id.length);
        
        StringBuilder sb = new StringBuilder ();
        int i;
        for (i = 0; i < 4; ++i)
            sb.append(String.format("%1$02x", id[i]));
        sb.append("-");
        // i continues from 4, so each group formats the next four bytes.
        for (int j = 0; j < 4; ++j, ++i)
            sb.append(String.format("%1$02x", id[i]));
        sb.append("-");
        for (int j = 0; j < 4; ++j, ++i)
            sb.append(String.format("%1$02x", id[i]));
        sb.append("-");
        for (int j = 0; j < 4; ++j, ++i)
            sb.append(String.format("%1$02x", id[i]));
        
        return sb.toString();       
    }
    
    public static byte[] contextIdBytes (String cid) {	
        // Inverse of contextIdString: the first eight characters of each group are parsed as four
        // hex pairs, so "ff" gives 255 and the byte cast turns it back into -1. A group shorter
        // than eight characters throws StringIndexOutOfBoundsException.
        String[] s = cid.split("-");
        if (s.length != 4)
            throw new IllegalArgumentException 
                ("Invalid context Id format: "+cid);
        
        byte[] id = new byte[16];
        for (int i = 0, j = 0; j < 8; j+=2, ++i)
            id[i] = (byte)Integer.parseInt(s[0].substring(j, j+2), 16);
        for (int i = 4, j = 0; j < 8; j+=2, ++i)
            id[i] = (byte)Integer.parseInt(s[1].substring(j, j+2), 16);
        for (int i = 8, j = 0; j < 8; j+=2, ++i)
            id[i] = (byte)Integer.parseInt(s[2].substring(j, j+2), 16);
        for (int i = 12, j = 0; j < 8; j+=2, ++i)
            id[i] = (byte)Integer.parseInt(s[3].substring(j, j+2), 16);
        
        return id;
    }

	/**
	 * Tests if current executing JVM has a context.
	 * @return true if a context has been previously defined for this host
	 */
	public static boolean hasContext () {
		Preferences prefs = getPrefs();
		// Unlike getContextId, this does not sync first, and it only checks that the key exists,
		// not that its value is valid.
		return (prefs.get(CONTEXT_KEY, null) != null);		
	}
	
	/**
	 * Remove context id from the system preferences
	 */
	public static void removeContext () {
		Preferences prefs = getPrefs();
		try {
			// Removing the whole package node also drops the config node and default key; a
			// failure is only logged.
			prefs.removeNode();
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Can't remove context node", ex);
		}
	}
	
	/**
	 * List of current configuration defined in the system preference
	 * @return the configurations, with the default one first
	 */
	public static List<LocalDataSourceConfig> getConfigs () {
		Preferences prefs = getPrefs().node(CONFIG_NODE);
		Vector<LocalDataSourceConfig> configs = 
			new Vector<LocalDataSourceConfig>();
		try {
			LocalDataSourceConfig defaultConfig = null;
			String def = prefs.get(DEFAULT_KEY, null);
			// Each child is one saved configuration; the default is held back so it can be
			// inserted first.
			for (String child : prefs.childrenNames()) {
				Preferences n = prefs.node(child);
				String path = n.get("path", null);
				int port = n.getInt("port", 0);
				boolean readOnly = n.getBoolean("read-only", false);
				File file = new File (path);
				// A child whose path no longer exists is deleted from the store, not just skipped.
				if (file.exists()) {
					LocalDataSourceConfig c = 
						new LocalDataSourceConfig (file, port);
					c.setReadOnly(readOnly);
					if (def != null && def.equals(child))
						defaultConfig = c;
					else configs.add(c);
				}
				else {
					// remove this node so it won't show up again
					n.removeNode();
					
					logger.log(Level.WARNING, 
							   "Config "+child +" path="+path
							   +" no longer exists; config deleted!");
				}
			}
			
			// If the default's path was missing, its node was deleted above and the list has no
			// default at the front.
			if (defaultConfig != null)
				configs.insertElementAt(defaultConfig, 0);
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Can't load config from preference", ex);
		}
		
		// If anything throws mid-scan, the loop stops and only the configs collected so far are
		// returned, in a list that cannot be modified.
		return Collections.unmodifiableList(configs);
	}
	
	/**
	 * Save a configuration and set it to the default
	 * @param config
	 */
	public static void setDefaultConfig (LocalDataSourceConfig config) {
		Preferences prefs = getPrefs().node(CONFIG_NODE);
		try {
			// The child name comes from Base26T.encode of the config's hash code, and DEFAULT_KEY
			// records that same name.
			String child = Base26T.encode(config.hashCode());
			Preferences node = prefs.node(child);
			// getCanonicalPath can throw IOException, which ends up as the
			// IllegalArgumentException below.
			node.put("path", config.getHome().getCanonicalPath());
			node.putInt("port", config.getPort());
			node.putBoolean("read-only", config.isReadOnly());
			prefs.put(DEFAULT_KEY, child);
			prefs.flush();
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Default config", ex);
			// Every failure, a failed flush included, is logged and then reaches the caller as
			// IllegalArgumentException.
			throw new IllegalArgumentException 
				("Unable to save config preferences");
		}
	}
		
	/**
	 * Return a configuration defined as default in the preference store
	 * @return the default configuration, or null if none
	 */
	public static LocalDataSourceConfig getDefaultConfig () {
		Preferences prefs = getPrefs().node(CONFIG_NODE);
		String child = prefs.get(DEFAULT_KEY, null);
		try {
			// Gives null when no default is named or its node is gone, for example after
			// getConfigs deleted it because its path had vanished.
			if (child != null && prefs.nodeExists(child)) {
				Preferences node = prefs.node(child);
				String path = node.get("path", null);
				int port = node.getInt("port", 0);
				boolean readOnly = node.getBoolean("read-only", false);
				File file = new File (path);
				// Unlike getConfigs, a missing directory here is recreated and the config is still
				// returned.
				if (!file.exists()) {
					logger.log(Level.WARNING, "Path "
							   +path+" in config "+child+" no longer exist!");
					file.mkdirs();
				}
				LocalDataSourceConfig config = 
					new LocalDataSourceConfig (file, port);
				config.setReadOnly(readOnly);
				return config;
			}
		}
		catch (Exception ex) {
			logger.log(Level.SEVERE, "Can't get default config", ex);
		}
		return null;
	}
	
	public static void main(String[] argv) throws Exception {
        // Each of ten fresh ids goes through the string form and back, and each should print true.
        for (int i=0; i < 10; ++i) {
            byte[] id = createContextId();
            String s = contextIdString(id);
            id = contextIdBytes(s);
           
            System.out.println(s + "..." + isValidContextId (id));
        }
        
        // Sixteen raw random bytes pass the half-and-half check with a chance of only 2^-64, so
        // this line shows a rejection.
        byte[] id = new byte[16];
        new SecureRandom().nextBytes(id);
        System.out.println(contextIdString (id) + "..." 
                           + isValidContextId (id));
        
        System.out.println("#### TripodContext ####");
        System.out.println("Id: "+getContextId()+"... valid? "
                           +isValidContextId(getContextId()));
        
        List<LocalDataSourceConfig> configs = getConfigs ();
        System.out.println(configs.size()+" configuration(s)");
        for (int i = 0; i < configs.size(); ++i) {
            LocalDataSourceConfig c = configs.get(i);
            // Entry 0 is marked because getConfigs puts the default first whenever one survives
            // the scan.
            System.out.println(Base26T.encode(c.hashCode())+": "
                               +"path="+c.getHome()+" port="+c.getPort()
                               +" read-only="+c.isReadOnly()
                               +(i == 0 ? " [*]" : ""));
        }
	}
}

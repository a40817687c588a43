package tripod.prefs;

import java.util.prefs.Preferences;

/**
 * The user's settings shared by the desktop tools: name, email and HTTP proxy. Each getter returns
 * the stored value, or the fallback it is given when none is stored.
 */
public class TripodPrefs {
    static final String NAME = "name";
    static final String EMAIL = "email";
    static final String PROXY_HOST = "proxy-host";
    static final String PROXY_PORT = "proxy-port";

    private static TripodPrefs instance;
    private Preferences prefs = 
        Preferences.userNodeForPackage(TripodPrefs.class);

    private TripodPrefs () {}

    public static synchronized TripodPrefs getInstance () {
        if (instance == null)
            instance = new TripodPrefs ();
        return instance;
    }

    public String getName (String fallback) { 
        return prefs.get(NAME, fallback); 
    }
    public void setName (String name) { put (NAME, name); }

    public String getEmail (String fallback) { 
        return prefs.get(EMAIL, fallback); 
    }
    public void setEmail (String email) { put (EMAIL, email); }

    public String getProxyHost (String fallback) { 
        return prefs.get(PROXY_HOST, fallback); 
    }
    public void setProxyHost (String host) { put (PROXY_HOST, host); }

    /**
     * 0 means no proxy port.
     */
    public int getProxyPort (int fallback) { 
        return prefs.getInt(PROXY_PORT, fallback); 
    }
    public void setProxyPort (int port) {
        if (port > 0)
            prefs.putInt(PROXY_PORT, port);
        else
            prefs.remove(PROXY_PORT);
    }

    /**
     * An empty or null value removes the setting.
     */
    void put (String key, String value) {
        if (value == null || value.length() == 0)
            prefs.remove(key);
        else
            prefs.put(key, value);
    }
}

/*
 * Records a curation as entity values: an action that defaults to Update, a session and curator
 * created on first access, and a list of named entries that addCuration appends to and getEntry
 * searches.
 */
package tripod.core;

public class DefaultCuration extends DefaultEntity implements Curation {
    private static final long serialVersionUID = 8418232786999902596L;

    public DefaultCuration () {
        setAction (Action.Update);
    }

    public DefaultCuration (String entId) {
        super (entId);
        setAction (Action.Update);
    }

    public Session getSession () {
        Session session = (Session)get ("CurationSession");
        // Created on first access and stored, so later calls return the stored session; getCurator
        // below works the same way.
        if (session == null) {
            set ("CurationSession", new Session[]{session = new DefaultSession ()});
        }
        return session;
    }

    public Curator getCurator () {
        Curator curator = (Curator)get ("CurationCurator");
        if (curator == null) {
            set ("CurationCurator", new Curator[]{curator = new DefaultCurator ()});
        }
        return curator;
    }

    public Entry addCuration (String name) {
        Entry e = new DefaultEntry (name);
        add ("CurationEntries", e);
        return e;
    }
    
    public Entry[] getEntries () {
        return get ("CurationEntries", new Entry[0]);
    }
    
    public Action getAction () { 
        return (Action)get ("CurationAction"); 
    }
    public void setAction (Action action) {
        set ("CurationAction", new Action[]{action});
    }

    public Entry getEntry (String name) {
        // Scans in order and returns the first entry with that name, or null if none matches; a
        // null name throws NullPointerException.
        for (Entry e : getEntries ())
            if (name.equals(e.getName()))
                return e;
        return null;
    }
}

/*
 * Carries a named query string, a result limit and a set of cross-reference ids that contains
 * checks against, treating an empty set as matching everything. Its serialized form is written and
 * read field by field in a fixed order.
 */
package tripod.core;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * A default Query implementation using String-based query language.
 */
public class EntityQuery implements Query {
    private static final long serialVersionUID = -8049786486015923064L;

    private String name;
    private String query;
    /**
     * The limit stays at 1000 unless it is given to the constructor or to setMaxResults.
     */
    private int maxResults = 1000;

    private Set<String> xrefs = new HashSet<String>();

    /**
     * Only this constructor assigns a random name, via getEntityId; the one- and two-argument
     * query constructors leave name null.
     */
    public EntityQuery () {
        EntityIdGenerator.getInstance();
        name = EntityIdGenerator.getEntityId();
    }

    public EntityQuery (String name, String query) {
        this.name = name;
        this.query = query;
    }

    public EntityQuery (String query) {
        this.query = query;
    }

    public EntityQuery (String query, int maxResults) {
        this.query = query;
        this.maxResults = maxResults;
    }

    public String getName () { return name; }
    public void setName (String name) { this.name = name; }

    public String getQuery () { return query; }
    public void setQuery (String query) { this.query = query; }

    public int getMaxResults () { return maxResults; }
    public void setMaxResults (int maxResults) { this.maxResults = maxResults; }

    public String[] getXRefs () { return xrefs.toArray(new String[0]); }
    /**
     * Adds to the ids already held rather than replacing them; duplicates collapse in the set.
     */
    public void setXRefs (String... xrefs) {
        for (String x : xrefs)
            this.xrefs.add(x);
    }
    public void setXRefs (XRef... xrefs) {
        for (XRef x : xrefs)
            this.xrefs.add(x.getId());
    }
    public int getXRefCount () { return xrefs.size(); }
    /**
     * An empty set matches any arguments. Otherwise the result is true when at least one argument
     * is among the stored ids, so calling it with no arguments on a non-empty set gives false.
     */
    public boolean contains (String... xrefs) {
        if (this.xrefs.isEmpty()) // wildcard
            return true;
        
        for (String x : xrefs)
            if (this.xrefs.contains(x)) {
                return true;
            }
        return false;
    }

    @Override
    public String toString () {
        StringBuilder sb = new StringBuilder
            (getClass()+"{name="+name+",query="+query+",xrefs=");
        for (String s : xrefs)
            sb.append(s+ " ");
        sb.append("}");
        return sb.toString();
    }

    private void writeObject (java.io.ObjectOutputStream out)
        throws IOException {
        out.writeObject(name);        
        out.writeObject(query);
        out.writeInt(maxResults);

        // save xrefs
        out.writeInt(xrefs.size());
        for (String x : xrefs)
            out.writeObject(x);
    }

    /**
     * Reads in the exact order writeObject wrote: name, query, maxResults, count, then that many
     * ids.
     */
    private void readObject (java.io.ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        name = (String)in.readObject();
        query = (String)in.readObject();
        maxResults = in.readInt();

        // read xrefs
        int xc = in.readInt();
        xrefs = new HashSet<String>();
        for (int i = 0; i < xc; ++i)
            xrefs.add((String)in.readObject());
    }    
}

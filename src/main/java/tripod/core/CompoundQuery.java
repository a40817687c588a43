/*
 * Describes a compound search: a query string, one of six type codes, a similarity threshold and a
 * minimum hit size. Setting the query string parses it into a chemistry object using the type in
 * force at that moment. Custom serialization writes only the three numeric settings and, when
 * reading, rebuilds the transient parsed object from getQuery.
 */
package tripod.core;

import chemaxon.util.MolHandler;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Logger;

public class CompoundQuery extends EntityQuery {
    private static final long serialVersionUID = -1279455252424637624L;
    private static final Logger logger =
        Logger.getLogger(CompoundQuery.class.getName());
    public static final int IDENTITY = 0;
    public static final int SUBSTRUCTURE = 1;
    public static final int SUPERSTRUCTURE = 2;
    public static final int SIMILARITY = 3;
    public static final int MCS = 4;
    public static final int SURPRISE = 5;

    private int type = IDENTITY;
    private double similarityThreshold = 0.4;
    private int minHitSize = 7;
    private transient Object queryObject;
    
    public CompoundQuery () {}
    public CompoundQuery (int type) {
        this.type = type;
    }

    public CompoundQuery (String name, int type) {
        this.type = type;
        setName (name);
    }

    /**
     * Type is assigned before setQuery so the parse sees it; constructors assign type without the
     * range check that setType applies.
     */
    public CompoundQuery (int type, String query) {
        this.type = type;
        setQuery (query);
    }

    @Override
    public void setQuery (String query) {
        super.setQuery(query);
        // Parsing happens only here and on deserialization; a later setType does not reparse, so
        // the substructure flag reflects the type set when the query was given.
        createQueryObject ();
    }

    /**
     * A null query leaves any earlier queryObject in place; a parse failure clears it, and failures
     * are only logged.
     */
    protected void createQueryObject () {
        String query = getQuery();
        try {
            if (query == null)
                return;
            
            MolHandler mh = new MolHandler
                (query, type == SUBSTRUCTURE);
            queryObject = mh.getMolecule();
        }
        catch (Exception ex) {
            queryObject = null;
            logger.warning("Can't parse query: "+query);
        }
    }

    public Object getQueryObject () {
        return queryObject;
    }
    
    public int getType () {
        return type;
    }
    /**
     * Only the codes 0 to 5 are accepted; e.g. 6 throws IllegalArgumentException and leaves the
     * type unchanged.
     */
    public void setType (int type) {
        switch (type) {
        case IDENTITY:
        case SUBSTRUCTURE:
        case SUPERSTRUCTURE:
        case SIMILARITY:
        case MCS:
        case SURPRISE:
            this.type = type;
            break;

        default:
            throw new IllegalArgumentException
                ("Unknown query type "+type);
        }
    }

    public double getSimilarityThreshold () {
        return similarityThreshold;
    }
    public void setSimilarityThreshold (double threshold) {
        similarityThreshold = threshold;
    }

    public void setMinHitSize(int size) {
        minHitSize = size;
    }
    public int getMinHitSize() {
        return minHitSize;
    }
    
    @Override
    public String toString() {
        StringBuilder sb =
            new StringBuilder(getClass()
                    +"{type="+type
                    +",similarityThreshold="+similarityThreshold
                    +",maxResults="+getMaxResults()
                    +",query="+getQuery());
        // Each xref is appended after a space, giving e.g. ...,query=CCO x1 x2}.
        for (String s : getXRefs())
            sb.append(" "+s);
        sb.append("}");

        return sb.toString();
    }
    
    private void writeObject (ObjectOutputStream out)
        throws IOException {
        // readObject must read these fields back in this same order: int type, int minHitSize,
        // double threshold.
        out.writeInt(type);
        out.writeInt(minHitSize);
        out.writeDouble(similarityThreshold);
    }

    private void readObject (ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        type = in.readInt();
        minHitSize = in.readInt();
        similarityThreshold = in.readDouble();
        // queryObject is transient and arrives null, so it is rebuilt here from the query string;
        // a parse failure is logged and leaves it null.
        createQueryObject ();
    }
}

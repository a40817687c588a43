/*
 * Serializable bundle of a structure search request: the search type, the query text with its
 * format name, a similarity threshold, and a progress model for reporting. Custom writeObject and
 * readObject limit the stream to the type ordinal, query, format and threshold, read back in that
 * same order.
 */
package gov.nih.ncgc.spotlite;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;

public class SpotSearchParams implements Serializable {
    private static final long serialVersionUID = 12242007L;
    public static enum Type {
        Exact,       // exact search
            Substructure, // substructure search
            Similarity,   // similarity search
            Superstructure // super structure
            };

    /**
     * Defaults to Substructure for new objects; deserialization does not run this initializer, so
     * readObject alone sets it.
     */
    private Type type = Type.Substructure;
    private String query;
    private String format;
    private double similarityThreshold;
    /**
     * writeObject never saves this model and no field initializer runs while reading, so
     * readObject creates a fresh one.
     */
    private DefaultBoundedRangeModel progressModel =
        new DefaultBoundedRangeModel ();
    
    public SpotSearchParams () {
    }

    public SpotSearchParams (Type type, String query, String format) {
        this.type = type;
        this.query = query;
        this.format = format;
    }

    public void setQuery (String query, String format) {
        this.query = query;
        this.format = format;
    }

    public String getQuery () { return query; }
    public String getQueryFormat () { return format; }
    
    public void setType (Type type) {
        this.type = type;
    }
    public Type getType () { return type; }

    public void setSimilarityThreshold (double threshold) {
        this.similarityThreshold = threshold;
    }
    public double getSimilarityThreshold () {return similarityThreshold; }

    public BoundedRangeModel getProgressModel () { return progressModel; }

    public String toString () {
        StringBuilder sb = new StringBuilder ("SpotSearchParams[");
        sb.append("type=").append(type);
        sb.append(",query=").append(query);
        sb.append(",format=").append(format);
        sb.append(",threshold=").append(similarityThreshold);
        sb.append("]");

        return sb.toString();
    }
    
    private void writeObject (ObjectOutputStream out) throws IOException {
        // Storing the ordinal ties saved streams to the constant order of Type, so reordering the
        // constants changes what old data reads as.
        out.writeInt(type.ordinal());
        out.writeObject(query);
        out.writeObject(format);
        out.writeDouble(similarityThreshold);
    }

    private void readObject (ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        int x = in.readInt();
        // An ordinal that matches no constant leaves type null, because the field initializer was
        // skipped during deserialization.
        for (Type t : Type.values())
            if (t.ordinal() == x) type = t;
        query = (String)in.readObject();
        format = (String)in.readObject();
        // Fields must be read in exactly the order writeObject wrote them, or values land in the
        // wrong fields or reading fails.
        similarityThreshold = in.readDouble();
        progressModel = new DefaultBoundedRangeModel ();
    }
}

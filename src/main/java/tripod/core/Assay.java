/*
 * Declares an assay entity: string constants naming assay properties, the summary counts among
 * them, plus get and set pairs for title, description, protocol, type and format. The external id
 * has only a getter here.
 */
package tripod.core;

public interface Assay extends Entity {
    /**
     * Each key is Assay followed by the constant's own name, e.g. Title is AssayTitle and Probes
     * is AssayProbes.
     */
    public static final String Title = "AssayTitle";
    public static final String Protocol = "AssayProtocol";
    public static final String Type = "AssayType";
    public static final String Format = "AssayFormat";
    public static final String Category = "AssayCategory";
    public static final String Data = "AssayData";

    // summary
    public static final String Size = "AssaySize";
    public static final String Actives = "AssayActives";
    public static final String Inconclusives = "AssayInconclusives";
    public static final String Inactives = "AssayInactives";
    public static final String Probes = "AssayProbes";
    public static final String Synthesized = "AssaySynthesized";
    public static final String Purchased = "AssayPurchased";
    public static final String ExtId = "AssayExtId";

    /**
     * unique identifier provided by the source of this assay, and not
     * by this MLBD instance.
     */
    public String getExtId ();

    public String getTitle ();
    public void setTitle (String title);
    
    public String getDescription ();
    public void setDescription (String description);

    public String getProtocol ();
    public void setProtocol (String protocol);

    public String getType ();
    public void setType (String type);

    public String getFormat ();
    public void setFormat (String format);
}

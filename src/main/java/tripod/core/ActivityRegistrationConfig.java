/*
 * Holds settings for registering activity data against one assay: the assay itself, a format code
 * and a field delimiter, which default to the text format and a comma.
 */
package tripod.core;

public class ActivityRegistrationConfig extends RegistrationConfig {
    private static final long serialVersionUID = -6734196452614132177L;
    public static final String DELIM_COMMA = ",";
    public static final String DELIM_TAB = "\t";
    /**
     * Unlike the literal comma and tab, this value is a regular expression matching a run of
     * whitespace.
     */
    public static final String DELIM_SPACE = "[\\s]+";
    
    public static final int FORMAT_TXT = 1;
    
    private int format = FORMAT_TXT;
    private String delimiter = DELIM_COMMA; 
            
    private boolean isPubChemFormat = false;
    private Assay assay;
    
    protected ActivityRegistrationConfig() {}

    public ActivityRegistrationConfig (Assay assay) {
        // The public constructor rejects a null assay or one without an id; the protected
        // constructor leaves assay null.
        if (assay == null || assay.getId() == null)
            throw new IllegalArgumentException ("Not a valid Assay instance");
        this.assay = assay;
    }

    public Assay getAssay () { return assay; }
    
    public void setFormat(int format) { this.format = format; }
    public int getFormat() { return format; }
    
    public void setDelimiter(String delimiter) { this.delimiter = delimiter; }
    public String getDelimiter() { return delimiter; }
}

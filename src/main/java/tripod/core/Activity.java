package tripod.core;

/**
 * The string constants below name activity properties.
 */
public interface Activity extends Entity {
    public static final long serialVersionUID = 1939942774551028369L;

    /**
     * Assay defines a summary count key for each outcome except Unspecified.
     */
    public static enum Outcome {
        Inactive,
        Active,
        Inconclusive,
        Unspecified,
        Probe
    }
    
    public static final String SampleCategory = "ActivitySampleCategory";
    public static final String Data = "ActivityData";
    public static final String ExtId = "ActivityExtId";

    /**
     *  unique identifier provided by the source of this activity, and
     *  not by this MLBD instance.
     */
    public String getExtId ();

    /**
     * the activity type
     */
    public void setType (String type);
    public String getType ();
    
    /**
     * the activity unit
     */
    public void setUnit (String unit);
    public String getUnit ();
    
    /**
     * the activity qualifier
     */
    public void setQualifier (String qualifier);
    public String getQualifier ();
    
    /**
     * the activity score
     */
    public void setScore (int score);
    public int getScore ();
    
    /**
     * the activity outcome
     */
    public void setOutcome (Outcome outcome);
    public Outcome getOutcome ();
    /**
     * The value is untyped, so callers must know its runtime type.
     */
    public void setValue (Object value);
    public Object getValue ();
}

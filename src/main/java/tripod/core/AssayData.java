package tripod.core;

import gov.nih.ncgc.math.Histogram;

/**
 * Gives read access to one assay's results: the assay, its compounds and activities by index, by
 * outcome or by compound name, the activity unit and type, and histograms, optionally limited to
 * given types.
 */
public interface AssayData extends EntityData<Assay> {
    public Assay getAssay ();
    public Compound[] getCompounds ();
    public Activity[] getActivities ();
    public Activity[] getActivities (Activity.Outcome outcome);
    public int size ();
    public Activity getActivity (int index);
    public Compound getCompound (int index);
    public Activity[] getActivities (String... compoundNames);
    public String getActivityUnit ();
    public String getActivityType ();
    public Histogram getHistogram ();
    public Histogram getHistogram (String... types);
    public String getHistogramLabel ();
}

package gov.nih.ncgc.assay;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The results of one tested sample in one assay: outcome, rank (activity score), an optional URL
 * and one AssayData per reported result column.
 */
public class AssayResults implements Serializable {
    private static final long serialVersionUID = 12242007L;

    /**
     * Ordinals equal PubChem's activity outcome codes (inactive 1, active 2, inconclusive 3,
     * unspecified 4, probe 5); slot 0 is for no code. Ordinals are stored in databases, so the
     * declaration order must not change.
     */
    public enum Outcome {
        Unknown,
        Inactive,
        Active,
        Inconclusive,
        Unspecified,
        Probe;

        /**
         * The outcome whose ordinal, i.e. PubChem code, is i.
         */
        public static Outcome instanceOf (int i) {
            return values()[i];
        }
    }

    private long uid;
    private String sid;
    private int rank;
    private Outcome outcome;
    private String url;
    private Substance substance;
    private Vector<AssayData> data = new Vector<AssayData>();

    public AssayResults () {
    }

    public AssayResults (long uid) {
        this.uid = uid;
    }

    public long getUID () { return uid; }

    public String getSID () { return sid; }
    public void setSID (String sid) { this.sid = sid; }

    public int getRank () { return rank; }
    public void setRank (int rank) { this.rank = rank; }

    public Outcome getOutcome () { return outcome; }
    public void setOutcome (Outcome outcome) { this.outcome = outcome; }

    public void setURL (String url) { this.url = url; }

    public Substance getSubstance () { return substance; }
    public void setSubstance (Substance substance) { 
        this.substance = substance; 
    }

    public void addData (AssayData ad) { data.add(ad); }
    public Enumeration<AssayData> getData () { return data.elements(); }

    @Override
    public String toString () {
        return "AssayResults{uid="+uid+",sid="+sid+",outcome="+outcome
            +",rank="+rank+",data="+data.size()+"}";
    }
}

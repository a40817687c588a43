package gov.nih.ncgc.assay;

import java.io.Serializable;

/**
 * Definition of one result column (TID) of an assay. A DoseResponse type stands for a whole
 * concentration series: its test concentrations are given in getTestConcUnit, and for PubChem
 * assays its description lists the TIDs of the per-concentration columns, space-separated, in
 * the same order as getTestConcentration.
 */
public class ResultType implements Serializable {
    private static final long serialVersionUID = 12242007L;

    /**
     * Value type. Ordinals are stored in databases, so the declaration order must not change; the
     * first four follow PubChem's result type codes (float 1, int 2, bool 3, string 4) less one.
     */
    public enum Type {
        Float,
        Int,
        Bool,
        String,
        DoseResponse,
        Unknown
    }

    /**
     * Unit of the values. Ordinals are stored in databases, so the declaration order must not
     * change. The constants follow PubChem's unit list in order ('-' in a PubChem name becomes
     * '_'), then none and unspecified.
     */
    public enum Unit {
        ppt, ppm, ppb, mm, um, nm, pm, fm,
        mgml, ugml, ngml, pgml, fgml,
        m, percent, ratio,
        sec, rsec, min, rmin, day, rday,
        ml_min_kg, l_kg, hr_ng_ml, cm_sec, mg_kg,
        none, unspecified
    }

    private int tid;
    private String name;
    private String description;
    private Type type = Type.Unknown;
    private Unit unit = Unit.unspecified;
    private Double[] testConc;
    private Unit testConcUnit = Unit.unspecified;
    private boolean activeConc;

    public ResultType () {
    }

    public ResultType (int tid) {
        this.tid = tid;
    }

    public int getTID () { return tid; }

    public String getName () { return name; }
    public void setName (String name) { this.name = name; }

    public String getDescription () { return description; }
    public void setDescription (String description) { 
        this.description = description; 
    }

    public Type getType () { return type; }
    public void setType (Type type) { this.type = type; }

    public Unit getUnit () { return unit; }
    public void setUnit (Unit unit) { this.unit = unit; }

    public Double[] getTestConcentration () { return testConc; }
    public void setTestConcentration (Double[] conc) { testConc = conc; }

    public Unit getTestConcUnit () { return testConcUnit; }
    public void setTestConcUnit (Unit unit) { testConcUnit = unit; }

    /**
     * True for the column that reports the active concentration (AC50, IC50, Ki, ...) on which the
     * outcome is called.
     */
    public boolean isActiveConcentration () { return activeConc; }
    public void setActiveConcentration (boolean activeConc) {
        this.activeConc = activeConc;
    }

    @Override
    public String toString () {
        return tid+":"+name;
    }
}

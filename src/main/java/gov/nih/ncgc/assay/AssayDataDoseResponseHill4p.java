package gov.nih.ncgc.assay;

/**
 * Dose-response series of one sample with its four-parameter Hill fit: doses in molar, the
 * responses at those doses, and ac50 (molar), Hill slope, zero and infinite activity. Any fit
 * parameter may be null. The value of this data is the curve itself.
 */
public class AssayDataDoseResponseHill4p extends AssayData {
    private static final long serialVersionUID = 12242007L;

    private Double[] dose;
    private Double[] response;
    private Double ac50, hillCoef, zeroAct, infAct;

    public AssayDataDoseResponseHill4p (int tid, Double[] response) {
        super (tid);
        this.response = response;
    }

    @Override
    public Object getValue () { return this; }

    public void setDose (Double[] dose) { this.dose = dose; }
    public void setAc50 (Double ac50) { this.ac50 = ac50; }
    public void setHillCoef (Double hillCoef) { this.hillCoef = hillCoef; }
    public void setZeroAct (Double zeroAct) { this.zeroAct = zeroAct; }
    public void setInfAct (Double infAct) { this.infAct = infAct; }

    @Override
    public String toString () {
        return "ac50="+ac50+" hill="+hillCoef+" zero="+zeroAct+" inf="+infAct
            +" n="+(response != null ? response.length : 0);
    }
}

package gov.nih.ncgc.assay;

import java.io.Serializable;

/**
 * One value of a result column (TID) for one tested sample. The value is a Double, Integer,
 * String or Boolean according to the column's ResultType.Type, or null when missing.
 */
public class AssayData implements Serializable {
    private static final long serialVersionUID = 12242007L;

    private int tid;
    private Object value;

    public AssayData (int tid) {
        this.tid = tid;
    }

    public int getTID () { return tid; }

    public Object getValue () { return value; }
    public void setValue (Object value) { this.value = value; }

    @Override
    public String toString () {
        return String.valueOf(getValue());
    }
}

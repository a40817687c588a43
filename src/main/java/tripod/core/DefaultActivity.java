/*
 * Implements an activity that keeps its type, unit, qualifier, score, outcome and value in plain
 * fields, while the external id is kept in the inherited entity store as a one-element string
 * array under "ActivityExtId". Custom serialization writes and reads only the six plain fields.
 * Missing fields fall back to the same defaults as the field initialisers. reset empties both the
 * fields and the inherited store so one instance can be reused.
 */
package tripod.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A simple default implementation of an activity.
 */
public class DefaultActivity extends DefaultEntity implements Activity {
    private static final long serialVersionUID = 2597362687015977547L;

    protected String type;
    protected String unit;
    protected String qualifier;
    /**
     * The default of -1 is also the fallback readObject uses when a stream lacks "score"; reset
     * uses 0 instead.
     */
    protected int score = -1;
    protected Activity.Outcome outcome = Activity.Outcome.Unspecified;
    protected Object value;

    public DefaultActivity() {
    }

    public DefaultActivity(Activity a) {
        super(a);
        type = a.getType();
        unit = a.getUnit();
        qualifier = a.getQualifier();
        score = a.getScore();
        outcome = a.getOutcome();
        value = a.getValue();
    }

    public DefaultActivity(String entId) {
        super(entId);
    }

    /**
     * Reads the string array stored under the key, using an empty array when nothing is stored,
     * and returns its first element or null. For example, {"A7"} yields "A7". This is unrelated to
     * the no-argument getValue, which returns the value field.
     */
    protected String getValue(String field) {
        String[] value = get(field, new String[0]);
        return value.length > 0 ? value[0] : null;
    }

    /**
     * Whatever is passed, null included, is wrapped as a one-element array, so getExtId returns it
     * unchanged.
     */
    public void setExtId(final String extId) {
        set("ActivityExtId", new String[]{extId});
    }

    public String getExtId() {
        return getValue("ActivityExtId");
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getUnit() {
        return unit;
    }

    public void setQualifier(String qualifier) {
        this.qualifier = qualifier;
    }

    public String getQualifier() {
        return qualifier;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getScore() {
        return score;
    }

    public void setOutcome(Activity.Outcome outcome) {
        this.outcome = outcome;
    }

    public Activity.Outcome getOutcome() {
        return outcome;
    }

    public void setValue(final Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Builds a fragment that starts with a comma, for appending after other text. The qualifier is
     * quoted only when non-null; a null qualifier leaves "qualifier=" followed by nothing.
     */
    protected String toStringCustom() {
        return ",type='" + type
                + "',unit='" + unit
                + "',qualifier=" + (qualifier != null ? "'" + qualifier + "'" : "")
                + ",score=" + score
                + ",outcome=" + outcome
                + ",value=" + value;
    }

    /**
     * Score becomes 0 here, not the -1 initial value. setId(null) and clear() also wipe the id and
     * every keyed entry in the inherited store.
     */
    public void reset() {
        this.type = null;
        this.unit = null;
        this.qualifier = null;
        this.score = 0;
        this.outcome = Activity.Outcome.Unspecified;
        this.value = null;
        setId(null);
        clear();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        ObjectOutputStream.PutField fields = out.putFields();
        fields.put("type", type);
        fields.put("unit", unit);
        fields.put("qualifier", qualifier);
        fields.put("score", score);
        fields.put("outcome", outcome);
        fields.put("value", value);
        out.writeFields();
    }

    /**
     * The defaults passed to get mirror the field initialisers, so an object read from a stream
     * without a field matches a freshly built one.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        ObjectInputStream.GetField fields = in.readFields();
        type = (String) fields.get("type", (String) null);
        unit = (String) fields.get("unit", (String) null);
        qualifier = (String) fields.get("qualifier", (String) null);
        score = fields.get("score", -1);
        outcome = (Outcome) fields.get("outcome", Outcome.Unspecified);
        value = fields.get("value", null);
    }
}

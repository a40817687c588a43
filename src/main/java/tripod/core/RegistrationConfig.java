package tripod.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

/**
 * Defines property settings for an entity registration method.
 *
 */
public class RegistrationConfig implements Serializable {
    private static final long serialVersionUID = 6506482256964292920L;

    /**
     * Additive mode.
     * @see #setMode
     */
    public static final int MODE_ADD    = 1;

    /**
     * Update mode (default).
     * @see #setMode
     */
    public static final int MODE_UPDATE = 2;


    /*
     * properties
     */
    private int mode = MODE_UPDATE;
    /**
     * Vector keeps insertion order and duplicates. getXRefs returns a new array each call, and
     * readObject rebuilds this list.
     */
    private Vector<String> xrefs = new Vector<String>();

    /**
     * For subclasses only. This is the one way to get a config with no xrefs.
     */
    protected RegistrationConfig() {
    }

    /**
     * Stores each XRef's id, not the object. A null element throws NullPointerException from
     * getId.
     */
    public RegistrationConfig (XRef... xref) {
        if (xref == null || xref.length == 0)
            throw new IllegalArgumentException ("No XRef\'s given");

        for (XRef x : xref)
            xrefs.add(x.getId());
    }

    /**
     * Copies the xref ids only; mode falls back to MODE_UPDATE. A source with no xrefs makes this
     * throw IllegalArgumentException.
     */
    public RegistrationConfig (RegistrationConfig config) {
        this (config.getXRefs());
    }

    /**
     * Constructs a registration cofiguration with provided xref identifiers.
     * @param values
     * @exception IllegalArgumentException if no xref is specified
     */
    public RegistrationConfig (String... values) {
        if (values == null || values.length == 0)
            throw new IllegalArgumentException ("No XRef\'s given");

        for (String x : values)
            xrefs.add(x);
    }

    /**
     * Get the configured mode
     * @return the configured mode; default is {@link #MODE_UPDATE} if unspecified.
     *
     * @see #setMode
     */
    public int getMode() { return mode; }

    /**
     * Set the registration mode.
     *
     * @param mode registration mode, currently either {@link #MODE_ADD} or
     * {@link #MODE_UPDATE}.
     */
    public void setMode(int mode) {
        // Only MODE_ADD (1) and MODE_UPDATE (2) are accepted. Any other value throws, and the
        // current mode is kept.
        switch (mode) {
        case MODE_ADD:
        case MODE_UPDATE:
            this.mode = mode;
            break;
        default:
            throw new IllegalArgumentException ("Invalid mode: "+mode);
        }
    }

    /**
     * Add additional xrefs to this registration.
     *
     * @param xref
     */
    public void addXRef(XRef... xref) {
        // Duplicates are not filtered; an id added twice appears twice.
        for (XRef x : xref)
            xrefs.add(x.getId());
    }

    public void addXRef(String... value) {
        for (String x : value)
            xrefs.add(x);
    }

    /**
     * Return all XRef Id's contained in this configuration.
     * @return an array of xrefs represented by Id
     */
    public String[] getXRefs() {
        return xrefs.toArray(new String[0]);
    }



    /**
     * The order must match readObject: fields first, then the count, then each id.
     */
    private void writeObject (ObjectOutputStream out) throws IOException {
        // write the mode field, then the xref ids
        ObjectOutputStream.PutField fields = out.putFields();
        fields.put("mode", mode);
        out.writeFields();

        out.writeInt(xrefs.size());
        if (xrefs.size() > 0) {
            for (String s : xrefs)
                out.writeObject(s);
        }
    }

    private void readObject (ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        ObjectInputStream.GetField fields = in.readFields();
        // A stream without "mode" yields MODE_UPDATE.
        mode = fields.get("mode", MODE_UPDATE);
        int len = in.readInt();
        // A fresh list is made because the ids come from the count and the strings, not from the
        // default fields.
        xrefs = new Vector<String>();
        if (len > 0) {
            for (int i = 0; i < len; ++i)
                xrefs.add((String)in.readObject());
        }
    }
}

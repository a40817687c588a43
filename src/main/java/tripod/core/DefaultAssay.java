/*
 * Implements an assay whose attributes are all kept in the inherited entity store, each as a
 * one-element string array under a fixed key. Getters go through getValue and return null when the
 * key is absent. getName simply returns the title.
 */
package tripod.core;

/**
 * Default assay implementation
 */
public class DefaultAssay extends DefaultEntity implements Assay {
    private static final long serialVersionUID = 8020741904857946649L;

    public DefaultAssay() {
    }

    public DefaultAssay(Assay assay) {
        super(assay);
    }

    public DefaultAssay(String entId) {
        super(entId);
    }

    /**
     * Returns the first element stored under the key, or null if nothing is stored there, because
     * an empty array stands in for a missing key.
     */
    protected String getValue(String field) {
        String[] value = get(field, new String[0]);
        return value.length > 0 ? value[0] : null;
    }

    /**
     * Only the external id rejects null; the other setters store a null inside the array.
     */
    public void setExtId(String extId) {
        if (extId == null)
            throw new IllegalArgumentException("Null ExtId for Assay");
        set("AssayExtId", new String[]{extId});
    }

    public String getExtId() {
        return getValue("AssayExtId");
    }


    /**
     * Delegating to getTitle keeps name and title identical; there is no separate name key.
     */
    public String getName() {
        return getTitle();
    }

    public String getTitle() {
        return getValue("AssayTitle");
    }

    public void setTitle(final String title) {
        set("AssayTitle", new String[]{title});
    }

    /**
     * This key has no "Assay" prefix, unlike the other assay keys.
     */
    public String getDescription() {
        return getValue("Description");
    }

    public void setDescription(final String description) {
        set("Description", new String[]{description});
    }

    public String getProtocol() {
        return getValue("AssayProtocol");
    }

    public void setProtocol(final String protocol) {
        set("AssayProtocol", new String[]{protocol});
    }

    public String getType() {
        return getValue("AssayType");
    }

    public void setType(final String type) {
        set("AssayType", new String[]{type});
    }

    public String getFormat() {
        return getValue("AssayFormat");
    }

    public void setFormat(final String format) {
        set("AssayFormat", new String[]{format});
    }
}

package tripod.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * Compound registration configuration.
 */
public class CompoundRegistrationConfig extends RegistrationConfig {
    /**
     * Fields are written through putFields/readFields by name, so renaming any field below means
     * changing the matching string keys in writeObject and readObject.
     */
    private static final long serialVersionUID = -1154298892573811524L;

    /**
     * Identifier type
     */
    public enum IdType {
        SID,  // PubChem substance id
        CID,  // PubChem compound id
        CAS,
        UNII,
        OTHER
    }

    /**
     * Molecule input format
     */
    public enum MolFormat {
        MOL,
        CSV
    }


    /**
     * if true, allow query-like molfiles at registration
     */
    private boolean markush = false;

    /**
     * Standardized compounds only. Default is true
     */
    private boolean standardized = true;

    /**
     * Strip any salts if any
     */
    private boolean stripSalts = true;

    /**
     * Generate fragment fingerprint
     */
    private boolean generateFragment = true;

    /**
     * Compound property that will correspond to the assay id. default is null
     */
    private String idProp = null;

    /**
     * If non-null, then prepend this id-prefix to compound property,
     * eg, if idPrefix= "cmpd" and idProp = "id", then assayId-prefix would
     * be "cmpd.id"
     */
    private String idPrefix = null;

    /**
     * Id type
     */
    private IdType idType = IdType.OTHER;

    /**
     * properties to assays
     */
    private Map<String, String> props = new Hashtable<String, String>();

    /**
     * property and regex that must be met for the property
     */
    private Map<String, String> constraints = new Hashtable<String, String>();

    /**
     * xref property and their ids
     */
    private Map<String, XRef.Type> xrefprops = new Hashtable<String, XRef.Type>();

    /**
     * list of fragments to be generated. see {@link tripod.chem.indexer.AtomTag}
     */
    private Set<String> fragments = new HashSet<String>();

    /**
     * Create a new compound registration configuration for compounds entering
     * from PubChem's compound records. This configuration sets concrete collection of
     * default properties. Properties can be read back using
     * {@link #getProperties}. To decode the property values from <b>MoleculeObject</b>,
     * create a {@link tripod.core.TypeDefiner} as below:
     *
     * <pre>
     * Map props = cfg.getProperties();
     * TypeDefiner typers[] = new TypeDefiner[props.size()];
     * Iterator it = props.entrySet().iterator();
     * for (int i = 0; it.hasNext(); ++i) {
     *   Map.Entry entry = (Map.Entry)it.next();
     *   typers[i] = new DefaultTypeDefiner ((String)entry.getValue(),
     *     MoleculeObject.class, (String)entry.getKey());
     * }
     * </pre>
     *
     * @param xrefs an array of cross references
     * @return a CompoundRegistrationConfig instance
     */
    public static CompoundRegistrationConfig createPubChemCID(String[] xrefs) {
        // The xrefs go to the RegistrationConfig constructor; the CID defaults are then applied to
        // that same instance, which is returned.
        CompoundRegistrationConfig config = new CompoundRegistrationConfig(xrefs);
        return config.configPubChemCID();
    }
    

    /**
     * Same as the CID factory, but applies the substance (SID) defaults.
     */
    public static CompoundRegistrationConfig createPubChemSID (String[] xrefs) {
        CompoundRegistrationConfig config = new CompoundRegistrationConfig (xrefs);
        return config.configPubChemSID();
    }
    
    public static CompoundRegistrationConfig createPubChemCID 
        (RegistrationConfig config) {
        // Only the xrefs of the given config are carried over; its other settings are not copied.
        return createPubChemCID (config.getXRefs());
    }
    
    public static CompoundRegistrationConfig createPubChemSID 
        (RegistrationConfig config) {
        return createPubChemSID (config.getXRefs());
    }

    protected CompoundRegistrationConfig () {
    }

    public CompoundRegistrationConfig(String... xrefs) {
        super(xrefs);
    }

    public CompoundRegistrationConfig(XRef... refs) {
        super(refs);
    }

    public CompoundRegistrationConfig(RegistrationConfig cfg) {
        super(cfg);
    }

    /**
     * Configure the compound registration using the recommended properties
     * from PubChem substances
     */
    public CompoundRegistrationConfig configPubChemSID() {
        // Adds to the existing property map rather than replacing it. Applying both PubChem setups
        // to one config keeps the mappings from both, while idProp and idType come from the last
        // call.
        setStripSalts (true);
        setIdProp ("PUBCHEM_SUBSTANCE_ID");
        setIdType (IdType.SID);
        addProperty ("PUBCHEM_GENERIC_REGISTRY_NAME", "CompoundCAS");        
        return this;
    }
    
    /**
     * Configure the compound registration using the recommended properties
     * from PubChem compounds
     */
    public CompoundRegistrationConfig configPubChemCID () {
        setStripSalts (true);
        setIdProp ("PUBCHEM_COMPOUND_CID");
        setIdType (IdType.CID);

        // Keys are PubChem record property names; values are the model names they map to.
        addProperty("PUBCHEM_NIST_INCHIKEY", "CompoundInChIHashKey");
        addProperty("PUBCHEM_IUPAC_NAME", "Synonyms");
        addProperty("PUBCHEM_NIST_INCHI", "CompoundInChI");
        addProperty("PUBCHEM_CACTVS_COMPLEXITY", "CompoundComplexity");

        return this;
    }
    
    /**
     * Map the MoleculeObject property "prop" to the name of a model compound
     * object.
     */
    public void addProperty(String prop, String name) {
        // A second call with the same prop replaces the earlier name. The map is a Hashtable, so a
        // null prop or name throws NullPointerException.
        props.put(prop, name);
    }

    public Map<String, String> getProperties() {
        // Returns the live map, so changes made by the caller change this config.
        return props;
    }

    public void addConstraint(String prop, String regex) {
        // The regex replaces any earlier one for the same prop; nulls throw NullPointerException,
        // as in addProperty.
        constraints.put(prop, regex);
    }

    public Map<String, String> getConstraints() {
        return constraints;
    }

    /**
     * Set whether to strip salt when registering a compound; the default
     * is true
     */
    public void setStripSalts(boolean stripSalts) {
        this.stripSalts = stripSalts;
    }

    public boolean getStripSalts() {
        return stripSalts;
    }

    /**
     * Set the compound property that will be used to assign unique integer
     * identifiers
     */
    public void setIdProp(String idProp) {
        this.idProp = idProp;
    }

    public String getIdProp() {
        return idProp;
    }

    /**
     * When setting the id property, if the input property does not start
     * with the corresponding id-prefix, then it will be appended.  For
     * example, if the id-prefix = "cmpd" and the id-prop = "ID"; if
     * during registration a property "ID" is found then its property key
     * will be changed to "cmpd.ID".
     */
    public void setIdPrefix(String prefix) {
        idPrefix = prefix;
    }

    public String getIdPrefix() {
        return idPrefix;
    }

    public void setIdType(IdType type) {
        idType = type;
    }

    public IdType getIdType() {
        return idType;
    }

    /**
     * Map the given property to an xref type
     */
    public void addXRefProperty(String xprop, XRef.Type type) {
        // Hashtable-backed: one type per property, and null keys or types throw
        // NullPointerException.
        xrefprops.put(xprop, type);
    }

    public Map<String, XRef.Type> getXRefProperties() {
        return xrefprops;
    }

    public Set<String> getFragments () { return fragments; }
    public void setFragments (Collection<String> frags) {
        // Replaces the contents rather than merging, but keeps the same set instance, so a set
        // obtained earlier from getFragments sees the new contents.
        fragments.clear();
        fragments.addAll(frags);
    }
    public void addFragment (String... frags) {
        // Duplicate fragment names collapse because fragments is a set.
        for (String f : frags) {
            fragments.add(f);
        }
    }
    
    /**
     * Set whether only standardized compounds are registered; the default
     * is true
     */
    public void setStandardized(boolean standardized) {
        this.standardized = standardized;
    }

    public boolean getStandardized() {
        return standardized;
    }
    
    /**
     * if true allow query-like molfiles at registration
     */
    public void setMarkush(boolean markush) {
        this.markush = markush;
    }

    public boolean getMarkush() {
        return markush;
    }
    
    public void setGenerateFragments (boolean generate) {
       generateFragment = generate;
    }
    public boolean getGenerateFragments () { return generateFragment; }
    
    /**
     * Scalar fields go through PutField; the four collections follow as separate objects.
     * readObject must read them back in exactly this order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        ObjectOutputStream.PutField members = out.putFields();
        members.put("markush", markush);
        members.put("standardized", standardized);
        members.put("stripSalts", stripSalts);
        members.put("generateFragment", generateFragment);
        members.put("idProp", idProp);
        members.put("idPrefix", idPrefix);
        members.put("idType", idType);
        out.writeFields();

        // Order is props, constraints, fragments, xrefprops; it must match the reads in
        // readObject.
        out.writeObject(props);
        out.writeObject(constraints);
        out.writeObject(fragments);
        out.writeObject(xrefprops);
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        ObjectInputStream.GetField members = in.readFields();
        // These defaults mirror the field initializers, so a stream that lacks a field yields the
        // same value a new instance would have.
        markush = members.get("markush", false);
        standardized = members.get("standardized", true);    
        stripSalts = members.get("stripSalts", true);
        generateFragment = members.get("generateFragment", true);
        idProp = (String)members.get("idProp", (String) null);
        idPrefix = (String)members.get("idPrefix", (String) null);
        idType = (IdType)members.get("idType", IdType.OTHER);

        // The casts hold because writeObject always writes the Hashtable and HashSet instances
        // these fields are created with.
        props = (Hashtable<String,String>)in.readObject();
        constraints = (Hashtable<String,String>)in.readObject();
        fragments = (Set<String>)in.readObject();
        xrefprops = (Hashtable<String,XRef.Type>)in.readObject();
    }
}

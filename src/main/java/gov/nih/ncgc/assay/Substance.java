/*
 * Chemical substance identified by a numeric uid, holding its structure as a string with a format
 * and as a lazily parsed Molecule, plus string properties. Setting a Molecule copies its
 * properties, regenerates the string with toFormat("smarts:-aH") and clears the format. Setting a
 * string drops the cached Molecule so getStructure parses it again. Equality and hashing use only
 * the uid. Serialization writes the uid, ids, structure string and properties, never the Molecule.
 */
package gov.nih.ncgc.assay;

import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import gov.nih.ncgc.util.ChemUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class Substance implements Serializable {
    private static final long serialVersionUID = 12242007L;
    
    /**
     * Boxed so that it can be null; hashCode and equals both handle that case.
     */
    private Long uid; // unique id for a substance
    protected String sid; // source id
    protected String format; // format of the structure string
    protected String strucstr; // string representation
    protected Molecule structure;
    protected Map<String, String> properties = new HashMap<String, String>();

    public Substance () {
    }

    public Substance (long uid) {
        this.uid = uid;
    }
    
    public Substance (String struc, String format) {
        strucstr = struc;
        this.format = format;
    }

    public Substance (Molecule structure) {
        setStructure (structure);
    }

    public Substance (long uid, Molecule structure) {
        this.uid = uid;
        setStructure (structure);
    }

    @Override
    public int hashCode () {
        return uid != null ? uid.hashCode() : 0;
    }
    
    /**
     * Both uids null gives true via the reference check. A null uid against a non-null one gives
     * false. Distinct Long objects of equal value, such as two boxed 5s, fall through to equals
     * and give true.
     */
    @Override
    public boolean equals (Object obj) {
        if (obj instanceof Substance) {
            Substance sub = (Substance) obj;
            if (uid != null && uid != sub.uid) {
                return uid.equals(sub.getUID());
            }
            else if (uid == sub.uid)
                return true;
        }
        return false;
    }

    public Long getUID () {
        return uid;
    }

    public void setUID (long uid) {
        this.uid = uid;
    }

    public String getSID () {
        return sid;
    }

    public void setSID (String sid) {
        this.sid = sid;
    }

    /**
     * The stored format is not passed to MolHandler. If parsing throws, structure stays null, so
     * null is returned and the next call tries again.
     */
    public Molecule getStructure () {
        if (structure == null) {
            try {
                structure = new MolHandler (strucstr).getMolecule();
                structure.dearomatize();
                structure.calcHybridization();
                // Cleans the structure to 2D coordinates after dearomatizing and computing
                // hybridization.
                structure.clean(2, null, null);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return structure;
    }

    /**
     * structure must be non-null. Its properties are merged into the map, overwriting equal keys
     * and keeping others. Because format becomes null, later format requests always convert from
     * the Molecule.
     */
    public void setStructure (Molecule structure) {
        this.structure = structure;
        for (int i = 0; i < structure.getPropertyCount(); ++i) {
            String key = structure.getPropertyKey(i);
            properties.put(key, structure.getProperty(key));
        }
        format = null;
        try {
            strucstr = structure.toFormat("smarts:-aH");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public String getStructureAsString () {
        return strucstr;
    }
    
    /**
     * Returns the stored string only when its format equals the one requested; otherwise it
     * converts, which may trigger parsing.
     */
    public String getStructureAsString (String format) {
        if (this.format != null && this.format.equals(format))
            return strucstr;

        Molecule mol = getStructure ();
        if (mol != null)
            return mol.toFormat(format);
        return null;
    }
    
    /**
     * No parsing happens here, so a bad string only shows up when getStructure is called.
     */
    public void setStructure (String struc, String format) {
        strucstr = struc;
        this.format = format;
        structure = null;
    }

    public int complexity () {
        return ChemUtil.complexity(getStructure());
    }

    public void setProperty (String key, String value) {
        properties.put(key, value);
    }

    public String getProperty (String key) {
        return properties.get(key);
    }

    public Enumeration<String> getProperties () {
        Vector<String> keys = new Vector<String> (properties.keySet ());
        return keys.elements();
    }

    public int getPropertyCount () {
        return properties.size();
    }

    /**
     * Returns an empty string where getStructureAsString would return null.
     */
    public String toFormat (String format) {
        Molecule mol = getStructure ();
        if (mol != null)
            return mol.toFormat(format);
        return "";
    }

    /**
     * Aromatizes the cached Molecule while fingerprinting. With nbits 1024, 32 is passed to
     * MolHandler, and the fallback for a missing structure is 128 zero bytes.
     */
    public byte[] generateFingerprintInBytes (int nbits, int depth, int pathlen) {
        final byte[] fp;
        Molecule mol = getStructure ();
        if (mol != null) {
            mol.aromatize();
            MolHandler mh = new MolHandler (mol);
            fp = mh.generateFingerprintInBytes(nbits/32, depth, pathlen);
            // restore the dearomatized form of the cached structure
            mol.dearomatize();
        }
        else {
            fp = new byte[nbits/8];
        }

        return fp;
    }

    private void writeObject (ObjectOutputStream out) throws IOException {
        // Requires a non-null uid, since writeLong unboxes it. The Molecule is not written; the
        // string form is enough to rebuild it.
        out.writeLong(uid);
        out.writeObject(sid);
        out.writeObject(format);
        out.writeObject(strucstr);

        out.writeInt(properties.size());
        for (Map.Entry<String, String> e : properties.entrySet()) {
            out.writeObject(e.getKey());
            out.writeObject(e.getValue());
        }
    }

    private void readObject (ObjectInputStream in) 
        throws IOException, ClassNotFoundException {
        uid = in.readLong();
        sid = (String) in.readObject();
        format = (String) in.readObject();
        
        // the structure is parsed from the string lazily
        //   when it's needed
        strucstr = (String) in.readObject();
        structure = null;
        
        // Recreated here because a Serializable class's field initializers do not run during
        // deserialization, so properties would otherwise be null.
        properties = new HashMap<String, String>();
        int nprops = in.readInt();
        for (int i=0; i<nprops; i++) {
            String key = (String) in.readObject();
            String val = (String) in.readObject();
            properties.put(key, val);
        }
    }
}

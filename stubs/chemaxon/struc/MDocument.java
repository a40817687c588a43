// Stand-in for the commercial chemistry toolkit's MDocument class; only the members this project calls.
package chemaxon.struc;

import java.util.HashMap;
import java.util.Map;

/** A molecule plus the display colours of its atom and bond sets. */
public class MDocument {
    private final Molecule mol;
    private final Map<Integer, Integer> atomSetRGB = new HashMap<Integer, Integer>();
    private final Map<Integer, Integer> bondSetRGB = new HashMap<Integer, Integer>();

    public MDocument(Molecule mol) {
        this.mol = mol;
        mol.setDocument(this);
    }

    public Molecule getPrimaryMolecule() {
        return mol;
    }

    public void setAtomSetRGB(int set, int rgb) {
        atomSetRGB.put(set, rgb);
    }

    public void setBondSetRGB(int set, int rgb) {
        bondSetRGB.put(set, rgb);
    }

    /** The colour given to an atom set, or null (internal to the stand-in). */
    public Integer atomSetRGB(int set) {
        return atomSetRGB.get(set);
    }

    /** The colour given to a bond set, or null (internal to the stand-in). */
    public Integer bondSetRGB(int set) {
        return bondSetRGB.get(set);
    }
}

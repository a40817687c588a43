// Stand-in for the commercial chemistry toolkit's MolBond class, backed by CDK; only the members this project calls.
package chemaxon.struc;

import chemaxon.cdk.Cdk;

import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

/** A stable wrapper over one CDK bond of its parent Molecule. */
public class MolBond {
    Molecule parent; // null until Molecule.add; then bond is the container's own bond
    IBond bond;

    MolBond(Molecule parent, IBond bond) {
        this.parent = parent;
        this.bond = bond;
    }

    /** A new bond of type 1, 2, 3 or 4 (aromatic) between two atoms of one molecule; see Molecule.add. */
    public MolBond(MolAtom a1, MolAtom a2, int type) {
        this(null, SilentChemObjectBuilder.getInstance().newInstance(IBond.class, a1.atom, a2.atom));
        setType(type);
    }

    /** 1, 2, 3 = order, 4 = aromatic. */
    public void setType(int type) {
        bond.setIsAromatic(type == 4);
        bond.setOrder(type == 2 ? IBond.Order.DOUBLE : type == 3 ? IBond.Order.TRIPLE
                      : type == 4 ? IBond.Order.UNSET : IBond.Order.SINGLE);
    }

    /** The CDK bond (internal to the stand-in). */
    public IBond cdk() {
        return bond;
    }

    public MolAtom getAtom1() {
        return parent.wrap(bond.getBegin());
    }

    public MolAtom getAtom2() {
        return parent.wrap(bond.getEnd());
    }

    public MolAtom getOtherAtom(MolAtom a) {
        return parent.wrap(bond.getOther(a.atom));
    }

    /** 1, 2, 3 = order, 4 = aromatic; query bonds give 0 (any), 5, 6 or 7. */
    public int getType() {
        return Cdk.bondType(bond);
    }

    public boolean isQuery() {
        return Cdk.isQueryBond(bond);
    }

    public void setSetSeq(int set) {
        bond.setProperty(Cdk.SET_SEQ, set);
    }
}

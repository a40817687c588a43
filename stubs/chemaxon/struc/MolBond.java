// Stand-in for the commercial chemistry toolkit's MolBond class, backed by CDK; only the members this project calls.
package chemaxon.struc;

import chemaxon.cdk.Cdk;

import org.openscience.cdk.interfaces.IBond;

/** A stable wrapper over one CDK bond of its parent Molecule. */
public class MolBond {
    final Molecule parent;
    final IBond bond;

    MolBond(Molecule parent, IBond bond) {
        this.parent = parent;
        this.bond = bond;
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

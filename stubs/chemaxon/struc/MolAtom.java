// Stand-in for the commercial chemistry toolkit's MolAtom class, backed by CDK; only the members this project calls.
package chemaxon.struc;

import chemaxon.cdk.Cdk;

import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.config.Elements;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

/** A stable wrapper over one CDK atom of its parent Molecule. Display marks live on the CDK atom. */
public class MolAtom {
    Molecule parent; // null until Molecule.add; then atom is the container's own atom
    IAtom atom;

    MolAtom(Molecule parent, IAtom atom) {
        this.parent = parent;
        this.atom = atom;
    }

    /** A new atom of the given element (0 = any atom, written "*"), no hydrogens; see Molecule.add. */
    public MolAtom(int atno) {
        this(null, SilentChemObjectBuilder.getInstance().newAtom());
        setAtno(atno);
        atom.setImplicitHydrogenCount(0);
    }

    /** The CDK atom (internal to the stand-in). */
    public IAtom cdk() {
        return atom;
    }

    /** Atomic number; 110 for a query atom that is not one element. */
    public int getAtno() {
        return Cdk.atno(atom);
    }

    /** Changes the element; the implicit hydrogen count is left as it is. */
    public void setAtno(int atno) {
        atom.setAtomicNumber(atno);
        atom.setSymbol(atno == 0 ? "*" : Elements.ofNumber(atno).symbol());
    }

    public int getAtomMap() {
        Integer m = atom.getProperty(CDKConstants.ATOM_ATOM_MAPPING);
        return m == null ? 0 : m;
    }

    public void setAtomMap(int map) {
        if (map == 0) atom.removeProperty(CDKConstants.ATOM_ATOM_MAPPING);
        else atom.setProperty(CDKConstants.ATOM_ATOM_MAPPING, map);
    }

    private List<IBond> bonds() {
        return parent.cdk().getConnectedBondsList(atom);
    }

    public int getBondCount() {
        return bonds().size();
    }

    public MolBond getBond(int i) {
        return parent.wrap(bonds().get(i));
    }

    public int getCharge() {
        Integer c = atom.getFormalCharge();
        return c == null ? 0 : c;
    }

    public void setCharge(int charge) {
        atom.setFormalCharge(charge);
    }

    /** Mass number of an isotope label; 0 = natural abundance. */
    public int getMassno() {
        Integer m = atom.getMassNumber();
        return m == null ? 0 : m;
    }

    public void setMassno(int massno) {
        atom.setMassNumber(massno == 0 ? null : massno);
    }

    public int getImplicitHcount() {
        Integer h = atom.getImplicitHydrogenCount();
        return h == null ? 0 : h;
    }

    public void setImplicitHcount(int h) {
        atom.setImplicitHydrogenCount(h);
    }

    public int getExplicitHcount() {
        int n = 0;
        for (IAtom x : parent.cdk().getConnectedAtomsList(atom))
            if (x.getAtomicNumber() != null && x.getAtomicNumber() == 1) ++n;
        return n;
    }

    /** Stereo bits (0x10 or 0x20) of a defined tetrahedral centre, matching getParity. */
    public int getFlags() {
        return parent.definedParity(parent.cdk().indexOf(atom));
    }

    public Molecule getParent() {
        return parent;
    }

    public boolean isQuery() {
        return Cdk.isQueryAtom(atom);
    }

    public boolean hasQueryBonds() {
        for (IBond b : bonds())
            if (Cdk.isQueryBond(b)) return true;
        return false;
    }

    public void setAttach(int attach) {
        atom.setProperty(Cdk.ATTACH, attach);
    }

    public void setSelected(boolean selected) {
        atom.setProperty(Cdk.SELECTED, selected);
    }

    public void setSetSeq(int set) {
        atom.setProperty(Cdk.SET_SEQ, set);
    }

    public double getX() {
        Point2d p = atom.getPoint2d();
        Point3d q = atom.getPoint3d();
        return p != null ? p.x : q != null ? q.x : 0;
    }

    public double getY() {
        Point2d p = atom.getPoint2d();
        Point3d q = atom.getPoint3d();
        return p != null ? p.y : q != null ? q.y : 0;
    }

    public void setXYZ(double x, double y, double z) {
        atom.setPoint2d(new Point2d(x, y));
        if (z != 0 || atom.getPoint3d() != null) atom.setPoint3d(new Point3d(x, y, z));
    }
}

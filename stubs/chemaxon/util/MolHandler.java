// Stand-in for the commercial chemistry toolkit's MolHandler class, backed by CDK; only the members this project calls.
package chemaxon.util;

import chemaxon.cdk.Cdk;
import chemaxon.cdk.Formats;
import chemaxon.formats.MolFormatException;
import chemaxon.struc.MolBond;
import chemaxon.struc.Molecule;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** Parses structure text into a Molecule, holds it, and makes path fingerprints of it. */
public class MolHandler {
    private Molecule mol = new Molecule();
    private boolean queryMode;

    public MolHandler() {
    }

    public MolHandler(String text) throws MolFormatException {
        setMolecule(text);
    }

    public MolHandler(String text, boolean queryMode) throws MolFormatException {
        this.queryMode = queryMode;
        setMolecule(text);
    }

    public MolHandler(byte[] data) throws MolFormatException {
        setMolecule(data);
    }

    /** Holds the given object itself, not a copy. */
    public MolHandler(Molecule mol) {
        setMolecule(mol);
    }

    public void setQueryMode(boolean queryMode) {
        this.queryMode = queryMode;
    }

    /** SMILES, CXSMILES, molfile, SDF record or SMARTS, recognised from the text. */
    public void setMolecule(String text) throws MolFormatException {
        mol = Formats.parse(text, queryMode);
    }

    public void setMolecule(byte[] data) throws MolFormatException {
        if (data == null) throw new MolFormatException("No structure");
        setMolecule(new String(data, StandardCharsets.UTF_8));
    }

    public void setMolecule(Molecule mol) {
        this.mol = mol;
    }

    public Molecule getMolecule() {
        return mol;
    }

    public void aromatize() {
        mol.aromatize();
    }

    /** Path fingerprint of up to maxPathLen bonds, folded to nInts*32 bits; bit k of word j is
     *  bit j*32+k. bitsPerPattern has no counterpart in the CDK fingerprinter. */
    public int[] generateFingerprintInInts(int nInts, int bitsPerPattern, int maxPathLen) {
        return Cdk.fingerprint(mol.cdk(), nInts, maxPathLen);
    }

    /** The same bits as nInts*4 bytes; bit k of byte b is bit b*8+k. */
    public byte[] generateFingerprintInBytes(int nInts, int bitsPerPattern, int maxPathLen) {
        int[] fp = generateFingerprintInInts(nInts, bitsPerPattern, maxPathLen);
        byte[] r = new byte[fp.length * 4];
        for (int i = 0; i < r.length; ++i) r[i] = (byte) (fp[i / 4] >>> (8 * (i % 4)));
        return r;
    }

    /** Target bonds not covered by a hit (hit[i] = target atom of query atom i, -1 = none). */
    public static ArrayList getNonHitBonds(Molecule query, Molecule target, int[] hit) {
        int[] queryOf = new int[target.getAtomCount()];
        java.util.Arrays.fill(queryOf, -1);
        for (int i = 0; i < hit.length; ++i)
            if (hit[i] >= 0 && hit[i] < queryOf.length) queryOf[hit[i]] = i;
        int[][] qbonds = query.getBtab();
        ArrayList<MolBond> r = new ArrayList<MolBond>();
        for (MolBond b : target.getBondArray()) {
            int q1 = queryOf[target.indexOf(b.getAtom1())], q2 = queryOf[target.indexOf(b.getAtom2())];
            if (q1 < 0 || q2 < 0 || qbonds[q1][q2] < 0) r.add(b);
        }
        return r;
    }
}

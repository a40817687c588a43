package gov.nih.ncgc.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import chemaxon.struc.MolAtom;
import chemaxon.struc.MolBond;
import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

/**
 * Small chemistry helpers: bit counts, a complexity measure, a one-line text form of a
 * structure, the carbon skeleton, and the tautomer score.
 */
public class ChemUtil {
    /**
     * BITCOUNT[b] is the number of bits set in the byte b.
     */
    public static final int[] BITCOUNT = new int[256];
    static {
        for (int i = 0; i < BITCOUNT.length; ++i)
            BITCOUNT[i] = Integer.bitCount(i);
    }

    private ChemUtil () {}

    /**
     * Counts what makes a structure intricate: its distinct atom environments (symmetry
     * classes), rings and multiple bonds. A symmetric molecule scores lower than an
     * unsymmetric one of the same size.
     */
    public static int complexity (Molecule mol) {
        Molecule m = mol.cloneMolecule();
        m.hydrogenize(false);
        int n = m.getAtomCount();
        if (n == 0) return 0;
        int score = m.getGrinv(new int[n]) + m.getSSSR().length;
        for (MolBond b : m.getBondArray())
            if (b.getType() > 1) ++score;
        return score;
    }

    /**
     * The molfile of a structure, gzipped and in Base64: one line, so it can be the value of an
     * SD data item. decode reads it back.
     */
    public static String encode (Molecule mol) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream ();
        try (OutputStream os = new GZIPOutputStream (bos)) {
            os.write(mol.toFormat("mol").getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException ex) { // memory streams don't fail
            throw new IllegalStateException (ex);
        }
        return java.util.Base64.getEncoder().encodeToString(bos.toByteArray());
    }

    public static Molecule decode (String text) {
        try (InputStream is = new GZIPInputStream
             (new ByteArrayInputStream (java.util.Base64.getDecoder().decode(text.trim())))) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream ();
            byte[] buf = new byte[4096];
            for (int n; (n = is.read(buf)) > 0; )
                bos.write(buf, 0, n);
            return new MolHandler (new String (bos.toByteArray(), StandardCharsets.UTF_8))
                .getMolecule();
        }
        catch (Exception ex) {
            throw new IllegalArgumentException ("Not an encoded structure: "+text, ex);
        }
    }

    /**
     * Canonical SMILES of the carbon skeleton: every heavy atom a neutral carbon, every bond
     * single, no stereo or isotopes. Molecules with the same graph share it.
     */
    public static String generateSkeleton (Molecule mol) {
        Molecule m = mol.cloneMolecule();
        m.hydrogenize(false);
        m.clearStereo();
        for (MolBond b : m.getBondArray())
            b.setType(1);
        for (MolAtom a : m.getAtomArray()) {
            a.setCharge(0);
            a.setMassno(0);
            if (a.getAtno() > 0) { // "any" atoms stay as they are
                a.setAtno(6);
                a.setImplicitHcount(Math.max(0, 4 - a.getBondCount()));
            }
        }
        return m.toFormat("smiles:q");
    }

    /**
     * Drops the E/Z configuration of every double bond; tetrahedral centres stay.
     */
    public static void resetEZ (Molecule mol) {
        for (MolBond b : mol.getBondArray())
            if (b.getType() == 2)
                mol.clearStereo(b);
    }

    /**
     * How favoured a tautomer is, higher being more stable: 100 for each aromatic ring, 10 for
     * each C=O, 5 for each C=S, 2 for each C=N, but -2 for a C=N on an aromatic ring (an
     * imine beats an enamine, an aromatic amine beats its imine). Used to rank the tautomers of
     * one compound.
     */
    public static int calcMolScore (Molecule mol) {
        Molecule m = mol.cloneMolecule();
        m.hydrogenize(false);
        m.aromatize();
        int score = 0;
        int[][] btab = m.getBtab();
        for (int[] ring : m.getSSSR()) {
            boolean aromatic = true;
            for (int i = 0; i < ring.length && aromatic; ++i) {
                int b = btab[ring[i]][ring[(i+1) % ring.length]];
                aromatic = b >= 0 && m.getBond(b).getType() == 4;
            }
            if (aromatic) score += 100;
        }
        for (MolBond b : m.getBondArray()) {
            if (b.getType() != 2) continue;
            MolAtom c = b.getAtom1(), x = b.getAtom2();
            if (c.getAtno() != 6) { c = x; x = b.getAtom1(); }
            if (c.getAtno() != 6) continue;
            boolean aromatic = false;
            for (int i = 0; i < c.getBondCount(); ++i)
                aromatic |= c.getBond(i).getType() == 4;
            score += x.getAtno() == 8 ? 10 : x.getAtno() == 16 ? 5
                : x.getAtno() == 7 ? (aromatic ? -2 : 2) : 0;
        }
        return score;
    }
}

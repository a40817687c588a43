package gov.nih.ncgc.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import chemaxon.formats.MolFormatException;
import chemaxon.struc.MolAtom;
import chemaxon.struc.MolBond;
import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

/**
 * Brings structures to one standard form and names them with layered hash keys.
 *
 * <p>Standardizing removes explicit hydrogens, optionally strips salts and solvents, writes
 * nitro groups charge-separated, neutralizes charges that a proton can cancel and aromatizes.
 *
 * <p>A hash key is made of 6-letter layers, each a hash of a canonical SMILES:
 * k1 the topology (the carbon skeleton, see ChemUtil.generateSkeleton), k2 the constitution
 * (elements, bond orders, charges, hydrogens), k3 the constitution with stereo. Stereoisomers
 * share k1 and k2, tautomers share k1. The extended key adds k4, for isotope labels, only when
 * the structure has some. The string argument of hashKey and hashKeyExt is the separator put
 * between the layers: "-" for hashKey(Molecule), "" for the keys the registries store, whose
 * layers are then read back at offsets 0, 6, 12 and 18.
 */
public class MolStandardizer {
    /**
     * Counter-ions and solvents, as neutral SMILES; a fragment without carbon counts as one too.
     */
    static final String[] SALTS_AND_SOLVENTS = {
        "CC(O)=O", "OC=O", "OC(=O)C(F)(F)F", "OC(=O)C(O)=O", "OC(=O)C=CC(O)=O",
        "OC(=O)CCC(O)=O", "OC(C(O)C(O)=O)C(O)=O", "OC(=O)CC(O)(CC(O)=O)C(O)=O",
        "CC(O)C(O)=O", "OC(CC(O)=O)C(O)=O", "CS(O)(=O)=O", "CCS(O)(=O)=O",
        "OS(=O)(=O)c1ccccc1", "Cc1ccc(cc1)S(O)(=O)=O", "OC(=O)c1ccccc1",
        "NC(CO)(CO)CO", "CNCC(O)C(O)C(O)C(O)CO", "NCCO",
        "CO", "CCO", "CC(C)O", "CC(C)=O", "CS(C)=O", "CN(C)C=O", "CC#N", "ClCCl",
        "ClC(Cl)Cl", "CCOC(C)=O", "CCOCC", "C1CCOC1", "C1COCCO1"
    };
    static final Set<String> SALT_KEYS = new HashSet<String>();
    static {
        try {
            for (String s : SALTS_AND_SOLVENTS)
                SALT_KEYS.add(constitution (new MolHandler (s).getMolecule()));
        }
        catch (MolFormatException ex) {
            throw new ExceptionInInitializerError (ex);
        }
    }

    private boolean stripSalts = true;
    private Molecule[] fragments = new Molecule[0];

    public MolStandardizer () {}

    /**
     * Whether standardize strips salts and solvents (the default) or keeps every fragment.
     */
    public void removeSaltOrSolvent (boolean strip) {
        stripSalts = strip;
    }

    /**
     * Reads a structure (SMILES, molfile, ...) and standardizes it.
     */
    public Molecule standardize (String struc) throws MolFormatException {
        Molecule mol = new MolHandler (struc).getMolecule();
        standardize (mol);
        return mol;
    }

    /**
     * Standardizes the molecule in place; false, leaving it as it is, for an empty or query
     * structure. The fragments of the result are kept for getFragments.
     */
    public boolean standardize (Molecule mol) {
        fragments = new Molecule[0];
        if (mol.isEmpty() || isQuery (mol))
            return false;
        mol.hydrogenize(false);
        if (stripSalts)
            removeSaltOrSolvent (mol);
        chargeSeparateNitro (mol);
        neutralize (mol);
        mol.aromatize();
        fragments = mol.cloneMolecule().convertToFrags();
        return true;
    }

    public int getFragmentCount () {
        return fragments.length;
    }

    /**
     * The connected components of the last standardized molecule, as copies.
     */
    public Molecule[] getFragments () {
        return fragments;
    }

    /**
     * The fragment with most atoms (then the heavier) of the last standardized molecule.
     */
    public Molecule getLargestFragment () {
        Molecule largest = null;
        for (Molecule f : fragments)
            if (largest == null || f.getAtomCount() > largest.getAtomCount()
                || (f.getAtomCount() == largest.getAtomCount()
                    && f.getMass() > largest.getMass()))
                largest = f;
        return largest;
    }

    /**
     * Removes, in place, the fragments that are counter-ions or solvents, unless every fragment
     * is one (sodium chloride, or ethanol on its own, stays what it is).
     */
    public static void removeSaltOrSolvent (Molecule mol) {
        List<List<MolAtom>> components = components (mol);
        if (components.size() < 2)
            return;
        List<MolAtom> remove = new ArrayList<MolAtom>();
        for (List<MolAtom> c : components)
            if (isSaltOrSolvent (mol, c))
                remove.addAll(c);
        if (remove.size() < mol.getAtomCount())
            for (MolAtom a : remove)
                mol.removeNode(a);
    }

    static List<List<MolAtom>> components (Molecule mol) {
        int[][] ctab = mol.getCtab();
        int[] comp = new int[ctab.length];
        Arrays.fill(comp, -1);
        List<List<MolAtom>> components = new ArrayList<List<MolAtom>>();
        for (int i = 0; i < ctab.length; ++i) {
            if (comp[i] >= 0) continue;
            List<MolAtom> c = new ArrayList<MolAtom>();
            int[] stack = new int[ctab.length];
            int top = 0;
            stack[top++] = i;
            comp[i] = components.size();
            while (top > 0) {
                int a = stack[--top];
                c.add(mol.getAtom(a));
                for (int b : ctab[a])
                    if (comp[b] < 0) {
                        comp[b] = comp[i];
                        stack[top++] = b;
                    }
            }
            components.add(c);
        }
        return components;
    }

    static boolean isSaltOrSolvent (Molecule mol, List<MolAtom> component) {
        boolean carbon = false;
        for (MolAtom a : component)
            carbon |= a.getAtno() == 6;
        if (!carbon)
            return true;
        Molecule f = mol.cloneMolecule();
        Set<Integer> keep = new HashSet<Integer>();
        for (MolAtom a : component)
            keep.add(mol.indexOf(a));
        MolAtom[] atoms = f.getAtomArray();
        for (int i = 0; i < atoms.length; ++i)
            if (!keep.contains(i))
                f.removeNode(atoms[i]);
        neutralize (f);
        return SALT_KEYS.contains(constitution (f));
    }

    static boolean isQuery (Molecule mol) {
        for (MolAtom a : mol.getAtomArray())
            if (a.isQuery() || a.hasQueryBonds())
                return true;
        return false;
    }

    /**
     * N(=O)=O becomes [N+](=O)[O-].
     */
    static void chargeSeparateNitro (Molecule mol) {
        for (MolAtom n : mol.getAtomArray()) {
            if (n.getAtno() != 7 || n.getCharge() != 0) continue;
            List<MolBond> oxo = new ArrayList<MolBond>();
            for (int i = 0; i < n.getBondCount(); ++i) {
                MolBond b = n.getBond(i);
                if (b.getType() == 2 && b.getOtherAtom(n).getAtno() == 8
                    && b.getOtherAtom(n).getBondCount() == 1)
                    oxo.add(b);
            }
            if (oxo.size() == 2) {
                MolBond b = oxo.get(1);
                b.setType(1);
                b.getOtherAtom(n).setCharge(-1);
                n.setCharge(1);
            }
        }
    }

    /**
     * Cancels charges with protons: a cation with hydrogens gives them up, an anion takes one,
     * except where a charge sits next to an opposite one ([N+][O-]) or an anion is needed to
     * balance a cation that has no hydrogen to lose (quaternary ammonium, metal ions). Anions on
     * acid groups are the ones kept then.
     */
    static void neutralize (Molecule mol) {
        int cations = 0;
        List<MolAtom> anions = new ArrayList<MolAtom>();
        for (MolAtom a : mol.getAtomArray()) {
            int q = a.getCharge();
            if (q == 0 || nextToCharge (a, -q)) continue;
            if (q > 0) {
                int h = a.getImplicitHcount(), d = Math.min(q, h);
                if (d > 0) {
                    a.setImplicitHcount(h - d);
                    a.setCharge(q - d);
                }
                cations += q - d;
            }
            else if (a.getAtno() == 7 || a.getAtno() == 8 || a.getAtno() == 16) {
                anions.add(a);
            }
        }
        // anions on acid groups (next to a C=O, S=O or P=O) go last, so they are the ones kept
        List<MolAtom> order = new ArrayList<MolAtom>();
        int negative = 0;
        for (MolAtom a : anions) {
            negative -= a.getCharge();
            if (!onAcidGroup (a)) order.add(a);
        }
        for (MolAtom a : anions)
            if (onAcidGroup (a)) order.add(a);
        int cancel = negative - cations;
        for (MolAtom a : order) {
            if (cancel <= 0) break;
            int q = -a.getCharge(), d = Math.min(q, cancel);
            a.setCharge(d - q);
            a.setImplicitHcount(a.getImplicitHcount() + d);
            cancel -= d;
        }
    }

    static boolean nextToCharge (MolAtom a, int sign) {
        for (int i = 0; i < a.getBondCount(); ++i)
            if (Integer.signum(a.getBond(i).getOtherAtom(a).getCharge()) == Integer.signum(sign))
                return true;
        return false;
    }

    static boolean onAcidGroup (MolAtom a) {
        for (int i = 0; i < a.getBondCount(); ++i) {
            MolAtom x = a.getBond(i).getOtherAtom(a);
            for (int j = 0; j < x.getBondCount(); ++j) {
                MolBond b = x.getBond(j);
                if (b.getType() == 2 && b.getOtherAtom(x).getAtno() == 8)
                    return true;
            }
        }
        return false;
    }

    /**
     * Canonical SMILES, aromatic, without explicit hydrogens; the molecule is not changed.
     */
    public static String canonicalSMILES (Molecule mol) {
        Molecule m = mol.cloneMolecule();
        m.hydrogenize(false);
        return m.toFormat("smiles:q");
    }

    /**
     * Canonical SMILES without stereo and isotopes.
     */
    static String constitution (Molecule mol) {
        Molecule m = mol.cloneMolecule();
        for (MolAtom a : m.getAtomArray())
            a.setMassno(0);
        m.hydrogenize(false);
        m.aromatize();
        m.clearStereo();
        return m.toFormat("smiles:q");
    }

    public static String hashKey (Molecule mol) {
        return hashKey (mol, "-");
    }

    /**
     * k1, k2 and k3 joined by the separator.
     */
    public static String hashKey (Molecule mol, String sep) {
        return join (hashKeyArray (mol), sep);
    }

    /**
     * As hashKey, with the isotope layer k4 after k3 for a labelled structure.
     */
    public static String hashKeyExt (Molecule mol, String sep) {
        return join (hashKeyArrayExt (mol), sep);
    }

    /**
     * {k1, k2, k3}: topology, constitution, constitution with stereo.
     */
    public static String[] hashKeyArray (Molecule mol) {
        return Arrays.copyOf(hashKeyArrayExt (mol), 3);
    }

    /**
     * {k1, k2, k3, k4}; k4, for isotope labels, is "" when there are none. Atom maps are
     * ignored.
     */
    public static String[] hashKeyArrayExt (Molecule mol) {
        Molecule m = mol.cloneMolecule();
        m.hydrogenize(false);
        for (MolAtom a : m.getAtomArray())
            a.setAtomMap(0); // keys name the structure, not a mapping onto it
        if (isQuery (m)) { // no constitution to speak of: every layer is the query text
            String h = hash6 (m.toFormat("smarts"));
            return new String[]{h, h, h, ""};
        }
        String isotopic = m.toFormat("smiles:q");
        boolean labelled = false;
        for (MolAtom a : m.getAtomArray()) {
            labelled |= a.getMassno() != 0;
            a.setMassno(0);
        }
        if (labelled) // labelled hydrogens, now plain, become implicit
            m.hydrogenize(false);
        String stereo = m.toFormat("smiles:q");
        m.clearStereo();
        return new String[]{
            hash6 (ChemUtil.generateSkeleton(m)), hash6 (m.toFormat("smiles:q")),
            hash6 (stereo), labelled ? hash6 (isotopic) : ""
        };
    }

    static String join (String[] keys, String sep) {
        StringBuilder sb = new StringBuilder ();
        for (String k : keys) {
            if (k.isEmpty()) continue;
            if (sb.length() > 0) sb.append(sep);
            sb.append(k);
        }
        return sb.toString();
    }

    static final long LAYER_RANGE = 26L*26*26*26*26*26;

    /**
     * Six letters from the SHA-1 digest of the text.
     */
    static String hash6 (String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1")
                .digest(text.getBytes(StandardCharsets.UTF_8));
            long x = 0;
            for (int i = 0; i < 8; ++i)
                x = x << 8 | (d[i] & 0xff);
            String s = Base26T.encode(Long.remainderUnsigned(x, LAYER_RANGE));
            return "AAAAAA".substring(s.length()) + s;
        }
        catch (NoSuchAlgorithmException ex) { // every Java platform has SHA-1
            throw new IllegalStateException (ex);
        }
    }
}

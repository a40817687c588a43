// Internal helper of the chemistry toolkit stand-in (not a toolkit class): reading and writing
// structure text (SMILES, SMARTS, molfile, SDF records) with CDK.
package chemaxon.cdk;

import chemaxon.formats.MolFormatException;
import chemaxon.struc.Molecule;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.GraphUtil;
import org.openscience.cdk.graph.invariant.Canon;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.io.IChemObjectReader;
import org.openscience.cdk.io.IChemObjectWriter;
import org.openscience.cdk.io.ISimpleChemObjectReader;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.io.MDLV3000Reader;
import org.openscience.cdk.io.MDLV3000Writer;
import org.openscience.cdk.isomorphism.matchers.Expr;
import org.openscience.cdk.isomorphism.matchers.IQueryAtomContainer;
import org.openscience.cdk.isomorphism.matchers.QueryAtomContainer;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smarts.Smarts;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

public final class Formats {
    private static final IChemObjectBuilder BUILDER = SilentChemObjectBuilder.getInstance();

    private Formats() {
    }

    // ---- reading

    /** True for molfile or SDF text. */
    public static boolean isMolfile(String text) {
        return text.contains("M  END") || text.contains("V2000") || text.contains("V3000");
    }

    /**
     * Reads one structure, guessing the format: molfile or SDF record; SMILES or CXSMILES with an
     * optional name; else SMARTS (a query). In query mode, SMILES with wildcard atoms is read as
     * SMARTS so that the wildcards match any atom, and a bracket's hydrogen count is kept as a
     * constraint of the search (Cdk.H_COUNT).
     */
    public static Molecule parse(String text, boolean query) throws MolFormatException {
        if (text == null) throw new MolFormatException("No structure");
        if (isMolfile(text)) return readRecord(text);
        String s = text.trim();
        if (s.isEmpty()) return new Molecule();
        String smilesError;
        try {
            IAtomContainer c = new SmilesParser(BUILDER).parseSmiles(s);
            if (!(query && hasPseudoAtoms(c))) {
                if (query) Cdk.markHydrogenCounts(c, s.split("\\s+", 2)[0]);
                String title = c.getTitle();
                c.removeProperty(CDKConstants.TITLE);
                Molecule m = new Molecule(c);
                m.setName(title);
                return m;
            }
            smilesError = "wildcard atoms";
        }
        catch (CDKException ex) {
            smilesError = ex.getMessage();
        }
        String[] parts = s.split("\\s+", 2);
        for (String sma : parts.length > 1 ? new String[] {s, parts[0]} : new String[] {s}) {
            QueryAtomContainer q = new QueryAtomContainer(BUILDER);
            boolean read;
            try {
                read = Smarts.parse(q, sma);
            }
            catch (RuntimeException ex) { // CDK's parser fails on some unreadable text
                read = false;
            }
            if (read) {
                Molecule m = new Molecule(q);
                if (sma != s) m.setName(parts[1]);
                return m;
            }
        }
        throw new MolFormatException("Can't read structure \"" + abbreviate(s) + "\": " + smilesError);
    }

    private static boolean hasPseudoAtoms(IAtomContainer c) {
        for (IAtom a : c.atoms())
            if (a instanceof IPseudoAtom) return true;
        return false;
    }

    private static String abbreviate(String s) {
        return s.length() > 80 ? s.substring(0, 77) + "..." : s;
    }

    /** Reads one molfile or SDF record: name, structure, and data items as String properties. */
    public static Molecule readRecord(String record) throws MolFormatException {
        List<String> lines = Arrays.asList(record.split("\r?\n", -1));
        int end = 0;
        while (end < lines.size() && !lines.get(end).startsWith("M  END")) ++end;
        String molfile = end < lines.size() ? String.join("\n", lines.subList(0, end + 1)) + "\n" : record;
        boolean v3000 = lines.size() > 3 && lines.get(3).contains("V3000");
        IAtomContainer c;
        try {
            ISimpleChemObjectReader reader = v3000
                ? new MDLV3000Reader(new StringReader(molfile), IChemObjectReader.Mode.RELAXED)
                : new MDLV2000Reader(new StringReader(molfile), IChemObjectReader.Mode.RELAXED);
            c = reader.read(BUILDER.newAtomContainer());
            reader.close();
        }
        catch (Exception ex) {
            throw new MolFormatException("Can't read molfile: " + ex.getMessage(), ex);
        }
        if (c == null) throw new MolFormatException("Can't read molfile");
        String title = c.getTitle();
        for (Object key : new ArrayList<Object>(c.getProperties().keySet())) c.removeProperty(key);
        Molecule m = new Molecule(c);
        m.setName(title == null ? "" : title.trim());

        String key = null;
        StringBuilder value = new StringBuilder();
        for (int i = end + 1; i < lines.size(); ++i) {
            String line = lines.get(i);
            if (line.startsWith("$$$$")) break;
            if (key == null) {
                if (line.startsWith(">")) {
                    int a = line.indexOf('<'), b = a < 0 ? -1 : line.indexOf('>', a);
                    key = a >= 0 && b > a ? line.substring(a + 1, b) : line.substring(1).trim();
                    value.setLength(0);
                }
            }
            else if (line.trim().isEmpty()) {
                m.setProperty(key, value.toString());
                key = null;
            }
            else {
                if (value.length() > 0) value.append('\n');
                value.append(line);
            }
        }
        if (key != null) m.setProperty(key, value.toString());
        return m;
    }

    // ---- writing

    /**
     * Writes a molecule. Formats: sdf, mol, smiles, cxsmiles, smarts, cxsmarts, with options
     * after a colon: q or u = canonical, a = aromatic, -a = Kekulé, -H = no explicit hydrogens.
     * SMARTS of a molecule without query features is written as SMILES.
     */
    public static String write(Molecule m, String format) {
        String f = format == null ? "smiles" : format.trim();
        int colon = f.indexOf(':');
        String name = (colon < 0 ? f : f.substring(0, colon)).toLowerCase();
        String opts = colon < 0 ? "" : f.substring(colon + 1);
        IAtomContainer ac = m.cdk();
        switch (name) {
        case "sdf":
            return sdf(m);
        case "mol":
            return molfile(m);
        case "smiles": case "cxsmiles":
            return smiles(ac, opts, name.startsWith("cx"));
        case "smarts": case "cxsmarts":
            return Cdk.isQuery(ac) ? smarts(ac) : smiles(ac, opts, name.startsWith("cx"));
        default:
            throw new IllegalArgumentException("Unsupported format: " + format);
        }
    }

    private static boolean option(String opts, char c, boolean negated) {
        for (int i = 0; i < opts.length(); ++i) {
            boolean neg = i > 0 && opts.charAt(i - 1) == '-';
            if (opts.charAt(i) == c && neg == negated) return true;
        }
        return false;
    }

    private static String smarts(IAtomContainer ac) {
        IAtomContainer q = ac instanceof IQueryAtomContainer ? ac
            : QueryAtomContainer.create(ac, Expr.Type.ALIPHATIC_ELEMENT, Expr.Type.AROMATIC_ELEMENT,
                                        Expr.Type.ALIPHATIC_ORDER, Expr.Type.IS_AROMATIC);
        return Smarts.generate(q);
    }

    private static String smiles(IAtomContainer ac, String opts, boolean cx) {
        if (Cdk.isQuery(ac)) return smarts(ac);
        boolean canonical = option(opts, 'q', false) || option(opts, 'u', false);
        boolean kekule = option(opts, 'a', true);
        boolean aromatic = !kekule && (canonical || option(opts, 'a', false));
        IAtomContainer c = ac;
        if (canonical || aromatic || option(opts, 'H', true)) c = Cdk.copy(ac);
        if (option(opts, 'H', true)) c = AtomContainerManipulator.suppressHydrogens(c);
        if (aromatic || canonical) Cdk.aromatize(c);
        if (canonical) {
            canonicalOrder(c);
            if (kekule) { // a Kekulé form that depends on the canonical order only
                for (IBond b : c.bonds())
                    if (b.isAromatic()) b.setOrder(IBond.Order.UNSET);
                Cdk.dearomatize(c);
            }
        }
        int flavor = SmiFlavor.Isomeric | SmiFlavor.AtomAtomMap | (cx ? SmiFlavor.CxSmiles : 0);
        try {
            return new SmilesGenerator(flavor | (kekule ? 0 : SmiFlavor.UseAromaticSymbols)).create(c);
        }
        catch (CDKException ex) {
            // no Kekulé form to write: fall back to aromatic symbols
            try {
                return new SmilesGenerator(flavor | SmiFlavor.UseAromaticSymbols).create(c);
            }
            catch (CDKException ex2) {
                throw new IllegalArgumentException("Can't write SMILES: " + ex2.getMessage(), ex2);
            }
        }
    }

    /**
     * Puts the atoms and bonds of c in canonical order, so that SMILES written in input order is
     * canonical. CDK's own canonical stereo SMILES needs InChI, so the invariants here are CDK's
     * basic ones refined by R/S labels and atom maps.
     */
    private static void canonicalOrder(IAtomContainer c) {
        int n = c.getAtomCount();
        if (n < 2) return;
        int[][] g = GraphUtil.toAdjList(c);
        long[] basic = Canon.basicInvariants(c, g);
        long[] distinct = Arrays.stream(basic).distinct().sorted().toArray();
        long[] inv = new long[n];
        for (int i = 0; i < n; ++i) {
            ITetrahedralChirality tc = Cdk.tetrahedral(c, c.getAtom(i));
            String cip = tc == null ? null : Cdk.cipLabel(c, tc);
            Integer map = c.getAtom(i).getProperty(CDKConstants.ATOM_ATOM_MAPPING);
            inv[i] = ((Arrays.binarySearch(distinct, basic[i]) * 4L
                       + (tc == null ? 0 : "R".equals(cip) ? 1 : "S".equals(cip) ? 2 : 3)) << 20)
                + (map == null ? 0 : map & 0xfffff);
        }
        long[] labels = Canon.label(c, g, inv);
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; ++i) order[i] = i;
        Arrays.sort(order, (x, y) -> Long.compare(labels[x], labels[y]));
        IAtom[] atoms = new IAtom[n];
        for (int i = 0; i < n; ++i) atoms[i] = c.getAtom(order[i]);
        IBond[] bonds = new IBond[c.getBondCount()];
        for (int k = 0; k < bonds.length; ++k) bonds[k] = c.getBond(k);
        Arrays.sort(bonds, (x, y) -> {
            long x1 = labels[c.indexOf(x.getBegin())], x2 = labels[c.indexOf(x.getEnd())];
            long y1 = labels[c.indexOf(y.getBegin())], y2 = labels[c.indexOf(y.getEnd())];
            int d = Long.compare(Math.min(x1, x2), Math.min(y1, y2));
            return d != 0 ? d : Long.compare(Math.max(x1, x2), Math.max(y1, y2));
        });
        c.setAtoms(atoms);
        c.setBonds(bonds);
    }

    private static String molfile(Molecule m) {
        IAtomContainer c = Cdk.copy(m.cdk());
        boolean query = Cdk.isQuery(c);
        if (!query && !c.isEmpty() && Cdk.dim(c) == 0) {
            try {
                new StructureDiagramGenerator().generateCoordinates(c); // keeps wedges for stereo
            }
            catch (Exception ex) {
                // write without coordinates
            }
        }
        if (!query) {
            try {
                for (IBond b : c.bonds())
                    if (b.isAromatic() && (b.getOrder() == null || b.getOrder() == IBond.Order.UNSET)) {
                        Kekulization.kekulize(c);
                        break;
                    }
            }
            catch (CDKException ex) {
                // aromatic bonds stay unset
            }
        }
        c.setTitle(m.getName().replace('\n', ' ').replace('\r', ' '));
        StringWriter sw = new StringWriter();
        boolean v3000 = c.getAtomCount() > 999 || c.getBondCount() > 999;
        try (IChemObjectWriter w = v3000 ? new MDLV3000Writer(sw) : new MDLV2000Writer(sw)) {
            w.write(c);
        }
        catch (Exception ex) {
            throw new IllegalArgumentException("Can't write molfile: " + ex.getMessage(), ex);
        }
        return sw.toString();
    }

    private static String sdf(Molecule m) {
        StringBuilder sb = new StringBuilder(molfile(m));
        for (Map.Entry<String, Object> e : m.cdkProperties().entrySet())
            if (e.getValue() instanceof String)
                sb.append("> <").append(e.getKey()).append(">\n").append(e.getValue()).append("\n\n");
        return sb.append("$$$$\n").toString();
    }
}

/*
 * Checks that CompoundQuery turns SMILES or SMARTS text into a Molecule, compares structures by
 * the query SMILES they write, and round-trips a query through Java serialization.
 */
package tripod.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import chemaxon.struc.Molecule;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import org.junit.Test;

/**
 * A structure query is parsed into a molecule that writes back as the same structure,
 * whatever the atom order, and is rebuilt after crossing the wire.
 */
public class CompoundQueryTest {
    /**
     * Writes the query molecule as query SMILES, the form every assertion here compares.
     */
    static String smiles (CompoundQuery q) {
        return ((Molecule)q.getQueryObject()).toFormat("smiles:q");
    }

    @Test
    public void queryStructureWritesBackAndSurvivesSerialization () throws Exception {
        CompoundQuery phenol = new CompoundQuery (CompoundQuery.SIMILARITY, "Oc1ccccc1");
        CompoundQuery same = new CompoundQuery (CompoundQuery.SIMILARITY, "c1cc(O)ccc1");
        CompoundQuery aniline = new CompoundQuery (CompoundQuery.SIMILARITY, "Nc1ccccc1");
        // Phenol counts seven atoms: six ring carbons and the oxygen, with hydrogens implicit.
        assertEquals(7, ((Molecule)phenol.getQueryObject()).getAtomCount());
        assertEquals(smiles(phenol), smiles(same));
        assertNotEquals(smiles(phenol), smiles(aniline));

        ByteArrayOutputStream buf = new ByteArrayOutputStream ();
        try (ObjectOutputStream oos = new ObjectOutputStream (buf)) {
            oos.writeObject(phenol);
        }
        // Reading the bytes back rebuilds the molecule, which must write the same SMILES as the
        // original.
        CompoundQuery copy = (CompoundQuery)new ObjectInputStream
            (new ByteArrayInputStream (buf.toByteArray())).readObject();
        assertEquals(CompoundQuery.SIMILARITY, copy.getType());
        assertEquals(smiles(phenol), smiles(copy));
    }

    @Test
    public void substructureQueriesAcceptSmartsAndBadTextGivesNoStructure () {
        CompoundQuery q = new CompoundQuery (CompoundQuery.SUBSTRUCTURE, "c1ccc[c,n]c1");
        // The SMARTS atom list [c,n] counts as one atom, so the ring still has six.
        assertEquals(6, ((Molecule)q.getQueryObject()).getAtomCount());
        // An unclosed ring and branch give a query with no molecule instead of an exception.
        assertNull(new CompoundQuery (CompoundQuery.IDENTITY, "C1CC(").getQueryObject());
    }
}

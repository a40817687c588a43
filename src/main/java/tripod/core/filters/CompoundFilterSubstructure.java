/*
 * Each call prepares the compound, takes the molecule attached to it, and searches it for every
 * match of the query. The query is parsed and aromatized on first use and kept, which is why
 * accept is synchronized. Any failure is logged and the compound is rejected.
 */
package tripod.core.filters;

import chemaxon.sss.search.MolSearch;
import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

import tripod.core.Compound;
import tripod.core.Entity;
import tripod.core.XRef;
import tripod.core.util.EntityUtils;

/**
 * Accepts compounds that hold the query substructure at least matchCount times.
 */
public class CompoundFilterSubstructure extends AbstractFilter {
    private static final long serialVersionUID = 0x1L;
    private static final Logger logger = 
        Logger.getLogger(CompoundFilterSubstructure.class.getName());

    private String query;
    private int matchCount;
    /**
     * Transient, so a filter read back from a stream parses its query again on its first call.
     */
    private transient Molecule queryMol;

    public CompoundFilterSubstructure (String name, String query, int matchCount) {
        super (name);
        this.query = query;
        this.matchCount = matchCount;
    }

    public String getQueryStr () { return query; }
    public int getMatchCount () { return matchCount; }

    @Override
    public synchronized boolean accept (XRef filter, Entity e) {
        if (!(e instanceof Compound)) {
            return false;
        }
        EntityUtils.instrument((Compound)e);
        Molecule mol = (Molecule)e.getExtObj();
        // A compound that has no molecule after instrument is rejected without a search.
        if (mol == null) {
            return false;
        }
        try {
            if (queryMol == null) {
                MolHandler mh = new MolHandler (query, true);
                mh.aromatize();
                queryMol = mh.getMolecule();
            }
            MolSearch ms = new MolSearch ();
            ms.setQuery(queryMol);
            ms.setTarget(mol);
            int[][] hits = ms.findAll();
            // A null hits array counts as no match; with a matchCount of 0 or less, any other
            // result is accepted.
            return hits != null && hits.length >= matchCount;
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Bogus substructure filter "+query, ex);
        }
        return false;
    }
}

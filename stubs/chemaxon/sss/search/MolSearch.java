// Stand-in for the commercial chemistry toolkit's MolSearch class, backed by CDK; only the members this project calls.
package chemaxon.sss.search;

import chemaxon.cdk.Cdk;
import chemaxon.struc.Molecule;

import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.isomorphism.BondMatcher;
import org.openscience.cdk.isomorphism.Pattern;
import org.openscience.cdk.isomorphism.VentoFoggia;
import org.openscience.cdk.smarts.SmartsPattern;

/**
 * Substructure search of a query in a target (search type 4: exact, whole structure). Both sides
 * are matched as aromatized copies in the same atom order, so hits index the target's atoms. A
 * query atom that query mode read with a bracket hydrogen count (Cdk.H_COUNT) needs as many.
 */
public class MolSearch {
    private static final int EXACT = 4;
    private Molecule query, target;
    private int searchType;
    private Pattern pattern;
    private IAtomContainer preparedQuery;
    private boolean queryHasQueryFeatures;

    public MolSearch() {
    }

    public void setQuery(Molecule query) {
        this.query = query;
        pattern = null;
    }

    public Molecule getQuery() {
        return query;
    }

    public void setTarget(Molecule target) {
        this.target = target;
    }

    public Molecule getTarget() {
        return target;
    }

    public void setSearchType(int type) {
        searchType = type;
        pattern = null;
    }

    private Pattern pattern() {
        if (pattern == null) {
            if (query == null) throw new IllegalStateException("No query");
            queryHasQueryFeatures = Cdk.isQuery(query.cdk());
            preparedQuery = queryHasQueryFeatures ? query.cdk() : Cdk.aromaticCopy(query.cdk());
            if (searchType == EXACT)
                pattern = queryHasQueryFeatures ? Pattern.findIdentical(preparedQuery)
                    : VentoFoggia.findIdentical(preparedQuery, Cdk.EXACT_ATOM, BondMatcher.forOrder());
            else
                pattern = queryHasQueryFeatures ? Pattern.findSubstructure(preparedQuery)
                    : VentoFoggia.findSubstructure(preparedQuery, Cdk.ELEMENT_AND_H_COUNT, BondMatcher.forOrder());
        }
        return pattern;
    }

    private IAtomContainer preparedTarget() {
        if (target == null) throw new IllegalStateException("No target");
        pattern();
        IAtomContainer t = Cdk.aromaticCopy(target.cdk());
        if (queryHasQueryFeatures) SmartsPattern.prepare(t);
        return t;
    }

    private boolean sizeMismatch(IAtomContainer t) {
        return searchType == EXACT && (t.getAtomCount() != preparedQuery.getAtomCount()
                                       || t.getBondCount() != preparedQuery.getBondCount());
    }

    public boolean isMatching() {
        IAtomContainer t = preparedTarget();
        return !sizeMismatch(t) && pattern.matches(t);
    }

    /** hit[i] = target atom index of query atom i; null if there is no match. */
    public int[] findFirst() {
        IAtomContainer t = preparedTarget();
        if (sizeMismatch(t)) return null;
        int[] hit = pattern.match(t);
        return hit.length == 0 && preparedQuery.getAtomCount() > 0 ? null : hit;
    }

    /** One hit per distinct set of target atoms; null if there is no match. */
    public int[][] findAll() {
        IAtomContainer t = preparedTarget();
        if (sizeMismatch(t)) return null;
        int[][] hits = pattern.matchAll(t).uniqueAtoms().toArray();
        return hits.length == 0 ? null : hits;
    }
}

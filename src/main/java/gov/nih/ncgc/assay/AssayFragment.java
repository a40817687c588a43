/*
 * Tallies assay outcomes for one fragment substance. Callers record substance IDs with
 * addSubstance and outcome counts with increment, and the two are kept apart, so size() (distinct
 * IDs) and totalCount() (summed counts) can differ. getRatio and compareTo both read the counts;
 * compareTo ranks fragments by actives, then inconclusives, then total. Serialization writes none
 * of this state.
 */
package gov.nih.ncgc.assay;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AssayFragment implements Serializable, Comparable<AssayFragment> {
    private static final long serialVersionUID = 12242007;
    
    public static final String[] FRAMEWORK = {
        "Carbon/Skeleton",
        "Molecular",
        "RECAP"
    };
    
    private Substance fragment;
    private Set<String> substances = new HashSet<String>();
    /**
     * Counts per outcome; an outcome that was never incremented has no entry rather than zero.
     */
    private EnumMap<AssayResults.Outcome, Integer> outcome = 
        new EnumMap<AssayResults.Outcome, Integer>
        (AssayResults.Outcome.class);

    public AssayFragment () {}

    public Collection<String> getSubstances () { return substances; }
    public void addSubstance (String sid) { substances.add(sid); }
    
    public Map<AssayResults.Outcome, Integer> getOutcomeDistribution () {
        return outcome;
    }
    
    public void increment (AssayResults.Outcome outcome) {
        Integer c = this.outcome.get(outcome);
        this.outcome.put(outcome, c != null ? c + 1 : 1);
    }
    
    public Substance getFragment () { return fragment; }
    public void setFragment (Substance fragment) { this.fragment = fragment; }
    public int size () { return substances.size(); }

    /**
     * Share of all counted outcomes taken by out: with Active 3 and Inactive 1 the ratio for
     * Active is 3/4 = 0.75. Returns 0 when out has no entry, which also keeps an empty map from
     * dividing by zero.
     */
    public double getRatio (AssayResults.Outcome out) {
        Integer cnt = outcome.get(out);
        if (cnt == null) {
            return 0;
        }
        
        // get total substances
        int sum = 0;
        for (Integer c : outcome.values()) sum += c;
        
        return cnt/(double)sum;
    }
    
    public int totalCount () {
        int sum = 0;
        for (Integer c : outcome.values()) sum += c;
        return sum;
    }

    /**
     * Orders by decreasing active count: this with 2 actives against one with 5 gives 5 - 2 = 3,
     * placing this later. On equal actives, inconclusive counts decide the same way, then total
     * counts. A fragment with an entry for an outcome comes before one without. When neither has
     * an Active entry the result is 0 whatever the other counts. A null argument sorts after this.
     */
    public int compareTo (AssayFragment af) {
        if (af == null) {
            return -1;
        }
        
        int thisCount = totalCount();
        int thatCount = af.totalCount();
        
        Integer thisActives = outcome.get(AssayResults.Outcome.Active);
        Integer thisInconcs = outcome.get(AssayResults.Outcome.Inconclusive);
        
        Integer thatActives = af.outcome.get(AssayResults.Outcome.Active);
        Integer thatInconcs = af.outcome.get(AssayResults.Outcome.Inconclusive);
        
        // decreasing order of active counts..
        int d = 0;
        if (thatActives != null && thisActives != null) {
            d = thatActives - thisActives;
            if (d == 0) {
                if (thatInconcs != null && thisInconcs != null) {
                    d = thatInconcs - thisInconcs;
                    if (d == 0) {
                        d = thatCount - thisCount;
                    }
                }
                else if (thatInconcs != null) {
                    d = 1;
                }
                else if (thisInconcs != null) {
                    d = -1;
                }
                else {
                    d = thatCount - thisCount;
                }
            }
        }
        else if (thatActives != null) {
            d = 1;
        }
        else if (thisActives != null) {
            d = -1;
        }
        
        return d;
    }
    
    private void writeObject (java.io.ObjectOutputStream out) 
        throws IOException {
    }

    /**
     * Nothing was written, so the collections are rebuilt empty and the fragment field stays null.
     */
    private void readObject (java.io.ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        substances = new HashSet<String>();
        outcome = new EnumMap<AssayResults.Outcome, Integer>
            (AssayResults.Outcome.class);
    }

}

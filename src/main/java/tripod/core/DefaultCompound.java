/*
 * Represents a compound as keyed entity values (synonyms, crystal entries, formula, atom count and
 * molecular weight). Alongside them it keeps a count of how often each synonym was added.
 * addSynonym updates both the count map and the stored list, and getSynonyms reads the list back
 * ordered by those counts.
 */
package tripod.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Logger;

public class DefaultCompound extends DefaultEntity implements Compound {
    private static final long serialVersionUID = -6400589346413082232L;
    private static final Logger logger = Logger.getLogger
        (DefaultCompound.class.getName());
    
    /**
     * Counts additions per synonym text; Hashtable rejects null keys, so a null synonym throws
     * NullPointerException in addSynonym.
     */
    private Map<String, Integer> synmap = new Hashtable<String, Integer>();

    public DefaultCompound () {
    }

    public DefaultCompound (String entId) {
        super (entId);
    }

    public DefaultCompound (Compound c) {
        super (c);
        // The map starts empty, so the counts are rebuilt from the synonyms visible once the
        // superclass constructor has run.
        addSynonym (getSynonyms());
    }

    public void addSynonym (String... synonym) {
        for (String s : synonym) {
            Integer c = synmap.get(s);
            // Repeated additions raise the count: adding "aspirin" twice and "ASA" once gives 2
            // and 1.
            synmap.put(s, c == null ? 1 : (c+1));
            add ("Synonyms", s);
        }
    }
    
    public int getSynFreq (String s) {
        Integer freq = synmap.get(s);
        return freq != null ? freq : 0;
    }

    public String[] getSynonyms () {
        String[] values = get ("Synonyms", new String[0]);
        // most frequent synonyms first
        Arrays.sort(values, new Comparator<String>() {
                public int compare (String o1, String o2) {
                    Integer c1 = synmap.get(o1);
                    Integer c2 = synmap.get(o2);
                    if (c1 != null && c2 != null) {
                        return c2 - c1;
                    }
                    else if (c1 != null)
                        return -1;
                    else if (c2 != null)
                        return 1;
                    return 0;
                }
            });
        return values;
    }

    public void addXtal (String... xtals) {
        for (String x : xtals) 
            add ("CompoundXtal", x);
    }

    public String[] getXtals () {
        return get ("CompoundXtal", new String[0]);
    }

    public void setFormula (String formula) {
        set ("CompoundFormula", new String[]{formula});
    }

    public String getFormula () {
        return (String)get ("CompoundFormula");
    }

    public void setAtomCount (int count) {
        set ("CompoundAtomCount", new Integer[]{count});
    }

    public Integer getAtomCount () {
        return (Integer)get ("CompoundAtomCount");
    }

    public void setMolWt (double mw) {
        set ("CompoundMolWt", new Double[]{mw});
    }

    public Double getMolWt () {
        return (Double)get ("CompoundMolWt");
    }

    void writeObject (ObjectOutputStream out) throws IOException {
        out.writeObject(synmap);
    }

    private void readObject (ObjectInputStream in)
        throws IOException, ClassNotFoundException {
        synmap = (Map<String, Integer>)in.readObject();
    }
}

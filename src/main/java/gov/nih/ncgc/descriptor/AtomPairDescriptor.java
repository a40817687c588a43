package gov.nih.ncgc.descriptor;

import chemaxon.struc.MolAtom;
import chemaxon.struc.MolBond;
import chemaxon.struc.Molecule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Atom pairs (Carhart et al.): every pair of heavy atoms gives the feature "type-distance-type",
 * distance being the number of bonds on a shortest path, and the features are counted. An atom's
 * type is "atno.heavy neighbours.pi electrons", e.g. 6.3.1 for an aromatic carbon with a
 * substituent; the two types of a pair are written in sorted order.
 */
public class AtomPairDescriptor {
    private Map<String, Integer> features = new TreeMap<String, Integer>();

    public AtomPairDescriptor (Molecule mol) {
        Molecule m = mol.cloneMolecule();
        m.aromatize();
        int n = m.getAtomCount();
        int[][] ctab = m.getCtab();
        String[] type = new String[n];
        for (int i = 0; i < n; ++i) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() == 1) continue;
            int heavy = 0, pi = 0;
            boolean aromatic = false;
            for (int k = 0; k < a.getBondCount(); ++k) {
                MolBond b = a.getBond(k);
                if (b.getOtherAtom(a).getAtno() != 1) ++heavy;
                switch (b.getType()) {
                case 2: pi += 1; break;
                case 3: pi += 2; break;
                case 4: aromatic = true; break;
                }
            }
            type[i] = a.getAtno()+"."+heavy+"."+(pi + (aromatic ? 1 : 0));
        }

        // breadth first from each heavy atom, through heavy atoms
        int[] dist = new int[n], queue = new int[n];
        for (int i = 0; i < n; ++i) {
            if (type[i] == null) continue;
            Arrays.fill(dist, -1);
            dist[i] = 0;
            int tail = 0;
            queue[tail++] = i;
            for (int head = 0; head < tail; ++head) {
                int x = queue[head];
                for (int y : ctab[x])
                    if (type[y] != null && dist[y] < 0) {
                        dist[y] = dist[x]+1;
                        queue[tail++] = y;
                    }
            }
            for (int j = i+1; j < n; ++j) {
                if (dist[j] < 0) continue;
                String f = type[i].compareTo(type[j]) <= 0
                    ? type[i]+"-"+dist[j]+"-"+type[j] : type[j]+"-"+dist[j]+"-"+type[i];
                Integer c = features.get(f);
                features.put(f, c == null ? 1 : c+1);
            }
        }
    }

    /**
     * Feature to count, in feature order.
     */
    public Map<String, Integer> features () {
        return features;
    }

    /**
     * Tanimoto on counts: the sum over features of the smaller count over the sum of the larger;
     * 0 when neither has a feature.
     */
    public static double similarity (Map<String, Integer> a, Map<String, Integer> b) {
        Set<String> keys = new HashSet<String>(a.keySet());
        keys.addAll(b.keySet());
        int min = 0, max = 0;
        for (String k : keys) {
            int x = a.containsKey(k) ? a.get(k) : 0, y = b.containsKey(k) ? b.get(k) : 0;
            min += Math.min(x, y);
            max += Math.max(x, y);
        }
        return max == 0 ? 0. : (double)min/max;
    }
}

/*
 * Files fingerprints, each an int[] of 32-bit words, under ids in a binary tree. Until build runs
 * the root is a single leaf, so add just appends to it. build gathers every leaf's entries into a
 * fresh root and splits it again. Later adds descend by the split bits into an existing leaf,
 * which may then exceed leafsize until build is called again.
 */
package gov.nih.ncgc.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * A kd-tree over bit fingerprints: each inner node splits its fingerprints on one bit, taken
 * from the words in the given order, the bit that divides them most evenly; leaves hold at most
 * leafsize fingerprints.
 */
public class FingerprintScreener {
    private static final Logger logger = 
        Logger.getLogger(FingerprintScreener.class.getName());

    /**
     * A leaf has bit -1 and holds the parallel lists ids and fps, where entry i of one matches
     * entry i of the other; once split, a node has both children and null lists.
     */
    static class Node {
        int bit = -1; // split bit; -1 for a leaf
        Node off, on;
        List<String> ids = new ArrayList<String>();
        List<int[]> fps = new ArrayList<int[]>();
    }

    private final int[] order;
    private Node root = new Node ();
    private int size;

    public FingerprintScreener (int[] wordOrder) {
        this.order = wordOrder;
    }

    public int getDim () { return order.length; }

    public void add (String id, int[] fp) {
        Node n = root;
        while (n.bit >= 0) {
            // Bit b lives in word b >> 5 at position b & 31, the same encoding split writes: bit
            // 70 is bit 6 of word 2.
            n = (fp[n.bit >> 5] & (1 << (n.bit & 31))) != 0 ? n.on : n.off;
        }
        n.ids.add(id);
        n.fps.add(fp);
        ++size;
    }

    public int size () { return size; }

    public void build (int leafsize) {
        List<String> ids = new ArrayList<String>();
        List<int[]> fps = new ArrayList<int[]>();
        collect (root, ids, fps);
        root = new Node ();
        root.ids = ids;
        root.fps = fps;
        split (root, leafsize);
    }

    static void collect (Node n, List<String> ids, List<int[]> fps) {
        if (n.bit < 0) {
            ids.addAll(n.ids);
            fps.addAll(n.fps);
        }
        else {
            collect (n.off, ids, fps);
            collect (n.on, ids, fps);
        }
    }

    void split (Node n, int leafsize) {
        if (n.fps.size() <= leafsize) {
            return;
        }
        // Starting bestDiff at the node size rejects no real candidate, since any bit with 0 < on
        // < size has a smaller diff; on ties the earliest bit in order wins.
        int best = -1, bestDiff = n.fps.size();
        for (int w : order) {
            for (int k = 0; k < 32; ++k) {
                int on = 0;
                for (int[] fp : n.fps) {
                    if ((fp[w] & (1 << k)) != 0) ++on;
                }
                // diff is 0 for a perfect halving: with 10 fingerprints, a bit set in 5 gives 0
                // and one set in 4 gives 2.
                int diff = Math.abs(n.fps.size() - 2*on);
                if (on > 0 && on < n.fps.size() && diff < bestDiff) {
                    best = w*32 + k;
                    bestDiff = diff;
                }
            }
        }
        // No bit separates these fingerprints, so the node stays a leaf even when it holds more
        // than leafsize.
        if (best < 0) {
            return; // all alike
        }
        n.bit = best;
        n.off = new Node ();
        n.on = new Node ();
        for (int i = 0; i < n.fps.size(); ++i) {
            int[] fp = n.fps.get(i);
            Node c = (fp[best >> 5] & (1 << (best & 31))) != 0 ? n.on : n.off;
            c.ids.add(n.ids.get(i));
            c.fps.add(fp);
        }
        // Inner nodes keep no entries; collect and walk read entries and depths only at leaves.
        n.ids = null;
        n.fps = null;
        split (n.off, leafsize);
        split (n.on, leafsize);
    }

    /**
     * Logs the depth and leaf count of the tree.
     */
    public void stats () {
        int[] s = new int[3]; // leaves, max depth, total leaf depth
        walk (root, 0, s);
        // Mean depth is total leaf depth over the leaf count; a tree that was never split reports
        // one leaf at depth 0.
        logger.info("Kd tree: "+size+" fingerprint(s), "+s[0]+" leaves, max depth "+s[1]
                    +String.format(", mean depth %1$.1f", s[0] > 0 ? (double)s[2]/s[0] : 0.));
    }

    static void walk (Node n, int depth, int[] s) {
        if (n.bit < 0) {
            ++s[0];
            s[1] = Math.max(s[1], depth);
            s[2] += depth;
        }
        else {
            walk (n.off, depth+1, s);
            walk (n.on, depth+1, s);
        }
    }
}

/*
 * Groups fingerprints into buckets keyed by a coarse signature, so a containment search can skip
 * buckets that cannot hold a hit. add files each entry under signature(fp). search takes the
 * query's signature, visits only the buckets whose key has every one of its bits, and tests each
 * entry there with contains, while linear tests every entry with no screen. The methods that touch
 * the buckets are synchronized on the instance.
 */
package gov.nih.ncgc.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Screens bit fingerprints for those holding every bit of a query. Each fingerprint is filed
 * under a short signature: bit s of the signature is set when any bit of the s-th slice of the
 * fingerprint is. A query only visits the buckets whose signature holds its own.
 */
public class FingerprintScreener2 {
    /**
     * Mean bucket is size over buckets: 10 fingerprints in 3 buckets gives 3.3.
     */
    public static class ScreenStats {
        int buckets, size, largest;

        public String toString () {
            return "buckets="+buckets+" fingerprints="+size
                +" largest bucket="+largest
                +String.format(" mean bucket=%1$.1f", 
                               buckets > 0 ? (double)size/buckets : 0.);
        }
    }

    /**
     * screened counts the entries compared inside visited buckets, hit or not.
     */
    public static class SearchStats {
        int[] signatures;
        List<String> hits = new ArrayList<String>();
        int screened;

        public int[] getSignatures () { return signatures; }
        public List<String> getHits () { return hits; }
        public int getHitCount () { return hits.size(); }
        public int getScreenCount () { return screened; }
    }

    static class Entry {
        final String id;
        final int[] fp;
        Entry (String id, int[] fp) {
            this.id = id;
            this.fp = fp;
        }
    }

    private final int nbits;
    private final int sigbits;
    /**
     * TreeMap keeps the keys sorted, so search visits buckets, and lists their signatures, in
     * ascending key order.
     */
    private final Map<Integer, List<Entry>> buckets = new TreeMap<Integer, List<Entry>>();
    private int size;

    /**
     * Fingerprints of nbits bits, signatures of sigbits bits.
     */
    public FingerprintScreener2 (int nbits, int sigbits) {
        this.nbits = nbits;
        this.sigbits = sigbits;
    }

    public int signature (int[] fp) {
        int sig = 0;
        for (int s = 0; s < sigbits; ++s) {
            // Slice s runs from s*nbits/sigbits up to (s+1)*nbits/sigbits by integer division:
            // with nbits 10 and sigbits 3 the slices are bits 0-2, 3-5 and 6-9, so the last slice
            // takes the remainder.
            for (int b = s*nbits/sigbits; b < (s+1)*nbits/sigbits; ++b) {
                if ((fp[b >> 5] & (1 << (b & 31))) != 0) {
                    sig |= 1 << s;
                    break;
                }
            }
        }
        return sig;
    }

    public synchronized void add (String id, int[] fp) {
        List<Entry> bucket = buckets.get(signature (fp));
        if (bucket == null) {
            buckets.put(signature (fp), bucket = new ArrayList<Entry>());
        }
        bucket.add(new Entry (id, fp));
        ++size;
    }

    public int size () { return size; }

    public synchronized ScreenStats getScreenStats () {
        ScreenStats stats = new ScreenStats ();
        stats.buckets = buckets.size();
        stats.size = size;
        for (List<Entry> b : buckets.values()) {
            stats.largest = Math.max(stats.largest, b.size());
        }
        return stats;
    }

    public synchronized SearchStats search (int[] query) {
        int qsig = signature (query);
        SearchStats stats = new SearchStats ();
        List<Integer> visited = new ArrayList<Integer>();
        for (Map.Entry<Integer, List<Entry>> me : buckets.entrySet()) {
            // A fingerprint holding every query bit has a set bit in each slice where the query
            // does, so its signature covers qsig, and skipping the other buckets loses no hit. A
            // query with no bits set has qsig 0 and visits every bucket.
            if ((me.getKey() & qsig) != qsig) {
                continue;
            }
            visited.add(me.getKey());
            for (Entry e : me.getValue()) {
                ++stats.screened;
                if (contains (e.fp, query)) {
                    stats.hits.add(e.id);
                }
            }
        }
        stats.signatures = new int[visited.size()];
        for (int i = 0; i < stats.signatures.length; ++i) {
            stats.signatures[i] = visited.get(i);
        }
        return stats;
    }

    /**
     * The number of fingerprints that hold the query, counted one by one.
     */
    public synchronized int linear (int[] query) {
        int count = 0;
        for (List<Entry> b : buckets.values()) {
            for (Entry e : b) {
                if (contains (e.fp, query)) {
                    ++count;
                }
            }
        }
        return count;
    }

    static boolean contains (int[] fp, int[] query) {
        // Only the query's words are compared, so fp needs at least query.length words; an
        // all-zero query is held by every fingerprint.
        for (int i = 0; i < query.length; ++i) {
            if ((fp[i] & query[i]) != query[i]) {
                return false;
            }
        }
        return true;
    }
}

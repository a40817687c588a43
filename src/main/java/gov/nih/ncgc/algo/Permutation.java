/*
 * Steps an array in place through its lexicographic permutations, using swap and compare hooks so
 * a subclass can work on an int array instead of comparable objects. Each next call moves to the
 * following order; once the last order is passed, it restores ascending order and returns false.
 * The main method prints every permutation of its arguments and then of a small int set.
 */
package gov.nih.ncgc.algo;

public class Permutation<T extends Comparable> {
    private T[] elements;
    protected int first, last;

    protected Permutation () {
    }
    
    public Permutation (T[] elements) {
        this.elements = elements;
        first = 0;
        last = elements.length;
    }
    
    /**
     * Rearranges the elements into the next lexicographic permutation.
     * Returns false (restoring ascending order) once the last one is passed.
     */
    public boolean next () {
        if (first == last) return false;
        int i = first;
        // Empty and one-element ranges have no other order.
        if (++i == last) return false;

        i = last-1;
        int ii;
  
        for (;;) {
            ii = i;
            // Scans back from the end for the first i whose element is below element i+1. For
            // example, [1,2,4] gives i=1 and j=2 as the rightmost larger element; the swap gives
            // [1,4,2], and reversing the tail from ii leaves it unchanged.
            if (compare(--i, ii) < 0){
                int j = last;
                while (!(compare(i, --j) < 0))
                    ;
                swap(i, j);
                reverse (ii, last-1);
                return true; 
            }
            // Reaching first means the whole range is descending, which is the last permutation.
            if (i == first) {
                reverse (first, last-1);
                return false;
            }
        } 
    } 
    
    void reverse (int i, int j) {
        while (i < j) 
            swap (i++, j--);
    }
    
    protected void swap (int i, int j) {
        T tmp = elements[i];
        elements[i] = elements[j];
        elements[j] = tmp;
    }
    
    protected int compare (int i, int j) {
        return elements[i].compareTo(elements[j]);
    }
    
    /**
     * Keeps its own int array; the base array stays unset because next and reverse reach elements
     * only through the overridden swap and compare.
     */
    static class PermutationInt extends Permutation {
        private int[] elements;
        
        PermutationInt (int[] elements) {
            this.elements = elements;
            first = 0;
            last = elements.length;
        }
        
        protected void swap (int i, int j) {
            int t = elements[i];
            elements[i] = elements[j];
            elements[j] = t;
        }
        
        protected int compare (int i, int j) {
            return elements[i] - elements[j];
        }
    }
    
    public static Permutation createInstance (int[] elements) {
        return new PermutationInt (elements);
    }

    public static void main (String[] argv) {
        Permutation<String> permute = new Permutation<String>(argv);

        do {
            if (argv.length > 0) System.out.print(argv[0]);
            for (int i = 1; i < argv.length; ++i)
                System.out.print(" "+argv[i]);
            System.out.println();
        } while (permute.next());
        

        System.out.println("----");
        int[] set = {1,2,4};
        Permutation perm = createInstance(set);
        
        do {
            System.out.print(set[0]);
            for (int i = 1; i < set.length; ++i)
                System.out.print(" "+set[i]);
            System.out.println();
        }while (perm.next());
        
    }
}

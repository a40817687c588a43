/*
 * Groups named instances whose columns hold categorical values. Each distinct value in a column
 * gets a small integer code, and a tuple's codes are summed into one cluster number. add must run
 * for every instance first, because it both assigns codes into the shared per-column table and
 * stores the tuple, and getCluster then reads both maps. getClusters buckets every stored instance
 * by that number in ascending order and returns the buckets as arrays, so an array's index is the
 * rank of its sum, not the sum itself.
 */
package gov.nih.ncgc.algo.clustering;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class CategoricalClustering {

    // a profile is a unique combination of categorical values (viewed as a tuple 
    // E.g., given the tuple ('yellow','green','apple','red'), the value is:
    //
    //  1-1-1-1 where each value is indexed by its colum.
    //
    private Map<String, Map<Object, Integer>> m_profile = new HashMap<String, Map<Object, Integer>>();

    /**
     * Instance name to its tuple; adding the same name again replaces the earlier tuple, though
     * the codes its values received stay in m_profile.
     */
    private Map<String, Map<String, ?>> m_instances;

    public CategoricalClustering() {
        m_instances = new HashMap<String, Map<String, ?>>();
    }


    // adds an instance to the algorithm
    // @param name - a unique name for the entity to be classified
    // @param a tuple of values that belong to "name"
    public void add(String name, Map<String, ?> tuple) {
        // Codes are per column: the first unseen value in a column gets prof.size(), so codes run
        // 0, 1, 2 and so on in arrival order, and a value already seen keeps its code.
        for (Map.Entry<String, ?> e : tuple.entrySet()) {
            Map<Object, Integer> prof = m_profile.get(e.getKey());
            if (prof == null) {
                m_profile.put(e.getKey(), prof = new HashMap<Object, Integer>());
            }
            if (!prof.containsKey(e.getValue())) {
                prof.put(e.getValue(), prof.size());
            }
        }

        m_instances.put(name, tuple);
    }

    /**
     * Returns -1 for a name never added, otherwise the sum of its column codes. In main, instance
     * 1 is added first so all its values code 0 (sum 0), while instance 2 reuses EmplID 1001 (code
     * 0) and brings new values in the other four columns (code 1 each), giving 4.
     */
    protected int getCluster(String instance) {
        int cluster = -1;

        Map<String, ?> tuple = m_instances.get(instance);
        if (tuple != null) {
            cluster = 0;
            for (Map.Entry<String, ?> e : tuple.entrySet()) {
                Map<Object, Integer> prof = m_profile.get(e.getKey());
                // Every key of a stored tuple was registered by add, so both lookups succeed here;
                // only the total is kept, so tuples whose codes add to the same number share a
                // cluster.
                cluster += prof.get(e.getValue());
            }
        }

        return cluster;
    }

    // returns an array of arrays, each containing all asserted
    // instances that cluster identically
    public String[][] getClusters() {
        // TreeMap keeps cluster numbers ascending, which fixes the order of the returned rows;
        // member order inside a bucket follows the HashMap's key iteration.
        Map<Integer, Vector<String>> clusters = new TreeMap<Integer, Vector<String>>();

        for (String instance : m_instances.keySet()) {
            int cluster = getCluster(instance);

            Vector<String> members = clusters.get(cluster);
            if (members == null) {
                clusters.put(cluster, members = new Vector<String>());
            }
            members.add(instance);
        }


        // Rows are numbered by rank, so sums 0, 4 and 7 become rows 0, 1 and 2.
        String[][] C = new String[clusters.size()][];
        int cluster = 0;
        for (Vector<String> member : clusters.values()) {
            C[cluster] = new String[member.size()];
            for (int i = 0; i < member.size(); ++i) {
                C[cluster][i] = member.get(i);
            }
            ++cluster;
        }

        return C;
    }


    /**
     * Demo with seven employee records of five columns each; prints every cluster row, then the
     * raw number of instance 2.
     */
    public static void main(String[] argv) throws Exception {
        CategoricalClustering cc = new CategoricalClustering();

        // a simple database of people, departments, managers and when they joined
        // the department
        Map<String, Object> tuple = new HashMap<String, Object>();
        tuple.put("EmplID", new Integer(1001));
        tuple.put("DepNum", new Integer(21));
        tuple.put("Year", new Integer(85));
        tuple.put("Dept", "Biochemistry");
        tuple.put("Mgr", new Integer(5));
        cc.add("1", tuple);

        tuple = new HashMap<String, Object>();
        tuple.put("EmplID", new Integer(1001));
        tuple.put("DepNum", new Integer(25));
        tuple.put("Year", new Integer(94));
        tuple.put("Dept", "Admission");
        tuple.put("Mgr", new Integer(12));
        cc.add("2", tuple);

        tuple = new HashMap<String, Object>();
        tuple.put("EmplID", new Integer(1002));
        tuple.put("DepNum", new Integer(22));
        tuple.put("Year", new Integer(92));
        tuple.put("Dept", "DB");
        tuple.put("Mgr", new Integer(2));
        cc.add("3", tuple);

        tuple = new HashMap<String, Object>();
        tuple.put("EmplID", new Integer(1002));
        tuple.put("DepNum", new Integer(22));
        tuple.put("Year", new Integer(98));
        tuple.put("Dept", "DB");
        tuple.put("Mgr", new Integer(2));
        cc.add("4", tuple);

        tuple = new HashMap<String, Object>();
        tuple.put("EmplID", new Integer(1002));
        tuple.put("DepNum", new Integer(21));
        tuple.put("Year", new Integer(98));
        tuple.put("Dept", "AI");
        tuple.put("Mgr", new Integer(2));
        cc.add("5", tuple);

        tuple = new HashMap<String, Object>();
        tuple.put("EmplID", new Integer(1005));
        tuple.put("DepNum", new Integer(21));
        tuple.put("Year", new Integer(98));
        tuple.put("Dept", "Biochemistry");
        tuple.put("Mgr", new Integer(2));
        cc.add("6", tuple);


        tuple = new HashMap<String, Object>();
        tuple.put("EmplID", new Integer(1006));
        tuple.put("DepNum", new Integer(25));
        tuple.put("Year", new Integer(98));
        tuple.put("Dept", "Admission");
        tuple.put("Mgr", new Integer(12));
        cc.add("7", tuple);

        String[][] C = cc.getClusters();
        for (int i = 0; i < C.length; ++i) {
            System.out.print("Cluster " + i + ":");
            for (int j = 0; j < C[i].length; ++j) {
                System.out.print(" " + C[i][j]);
            }
            System.out.println();
        }

        System.out.println("cluster of 2 is " + cc.getCluster("2"));
    }
}

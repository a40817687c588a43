/*
 * A Swing tree node whose user object is a Vector of member items, so one cluster is both a tree
 * node and a list of its data. The constructors install that Vector, and every data accessor casts
 * the user object back to it, so putting anything else there through setUserObject breaks them.
 * Scores start at max 0 and min 1 and change only through their setters. The static finders walk
 * the tree either completely or stopping at nodes a filter accepts.
 */
package gov.nih.ncgc.algo.clustering;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

public class ClusterNode<E> extends DefaultMutableTreeNode {
    int id;
    /**
     * Every constructor sets max 0 and min 1; toString prints whatever values are held.
     */
    double maxScore, minScore;

    // root node
    public ClusterNode() {
        maxScore = 0.;
        minScore = 1.;
        setUserObject(new Vector<E>());
    }

    // construct with the given id
    public ClusterNode(int id) {
        maxScore = 0.;
        minScore = 1.;
        this.id = id;
        setUserObject(new Vector<E>());
    }

    // construct with data
    public ClusterNode(Vector<E> data) {
        // The given Vector becomes the user object as is, so later changes by the caller show in
        // the node; id stays 0.
        maxScore = 0.;
        minScore = 1.;
        setData(data);
    }

    // construct with data and assign id
    public ClusterNode(Vector<E> data, int id) {
        maxScore = 0.;
        minScore = 1.;
        setData(data);
        this.id = id;
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    protected void addData(E d) {
        ((Vector<E>) getUserObject()).add(d);
    }

    public Vector<E> getData() {
        return ((Vector<E>) getUserObject());
    }

    protected void setData(Vector<E> data) {
        setUserObject(data);
    }

    /**
     * Appends all of c's members to this node; c keeps its own list and its place in the tree.
     */
    protected void merge(ClusterNode<E> c) {
        ((Vector<E>) getUserObject()).addAll(((Vector<E>) c.getUserObject()));
    }

    /**
     * Vector.remove drops only the first element equal to e.
     */
    protected void remove(E e) {
        getData().remove(e);
    }

    public E get(int pos) {
        return ((Vector<E>) getUserObject()).get(pos);
    }

    public int size() {
        return ((Vector<E>) getUserObject()).size();
    }

    public double getMinScore() {
        return minScore;
    }

    public double getMaxScore() {
        return maxScore;
    }

    public void setMinScore(double score) {
        minScore = score;
    }

    public void setMaxScore(double score) {
        maxScore = score;
    }

    // clustering node finding functions
    public List<ClusterNode<E>> findClusters(ClusterNodeFilter filter) {
        return findClusters(this, filter);
    }

    // return a list of all possible nodes in the tree
    public static <T> List<ClusterNode<T>> getAllClusters(ClusterNode<T> cluster) {
        // With an accept-all filter over a preorder walk, the list holds the given node and every
        // descendant, each parent before its children; null gives an empty list.
        ClusterNodeFilter filter = new NullClusterNodeFilter();
        Vector<ClusterNode<T>> clusters = new Vector<ClusterNode<T>>();
        if (cluster != null) {
            for (Enumeration e = cluster.preorderEnumeration(); e.hasMoreElements();) {
                ClusterNode<T> node = (ClusterNode<T>) e.nextElement();
                if (filter.accept(node)) {
                    clusters.add(node);
                }
            }
        }
        return clusters;
    }

    public static <T> List<ClusterNode<T>> findClusters(ClusterNode<T> cluster, ClusterNodeFilter filter) {
        Vector<ClusterNode<T>> clusters = new Vector<ClusterNode<T>>();
        findClusters(clusters,
                cluster, filter);
        return clusters;
    }

    /**
     * Depth-first: an accepted node is added and its subtree is not searched, so the results never
     * include descendants of an accepted node; a rejected node's children are searched in order.
     */
    protected static <T> void findClusters(Vector<ClusterNode<T>> clusters, ClusterNode<T> c, ClusterNodeFilter filter) {
        if (c != null) {
            if (filter.accept(c)) {
                clusters.add(c);
            } else {
                // look at children
                for (Enumeration child = c.children(); child.hasMoreElements();) {
                    findClusters(clusters, (ClusterNode<T>) child.nextElement(), filter);
                }
            }
        }
    }

    /**
     * Nodes with more than two members show min and max, pairs show only the min as their score, a
     * single member prints itself, and an empty node gives an empty string.
     */
    @Override
    public String toString() {
        String s = "";
        if (size() > 2) {
            s = String.format
                    ("Cluster %1$d: size=%4$d min=%2$.3f max=%3$.3f",
                            getID(),
                            getMinScore(),
                            getMaxScore(),
                            size());
        } else if (size() == 2) {
            s = String.format
                    ("Cluster %1$d: size=%3$d score=%2$.3f",
                            getID(),
                            getMinScore(),
                            size());
        } else if (size() > 0) {
            s = String.format("Cluster %1$d: %2$s", getID(),
                    get(0));
        }
        return s;
    }
}

/*
 * Builds a binary tree of clusters over the items passed to add by splitting each node in two with
 * a spectral method. search resets the id counter, wraps the items in a root node and creates an
 * empty singleton node. binaryPartition then builds a normalized Laplacian from the pairwise
 * metric scores, takes the eigenvector in column 1 of its decomposition (the second-smallest
 * eigenvalue for this symmetric matrix), thresholds it and recurses on both halves. pruneClusters
 * then lifts the only child of a node into that node's place, adjustClusters strips singleton
 * items from inner nodes, and any singletons are attached to the root. The metric must be set
 * before search.
 */
package gov.nih.ncgc.algo.clustering;

import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.linalg.EigenvalueDecomposition;

import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class SpectralClustering<E> implements ClusteringModel<E> {    
    /**
     * Cut modes for setCut: CUT_ZERO splits the eigenvector at 0, CUT_GAP at the middle of a large
     * gap between its sorted entries, and CUT_MEDIAN at its median.
     */
    static public final int CUT_ZERO = 0;
    static public final int CUT_GAP = 1;
    static public final int CUT_MEDIAN = 2;
    
    /**
     * Interval between two neighbouring entries of the sorted eigenvector, used by gapCut to rank
     * candidate thresholds.
     */
    static private class Gap {
        double left;
        double right;
        
        Gap (double left, double right) {
            this.left = left;
            this.right = right;
        }
        
        double mid () {
            return left+size()/2.;
        }
        
        double size () {
            return right - left;
        }
        
        /**
         * True only when the interval strictly straddles zero; a bound of exactly 0 makes the
         * product 0, so it is not an edge.
         */
        boolean edge () {
            return right*left < 0.;
        }
    }
    
    private DoubleFactory2D matrixFactory = DoubleFactory2D.dense;
    /**
     * Maximum tree depth for splitting; 0 or below means no limit, since binaryPartition only
     * compares against it when positive.
     */
    private int depth = 0;
    private int minClusterSize = 2;
    /**
     * A node whose smallest pairwise score is at or above this is treated as tight and is not
     * split further.
     */
    private double minClusterScore = .95; 
    /**
     * Pair scores below this are zeroed in the Laplacian; a child with fewer than two items also
     * goes to the singleton node only when its parent's smallest score is below it, which at the
     * default 0 needs negative scores.
     */
    private double singletonCutoff = 0.;
    
    private Vector<E> data = new Vector<E>();
    /**
     * Root of the last search result; null before search and after clear.
     */
    private ClusterNode<E> cluster = null;
    private ClusterNode<E> singleton = null;
    /**
     * Counter for node ids, reset to 0 by each search so the root gets id 0.
     */
    private int clusterID = 0;
    
    private AffinityMetric<E> metric;
    private int cut = CUT_ZERO;
    
    public SpectralClustering () {
    }
    
    public SpectralClustering (AffinityMetric<E> metric) {
        setMetric (metric);
    }
    
    public void setSparsity (boolean sparse) {
        matrixFactory = sparse ? DoubleFactory2D.sparse : DoubleFactory2D.dense;
    }
    
    public AffinityMetric<E> getMetric () {
        return metric;
    }
    
    public void setMetric (AffinityMetric<E> metric) {
        this.metric = metric;
    }

    public void setMaxDepth (int depth) {
        this.depth = depth;
    }
    
    public int getMaxDepth () {
        return depth;
    }

    public void setMinClusterSize (int size) {
        minClusterSize = size;
    }
    
    public int getMinClusterSize () {
        return minClusterSize;
    }

    public void setMinClusterScore (double score) {
        minClusterScore = score;
    }

    public double getMinClusterScore () {
        return minClusterScore;
    }

    public void setSingletonCutoff (double score) {
        singletonCutoff = score;
    }

    public double getSingletonCutoff () {
        return singletonCutoff;
    }
    
    /**
     * Only the three CUT_ constants are accepted; any other value throws and leaves the current
     * mode unchanged.
     */
    public void setCut (int cut) {
        switch (cut) {
        case CUT_ZERO:
        case CUT_GAP:
        case CUT_MEDIAN:
            this.cut = cut;
            break;
            
        default:
            throw new IllegalArgumentException
                ("Invalid cut argument: "+cut);
        }
    }
    
    public int getCut () {
        return cut;
    }
    
    public void add (E datum) {
        data.add(datum);
    }
    
    public int size () {
        return data.size();
    }
    
    public Collection<E> getData () {
        return data;
    }
    
    /**
     * getRootCluster returns null afterwards, and findClusters or getAllClusters need another
     * search first.
     */
    public void clear () {
        data.clear();
        cluster = null;
        singleton = null;
    }
    
    /**
     * binaryPartition calls this form, so splits always run on the normalized Laplacian.
     */
    private DoubleMatrix2D makeLaplacian (ClusterNode<E> cluster) {
        return makeLaplacian (cluster, true);
    }
    
    private DoubleMatrix2D makeLaplacian (ClusterNode<E> cluster, 
                                          boolean normalized) {
        return normalized ? makeNormalizedLaplacian (cluster) 
            : makeRawLaplacian (cluster);
    }
    
    /**
     * Unnormalized Laplacian D - W. Example with affinities 0.8, 0.2 and 0.6 for pairs 01, 02 and
     * 12 and a cutoff of 0.3: pair 02 is zeroed, so the diagonal becomes 0.8, 1.4 and 0.6.
     */
    private DoubleMatrix2D makeRawLaplacian (ClusterNode<E> cluster) {
        int size = cluster.size();
        DoubleMatrix2D laplace = matrixFactory.make(size, size);
        
        for (int i = 0; i < size; ++i) {
            E mi = cluster.get(i);
            double sum = 0.;
            // Entries left of the diagonal were filled by earlier rows through the symmetric
            // write, so they are summed rather than rescored; the metric runs once per unordered
            // pair.
            for (int j = 0; j < i; ++j) {
                sum += laplace.getQuick(i, j);
            }
            
            for (int j = i+1; j < size; ++j) {
                E mj = cluster.get(j);
                double v = metric.compute(mi, mj);
                // Min and max are taken before the cutoff, so they keep the node's raw score range
                // that binaryPartition tests.
                if (v > cluster.getMaxScore()) {
                    cluster.setMaxScore(v);
                }
                if (v < cluster.getMinScore()) {
                    cluster.setMinScore(v);
                }
                if (v < singletonCutoff) {
                    v = 0.;
                }
                
                laplace.setQuick(i, j, v);
                laplace.setQuick(j, i, v);
                sum += v;
            }
            
            laplace.setQuick(i, i, sum);
        }
        
        // Negation waits until every degree is summed, because the first pass reads the lower
        // triangle as positive weights.
        for (int i = 0; i < size; ++i) {
            for (int j = 0; j < size; ++j) {
                if (i != j) {
                    laplace.setQuick(i, j, -laplace.getQuick(i, j));
                }
            }
        }
        
        return laplace;
    }
    
    /**
     * Builds I - D^-1/2 W D^-1/2, where vol first holds each row's degree and is then replaced by
     * its inverse square root.
     */
    private DoubleMatrix2D makeNormalizedLaplacian (ClusterNode<E> cluster) {
        DoubleMatrix2D laplace = matrixFactory.make(cluster.size(), cluster.size());
        DoubleMatrix2D sim = laplace.copy();
        double[] vol = new double[cluster.size()];
        for (int i = 0; i < vol.length; ++i) {
            E mi = cluster.get(i);
            vol[i] = 0.;
            for (int j = 0; j < i; ++j) {
                // Earlier rows of vol already hold 1/sqrt of their degree, so the raw lower-half
                // weights must come from sim.
                vol[i] += sim.getQuick(i, j);
            }
            
            for (int j = i+1; j < vol.length; ++j) {
                E mj = cluster.get(j);
                
                double v = metric.compute(mi, mj);
                if (v > cluster.getMaxScore()) {
                    cluster.setMaxScore(v);
                }
                if (v < cluster.getMinScore()) {
                    cluster.setMinScore(v);
                }
                if (v < singletonCutoff) {
                    v = 0.;
                }
                sim.setQuick(i, j, v);
                sim.setQuick(j, i, v);
                vol[i] += v;
            }
            
            // A row with zero total weight keeps vol at 0, so its off-diagonals stay 0 and only
            // the diagonal 1 remains.
            if (vol[i] > 0.) {
                vol[i] = 1./Math.sqrt(vol[i]);
            }
        }
        
        for (int i = 0; i < vol.length; ++i) {
            for (int j = i+1; j < vol.length; ++j) {
                // Two items with affinity 0.5 both get vol 1/sqrt(0.5), about 1.414, so x = 2 *
                // 0.5 = 1 and the off-diagonal is -1. Only nonzero values are written, which keeps
                // a sparse matrix sparse.
                double x = vol[i]*vol[j]*sim.getQuick(i, j);
                if (x != 0.) {
                    laplace.setQuick(i, j, -x);
                    laplace.setQuick(j, i, -x);
                }
            }
            laplace.setQuick(i, i, 1.);
        }
        
        vol = null;
        sim = null;
        
        return laplace;
    }
    
    protected static void dump (String mesg, DoubleMatrix2D m) {
        int rows = m.rows();
        int cols = m.columns();
        System.out.println(mesg);
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < cols; ++j) {
                System.out.printf("%1$.3f ", m.getQuick(i, j));
            }
            System.out.println();
        }
    }
    
    protected static <T> void dump (ClusterNode<T> c) {
        if (c != null) {
            String pad = "";
            for (int i=0; i < c.getDepth(); ++i) {
                pad += "-";
            }
            
            Vector<T> data = c.getData();
            System.out.print(pad+" min="+c.getMinScore()+" max="+c.getMaxScore()
                             +" {"+data.get(0));
            for (int i = 1; i < data.size(); ++i) {
                System.out.print(","+data.get(i));
            }
            System.out.println("}");
            
            Enumeration child  = c.children();
            while (child.hasMoreElements()) {
                dump ((ClusterNode)child.nextElement());
            }
        }
    }
    
    /**
     * Needs at least two entries; binaryPartition ensures this, since it only splits nodes with
     * more than one item.
     */
    private double gapCut (DoubleMatrix1D sorted) {
        double threshold = 0.;
        Gap[] gaps = new Gap[sorted.size()-1];
	int start = 0;
        // start ends as the last gap that crosses zero, or 0 if none does.
        for (int i = 0; i < gaps.length; ++i) {
            gaps[i] = new Gap (sorted.getQuick(i), sorted.getQuick(i+1));
	    if (gaps[i].edge()) {
		start = i;
	    }
        }
	
	/*
	 * find first larger gap on the left hand side
	 */
	Gap leftGap = gaps[start];
	// Takes the nearest gap to the left that is strictly larger than the edge gap, not the largest
	// one.
	for (int i = start-1; i >=0; --i) {
	    if (gaps[i].size() > leftGap.size()) {
		leftGap = gaps[i];
		break;
	    }
	}

	/*
	 * find first larger gap on the right hand side
	 */
	Gap rightGap = gaps[start];
	for (int i = start+1; i < gaps.length; ++i) {
	    if (gaps[i].size() > rightGap.size()) {
		rightGap = gaps[i];
		break;
	    }
	}

	// The largest of the three wins, with ties going to the edge gap and then the left one.
	// Example: sorted -0.5, -0.1, 0.2, 0.3 gives gap sizes 0.4, 0.3 and 0.1 with start 1; leftGap
	// is the 0.4 gap and rightGap stays the edge, so the threshold is -0.5 + 0.2 = -0.3.
	Gap edgeGap = gaps[start];
	if (edgeGap.size() >= leftGap.size() &&
	    edgeGap.size() >= rightGap.size()) {
	    threshold = edgeGap.mid(); // midpoint of the gap spanning the sign change
	}
	else if (leftGap.size() >= edgeGap.size() &&
		 leftGap.size() >= rightGap.size()) {
	    threshold = leftGap.mid();
	}
	else if (rightGap.size() >= edgeGap.size() &&
		 rightGap.size() >= leftGap.size()) {
	    threshold = rightGap.mid();
	}

	gaps = null;
        return threshold;
    }

    /**
     * Even length averages the two middle entries, so 1, 2, 3, 4 gives 2.5; odd length takes the
     * middle entry.
     */
    private double medianCut (DoubleMatrix1D sorted) {
	double threshold = 0.;
	if ((sorted.size() % 2) == 0) {
	    int mid = sorted.size()/2;
	    threshold = (sorted.getQuick(mid)+sorted.getQuick(mid-1))/2.;
	}
	else
	    threshold = sorted.getQuick(sorted.size()/2);
	return threshold;
    }
    
    protected void binaryPartition (ClusterNode<E> cluster) {
        // The thread's interrupt flag is left set. The subtree is then left unsplit.
        if (Thread.currentThread().isInterrupted()) {
            System.err.println("** "+getClass()
                               +".binaryPartition() interrupted!");
            return;
        }
        
        // Built before the checks because it also updates the node's min and max scores, which the
        // third condition reads.
        DoubleMatrix2D laplace = makeLaplacian(cluster);
        
        // A node is split only while under the depth limit, larger than max(minClusterSize, 1) and
        // not yet tight; otherwise it stays a leaf.
        if ((depth <=0 || cluster.getDepth() < depth)
            && (cluster.size() > Math.max(minClusterSize, 1))
            && (cluster.getMinScore() < minClusterScore)) {
            EigenvalueDecomposition eig = new EigenvalueDecomposition (laplace);
            DoubleMatrix1D fvec = eig.getV().viewColumn(1);
            double threshold = 0.;
            ClusterNode<E> left = new ClusterNode<E> (nextClusterID());
            ClusterNode<E> right = new ClusterNode<E> (nextClusterID());            
            
            DoubleMatrix1D svec = fvec.viewSorted();
            DoubleMatrix1D fval = eig.getRealEigenvalues();
            // Near-equal second and third eigenvalues make column 1 ambiguous, and entries that
            // all share one sign give no split at 0.
            if ((fval.size() > 2 && Math.abs(fval.getQuick(1) - fval.getQuick(2)) < 1e-9) ||
                (svec.getQuick(0) * svec.getQuick(svec.size()-1) >= 0.)) {
                // no usable sign split; use the gap heuristic to find the cut
                threshold = gapCut(svec);
            } else {
		// With CUT_ZERO the threshold stays 0, so items are split by the sign of their entry.
		if (cut == CUT_GAP)
		    threshold = gapCut(svec);
		else if (cut == CUT_MEDIAN)
		    threshold = medianCut(svec);
	    }
	    
            int size = fvec.size();
            for (int i = 0; i < size; ++i) {
                E d = cluster.get(i);
                // fvec is in item order, while svec only chooses the threshold; entries equal to
                // the threshold go left.
                if (fvec.getQuick(i) <= threshold) {
                    left.addData(d);
                }
                else {
                    right.addData(d);
                }
            }
            
            // Relies on search having created singleton; a one-item or empty child is otherwise
            // attached, and its recursion stops at the size check.
            if (left.size() < 2 && cluster.getMinScore() < singletonCutoff) {
                singleton.getData().addAll(left.getData());
                left = null;
            }
            else {
                cluster.add(left);
                binaryPartition (left);
            }
            
            if (right.size() < 2 && cluster.getMinScore() < singletonCutoff) {
                singleton.getData().addAll(right.getData());
                right = null;
            }
            else {
                cluster.add(right);
                binaryPartition (right);
            }
        }
    }

    /**
     * Replaces each child that has exactly one child by that grandchild under the same parent,
     * then continues from the parent.
     */
    private void pruneClusters (ClusterNode<E> cluster) {
        if (cluster.isLeaf()) {
            return;
        }
        
        Enumeration children = cluster.children();
        while (children.hasMoreElements()) {
            ClusterNode<E> c = (ClusterNode<E>)children.nextElement();
            if (c.getChildCount() == 1) {
                ClusterNode<E> parent = (ClusterNode)c.getParent();
                ClusterNode<E> child = (ClusterNode)c.getFirstChild();
                c.removeFromParent();
                parent.add(child);
                c = parent;
            }
            pruneClusters (c);
        }
    }
    
    /**
     * Removes singleton items from the data of every inner node; leaves are left untouched.
     */
    private void adjustClusters (ClusterNode<E> cluster) {
        if (cluster.isLeaf()) {
            return;
        }
        
        cluster.getData().removeAll(singleton.getData());
        Enumeration children = cluster.children();
        double min = 1.;
        while (children.hasMoreElements()) {
            ClusterNode<E> child = (ClusterNode<E>)children.nextElement();
            if (child.getMinScore() < min) {
                min = child.getMinScore();
            }
            
            adjustClusters (child);
        }
    }
    
    public ClusterNode<E> search () {
        clusterID = 0;
        cluster = new ClusterNode<E> (data, nextClusterID());
        singleton = new ClusterNode<E> (-1);
        // Marks the singleton node's score range as 0 up to the singleton cutoff.
        singleton.setMaxScore(getSingletonCutoff());
        singleton.setMinScore(0.);
        
        binaryPartition (cluster);
        pruneClusters (cluster);
        adjustClusters (cluster);
        // adjustClusters removed the singleton items from the root's data, so they are added back
        // along with the singleton node as the root's last child.
        if (singleton.size() > 0) {
            cluster.add(singleton);
            cluster.getData().addAll(singleton.getData());
        }
        
        return cluster;
    }
    
    /**
     * Ids follow creation order, so each left child gets the id just below its right sibling.
     */
    private synchronized int nextClusterID () {
        return clusterID ++;
    }
    
    public ClusterNode<E> getRootCluster () {
        return cluster;
    }
    
    public ClusterNode<E> getSingletonCluster () {
        return singleton;
    }
    
    /**
     * Reads the last search result, so search must have run since the last clear.
     */
    public List<ClusterNode<E>> getAllClusters () {
        return ClusterNode.getAllClusters(cluster);
    }
    
    public List<ClusterNode<E>> findClusters () {
        return findClusters (new NullClusterNodeFilter ());
    }
    
    public List<ClusterNode<E>> findClusters (ClusterNodeFilter filter) {
        return cluster.findClusters(filter);
    }
    
    public static void main (String[] argv) throws Exception {
    }
}

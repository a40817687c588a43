package tripod.core;

import java.io.Serializable;

/**
 * General query interface for Tripod query service methods.
 *
 */

public interface Query extends Serializable {
    public static final long serialVersionUID = 4852868319993859629L;

    /**
     *
     * @return the query string; is null if none
     */
    public String getQuery ();

    /**
     * The maximum number of results returned by a service operation.
     * @return the maximum hit count
     */
    public int getMaxResults ();

    /**
     * Set the xrefs of this query.
     *
     * @param xrefs the xref identifiers
     */
    public void setXRefs (String... xrefs);

    /**
     * Overload taking XRef objects. getXRefs still returns String ids only.
     */
    public void setXRefs(XRef... xrefs);

    /**
     *
     * @return  all xrefs are stored in this object
     */
    public String[] getXRefs ();

    /**
     * @param types values to look for
     * @return  whether this query contains the given values
     */
    public boolean contains (String... types);
}

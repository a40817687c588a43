package tripod.core;

import java.io.Serializable;

/**
 * A cross reference identifier associated with an {@link Entity} specified
 * by its identifier value. The cross reference is a one-to-many relationship
 * modeled with special tokens or literals. This class also defines the 
 * registration process used during entity registration.
 * 
 *
 */
public interface XRef extends Entity {
	public static final long serialVersionUID = 6834610795938751327L;
	/**
	 * Property keys. RefDst maps to "XRefTarget", and the others follow "XRef" plus their
	 * abbreviation.
	 */
	public static final String RefReg = "XRefRegistry";
	public static final String RefEnt = "XRefEntity";
	public static final String RefId = "XRefEntId";
	public static final String RefSrc = "XRefSource";
	

	public static final String RefDst = "XRefTarget";
	public static final String RefUrl = "XRefUrl";
	public static final String RefOrg = "XRefOrg";
	public static final String RefCon = "XRefCon";
	public static final String RefCat = "XRefCat";
	public static final String RefAdd = "XRefAdd";
    public static final String RefEval = "XRefEval";
    public static final String RefChild = "XRefChild";
    public static final String RefPar = "XRefPar";
    
    /**
     * Passed to XRefRegistry.createXRef and must be Serializable.
     */
    public interface Evaluator extends Serializable {
        public static final long serialVersionUID = -8031406635629713095L; 
        
        // return true to accept
        boolean accept (XRef xref, Entity entity);
        /**
         * Name identifying this evaluator.
         */
        String getName ();
    }
    
    /**
     * Type defines the type of xref.
     */
    enum Type {
        /**
         * XRefRegistry filters lookups by these types.
         */
        Literal,
        Tag,
        Collection,
        DynamicCollection,
        Filter,
        Folder,
        Category,
        Database,
        EntityToEntity,
        EntityToClass,
        ClassToClass
    };
    
    /**
     * Status represents the state of the xref.
     */
    enum Status {
        /**
         * Current state of an xref, read with getStatus and changed with setStatus.
         */
        Ok,
        Pending,
        Invalid,
        Obsolete,
        Hidden,
    };
    
    /**
     * Operation of the xref: inclusion or exclusion.
     */
    enum Operation {
    	/**
    	 * Whether the xref includes or excludes its entities.
    	 */
    	Inclusion,
    	Exclusion
    };
    
    /**
     * 
     * @return the type of the xref
     */
    public Type getType ();
    
    /**
     * Returns the status of the current {@link XRef}
     * @return the status
     */
    public Status getStatus ();

     /**
     * Sets the status of the xref.
     */
    public void setStatus (Status status);
    
    /**
     * 
     * @return the operation of the xref
     */
    public Operation getOperation ();
    
    /**
     * Counterpart of getOperation.
     */
    public void setOperation (Operation operation);
    
    /**
     * @return the expiration of the xref
     */
    public long getExpiration ();
    
    /**
     * @return true if the xref has expired
     */
    public boolean isExpired ();
    
    /**
     * Get the actual number of entities for an Xref in the destination dataStore
     * @return The number Entities associated with this Xref
     */
    public int getSize ();

    /**
     * @param size
     */
    public void setSize(int size);
    
    /**
     * Sets the total count of retrievable items
     * @param count
     */
    public void setTotalSize(int count);

    /**
     * @return the total count of retrievable items
     */
    public int getTotalSize();
}

/*
 * Reference entity carrying a type, status, operation, result size, total size and a relative
 * expiration, all as plain fields on top of DefaultEntity. Expiration is a lifetime in
 * milliseconds measured from the inherited creation time, and 0 means the reference never expires.
 * Custom writeObject and readObject carry most of these fields by name.
 */
package tripod.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * Default instance of a reference
 */
public class DefaultXRef extends DefaultEntity implements XRef {
	private static final long serialVersionUID = -612000578830752121L;
	
	// in milli seconds
	private long expiration = 0l;
	/**
	 * Instances built by the constructors start as Literal, Ok and Inclusion.
	 */
	private Type type = Type.Literal;
	private Status status = Status.Ok;
	private int size = 0;
	private int totalSize = 0;
	private Operation operation = Operation.Inclusion;	


	public DefaultXRef () {
	}
	
	public DefaultXRef (XRef x) {
		super (x);
		// Only expiration and type are copied; status, operation and both sizes keep their initial
		// values.
		expiration = x.getExpiration();
		type = x.getType();
	}
	
	public DefaultXRef (Type type) {
		setType (type);
	}
	
	public DefaultXRef (String refId) {
		super (refId);
	}
	
	public void setType (Type type) {
		this.type = type;
	}
  
	public Type getType () {
		return type;
	}
  
	public void setStatus (Status status) {
		this.status = status;
	}
	
	public Status getStatus () {
		return status;
	}
  
	public void setOperation (Operation operation) {
		this.operation = operation;
	}
	
	public Operation getOperation () {
		return operation;
	}
  
	public long getExpiration (){
		return expiration;
	}
  
  	// in milli-seconds
	public void setExpiration (long expiration) { 
		this.expiration = expiration; 
	}
	
	/**
	 * Sets the lifetime to the time already elapsed since creation, at least 1, so isExpired turns
	 * true at once without reaching the 0 that means never. Example: created at 1000 ms, now 1500
	 * gives 500, and 1500 - 1000 >= 500.
	 */
	public void setExpirationNow() {
		expiration = Math.max(1l, (new Date()).getTime() - getCreation());
    }
  
	/**
	 * Compares elapsed time since creation with the lifetime. Example: expiration 60000 expires
	 * once 60 seconds have passed since getCreation.
	 */
	public boolean isExpired () {
		if (expiration == 0l)
			return false;
    
		long now = (new Date()).getTime(); // current millisecond
		return (now - getCreation()) >= expiration;
	}
  
  
	public int getSize (){
		return size;
	}

	public void setSize (int size) { 
		this.size = size; 
	}

	public int getTotalSize (){
		return totalSize;
	}
	
	public void setTotalSize (int size) {
		totalSize = size;
	}
	
	/**
	 * The expiration part appears only when a lifetime is set.
	 */
	protected String toStringCustom () {
		return ",type="+type+",status="+status+",size="+size
			+ (expiration != 0 ? 
					",expiration="+(new Date(expiration)):"");
	}
  
	private void writeObject(ObjectOutputStream out) throws IOException {
		ObjectOutputStream.PutField fields = out.putFields();
		fields.put("expiration", expiration);
		fields.put("type", type);
		fields.put("size", size);
		fields.put("status", status);
		fields.put("operation", operation);
		out.writeFields();
	}

    private void readObject(ObjectInputStream in)
		throws IOException, ClassNotFoundException {
		ObjectInputStream.GetField fields = in.readFields();
    
		expiration = fields.get("expiration", 0l);
		// Missing fields default to 0 for expiration and size, EntityToClass for type and Ok for
		// status.
		type = (Type)fields.get("type", Type.EntityToClass);
		size = fields.get("size", 0);
		status = (Status)fields.get("status", Status.Ok);
		try {
			operation = (Operation)fields.get
				("operation", Operation.Inclusion);
		}
		catch (IllegalArgumentException ex) {
			// If the stored operation cannot be read as an Operation, it falls back to Inclusion
			// instead of aborting the read.
			operation = Operation.Inclusion;
		}
	}
}

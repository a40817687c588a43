/*
 * Holds one curation entry: a named value change (old and new value), free-text comments and a
 * review status that starts as Pending. Plain getters and setters expose the state, and toString
 * prints every field. Custom writeObject and readObject move the five fields by name through the
 * put/get field API instead of default serialization.
 */
package tripod.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class DefaultEntry implements Curation.Entry {
	private static final long serialVersionUID = -2341645263951225750L;
	
	String name;
	Object oldValue;
	Object newValue;
	String comments;
	Curation.Status status = Curation.Status.Pending;
	
	DefaultEntry () {		
	}
	
	DefaultEntry (String name) {
		this.name = name;
	}
	
	public String getName() { return name; }
	public void setName (String name) { this.name = name; }
	public Object getOldValue () { return oldValue; }
	public void setOldValue (Object oldValue) {
		this.oldValue = oldValue;
	}
	public Object getNewValue () { return newValue; }
	public void setNewValue (Object newValue) {
		this.newValue = newValue;
	}
	public String getComments() { return comments; }
	public void setComments (String comments) {
		this.comments = comments;
	}
	public Curation.Status getStatus () { return status; }
	public void setStatus (Curation.Status status) {
		this.status = status;
	}
	
	public String toString () {
		return "{name="+getName()
			+",oldValue="+getOldValue()
			+",newValue="+getNewValue()
			+",comments="+getComments()
			+",status="+getStatus()
			+"}";
	}
	
	/**
	 * Each name passed to put must match a serializable field of this class, or put throws
	 * IllegalArgumentException, so renaming a field means changing both this method and
	 * readObject.
	 */
	private void writeObject (ObjectOutputStream out) throws IOException {
		ObjectOutputStream.PutField members = out.putFields();
		members.put("name", getName());
		members.put("oldValue", getOldValue());
		members.put("newValue", getNewValue());
		members.put("comments", getComments());
		members.put("status", getStatus());
		out.writeFields();
	}

	/**
	 * A field missing from the stream comes back as the default given to get: null for the four
	 * value fields and Pending for status.
	 */
	private void readObject (ObjectInputStream in)
		throws IOException, ClassNotFoundException {
		ObjectInputStream.GetField members = in.readFields();
		name = (String)members.get("name", null);
		oldValue = members.get("oldValue", null);
		newValue = members.get("newValue", null);
		comments = (String)members.get("comments", null);
		// The catch covers streams whose status field cannot be read as declared here; status is
		// then left as it was rather than failing the whole read.
		try {
			status = (Curation.Status)members.get
				("status", Curation.Status.Pending);
		}
		catch (IllegalArgumentException ex) {
			// do nothing for backcompatibility
		}
	}
}

package tripod.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Information about a curator. Any of the four values may be null. The serialized form is the
 * key of the curator index, so it holds the four values alone, in a fixed order.
 */
class DefaultCurator implements Curation.Curator {
	private static final long serialVersionUID = 1468405267297637135L;
	String name;
	String affiliation;
	String email;
	String url;

	public String getName () {
		return name;
	}
	public void setName (String name) {
		this.name = name;
	}
	public String getAffiliation () {
		return affiliation;
	}
	public void setAffiliation (String aff) {
		affiliation = aff;
	}
	public String getEmail () {
		return email;
	}
	public void setEmail (String email) {
		this.email = email;
	}
	public String getURL () {
		return url;
	}
	public void setURL (String url) {
		this.url = url;
	}

	private void writeObject (ObjectOutputStream out) throws IOException {
		ObjectOutputStream.PutField members = out.putFields();
		members.put("name", getName());
		members.put("affiliation", getAffiliation());
		members.put("email", getEmail());
		members.put("url", getURL());
		out.writeFields();
	}

	private void readObject (ObjectInputStream in)
		throws IOException, ClassNotFoundException {
		ObjectInputStream.GetField members = in.readFields();
		name = (String)members.get("name", null);
		affiliation = (String)members.get("affiliation", null);
		email = (String)members.get("email", null);
		url = (String)members.get("url", null);
	}

	public String toString () {
		return "{name="+getName()
			+",affiliation="+getAffiliation()
			+",email="+getEmail()
			+",url="+getURL()
			+"}";
	}
}

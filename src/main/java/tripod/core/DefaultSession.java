/*
 * Curation session record holding a client id, session id, client version and client database
 * version as plain strings with getters and setters. writeObject and readObject move these four
 * fields by name through the put/get field API, and toString prints them all.
 */
package tripod.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

class DefaultSession implements Curation.Session {
	private static final long serialVersionUID = -5339823059284024570L;
	String clientId;
	String sessionId;
	String clientVersion;
	String clientDbVersion;
	
	public String getClientId() {
		return clientId;
	}
	public void setClientId(String id) {
		clientId = id;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String id) {
		sessionId = id;
	}
	public String getClientVersion () {
		return clientVersion;
	}
	public void setClientVersion (String version) {
		clientVersion = version;
	}
	public String getClientDbVersion () { 
		return clientDbVersion;
	}
	public void setClientDbVersion (String version) {
		clientDbVersion = version;
	}
	
	/**
	 * Field names given to put must match this class's serializable field names, or put throws
	 * IllegalArgumentException.
	 */
	private void writeObject (ObjectOutputStream out) throws IOException {
		ObjectOutputStream.PutField members = out.putFields();
		members.put("clientId", getClientId());
		members.put("sessionId", getSessionId());
		members.put("clientVersion", getClientVersion());
		members.put("clientDbVersion", getClientDbVersion());
		out.writeFields();
	}
	
	/**
	 * A field absent from the incoming stream is set to null, the default passed to get.
	 */
	private void readObject (ObjectInputStream in)
		throws IOException, ClassNotFoundException {
		ObjectInputStream.GetField members = in.readFields();
		clientId = (String)members.get("clientId", null);
		sessionId = (String)members.get("sessionId", null);
		clientVersion = (String)members.get("clientVersion", null);
		clientDbVersion = (String)members.get("clientDbVersion", null);
	}
	
	/**
	 * Prints all four values; unset ones appear as null.
	 */
	public String toString () {
		return "{clientId="+getClientId()
			+",sessionId="+getSessionId()
			+",clientVersion="+getClientVersion()
			+",clientDbVersion="+getClientDbVersion()
			+"}";
	}
}

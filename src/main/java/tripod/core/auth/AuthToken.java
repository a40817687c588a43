/*
 * Holds a session token issued for a Principal: a generated id, the creation and last-activity
 * times in epoch milliseconds, an optional location string, and an expiration time checked by
 * isExpired. Serialization writes and reads the same six named fields, so the names in
 * writeObject, readObject and the field declarations must stay in step.
 */
package tripod.core.auth;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.Principal;
import java.util.Date;

import tripod.core.EntityIdGenerator;

public class AuthToken implements Serializable {
    private static final long serialVersionUID = -3230286071497249006L;

    protected AuthToken () {}
    /**
     * A new token starts with lastActivity equal to creation and expiration 0, which isExpired
     * treats as never expiring.
     */
    public AuthToken (Principal principal) {
	this.principal = principal;
	tokenId = EntityIdGenerator.getInstance().getEntityId();
	creation = new Date().getTime();
	lastActivity = creation;
	expiration = 0l;
    }

    public String getId () { return tokenId; }
    public Principal getPrincipal () { return principal; }
    public void setLocation (String location) { this.location = location; }
    public String getLocation () { return location; }
    public long getCreation () { return creation; }
    public void setLastActivity (long time) { lastActivity = time; }
    public long getLastActivity () { return lastActivity; }
    public long getExpiration () { return expiration; }
    public void setExpiration (long expiration) { this.expiration = expiration; }
    /**
     * An expiration of zero or less means no limit; otherwise the token is expired once the
     * current time passes it, e.g. expiration 1000 is expired at time 1001 but not at 1000.
     */
    public boolean isExpired () {
        return expiration > 0l && (new Date().getTime() > expiration);
    }

    private void writeObject (ObjectOutputStream out) throws IOException {
	ObjectOutputStream.PutField fields = out.putFields();
	fields.put("tokenId", tokenId);
	fields.put("principal", principal);
	fields.put("location", location);
	fields.put("creation", creation);
	fields.put("lastActivity", lastActivity);
	fields.put("expiration", expiration);
	out.writeFields();
    }

    /**
     * A field missing from the stream gets null or 0, so a missing expiration reads back as a
     * token that never expires.
     */
    private void readObject (ObjectInputStream in) 
	throws IOException, ClassNotFoundException {
	ObjectInputStream.GetField fields = in.readFields();
	tokenId = (String)fields.get("tokenId", (String)null);
	principal = (Principal)fields.get("principal", (Principal)null);
	location = (String)fields.get("location", (String)null);
	creation = fields.get("creation", 0l);
	lastActivity = fields.get("lastActivity", 0l);
	expiration = fields.get("expiration", 0l);
    }

    private String tokenId;
    private Principal principal;
    private String location; // principal location address
    private long creation;
    private long lastActivity;
    private long expiration;
}

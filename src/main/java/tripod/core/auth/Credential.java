/*
 * Carries a username, an optional password and a set of group names, and turns them into an HTTP
 * Basic value or a PasswordAuthentication. Custom serialization writes the username, then the raw
 * password byte length followed by Base64 text of its gzip compression, then the group count and
 * each group, and readObject must consume these in exactly that order. Roles and groups are the
 * same set.
 */
package tripod.core.auth;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.PasswordAuthentication;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;

public class Credential implements Serializable {
    private static final long serialVersionUID = -6161883543514637207l;
    private static final Logger logger = 
	Logger.getLogger(Credential.class.getName());

    protected Credential () {}
    public Credential (String username) {
	this.username = username;
    }

    public Credential (String username, String password) {
	this.username = username;
	this.password = password;
    }

    public Credential (PasswordAuthentication auth) {
	this.username = auth.getUserName();
	this.password = new String (auth.getPassword());
    }

    public void setPassword (String password) {
	this.password = password;
    }

    public void setPassword (char[] password) {
	this.password = new String (password);
    }

    public String getPassword () { return password; }

    public String getUsername () { return username; }

    /**
     * True only when both username and password are non-null; an empty password string still
     * counts as defined.
     */
    public boolean isDefined () {
	return username != null && password != null;
    }

    /**
     * Groups go into a HashSet, so duplicates are dropped and getGroups returns them in no fixed
     * order.
     */
    public void addGroup (String... groups) {
        for (String g : groups) {
            this.groups.add(g);
        }
    }

    public void addRole (String... roles) { addGroup (roles); }

    public String[] getGroups () {
        return groups.toArray(new String[0]);
    }
    public String[] getRoles () { return getGroups (); }

    /**
     * Joins username and password with a colon, using an empty password when it is null, and
     * Base64-encodes the platform-default bytes; for example "a:b" gives "YTpi". The result has no
     * "Basic " prefix.
     */
    public String getHttpAuthentication () {
	String basicAuth = username + ":" 
	    + (password != null ? password : "");
	return new String (Base64.encodeBase64(basicAuth.getBytes()));
    }

    public PasswordAuthentication getPasswordAuthentication () {
	return new PasswordAuthentication
	    (username, password != null ? password.toCharArray() : new char[0]);
    }

    private void writeObject (ObjectOutputStream out) throws IOException {
        out.writeObject(username);
        if (password != null) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream ();
            GZIPOutputStream gzip = new GZIPOutputStream (buf);
            byte[] data = password.getBytes();
            gzip.write(data);
            gzip.finish();

            // The uncompressed byte count goes before the data so readObject can size its buffer;
            // a null password writes 0 and no data object.
            out.writeInt(data.length);
            out.writeObject(Base64.encodeBase64(buf.toByteArray()));
        }
        else {
            out.writeInt(0);
        }
        out.writeInt(groups.size());
        for (String g : groups)
            out.writeObject(g);
    }

    private void readObject (ObjectInputStream in) 
        throws IOException, ClassNotFoundException {
        username = (String)in.readObject();
        int size = in.readInt();
        if (size > 0) {
            byte[] data = 
                Base64.decodeBase64((byte[])in.readObject());
            GZIPInputStream gzip = 
                new GZIPInputStream (new ByteArrayInputStream (data));

            data = new byte[size];
            int nb = 0, n;
            // gzip.read may return fewer bytes than asked for, so reading repeats until size bytes
            // arrive or the stream ends; a short read is only logged and the rest of the buffer
            // stays zero.
            while (nb < size 
                   && (n = gzip.read(data, nb, size - nb)) > 0)
                nb += n;
            if (nb != size) {
                logger.log(Level.SEVERE, "expect "+size
                           +" but got "+nb+" byte(s)");
            }
            gzip.close();

            password = new String (data);
        }
        else {
            password = null;
        }
        // Field initializers do not run when a Serializable class is deserialized, so the set has
        // to be created here before groups are added.
        groups = new HashSet<String>();
        size = in.readInt();
        for (int i = 0; i < size; ++i)
            groups.add((String)in.readObject());
    }

    private String username;
    private String password;
    private Set<String> groups = new HashSet<String>();

    /**
     * Round-trips a credential through a temporary file and prints OK when username and password
     * come back equal.
     */
    public static void main (String[] argv) throws Exception {
        Credential p = new Credential ("foobar", "p@ssw0rd");

        String out = "/tmp/shit.obj";
        ObjectOutputStream oos = new ObjectOutputStream
            (new FileOutputStream (out));
        oos.writeObject(p);
        oos.close();

        ObjectInputStream ois = new ObjectInputStream
            (new FileInputStream (out));
        Credential  q = (Credential)ois.readObject();
        if (p.getUsername().equals(q.getUsername())
            && p.getPassword().equals(q.getPassword())) {
            System.out.println("OK!");
        }
        else {
            System.out.println("BROKEN!");
        }
        System.out.println("username: " + q.getUsername()
                           + " (" + p.getUsername() + ")");
        System.out.println("password: " + q.getPassword()
                           + " (" + p.getPassword() + ")");
    }
}

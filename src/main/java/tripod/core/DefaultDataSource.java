/*
 * Describes where and how to reach a data source: a required URI, an optional credential,
 * read-only and offline flags, a type, and proxy settings. The proxy is kept as a type plus an
 * address so that a Proxy is built on demand. Constructors given only a URI use its authority as
 * the name. Custom serialization writes each field by name, storing the URI as text, and restores
 * missing fields with the same defaults as the field initializers.
 */
package tripod.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Logger;

import tripod.core.auth.Credential;

public class DefaultDataSource extends DefaultEntity implements DataSource {
    private static final long serialVersionUID = -3341114980859778033L;
    private static final Logger logger = Logger.getLogger
        (DefaultDataSource.class.getName());

    private URI uri;
    private Credential credential;
    private boolean readOnly = true;
    private boolean offline = false;
    private Type type = Type.Generic;

    private Proxy.Type proxyType = Proxy.Type.DIRECT;
    private SocketAddress proxyAddr = null;

    // constructors
    public DefaultDataSource () {}
    /**
     * Copies every setting from another source; its Proxy is split back into type and address, so
     * NO_PROXY gives DIRECT with a null address.
     */
    public DefaultDataSource (DataSource ds) {
        super (ds);
        uri = ds.getURI();
        credential = ds.getCredential();
        readOnly = ds.isReadOnly();
        offline = ds.isOffline();
        type = ds.getType();
        
        Proxy proxy = ds.getProxy();
        proxyType = proxy.type();
        proxyAddr = proxy.address();
    }
    
    /**
     * This uses the authority portion of URI as the name
     */
    public DefaultDataSource (URI uri) {
        this (uri.getAuthority(), uri);
    }
    
    public DefaultDataSource (String name, String uri) {
        // The one-argument constructor first names the source by its authority; setName then
        // replaces that with the given name.
        this (uri);
        setName (name);
    }
    
    public DefaultDataSource (String uri) {
        try {
            setURI (new URI (uri));
            setName (getURI ().getAuthority ());
        }
        catch (URISyntaxException ex) {
            // A malformed string is rethrown as an unchecked IllegalArgumentException wrapping the
            // URISyntaxException.
            throw new IllegalArgumentException (ex);
        }
    }
    
    public DefaultDataSource (String name, URI uri) {
        setURI (uri);
        setName (name);
    }

    public URI getURI () { 
        return uri; 
    }
    
    public void setURI (URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException 
                ("DataSource can't have a null URI");
        }
        this.uri = uri;
    }

    public void setProxy (Proxy.Type type, SocketAddress sa) {
        // A null address is accepted only for DIRECT, where it is never used; any other proxy type
        // requires an address.
        if (sa == null && type != Proxy.Type.DIRECT) {
            throw new IllegalArgumentException ("Invalid socket address "+sa);
        }
        
        proxyType = type;
        proxyAddr = sa;
    }

    /**
     * Return the corresponding Proxy instance associated with this
     * DataSource.
     */
    public Proxy getProxy () {
        // DIRECT returns the shared NO_PROXY constant; other types build a new Proxy on each call.
        if (proxyType == Proxy.Type.DIRECT)
            return Proxy.NO_PROXY;
        return new Proxy (proxyType, proxyAddr);
    }
    
    public void setReadOnly (boolean readOnly) { 
        this.readOnly = readOnly;
    }
    
    public boolean isReadOnly () { return readOnly; }
    public void setOffline (boolean offline) { 
        this.offline = offline;
    }
    
    public boolean isOffline () { 
        return offline;
    }

    public void setType (Type type) {
        this.type = type;
    }
    
    public Type getType () {
        return type;
    }

    public void setCredential (Credential credential) {
        this.credential = credential;
    }

    public Credential getCredential () {
        return credential;
    }

    @Override
    protected String toStringCustom () {
        // The username is shown only when a credential is set; otherwise it is empty.
        return super.toStringCustom () + ",uri=" + uri + ",readOnly="
            + readOnly + ",offline=" + offline + ",type=" + type
            + ",user="+(credential != null ? credential.getUsername() : "");
    }

    private void writeObject (ObjectOutputStream out) throws IOException {
        ObjectOutputStream.PutField field = out.putFields();
        // the URI is stored in its string form
        field.put("uri", uri != null ? uri.toString() : null);
        field.put("credential", credential);
        field.put("readOnly", readOnly);
        field.put("offline", offline);
        field.put("type", type);

        field.put("proxyType", proxyType);
        field.put("proxyAddr", proxyAddr);
        out.writeFields();
    }

    private void readObject (ObjectInputStream in) throws IOException,
        ClassNotFoundException {
        ObjectInputStream.GetField field = in.readFields();
        String uristr = (String)field.get("uri",null);
        // The text written by writeObject is turned back into a URI with URI.create; a stored null
        // gives a null uri.
        uri = uristr != null ? URI.create(uristr) : null;
        credential = (Credential)field.get("credential",null);
        // These fallback values match the field initializers and are used when the stream lacks
        // the field.
        readOnly = field.get("readOnly", true);
        offline = field.get("offline", false);
        type = (Type)field.get("type", Type.Generic);

        proxyType = (Proxy.Type)field.get("proxyType", Proxy.Type.DIRECT);
        proxyAddr = (SocketAddress)field.get("proxyAddr", null);
    }    
}

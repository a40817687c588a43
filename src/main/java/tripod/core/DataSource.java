package tripod.core;

import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;

import tripod.core.auth.Credential;

/**
 * A data source represents a specific resource that provides data access.
 * Note that some <i>DataSources</i> maybe located on the same host,
 * eg local resource, but have different URIs.
 * A data source can be mutable or immutable (i.e., read-only) and can be
 * online or offline.
 */

public interface DataSource extends Entity {
    /**
     * As in Curation, this interface constant does not serve as the version id of implementing
     * classes.
     */
    public static final long serialVersionUID = -7725844361554911569L;

    /**
     * The trailing comma after Host is legal and adds no constant.
     */
    public static enum Type {
        Generic,
        Peer,
        Host,
    }

    /**
     * Return the data source URI
     */
    URI getURI();

    /**
     * Set the proxy server for this data source
     */
    void setProxy(Proxy.Type type, SocketAddress address);

    /**
     * Return the proxy server for this data source
     */
    Proxy getProxy();

    /**
     * Set whether this data source is read-only
     */
    void setReadOnly(boolean readOnly);

    boolean isReadOnly();

    /**
     * Set whether this data source is offline. If this is configured
     * to be online, this method shall perform a handshake to ensure that it's
     * really online
     */
    void setOffline(boolean offline);

    /**
     * Reflects the state set by setOffline. Per setOffline's contract, going online involves a
     * handshake.
     */
    boolean isOffline();

    /**
     * Return the source type
     */
    Type getType();

    /**
     * Set the (client) credential to use for this data source
     */
    void setCredential(Credential cred);

    /**
     * Returns the client credential set by setCredential.
     */
    Credential getCredential();
}

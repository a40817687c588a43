package tripod.core.server;

import java.security.Principal;

import tripod.core.DefaultXRef;

/**
 * A client's session with the server, keyed by the client's session header. The servlet that
 * takes a request makes it the current session of the thread that serves the request. It is
 * stored as an xref, so that the transactions of a session can point at it.
 */
public class Session extends DefaultXRef {
    private static final long serialVersionUID = 0x1L;

    private static final ThreadLocal<Session> current = new ThreadLocal<Session>();

    private String clientId;
    private transient Principal principal;
    private boolean readOnly = true;

    public Session (String key) {
        super (key);
    }

    public static void setSession (Session session) {
        current.set(session);
    }

    public static Session currentSession () {
        return current.get();
    }

    public void setClientId (String clientId) { this.clientId = clientId; }
    public String getClientId () { return clientId; }

    public void setPrincipal (Principal principal) { this.principal = principal; }
    public Principal getPrincipal () { return principal; }

    public void setReadOnly (boolean readOnly) { this.readOnly = readOnly; }
    public boolean isReadOnly () { return readOnly; }

    @Override
    protected String toStringCustom () {
        return super.toStringCustom()+",clientId="+clientId
            +",principal="+(principal != null ? principal.getName() : null)
            +",readOnly="+readOnly;
    }
}

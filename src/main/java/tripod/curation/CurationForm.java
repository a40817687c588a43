/*
 * Builds an application/x-www-form-urlencoded body from a compound and its curation, posts it to
 * the address in the tripod.curation.url system property, and returns the first non-blank line of
 * the reply. Fields are added through field, which leaves out null values and repeats a name once
 * for each item of an array. The curator, session and entry groups are added only when present.
 * getProxy turns the stored proxy host and port into an HTTP proxy when both are set. A missing
 * address, a non-200 status and an empty reply all end in an IOException.
 */
package tripod.curation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Logger;

import tripod.core.Compound;
import tripod.core.Curation;
import tripod.prefs.TripodPrefs;

/**
 * Sends a curation to the curation service as an HTML form post and returns the id the service
 * gives it. The service address is the system property tripod.curation.url; the user's proxy
 * setting (TripodPrefs) is used to reach it.
 */
public class CurationForm {
    private static final Logger logger = 
        Logger.getLogger(CurationForm.class.getName());

    public static final String URL_PROPERTY = "tripod.curation.url";
    /**
     * Used as both the connect and the read timeout, in milliseconds: 30 seconds each.
     */
    static final int TIMEOUT = 30000;

    public CurationForm () {}

    /**
     * Posts the curation of the compound; returns the first line of the reply, the service's id
     * for it.
     */
    public String submit (Compound compound, Curation curation) throws Exception {
        String address = System.getProperty(URL_PROPERTY);
        // Checked before the body is built, so an unset or empty property fails at once with no
        // network use.
        if (address == null || address.length() == 0)
            throw new IOException ("No curation service configured; set "
                                   +URL_PROPERTY);

        StringBuilder form = new StringBuilder ();
        // Values are sent as their toString; a null id or name is left out of the body.
        field (form, "compound", compound.getId());
        field (form, "name", compound.getName());
        Curation.Curator curator = curation.getCurator();
        // Without a curator, none of its four fields are sent.
        if (curator != null) {
            field (form, "curator", curator.getName());
            field (form, "email", curator.getEmail());
            field (form, "affiliation", curator.getAffiliation());
            field (form, "url", curator.getURL());
        }
        Curation.Session session = curation.getSession();
        if (session != null) {
            field (form, "client", session.getClientId());
            field (form, "version", session.getClientVersion());
            field (form, "dbversion", session.getClientDbVersion());
        }
        // String.valueOf turns a null action into the text null, so this field is always present,
        // unlike those above.
        field (form, "action", String.valueOf(curation.getAction()));
        Curation.Entry[] entries = curation.getEntries();
        // Entries are numbered by position from 0; e.g. the second entry's new value goes out as
        // entry1.new. A null array sends no entry fields.
        for (int i = 0; entries != null && i < entries.length; ++i) {
            field (form, "entry"+i+".name", entries[i].getName());
            field (form, "entry"+i+".old", entries[i].getOldValue());
            field (form, "entry"+i+".new", entries[i].getNewValue());
            field (form, "entry"+i+".comments", entries[i].getComments());
        }

        Proxy proxy = getProxy ();
        URL url = new URL (address);
        HttpURLConnection con = (HttpURLConnection)
            (proxy != null ? url.openConnection(proxy) : url.openConnection());
        con.setConnectTimeout(TIMEOUT);
        con.setReadTimeout(TIMEOUT);
        // Needed before getOutputStream, or the connection refuses to send a body.
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", 
                               "application/x-www-form-urlencoded");
        OutputStream os = con.getOutputStream();
        // URLEncoder output is plain ASCII, so writing it as UTF-8 bytes sends exactly the encoded
        // form.
        os.write(form.toString().getBytes("UTF-8"));
        os.close();

        // Only 200 is accepted; any other status, including other 2xx codes, is an error carrying
        // the code and message.
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException ("Curation service replied "
                                   +con.getResponseCode()+" "
                                   +con.getResponseMessage());
        
        BufferedReader br = new BufferedReader 
            (new InputStreamReader (con.getInputStream(), "UTF-8"));
        try {
            // Blank lines and surrounding spaces are skipped; e.g. a reply of an empty line
            // followed by "  42 " returns "42".
            for (String line; (line = br.readLine()) != null; ) {
                line = line.trim();
                if (line.length() > 0) {
                    logger.info("Curation of "+compound.getId()+" submitted: "
                                +line);
                    return line;
                }
            }
        }
        finally {
            // Runs on the return inside the loop as well, so the reader is closed on every path.
            br.close();
        }
        // Reached only when the reply is empty or holds nothing but blank lines.
        throw new IOException ("Curation service gave no id");
    }

    /**
     * The user's proxy, or null to use the JVM's own proxy settings.
     */
    static Proxy getProxy () {
        TripodPrefs prefs = TripodPrefs.getInstance();
        String host = prefs.getProxyHost(null);
        // A port of 0 stands for no port; e.g. a stored host with no port gives null, so the JVM
        // settings are used.
        int port = prefs.getProxyPort(0);
        return host != null && host.length() > 0 && port > 0
            ? new Proxy (Proxy.Type.HTTP, new InetSocketAddress (host, port))
            : null;
    }

    static void field (StringBuilder form, String name, Object value) 
        throws IOException {
        // Null values add nothing, which is why the callers above pass possibly-null getters
        // without checks.
        if (value == null)
            return;
        // Any reference array matches, e.g. a String[] {"a","b"} for email adds email=a&email=b;
        // nested arrays are flattened by the recursion.
        if (value instanceof Object[]) { // a list: each item a value of the field
            for (Object v : (Object[])value)
                field (form, name, v);
            return;
        }
        // The separator goes only between pairs, so the body never starts with &.
        if (form.length() > 0)
            form.append('&');
        // Name and value are both encoded as UTF-8, with a space becoming +; e.g. name and "a b"
        // give name=a+b.
        form.append(URLEncoder.encode(name, "UTF-8")).append('=')
            .append(URLEncoder.encode(value.toString(), "UTF-8"));
    }
}

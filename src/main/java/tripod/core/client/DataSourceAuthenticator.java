/*
 * Supplies user names and passwords to Java's URL connections when a server asks for
 * authentication, taking them from a DataSource's stored Credential where it can. The base
 * getPasswordAuthentication returns a stored password directly. Otherwise it calls prompt and
 * writes what was entered back into the Credential or the data source, so later requests need no
 * prompt. Console reads from standard input and Swing shows a login dialog; when there is no data
 * source, each keeps its own user name and password instead. The static set methods install one of
 * these as the JVM-wide default Authenticator.
 */
package tripod.core.client;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdesktop.swingx.JXLoginPane;

import tripod.core.DataSource;
import tripod.core.auth.Credential;

/**
 * A utility class to pass credentials stored in a DataSource to one of the
 * standard Java credential providers.
 * See Authenticator for details.
 */
public class DataSourceAuthenticator extends Authenticator {
    private static final Logger logger =
        Logger.getLogger(DataSourceAuthenticator.class.getName());

    /**
     * Prompts on standard output and reads one whitespace-delimited token per answer from standard
     * input, so a password containing a space is cut off at the space.
     */
    public static class Console extends DataSourceAuthenticator {
        String username;
        char[] password;

        public Console(DataSource ds) {
            super(ds);
        }

        public Console(String username, char[] password) {
            this.username = username;
            this.password = password;
        }

        public Console() {
        }

        @Override
        protected PasswordAuthentication prompt(String user) {
            // This prompt is only reached through the base class with a data source set, because
            // this class's getPasswordAuthentication handles the case with no data source itself,
            // so getDataSource() is not null here.
            System.out.println("Authentication for "+getDataSource().getURI());
            if (user == null) {
                System.out.print("username: ");
                System.out.flush();
                user = new Scanner(System.in).next();
            }
            System.out.print(user+"'s password: ");
            System.out.flush();
            String password = new Scanner(System.in).next();
            return authenticate(user, password);
        }

        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            if (getDataSource() != null) {
                return super.getPasswordAuthentication();
            }
            
            // Values given to the constructor skip these prompts, and values read here stay in the
            // fields, so later requests in the process reuse them without asking again.
            if (username == null) {
                System.out.print("username: ");
                System.out.flush();
                username = new Scanner(System.in).next();
            }
            
            if (password == null) {
                System.out.print(username+"'s password: ");
                System.out.flush();
                String pass = new Scanner(System.in).next();
                password = pass.toCharArray();
            }
            
            return new PasswordAuthentication (username, password);
        }
    }

    public static class Swing extends DataSourceAuthenticator {
        /**
         * One login pane is kept for the life of the authenticator, so a name and password entered
         * once stay filled in for later requests.
         */
        JXLoginPane login = new JXLoginPane ();

        public Swing(DataSource ds) {
            super(ds);
            login.setMessage("Authentication for "+ds.getURI().toString());
        }
        
        public Swing(String user, char[] password) {
            login.setUserName(user);
            if (password != null)
                login.setPassword(password);
        }

        public Swing() {
        }

        @Override
        protected PasswordAuthentication prompt(String user) {
            if (user != null) {
                login.setUserName(user);
            }

            JXLoginPane.Status status =
                JXLoginPane.showLoginDialog(null, login);
            // A cancelled or failed dialog gives null, which leaves the stored credential
            // untouched and gives the connection no authentication.
            if (status == JXLoginPane.Status.SUCCEEDED) {
                return authenticate (login.getUserName(),
                        new String (login.getPassword()));
            }

            return null;
        }
        
        @Override
        protected PasswordAuthentication getPasswordAuthentication() {
            if (getDataSource() != null) {
                return super.getPasswordAuthentication();
            }
            
            String user = login.getUserName();
            char[] pass = login.getPassword();
            // The dialog only appears when the name or password is missing, and its outcome is not
            // checked: whatever the pane holds afterwards is returned, even if it is empty.
            if (user == null || pass == null || pass.length == 0) {
                JXLoginPane.showLoginDialog(null, login);
            }
            return new PasswordAuthentication
                (login.getUserName(), login.getPassword());
        }
    }

    /**
     * Authenticator.setDefault replaces the single process-wide authenticator, so the most recent
     * call to any of these methods wins.
     */
    public static void setConsoleAuthenticator(DataSource ds) {
        Authenticator.setDefault(new Console(ds));
    }

    public static void setConsoleAuthenticator() {
        Authenticator.setDefault(new Console());
    }

    public static void setSwingAuthenticator(DataSource ds) {
        Authenticator.setDefault(new Swing(ds));
    }

    public static void setSwingAuthenticator(String user) {
        // The user name is filled in ahead of time and the password is left for the dialog.
        Authenticator.setDefault(new Swing(user, null));
    }

    public static void setSwingAuthenticator() {
        Authenticator.setDefault(new Swing());
    }
    
    private DataSource ds;

    public DataSourceAuthenticator() {
    }

    public DataSourceAuthenticator(DataSource ds) {
        setDataSource(ds);
    }

    public void setDataSource(DataSource ds) {
        this.ds = ds;
    }

    public DataSource getDataSource() {
        return ds;
    }

    /**
     * Tries a stored password first, then a prompt with the stored user name, then a prompt for
     * both. For example, a credential with user name u and no password leads to prompt(u). If that
     * returns a result, its password is saved on the credential, so the next request returns the
     * stored pair without prompting.
     */
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        PasswordAuthentication auth = null;
        if (ds != null) {
            Credential cred = ds.getCredential();
            if (cred != null) {
                if (cred.getPassword() != null) {
                    return cred.getPasswordAuthentication();
                }

                auth = prompt(cred.getUsername());
                if (auth != null) {
                    cred.setPassword(new String(auth.getPassword()));
                }
            } else { // no credential for data source
                auth = prompt(null);
                if (auth != null) {
                    ds.setCredential
                        (new Credential(auth.getUserName(),
                                        new String(auth.getPassword())));
                }
            }
        } else {
            // Without a data source there is nowhere to save the answer, so each request prompts
            // again; Console and Swing replace this path with their own fields.
            auth = prompt(null);
        }

        return auth;
    }

    @Override
    protected URL getRequestingURL() {
        // Reports the data source URI rather than the URL actually being requested, and gives null
        // when there is no data source or the URI cannot be turned into a URL.
        try {
            if (ds == null) {
                return null;
            }
            return ds.getURI().toURL();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Bogus data source uri: "
                       +ds.getURI(), ex);
        }
        return null;
    }

    protected PasswordAuthentication authenticate
        (String user, String pass) {
        // Converts the typed password into the char array that PasswordAuthentication needs.
        return new PasswordAuthentication (user, pass.toCharArray());
    }

    /**
     * By default, no interactive credential prompt. Subclass should override
     * to obtain credential.
     */
    protected PasswordAuthentication prompt(String user) {
        return null;
    }
}

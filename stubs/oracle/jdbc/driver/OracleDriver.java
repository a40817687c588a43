// Stand-in for the Oracle JDBC driver and the Oracle database servers that the project reaches
// through jdbc:oracle:thin: URLs. No Oracle server runs here, and the hosts the code names don't
// exist, so nothing goes over the network: the driver accepts
//   jdbc:oracle:thin:[USER/PASS]@HOST:PORT:SID   and   jdbc:oracle:thin:[USER/PASS]@//HOST:PORT/SERVICE
// and opens an embedded H2 database in Oracle mode named after the SID (or service), in the folder
// that the system property oracle.standin.dir names (default: ~/oracle-standin). User and
// password are not checked. A new database first gets the tables of oracle-standin.sql, kept
// beside this class. Statements implement oracle.jdbc.OracleStatement (setRowPrefetch sets the
// fetch size).
// The SQL the code sends is run as it is, but for one Oracle form that H2 can't read, which the
// statements turn into H2's own first: the (+) outer join of a single-level query,
//   FROM A a, B b, C c WHERE ... AND a.x = c.y(+) ...  (or c.y(+) = a.x)
// becomes FROM A a LEFT OUTER JOIN C c ON a.x = c.y, B b WHERE ... .
package oracle.jdbc.driver;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.tools.RunScript;

import oracle.jdbc.OracleStatement;

public class OracleDriver implements Driver {
    public static final String PREFIX = "jdbc:oracle:thin:";
    public static final String DIR_PROPERTY = "oracle.standin.dir";

    static {
        try {
            DriverManager.registerDriver(new OracleDriver ());
        }
        catch (SQLException ex) {
            throw new ExceptionInInitializerError (ex);
        }
    }

    public OracleDriver () {}

    public boolean acceptsURL (String url) {
        return url != null && url.startsWith(PREFIX);
    }

    /**
     * The database name of a jdbc:oracle:thin: URL: its SID, or its service name.
     */
    public static String databaseName (String url) throws SQLException {
        String rest = url.substring(PREFIX.length());
        int at = rest.lastIndexOf('@');
        String addr = at >= 0 ? rest.substring(at + 1) : rest;
        if (addr.startsWith("//")) {
            int slash = addr.indexOf('/', 2);
            if (slash < 0)
                throw new SQLException ("No service name in " + url);
            return addr.substring(slash + 1);
        }
        String[] parts = addr.split(":");
        if (parts.length < 3 || parts[2].isEmpty())
            throw new SQLException ("Not of the form HOST:PORT:SID: " + url);
        return parts[2];
    }

    public static File databaseFolder () {
        return new File (System.getProperty
                         (DIR_PROPERTY, new File (System.getProperty("user.home"), 
                                                  "oracle-standin").getPath()));
    }

    public Connection connect (String url, Properties info) throws SQLException {
        if (!acceptsURL (url))
            return null;
        File dir = databaseFolder ();
        String name = databaseName (url);
        File base = new File (dir, name);
        boolean created = !new File (dir, name + ".mv.db").exists();
        Connection con = DriverManager.getConnection
            ("jdbc:h2:" + base.getAbsolutePath()
             + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH", "sa", "");
        if (created) {
            try (Reader ddl = new InputStreamReader
                 (OracleDriver.class.getResourceAsStream("oracle-standin.sql"),
                  StandardCharsets.UTF_8)) {
                RunScript.execute(con, ddl);
            }
            catch (Exception ex) {
                con.close();
                new File (dir, name + ".mv.db").delete();
                throw new SQLException ("Can't create the tables of " + name, ex);
            }
        }
        return (Connection) wrap (con, Connection.class);
    }

    static Object wrap (Object target, Class<?> type) {
        Class<?>[] types = Statement.class.isAssignableFrom(type)
            ? new Class<?>[]{type, OracleStatement.class} : new Class<?>[]{type};
        InvocationHandler handler = (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("setRowPrefetch")) {
                ((Statement) target).setFetchSize((Integer) args[0]);
                return null;
            }
            if (args != null && args.length > 0 && args[0] instanceof String
                && (name.startsWith("prepare") || name.startsWith("execute")
                    || name.equals("addBatch") || name.equals("nativeSQL")))
                args[0] = translate ((String) args[0]);
            Object result;
            try {
                result = method.invoke(target, args);
            }
            catch (InvocationTargetException ex) {
                throw ex.getCause();
            }
            if (target instanceof Connection && result instanceof Statement)
                return wrap (result, result instanceof CallableStatement 
                             ? CallableStatement.class
                             : result instanceof PreparedStatement 
                             ? PreparedStatement.class : Statement.class);
            return result;
        };
        return Proxy.newProxyInstance
            (OracleDriver.class.getClassLoader(), types, handler);
    }

    static final Pattern OUTER = Pattern.compile
        ("(?i)([\\w.]+)\\s*=\\s*(\\w+)\\.(\\w+)\\s*\\(\\+\\)"
         + "|(\\w+)\\.(\\w+)\\s*\\(\\+\\)\\s*=\\s*([\\w.]+)");
    static final Pattern FROM = Pattern.compile("(?is)(\\bfrom\\s+)(.*?)(\\s+where\\s+)");

    /**
     * The SQL with its (+) outer joins written as LEFT OUTER JOINs.
     */
    public static String translate (String sql) {
        if (!sql.contains("(+)"))
            return sql;
        Matcher from = FROM.matcher(sql);
        if (!from.find())
            return sql;
        List<String> items = new ArrayList<String>(), aliases = new ArrayList<String>();
        for (String item : from.group(2).split(",")) {
            String[] words = item.trim().split("\\s+");
            items.add(item.trim());
            aliases.add(words[words.length - 1].toLowerCase());
        }
        String where = sql.substring(from.end());
        for (Matcher m = OUTER.matcher(where); m.find(); m = OUTER.matcher(where)) {
            String other = m.group(1) != null ? m.group(1) : m.group(6);
            String alias = m.group(2) != null ? m.group(2) : m.group(4);
            String column = m.group(3) != null ? m.group(3) : m.group(5);
            int outer = aliases.indexOf(alias.toLowerCase());
            int to = other.indexOf('.') < 0 ? -1 : aliases.indexOf
                (other.substring(0, other.indexOf('.')).toLowerCase());
            if (outer < 0 || to < 0 || outer == to)
                return sql;
            items.set(to, items.get(to) + " left outer join " + items.get(outer)
                      + " on " + other + " = " + alias + "." + column);
            items.remove(outer);
            aliases.remove(outer);
            // drop the condition and the AND that joins it to the others
            String before = where.substring(0, m.start());
            String after = where.substring(m.end());
            Matcher and = Pattern.compile("(?is)\\s+and\\s*$").matcher(before);
            if (and.find())
                before = before.substring(0, and.start()) + " ";
            else
                after = after.replaceFirst("(?is)^\\s*and\\s+", " ");
            where = before + after;
        }
        if (where.trim().isEmpty() || where.trim().toLowerCase().matches("^(order|group)\\b.*"))
            return sql.substring(0, from.start()) + from.group(1)
                + String.join(", ", items) + " " + where.trim();
        return sql.substring(0, from.start()) + from.group(1) 
            + String.join(", ", items) + from.group(3) + where;
    }

    public DriverPropertyInfo[] getPropertyInfo (String url, Properties info) {
        return new DriverPropertyInfo[0];
    }
    public int getMajorVersion () { return 1; }
    public int getMinorVersion () { return 0; }
    public boolean jdbcCompliant () { return false; }
    public Logger getParentLogger () throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException ();
    }
}

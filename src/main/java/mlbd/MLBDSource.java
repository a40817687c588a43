/*
 * Links PubChem substances to the named source that deposited them. load looks up or creates the
 * source row, asks the NCBI E-utilities esearch service for substance ids with that source name,
 * and inserts each id into source_substance. main calls load once per argument on one
 * non-autocommit connection and then calls shutdown. load commits every 10000 rows and again
 * before it returns.
 */
package mlbd;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MLBDSource {
    private static final Logger logger =
        Logger.getLogger(MLBDSource.class.getName());

    static final String SQLInsertSource =
        "insert into source (name) values (?)";
    static final String SQLGetSource =
        "select source_id from source where name = ?";
    static final String SQLInsertSourceSubstance =
        "insert into source_substance (source_id,sid) values (?,?)";
    
    Connection con;
    PreparedStatement pstmGetSource, pstmInsertSource,
        pstmInsertSourceSubstance;
    
    MLBDSource (String dbUrl) throws SQLException {
        con = DriverManager.getConnection(dbUrl);
        con.setAutoCommit(false);
        pstmInsertSource = con.prepareStatement
            (SQLInsertSource, new String[]{"source_id"});
        pstmGetSource = con.prepareStatement(SQLGetSource);
        pstmInsertSourceSubstance = con.prepareStatement
            (SQLInsertSourceSubstance);
    }

    /**
     * Returns how many source_substance rows were inserted. If no source id can be found or
     * generated, it throws IllegalArgumentException before any network call.
     */
    int load (String s) throws Exception {
        pstmGetSource.setString(1, s);
        ResultSet rset = pstmGetSource.executeQuery();
        String sourceId = null;
        if (rset.next()) {
            sourceId = rset.getString(1);
        }
        else {
            pstmInsertSource.setString(1, s);
            if (pstmInsertSource.executeUpdate() > 0) {
                rset = pstmInsertSource.getGeneratedKeys();
                if (rset.next()) {
                    sourceId = rset.getString(1);
                }
            }
        }

        if (sourceId == null)
            throw new IllegalArgumentException
                ("Can't get source id for "+s);

        // Each whitespace character becomes %20 and other reserved or non-ASCII characters are
        // percent-encoded as UTF-8 so the name fits inside the query URL, so "A B"
        // becomes "A%20B"; the quotes around it are %22. The logged name below is this encoded form.
        s = URLEncoder.encode(s.replaceAll("\\s", " "), "UTF-8").replace("+", "%20");
        // The quoted name is limited to the SourceName field. retmax caps how many ids one
        // response lists, so a source with more ids than that is cut short.
        URL url = new URL
            ("http://eutils.ncbi.nlm.nih.gov/entrez/eutils/esearch.fcgi?"
             +"db=pcsubstance&term=%22"+s+"%22[SourceName]&retmax=1000000");
        BufferedReader br = new BufferedReader
            (new InputStreamReader (url.openStream()));
        String line;
        // Only the first <Id> on each line is taken. The HashSet inserts a repeated id once, and
        // its order is not the response order.
        Pattern pat = Pattern.compile("<Id>(\\d+)</Id>");
        Set<String> sids = new HashSet<String>();
        while ((line = br.readLine()) != null) {
            Matcher m = pat.matcher(line);
            if (m.find()) {
                String sid = m.group(1);
                sids.add(sid);
            }
        }
        br.close();
        logger.info(sids.size()+" substances parsed!");

        int count = 0;
        // The source id is bound once; only the sid changes inside the loop. The sid logged at
        // each commit is whichever was inserted last.
        pstmInsertSourceSubstance.setString(1, sourceId);
        for (String sid : sids) {
            pstmInsertSourceSubstance.setString(2, sid);
            int nr = pstmInsertSourceSubstance.executeUpdate();
            if (nr > 0) {
                ++count;
                if (count % 10000 == 0) {
                    logger.info(s+": "+sid+" "+count);
                    con.commit();
                }
            }
        }
        con.commit();
     
        return count;
    }
    
    void shutdown () throws SQLException {
        pstmGetSource.close();
        pstmInsertSource.close();
        pstmInsertSourceSubstance.close();
        con.close();
    }

    static {
        try {
            Class.forName("oracle.jdbc.driver.OracleDriver");
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't load oracle driver", ex);
        }
    }
    
    /**
     * Each argument is one source name. load is not wrapped here, so an exception from any source
     * stops the rest and skips shutdown.
     */
    public static void main (String[] argv) throws Exception {
        if (argv.length == 0) {
            System.err.println("Usage: MLBDSource SOURCES...");
            System.exit(1);
        }

        MLBDSource loader = new MLBDSource
            ("jdbc:oracle:thin:USER/PASSWORD@db.example:1521:biodw");
        for (String source : argv) {
            int cnt = loader.load(source);
            logger.info(source+"..."+cnt);
        }
        loader.shutdown();
    }
}

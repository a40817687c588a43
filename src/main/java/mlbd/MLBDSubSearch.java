/*
 * Screens compound_fp rows against a query's fingerprint in two stages. getFp turns the query into
 * unsigned 32-bit words, search binds them to an SQL filter and then re-checks each returned row
 * for every query bit, and searchDebug does the exact bit check over the whole table. main logs
 * both counts per argument; the prepared statement made in the constructor is released by
 * shutdown.
 */
package mlbd;

import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

public class MLBDSubSearch extends MLBDBase {
    private static final Logger logger = 
        Logger.getLogger(MLBDSubSearch.class.getName());

    static final int FP_SIZE = 16;
    static final int FP_DENS = 2;
    static final int FP_DEPTH = 6;
    /**
     * A column holding every query bit is, as an unsigned number, at least the query word, so
     * these tests never drop a true match; they are not enough alone: query 5 (0101) and column 6
     * (0110) pass 6>=5, but 6&5 is 4.
     */
    static final String SQLQueryCompound = "select * from compound_fp"
        +" where fp0>=? and fp1>=? and fp2>=? and fp3>=? and fp4>=?"
        +" and fp5>=? and fp6>=? and fp7>=? and fp8>=? and fp9>=?"
        +" and fp10>=? and fp11>=? and fp12>=? and fp13>=? and fp14>=?"+
        " and fp15>=?";
    PreparedStatement pstmQueryCmpd;

    MLBDSubSearch (String dbUrl) throws SQLException {
        super (dbUrl);

        pstmQueryCmpd = getConnection().prepareStatement(SQLQueryCompound);
    }

    long[] getFp (String query) throws Exception {
        MolHandler mh = new MolHandler (query, true);
        int[] fp = mh.generateFingerprintInInts
            (FP_SIZE, FP_DENS, FP_DEPTH);
        // Masking widens each signed int to its unsigned value, e.g. -1 becomes 4294967295, so the
        // SQL >= tests compare non-negative numbers.
        long[] hk = new long[fp.length];
        for (int i = 0; i < hk.length; ++i)
            hk[i] = fp[i]&0xffffffffl;
        return hk;
    }

    int search (String query, SearchCallback callback) throws Exception {
        long[] fp = getFp (query);
        logger.info("Query: "+query);
        for (int i = 0; i < fp.length; ++i) {
            // One 1-based parameter is bound per fingerprint word, so the words must match the fp
            // placeholders in the query.
            pstmQueryCmpd.setLong(i+1, fp[i]);
            System.err.println("and fp"+i+">="+fp[i]);
        }
        
        long start = System.currentTimeMillis();
        ResultSet rset = pstmQueryCmpd.executeQuery();
        int count = 0, screened = 0;
        MolHandler mh = new MolHandler ();
        while (rset.next()) {
            int i = 0;
            for (; i < fp.length; ++i) {
                long val = rset.getLong("fp"+i);
                // The early break leaves i below fp.length, which is how the following test tells
                // a failed row from a passing one.
                if ((val&fp[i]) != fp[i])
                    break;
            }
            if (i == fp.length) {
                ++screened;
            }
            ++count;
        }
        rset.close();

        logger.info("Query '"+query+"' took "
                    +String.format("%1$.3fs",.001*(System.currentTimeMillis()
                                                -start))
                    +"; "+screened+"/"+count);
        
        // The return value counts every row the SQL filter let through; screened, which also
        // passed the bit check, only reaches the log.
        return count;
    }

    int searchDebug (String query) throws Exception {
        long[] fp = getFp (query);
        Statement stm = getConnection().createStatement();
        // With no WHERE clause every row is read, so this count equals screened in search on the
        // same data, since the SQL filter never removes a row that passes the bit check.
        ResultSet rset = stm.executeQuery("select * from compound_fp");
        int count = 0;
        long start = System.currentTimeMillis();
        while (rset.next()) {
            int i = 0;
            for (; i < fp.length; ++i) {
                long val = rset.getLong("fp"+i);
                if ((val&fp[i]) != fp[i])
                    break;
            }

            if (i == fp.length)
                ++count;
        }
        rset.close();
        stm.close();

        logger.info("Query '"+query+"' took "
                    +String.format("%1$.3fs",.001*(System.currentTimeMillis()
                                                   -start))
                    +"; screen="+count);
        return count;
    }

    @Override
    public void shutdown () throws SQLException {
        pstmQueryCmpd.close();
        super.shutdown();
    }

    interface SearchCallback {
        void matched (Molecule mol);
    }

    public static void main (String[] argv) throws Exception {
        if (argv.length == 0) {
            System.err.println("Usage: MLBDSubSearch SMARTS...");
            System.exit(1);
        }

        MLBDSubSearch loader = new MLBDSubSearch
            ("jdbc:oracle:thin:user/password@db.example:1521:biodw");
        for (String smarts : argv) {
            int cnt = loader.search(smarts, null);
            logger.info("searching \""+smarts+"\"..."+cnt
                        +" ("+loader.searchDebug(smarts)+")");
        }
        loader.shutdown();
    }
}

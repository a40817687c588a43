/*
 * Loads every fingerprint row of a chemical structure table, up to a row cap, into the inherited
 * search index through a pooled JDBC connection, and later fetches single structures from the same
 * table by row id. load must run first because it creates the connection pool that getMolDb
 * reuses. convertFp unpacks each fingerprint column value into an int array before add stores it
 * under its row id string.
 */
package gov.nih.ncgc.search;

import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import com.jolbox.bonecp.BoneCP;
import com.jolbox.bonecp.BoneCPConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Logger;

public class ChemNavigatorSearchService extends JdbcSearchService {
    static final Logger logger =
        Logger.getLogger(ChemNavigatorSearchService.class.getName());

    /**
     * Fingerprint query chosen once at class load from the system property max-index-size, default
     * 100000; zero or a negative value drops the rownum cap so the whole table is read, while 5000
     * yields a query limited to rownum<=5000.
     */
    static String SQLGetFp;
    static {
        int max = Integer.getInteger("max-index-size", 100000);
        if (max <= 0) {
            SQLGetFp = "select rowid,fingerprint from chemnav_mol2";
        } else {
            SQLGetFp = "select rowid,fingerprint "
                +"from chemnav_mol2 where rownum<="
                +max;
        }
    }
    
    public ChemNavigatorSearchService () {
    }

    public ChemNavigatorSearchService (int nthreads) {
        super (nthreads);
    }

    public ChemNavigatorSearchService (int nthreads, int maxdepth) {
        super (nthreads, maxdepth);
    }
    
    public void load (String dbUrl) throws Exception {
        BoneCPConfig config = new BoneCPConfig ();
        config.setJdbcUrl(dbUrl);
        // The pool is kept in the inherited field so getMolDb can borrow connections after
        // loading; each call to load replaces it.
        pool = new BoneCP (config);

        Connection con = pool.getConnection();
        Statement stm = null;
        ResultSet rset = null;
        logger.info("Loading fingerprint...");
        long count = 0, start = System.currentTimeMillis();
        try {
            stm = con.createStatement();
            rset = stm.executeQuery(SQLGetFp);
            while (rset.next()) {
                String id = rset.getString("rowid");
                byte[] fp = rset.getBytes("fingerprint");
                add (id, convertFp (fp));
                // Logs a progress line every 100000 rows, showing the latest row id.
                if (++count % 100000 == 0) {
                    logger.info(id+": "+count);
                }
            }
        }
        finally {
            // Closing in finally returns the connection to the pool even if a row fails to convert
            // or add.
            if (rset != null) rset.close();
            if (stm != null) stm.close();
            con.close();
        }

        logger.info("Time to construct signature tree of size "+count+" is "
                    +String.format
                    ("%1$.3fs", .001*(System.currentTimeMillis()-start)));
    }

    /*
     * Packs the stored fingerprint bytes into 16 big-endian
     * 32-bit integers
     */
    int[] convertFp (byte[] b) {
        int[] fp = new int[FP_INTS];
        for (int i = 0, j = 0; i < fp.length; ++i) {
            // Each & 0xff stops sign extension, so a byte 0x80 contributes 0x80 rather than
            // setting all higher bits; bytes 01 02 03 04 give 0x01020304, and the array must hold
            // at least 4*FP_INTS bytes or indexing throws.
            fp[i] = ((b[j+0] & 0xff) << 24)
                | ((b[j+1] & 0xff) << 16)
                | ((b[j+2] & 0xff) << 8)
                | (b[j+3] & 0xff);
            j += 4;
        }		

        return fp;
    }

    protected Molecule getMolDb (Object key) throws Exception {
        Connection con = pool.getConnection();
        PreparedStatement pstm = null;
        ResultSet rset = null;
        Molecule mol = null;
        try {
            pstm = con.prepareStatement
                ("select sdf from chemnav_mol2 where rowid = ?");
            pstm.setString(1, key.toString());
            rset = pstm.executeQuery();
            // With no matching row, mol stays null and that null is returned.
            if (rset.next()) {
                MolHandler mh = new MolHandler (rset.getString("sdf"));
                mh.aromatize();
                mol = mh.getMolecule();
                mol.hydrogenize(false);
            }
        }
        finally {
            if (rset != null) rset.close();
            if (pstm != null) pstm.close();
            con.close();
        }
        return mol;
    }

    public static void main (String[] argv) throws Exception {
        
    }
}

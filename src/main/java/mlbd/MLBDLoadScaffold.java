/*
 * Loads gzipped structure files of compounds into database tables. Each record gets a 512-bit
 * fingerprint row, a compound row holding its SDF text, and one scaffold row per line of its
 * FRAGMENTS property, with scaffold_instance linking compound and scaffold. main opens one
 * connection, calls load for each file and then shutdown; load calls process for each record, and
 * process calls loadFp before it touches the compound table. All statements share one connection
 * with autocommit off, so rows persist only at the commits in load and loadScaffoldFp.
 * loadScaffoldFp is a separate pass that fingerprints scaffolds that have no scaffold_fp row yet.
 */
package mlbd;

import chemaxon.formats.MolImporter;
import chemaxon.struc.Molecule;
import chemaxon.util.MolHandler;

import gov.nih.ncgc.util.MolStandardizer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

public class MLBDLoadScaffold  {
    private static final Logger logger =
        Logger.getLogger(MLBDLoadScaffold.class.getName());

    /**
     * Sixteen 32-bit ints make 512 bits, one int for each of the columns fp0 to fp15, and loadFp
     * rejects any other length. Every fingerprint call passes these same three values.
     */
    static final int FP_SIZE = 16;
    static final int FP_DENS = 2;
    static final int FP_DEPTH = 6;
    

    static final String SQLCheckCID = "select count(1) from compound"
        +" where cid = ?";
    static final String SQLInsertCID = "insert into compound (cid,molfile)"
        +" values (?,?)";
    /**
     * Scaffolds are matched on the first and third parts of the dash-separated key only; the
     * second part is stored but never queried.
     */
    static final String SQLCheckScaffold = "select scaffold_id,scaffold"
        +" from scaffold where hkey1 = ? and hkey3 = ?";
    static final String SQLInsertScaffold = "insert into scaffold"
        +" (scaffold,acount,bcount,hkey1,hkey2,hkey3) values (?,?,?,?,?,?)";
    static final String SQLInsertInstance =
        "insert into scaffold_instance (scaffold_id, cid, smiles)"
        +" values (?,?,?)";
    static final String SQLInsertFp =
        "insert into compound_fp (cid,fp0,fp1,fp2,fp3,fp4,fp5,fp6,fp7,"
        +"fp8,fp9,fp10,fp11,fp12,fp13,fp14,fp15)"
        +" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    static final String SQLCheckFp =
        "select count(1) from compound_fp where cid = ?";
    /**
     * Returns only scaffolds with no scaffold_fp row, so a rerun of loadScaffoldFp skips scaffolds
     * that already have fingerprints.
     */
    static final String SQLGetScaffolds =
        "select scaffold_id,scaffold from scaffold a\n"
        +"where not exists (select 1 from scaffold_fp b\n"
        +"where a.scaffold_id = b.scaffold_id)";
    static final String SQLInsertScaffoldFp =
        "insert into scaffold_fp (scaffold_id,fp0,fp1,fp2,fp3,fp4,"
        +"fp5,fp6,fp7,fp8,fp9,fp10,fp11,fp12,fp13,fp14,fp15)"
        +" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    Connection conn;
    PreparedStatement pstmCheckCID, pstmInsertCID,
        pstmCheckScaffold, pstmInsertScaffold, pstmInsertInstance, pstmInsertFp,
        pstmCheckFp, pstmGetScaffolds, pstmInsertScaffoldFp;
    
    /**
     * Naming scaffold_id makes getGeneratedKeys return that column, and process reads it as the id
     * of a new scaffold.
     */
    MLBDLoadScaffold (String dbUrl) throws SQLException {
        conn = DriverManager.getConnection(dbUrl);
        conn.setAutoCommit(false);
        pstmCheckCID = conn.prepareStatement(SQLCheckCID);
        pstmInsertCID = conn.prepareStatement(SQLInsertCID);
        pstmCheckScaffold = conn.prepareStatement(SQLCheckScaffold);
        pstmInsertScaffold = conn.prepareStatement
            (SQLInsertScaffold, new String[]{"scaffold_id"});
        pstmInsertInstance = conn.prepareStatement(SQLInsertInstance);
        pstmInsertFp = conn.prepareStatement(SQLInsertFp);
        pstmCheckFp = conn.prepareStatement(SQLCheckFp);
        pstmGetScaffolds = conn.prepareStatement(SQLGetScaffolds);
        pstmInsertScaffoldFp = conn.prepareStatement(SQLInsertScaffoldFp);
    }

    /**
     * Returns true if this record wrote anything. For a cid already in compound, it returns only
     * whether the fingerprint row was new. load counts only true results.
     */
    boolean process (Molecule mol) throws SQLException {
        MolHandler mh = new MolHandler (mol.cloneMolecule());
        mh.aromatize();
        int[] fp = mh.generateFingerprintInInts(FP_SIZE, FP_DENS, FP_DEPTH);
        // The fingerprint is stored before the compound check, so a known cid can still gain a
        // missing compound_fp row.
        boolean loaded = loadFp (mol.getName(), fp);

        pstmCheckCID.setString(1, mol.getName());        
        ResultSet rset = pstmCheckCID.executeQuery();
        int count = 0;
        if (rset.next())
            count = rset.getInt(1);
        rset.close();

        // A known cid stops here, so loading the same file again adds no more scaffold_instance
        // rows for it.
        if (count > 0) {
            return loaded;
        }

        pstmInsertCID.setString(1, mol.getName());
        pstmInsertCID.setString(2, mol.toFormat("sdf"));
        count = pstmInsertCID.executeUpdate();
        
        // Each line should read "SMILES KEY". Because the code reads hk[0] to hk[2], the key needs
        // at least three dash-separated parts. Without the property, only the compound and
        // fingerprint rows are written.
        String fragments = mol.getProperty("FRAGMENTS");
        if (fragments == null)
            return count > 0 || loaded;

        for (String f : fragments.split("\n")) {
            // The split is on single whitespace characters. A line with extra spaces, or a blank
            // line (which gives one token), is skipped without logging.
            String[] toks = f.split("\\s");
            if (toks.length == 2) {
                String[] hk = toks[1].split("-");
                String scaffold = "";
                try {
                    // This reuses mh, so the atom and bond counts below come from the scaffold. A
                    // line whose scaffold cannot be parsed is logged and skipped.
                    mh.setMolecule(toks[0]);
                    scaffold = MolStandardizer.canonicalSMILES(mh.getMolecule());
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, "Bogus scaffold: "+toks[0], ex);
                    continue;
                }
                
                pstmCheckScaffold.setString(1, hk[0]);
                pstmCheckScaffold.setString(2, hk[2]);
                rset = pstmCheckScaffold.executeQuery();
                String scaffoldId = null;
                // A key match whose stored SMILES differs is only logged. Its scaffold_id is still
                // used for the instance.
                if (rset.next()) {
                    String s = rset.getString("scaffold");
                    if (!scaffold.equals(s)) {
                        logger.log(Level.SEVERE, "Fatal error: expecting "
                                   +"\""+scaffold+"\" but got \""+s+"\"; hash="
                                   +toks[0]);
                    }
                    
                    scaffoldId = rset.getString("scaffold_id");
                }
                else {
                    pstmInsertScaffold.setString(1, scaffold);
                    pstmInsertScaffold.setInt(2, mh.getMolecule()
                                              .getAtomCount());
                    pstmInsertScaffold.setInt(3, mh.getMolecule()
                                              .getBondCount());
                    pstmInsertScaffold.setString(4, hk[0]);
                    pstmInsertScaffold.setString(5, hk[1]);
                    pstmInsertScaffold.setString(6, hk[2]);
                    pstmInsertScaffold.executeUpdate();

                    // If no key comes back, scaffoldId stays null and no instance row is written.
                    ResultSet rs = pstmInsertScaffold.getGeneratedKeys();
                    if (rs.next()) {
                        scaffoldId = rs.getString(1);
                    }
                    rs.close();
                }
                rset.close();

                if (scaffoldId != null) {
                    pstmInsertInstance.setString(1, scaffoldId);
                    pstmInsertInstance.setString(2, mol.getName());
                    // The instance keeps the fragment as written in FRAGMENTS, not the canonical
                    // SMILES.
                    pstmInsertInstance.setString(3, toks[0]);
                    pstmInsertInstance.executeUpdate();
                }
            }
        }
        
        return true;
    }

    boolean loadFp (Molecule mol) throws SQLException {
        MolHandler mh = new MolHandler (mol);
        int[] fp = mh.generateFingerprintInInts(FP_SIZE, FP_DENS, FP_DEPTH);
        return loadFp (mol.getName(), fp);
    }
    
    /**
     * Returns true only if this call inserted the row; a cid that already has one gives false.
     */
    boolean loadFp (String cid, int[] fp) throws SQLException {
        if (fp.length != FP_SIZE) {
            throw new IllegalArgumentException
                ("Invalid fingerprint length: "+fp.length);
        }
        
        pstmCheckFp.setString(1, cid);
        ResultSet rset = pstmCheckFp.executeQuery();
        int cnt = 0;
        if (rset.next()) { cnt = rset.getInt(1); }
        rset.close();

        if (cnt == 0) {
            pstmInsertFp.setString(1, cid);
            // Word i goes to parameter i+2, which is column fp<i>. The mask maps -1 to 4294967295.
            for (int i = 0, j = 2; i < fp.length; ++i, ++j) {
                // store each fingerprint word as an unsigned 32-bit value
                pstmInsertFp.setLong(j, fp[i]& 0xffffffffL);
            }
            if (pstmInsertFp.executeUpdate() > 0)
                return true;
        }
        
        return false;
    }

    /**
     * Reuses one MolHandler for every scaffold and commits every 10000 inserts and once at the
     * end, with the result set still open.
     */
    void loadScaffoldFp () throws Exception {
        ResultSet rset = pstmGetScaffolds.executeQuery();
        int count = 0;
        MolHandler mh = new MolHandler ();

        while (rset.next()) {
            String id = rset.getString("scaffold_id");
            String scaffold = rset.getString("scaffold");
            mh.setMolecule(scaffold);
            mh.aromatize();
            int[] fp = mh.generateFingerprintInInts
                (FP_SIZE, FP_DENS, FP_DEPTH);
            pstmInsertScaffoldFp.setString(1, id);
            for (int i = 0; i < fp.length; ++i) {
                pstmInsertScaffoldFp.setLong(2+i, fp[i]& 0xffffffffL);
            }
            if (pstmInsertScaffoldFp.executeUpdate() > 0) {
                ++count;
                if (count % 10000 == 0) {
                    logger.info(id+" "+count);
                    conn.commit();
                }
            }
        }
        rset.close();
        conn.commit();
        logger.info(count+" scaffold fp updated!");
    }
    
    /**
     * Every record is read into the same Molecule. A SQLException skips only that record. Any
     * other exception ends the loop: the importer is still closed, but the final commit does not
     * run.
     */
    void load (InputStream is) throws Exception {
        MolImporter mi = new MolImporter (is);
        int count = 0;
        
        Molecule mol = new Molecule ();
        try {
        while (mi.read(mol)) {
            try {
                boolean ok = process (mol);
                if (ok) {
                    ++count;
                    // Only records for which process returned true move the count toward the next
                    // 1000-record commit.
                    if (count % 1000 == 0) {
                        logger.info("processed "+count+"... "+mol.getName());
                        conn.commit();
                    }
                }
            }
            catch (SQLException ex) {
                ex.printStackTrace();
            }
        }
        }
        finally {
            mi.close();
        }
        conn.commit();
    }
    
    void shutdown () throws SQLException {
        pstmCheckCID.close();
        pstmInsertCID.close();
        pstmCheckScaffold.close();
        pstmInsertScaffold.close();
        pstmInsertInstance.close();
        pstmInsertFp.close();
        pstmCheckFp.close();
        pstmGetScaffolds.close();
        pstmInsertScaffoldFp.close();
        conn.close();
    }

    static {
        // A failure to load the driver is only logged; it does not stop class initialization.
        try {
            Class.forName("oracle.jdbc.driver.OracleDriver");
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't load oracle driver", ex);
        }
    }
    
    /**
     * Each file is read as gzip. A failure in one file is printed and the next file is tried;
     * shutdown runs after all files.
     */
    public static void main (String[] argv) throws Exception {
        if (argv.length == 0) {
            System.err.println("Usage: MLBDLoadScaffold FILES...");
            System.exit(1);
        }

        MLBDLoadScaffold loader = new MLBDLoadScaffold
            ("jdbc:oracle:thin:USER/PASSWORD@db.example:1521:biodw");
        for (String file : argv) {
            logger.info("Loading file "+file+"...");
            try {
                loader.load(new GZIPInputStream
                            (new FileInputStream (file)));
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        loader.shutdown();
    }
}

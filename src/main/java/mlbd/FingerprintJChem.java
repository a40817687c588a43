/*
 * Benchmarks fingerprint screeners against a compound fingerprint table read over JDBC. Each
 * builder reads every row of compound_fp, packs the columns fp0, fp1 and so on into an int array
 * per cid, and adds it to a screener. createFpScreener then builds a tree with a given leaf size,
 * while createFpScreener2 fills a screener created with fixed arguments. main builds only the
 * second kind. For each query in a fixed list, it fingerprints the query in the same 16-int
 * layout, times a screen search against a linear scan, and aborts if their hit counts differ.
 */
package mlbd;

import chemaxon.util.MolHandler;

import gov.nih.ncgc.util.FingerprintScreener;
import gov.nih.ncgc.util.FingerprintScreener2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.BitSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FingerprintJChem {
    static final Logger logger = Logger.getLogger
        (FingerprintJChem.class.getName());
    
    static {
        // Loading the Oracle driver class registers it with DriverManager for the jdbc:oracle URLs
        // used below. A failure is only logged.
        try {
            Class.forName("oracle.jdbc.driver.OracleDriver");
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't load oracle driver", ex);
        }
    }

    static final String SQLGetFp =
        "select * from compound_fp";
    
    FingerprintJChem () {}

    /**
     * Reads the whole table into memory before building. The order array given to the screener is
     * a permutation of 0 to 15, and each row's length comes from the screener's getDim rather than
     * a fixed 16.
     */
    static FingerprintScreener createFpScreener
        (int leafsize, String dbUrl) throws Exception {

        // now create a specific order
        int order[] = new int[]{
            10,14,5,2,11,12,6,7,8,1,9,3,0,4,15,13
        };
        
        FingerprintScreener screener = new FingerprintScreener (order);
        Connection con = DriverManager.getConnection(dbUrl);
        Statement stm = con.createStatement();
        ResultSet rset = stm.executeQuery(SQLGetFp);
        while (rset.next()) {
            String cid = rset.getString("cid");
            int[] fp = new int[screener.getDim()];
            for (int i = 0; i < fp.length; ++i) {
                // Each column is read as a long and narrowed to int, which keeps the low 32 bits,
                // so a stored unsigned 32-bit word maps back to the same bit pattern.
                fp[i] = (int)rset.getLong("fp"+i);
            }
            
            screener.add(cid, fp);
        }
        rset.close();
        stm.close();
        con.close();
        
        logger.info(screener.size()+" fingperint downloaded!");
        long start = System.currentTimeMillis();
        // build runs only after every row has been added, and only this step is timed, not the
        // download.
        screener.build(leafsize);
        logger.info("Time to construct Kd tree of size "+screener.size()
                    +" is "+String.format("%1$.3fs", 
                                          0.001*(System.currentTimeMillis()
                                                 -start)));
        
        screener.stats();
        
        return screener;
    }

    /**
     * Rows are fixed at 16 ints here and no build call follows. The logged time covers reading and
     * adding all rows.
     */
    static FingerprintScreener2 createFpScreener2 (String dbUrl)
        throws Exception {
        FingerprintScreener2 screener =
            new FingerprintScreener2 (512, 10);
        Connection con = DriverManager.getConnection(dbUrl);
        Statement stm = con.createStatement();
        ResultSet rset = stm.executeQuery(SQLGetFp);
        long start = System.currentTimeMillis();
        while (rset.next()) {
            String cid = rset.getString("cid");
            int[] fp = new int[16];
            for (int i = 0; i < fp.length; ++i) {
                fp[i] = (int)rset.getLong("fp"+i);
            }
            
            screener.add(cid, fp);
        }
        
        logger.info("Time to construct Signature tree of size "
                    +screener.size()+" is "
                    +String.format("%1$.3fs", 
                                   0.001*(System.currentTimeMillis()-start)));

        FingerprintScreener2.ScreenStats stats = screener.getScreenStats();
        logger.info("Signature tree stats\n"+stats);
        rset.close();
        stm.close();
        con.close();

        return screener;
    }

    public static void main (String[] argv) throws Exception {
      String url = "jdbc:oracle:thin:USERNAME/PASSWORD@dbhost.example:1521:SID";

        FingerprintScreener2 screener =
            createFpScreener2(url);

        String[] queries = {
            "c1cnccc1",
            "C1CCC(Oc2ccccc2)OC1",
            "C(c1ccccc1)c1ccccc1",
            "c1cncnc1",
            "C1c2ccccc2Oc2ncncc12",
            "N=c1ccncn1-c1ccccc1",
            "C1COCCN1",
            "S=P(c1ccccc1)c1ccccc1",
            "O=c1cc[nH]cn1",
            "c1c[c,n,o,s]cn1",
            "N=c1ncn(Cc2ccccc2)cc1Cc1ccccc1",
            "O=c1n(Cc2ccccc2)ncc2ccnc12",
            "c1cc2nc3cnncc3c2s1",
            "c1ccnnc1",
            "c1cc2sccc2n1",
            "O=c1nncc2c1nc1ccsc21",
            "c1ccccc1",
            "O=S(=O)(N1CCN(CC1)S(=O)(=O)c1ccc2OCCOc2c1)c1ccccc1",
            "S1C=NC=C1",
            "CP(O)(O)=O",
            "C34CCC1C(CCC2CC(=O)CCC12)C3CCC4",
            "NC1=NN=C(S)S1",
            "OC2=CC(=O)C1=C(C=CC=C1)O2",
            "CNc1ncnc2[n](C)cnc12",
            "Nc1ncnc2[nH]cnc12",
            "CCCCCP(O)(O)=O",
            "CCCCCCCCCCCP(O)(O)=O",
            "Nc1ncnc2[n](cnc12)C3CCCC3",
            "CC12CCC3C(CCC4=CC(O)CCC34C)C1CCC2",
            "N2CCC13CCCCC1C2CC4=C3C=CC=C4",
            "C1C2SCCN2C1",
            "ONC1CC(C(O)C1O)[n]2cnc3c(NC4CC4)ncnc23"
        };

        for (String q : queries) {
            MolHandler mh = new MolHandler (q, true);
            // The 16-int length matches the 16 columns loaded per compound, so query words line up
            // with stored columns fp0 to fp15.
            int[] fp = mh.generateFingerprintInInts(16,2,6);
            System.out.println("## query: "+q);
            // Bit k of word j maps to BitSet index j*32+k, so printed indices run from 0 to 511.
            // 1<<31 is the sign bit, which the != 0 test still catches.
            BitSet bs = new BitSet (fp.length*32);
            int sum = 0;
            for (int j = 0; j < fp.length; ++j) {
                for (int k = 0; k < 32; ++k) {
                    if ((fp[j] & (1<<k)) != 0) {
                        bs.set(j*32+k);
                    }
                }
                sum += Integer.bitCount(fp[j]);
            }
            // Density is the number of on bits over all bits. For example, 64 on bits out of 16*32
            // = 512 gives 0.125.
            System.out.println("## density: "
                               +String.format("%1$.3f", sum/(32.*fp.length))
                               +" "+sum+" on bits!");
            System.out.println("## bits: "+bs+" = "+bs.cardinality());
            
            long start = System.currentTimeMillis();
            // Only the screen search is timed here. The linear scan below repeats the same query
            // so the two hit counts can be compared.
            FingerprintScreener2.SearchStats stats = screener.search(fp);
            double time = 0.001*(System.currentTimeMillis()-start);
            System.out.println(screener.getClass().getSimpleName()
                               +" screen took "
                               +String.format("%1$.3fs", time)
                               +" spanning "
                               +stats.getSignatures().length+" bucket(s); "
                               +stats.getHitCount()
                               +"/"+stats.getScreenCount()+" found!"
                               );
            
            start = System.currentTimeMillis();
            int cnt = screener.linear(fp);
            time = 0.001*(System.currentTimeMillis()-start);
            System.out.println("Linear screen took "
                               +String.format("%1$.3fs", time)
                               +"; "+cnt+" found!");
            System.out.println();
            
            // the signature screen must agree with the linear scan
            if (cnt != stats.getHitCount()) {
                throw new Exception ("FATAL EXCEPTION: Bug found in signature screen!");
            }
        }
    }
}

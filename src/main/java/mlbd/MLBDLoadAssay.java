/*
 * Parses assay documents and loads them into a relational database. A document whose aid is new
 * becomes one assay row, with the whole parsed object serialized into a blob, and its publication
 * and gene ids are always added to link tables. Input comes from command-line files, either zip
 * archives of documents or single documents that may be gzipped. getAssayFiles can also extract
 * selected aids from zip archives whose names give aid ranges. Autocommit is off: load(String)
 * commits after every 1000th document, and shutdown commits whatever remains.
 */
package mlbd;

import gov.nih.ncgc.assay.Assay;
import gov.nih.ncgc.util.PubChemUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MLBDLoadAssay {
    private static final Logger logger = Logger.getLogger
        (MLBDLoadAssay.class.getName());

    /**
     * Counts assay rows for the aid; load uses the count to skip inserting an assay that already
     * exists.
     */
    static final String SQLCheckAssay = "select count(1) from assay where aid = ?";
    
    static final String SQLInsertAssay =  "insert into assay (aid,name,description,source,category,type,assays,grant_no,data) values(?,?,?,?,?,?,?,?,?)";

    static final String SQLInsertAssayTarget = "insert into assay_target (aid, gene_id) values (?,?)";

    static final String SQLInsertAssayPub = "insert into assay_pub (aid, pmid) values (?,?)";

    
    /**
     * The single connection used by every statement, with autocommit disabled in the constructor.
     */
    Connection con;
    PreparedStatement pstmCheckAssay;
    PreparedStatement pstmInsertAssay;
    PreparedStatement pstmInsertAssayTarget;
    PreparedStatement pstmInsertAssayPub;
    /**
     * Counts documents loaded through load(String); every time it reaches a multiple of 1000, a
     * commit is issued.
     */
    int count;

    static {
        // Registers the JDBC driver when the class loads; a failure is logged and not rethrown.
        try {
            Class.forName("oracle.jdbc.driver.OracleDriver");
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't load oracle driver", ex);
        }
    }
    
    MLBDLoadAssay (String dbUrl) throws SQLException {
        count = 0;
        
        con = DriverManager.getConnection(dbUrl);
        con.setAutoCommit(false);
        
        pstmCheckAssay = con.prepareStatement(SQLCheckAssay);
        pstmInsertAssay = con.prepareStatement(SQLInsertAssay);
        pstmInsertAssayTarget =
            con.prepareStatement(SQLInsertAssayTarget);
        pstmInsertAssayPub = con.prepareStatement(SQLInsertAssayPub);
    }

    /**
     * The stream is closed in finally even if parsing throws. When the aid already exists, the
     * assay insert is skipped but the publication and target inserts still run, so reloading a
     * document repeats them. The method returns true whenever parsing succeeds.
     */
    boolean load (InputStream is) throws Exception {
        Assay ass;
        try {
            ass = PubChemUtil.parseBioassayXML(is);
        }
        finally {
            is.close();
        }
        
        logger.info("processing assay "+ass.getAID());
        
        pstmCheckAssay.setInt(1, ass.getAID());
        ResultSet rset = pstmCheckAssay.executeQuery();
        int cnt = 0;
        if (rset.next()) {
            cnt = rset.getInt(1);
        }
        rset.close();

        if (cnt == 0) {
            // The Assay object is Java-serialized into the data column, and update() reads it
            // back, so stored blobs depend on the Assay class staying serialization-compatible.
            ByteArrayOutputStream bos = new ByteArrayOutputStream ();
            ObjectOutputStream oos = new ObjectOutputStream (bos);
            oos.writeObject(ass);
            oos.close();
            
            byte[] blob = bos.toByteArray();
            pstmInsertAssay.setInt(1, ass.getAID());
            pstmInsertAssay.setString(2, ass.getName());
            pstmInsertAssay.setString(3, ass.getDescription());
            pstmInsertAssay.setString(4, ass.getSourceName());
            pstmInsertAssay.setInt(5, ass.getCategory());
            // The type column stores the ordinal of the outcome method, and MLBDClassify reads
            // this column in its type==0 test.
            pstmInsertAssay.setInt(6, ass.getOutcomeMethod().ordinal());
            // The assays column stores how many aids the document references.
            pstmInsertAssay.setInt(7, ass.getAIDs().size());
            pstmInsertAssay.setString(8, ass.getGrant());
            pstmInsertAssay.setBytes(9, blob);
            if (pstmInsertAssay.executeUpdate() > 0) {
                logger.info("Assay "+ass.getAID()+" loaded!");
            }
        }

        for (Long l : ass.getPublications()) {
            pstmInsertAssayPub.setInt(1, ass.getAID());
            pstmInsertAssayPub.setLong(2, l);
            pstmInsertAssayPub.executeUpdate();
        }
        
        for (Integer g : ass.getGenes()) {
            pstmInsertAssayTarget.setInt(1, ass.getAID());
            pstmInsertAssayTarget.setInt(2, g);
            pstmInsertAssayTarget.executeUpdate();
        }

        return true;
    }

    /**
     * Deserializes every stored blob and prints each aid with its gene ids; nothing is written to
     * the database.
     */
    void update () throws Exception {
        Statement stm = con.createStatement();
        ResultSet rset = stm.executeQuery("select * from assay");

        while (rset.next()) {
            ObjectInputStream ois = new ObjectInputStream
                (rset.getBinaryStream("data"));
            Assay ass = (Assay)ois.readObject();
            ois.close();
            
            System.out.print(ass.getAID()+":");
            for (Integer g : ass.getGenes()) {
                System.out.print(" "+g);
            }
            System.out.println();
        }
        rset.close();
        
        stm.close();
    }

    /**
     * The GZIPInputStream constructor reads the gzip header and throws IOException when the file
     * isn't gzip. In that case the first stream is closed and the file is reopened as plain bytes
     * from its start.
     */
    InputStream getInputStream (File f) throws IOException {
        FileInputStream fis = new FileInputStream (f);
        try {
            return new GZIPInputStream (fis);
        }
        catch (IOException ex) {
            fis.close();
            return new FileInputStream (f);
        }
    }
    
    /**
     * Same gzip-or-plain fallback as the File overload, taking a path.
     */
    InputStream getInputStream (String f) throws IOException {
        FileInputStream fis = new FileInputStream (f);
        try {
            return new GZIPInputStream (fis);
        }
        catch (IOException ex) {
            fis.close();
            return new FileInputStream (f);
        }
    }
    
    /**
     * Treats the file as a zip of assay documents. If reading it as a zip throws before any entry
     * is found, the file is
     * loaded as a single, possibly gzipped, assay document instead.
     */
    void load (String f) throws Exception {
        logger.info("Loading file "+f+"...");
        boolean zip = false;
        ZipInputStream zis = null;
        try {
            byte[] buf = new byte[1024];
            zis = new ZipInputStream
                (new FileInputStream (f));
            ZipEntry ze;
            while ((ze = zis.getNextEntry ()) != null) {
                zip = true;
                if (ze.isDirectory())
                    continue;
                
                // Each entry is extracted to /tmp under its base name only, so entries with the
                // same base name in different folders reuse one temp path; the temp file is
                // deleted after loading.
                int pos = ze.getName().lastIndexOf('/');
                File tmp;
                if (pos > 0) tmp = new File ("/tmp", ze.getName().substring(pos+1));
                else tmp = new File ("/tmp", ze.getName());
                
                FileOutputStream fos = new FileOutputStream (tmp);
                try {
                    int nb;
                    while ((nb = zis.read(buf, 0, buf.length)) > 0) {
                        fos.write(buf, 0, nb);
                    }
                }
                finally {
                    fos.close();
                }

                try {
                // load closes the temp file's stream itself; failures are caught per entry so the
                // remaining entries still load.
                if (load (getInputStream (tmp))) {
                    // The 1000th, 2000th and later loaded documents each trigger a commit of
                    // everything pending.
                    if ((++count%1000)==0) {
                        logger.info(f+": "+count);
                        con.commit();
                    }
                }
                }
                catch (Exception ex) { // one bad entry doesn't stop the rest
                    logger.log(Level.SEVERE, f+": "+ze.getName(), ex);
                }
                tmp.delete();
            }
            zis.close();
            // a file that isn't a zip has no entries; it is read as one document below
            if (!zip)
                throw new java.util.zip.ZipException (f+" is not a zip");
        }
        catch (Exception ex) {
            // Once any entry has been seen, the error is rethrown; otherwise the file is reloaded
            // as one plain or gzipped document.
            if (zip)
                throw ex;
            if (load (getInputStream (f))) {
                if ((++count%1000)==0) {
                    logger.info(f+": "+count);
                    con.commit();
                }
            }
        }
        finally {
            if (zis != null)
                zis.close();
        }
    }
    
    /**
     * Statements are closed first and the pending inserts are then committed before the connection
     * closes, since autocommit is off. Errors are printed, not thrown.
     */
    void shutdown () {
        try {
            pstmInsertAssay.close();
            pstmCheckAssay.close();
            pstmInsertAssayTarget.close();
            pstmInsertAssayPub.close();
            con.commit();
            con.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * extract the assay files for the aids listed in file from the
     * zip archives in dir..
     */
    static List<File> getAssayFiles (String file, String dir)
        throws Exception {
        // Reads any number of whitespace-separated aids per line; the TreeSet sorts them ascending
        // and drops duplicates, and a non-numeric token throws NumberFormatException.
        Set<Integer> aids = new TreeSet<Integer>();
        BufferedReader br = new BufferedReader (new FileReader (file));
        String line;
        while ((line = br.readLine()) != null) {
            for (String tok: line.split("[\\s\\t]+")) {
                if (tok.length() > 0)
                    aids.add(Integer.parseInt(tok));
            }
        }
        br.close();

        // now construct all the required assay files
        File[] files = new File(dir).listFiles(new FilenameFilter () {
                public boolean accept (File f, String name) {
                    return name.endsWith(".zip");
                }
            });
        // Archives are scanned in this sorted order, and index only moves forward across aids, so
        // each later aid must lie in the same archive or a later one in this order.
        Arrays.sort(files);
        
        List<File> assays = new ArrayList<File>();

        // For a name like 1000_1999.zip, group 1 gives start 1000 and group 2 gives end 1999.
        Pattern zippat = Pattern.compile("(\\d+)_([^\\.]+)");
        byte[] buf = new byte[1024];
        
        int index = 0;
        for (Integer aid : aids) {
            File zip=null;
            
            // When the aid falls within a range, the break leaves index on that archive, so the
            // next aid's search starts there.
            do {
                Matcher m = zippat.matcher(files[index].getName());
                if (m.find()) {
                    int start = Integer.parseInt(m.group(1));
                    int end = Integer.parseInt(m.group(2));
                    if (aid >= start && aid <= end) {
                        zip = files[index];
                        break;
                    }
                }
                ++index;
            }
            while (index < files.length);

            // An aid with no archive stops the whole loop; later aids are not extracted, and the
            // files collected so far are returned.
            if (zip == null) {
                logger.log(Level.SEVERE, "Bad assay aid: "+aid);
                break;
            }
            
            ZipInputStream zis = new ZipInputStream
                (new FileInputStream (zip));
            ZipEntry ze;
            File f = null;
            try {
            
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()) {
                    continue;
                }

                String name = ze.getName();
                int pos = name.lastIndexOf('/');
                // pos now marks the start of the entry's base name.
                if (pos < 0) pos = 0;
                else ++pos;
                // The entry is chosen by a base name beginning with the aid's digits and no
                // further digit. Its gzip content is expanded to /tmp/<aid>.xml.
                String id = String.valueOf(aid);
                // For aid 123, "123.xml.gz" is accepted, "1234.xml.gz" is skipped because a digit
                // follows, and "0123.xml.gz" is skipped because it doesn't start with 123.
                if (!name.substring(pos).startsWith(id)
                    || (name.length() > pos+id.length()
                        && Character.isDigit(name.charAt(pos+id.length())))) {
                    continue;
                }

                f = new File ("/tmp", aid+".xml");
                FileOutputStream fos = new FileOutputStream (f);
                try {
                    // Closing gz also closes the zip stream underneath, which is why the loop
                    // breaks right after the first match.
                    GZIPInputStream gz = new GZIPInputStream (zis);
                    int nb;
                    while ((nb = gz.read(buf, 0, buf.length)) > 0) {
                        fos.write(buf, 0, nb);
                    }
                    gz.close();
                }
                finally {
                    fos.close();
                }
                break;
            }
            }
            finally {
                zis.close();
            }
            
            // An archive with no matching entry is logged and the aid skipped; the remaining aids
            // are still processed.
            if (f == null) {
                logger.log(Level.SEVERE, "Can't find assay "
                           +aid+" in file "+zip);
            }
            else {
                assays.add(f);
            }
        }
        
        return assays;
    }
    
    /**
     * "aid=" and "path=" are matched case-insensitively, other keys are ignored, and arguments
     * without '=' are treated as files. Extraction runs only when both keys are given. Extracted
     * files go straight to load(InputStream), bypassing the 1000-document commits, so they are
     * committed in shutdown. Errors are printed per file so the rest still load.
     */
    public static void main (String[] argv) throws Exception {
        if (argv.length == 0) {
            System.err.println("Usage: MLBDLoadAssay [aid=FILE] [path=PATH] FILES...");
            System.exit(1);
        }
        

        MLBDLoadAssay loader = new MLBDLoadAssay
            ("jdbc:oracle:thin:mlbd/PASSWORD@db.example:1521:biodw");

        String aid = null, dir = null;
        List<String> files = new ArrayList<String>();

        for (String a : argv) {
            String[] toks = a.split("=", 2);
            if (toks.length > 1) {
                if (toks[0].equalsIgnoreCase("aid")) {
                    aid = toks[1];
                }
                else if (toks[0].equalsIgnoreCase("path")) {
                    dir = toks[1];
                }
            }
            else {
                files.add(a);
            }
        }

        if (aid != null && dir != null) {
            List<File> assfiles = getAssayFiles (aid, dir);
            logger.info(assfiles.size()+" assay files extracted!");
            for (File f : assfiles) {
                try {
                    loader.load(new FileInputStream (f));
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        for (String f: files) {
            try {
                loader.load(f);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        loader.shutdown();
    }
}

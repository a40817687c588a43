/*
 * Loads PubChem assay CSV data into the assay_data table and then stores each sample's parsed
 * results there as a serialized object. Each path first reads the serialized Assay and its sample
 * count from the assay table by aid. For load and update, the CSV's first line is a header;
 * columns 0, 2, 3 and 4 hold sid, cid, outcome and score, and column 7+tid holds the active
 * concentration named by the assay's result types. All methods share one connection with
 * autocommit off and four prepared statements, committing every 1000 affected rows and again at
 * the end, so shutdown must come last.
 */
package mlbd;

import gov.nih.ncgc.assay.Assay;
import gov.nih.ncgc.assay.AssayResults;
import gov.nih.ncgc.assay.ResultType;
import gov.nih.ncgc.assay.sources.PubChemAssaySource;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Load PubChem assay data
 **/
public class MLBDLoadData implements PubChemAssaySource.AssayResultsVisitor {
    private static final Logger logger = Logger.getLogger
	(MLBDLoadData.class.getName());

    /**
     * Parameter 1 (aid) is bound once per file in load; parameters 2 to 6 are rebound for every
     * CSV row.
     */
    static final String SQLInsertData = 
	"insert into assay_data "
	+"(aid,sid,cid,outcome,score,potency) values (?,?,?,?,?,?)";

    /**
     * Used only by update(int, InputStream), which binds aid once and rebinds potency and sid per
     * row.
     */
    static final String SQLUpdateData =
	"update assay_data set potency = ? "
	+"where aid = ? and sid = ?";

    /**
     * Holds each sample's AssayResults, serialized by visit, in the data column.
     */
    static final String SQLUpdateData2 =
	"update assay_data set data = ? where aid = ? and sid = ?";

    /**
     * load treats a positive samples value as a sign that the assay's rows are already in
     * assay_data.
     */
    static final String SQLGetAssay =
	"select data,samples from assay where aid = ?";

    static {
	// A missing driver is only logged, so the failure shows up later when getConnection finds no
	// driver for the URL.
	try {
	    Class.forName("oracle.jdbc.driver.OracleDriver");
	}
	catch (Exception ex) {
	    logger.log(Level.SEVERE, "Can't load oracle driver", ex);
	}
    }

    Connection con;
    PreparedStatement pstmInsertData;
    PreparedStatement pstmUpdateData;
    PreparedStatement pstmGetAssay;
    PreparedStatement pstmUpdateData2;

    MLBDLoadData (String dbUrl) throws SQLException {
	con = DriverManager.getConnection (dbUrl);
	// With autocommit off, work since the last commit is not committed if a method throws before
	// its final commit.
	con.setAutoCommit(false);
	pstmInsertData = con.prepareStatement(SQLInsertData);
	pstmUpdateData = con.prepareStatement(SQLUpdateData);
	pstmGetAssay = con.prepareStatement(SQLGetAssay);
	pstmUpdateData2 = con.prepareStatement(SQLUpdateData2);
    }

    /**
     * Sets potency only on rows that already exist for this aid and sid. Rows whose potency cell
     * is missing or unparsable are skipped.
     */
    void update (int aid, InputStream is) throws Exception {
	pstmGetAssay.setInt(1, aid);
	ResultSet rset = pstmGetAssay.executeQuery();
	Assay ass = null;
	if (rset.next()) {
	    ObjectInputStream ois = 
		new ObjectInputStream (rset.getBinaryStream("data"));
	    ass = (Assay)ois.readObject();
	    ois.close();
	}
	
	if (ass == null) {
	    logger.warning(aid + ": assay not found");
	    return;
	}

	ResultType activeConcRt = null;
	for (Enumeration<ResultType> en = ass.getResults();
	     en.hasMoreElements(); ) {
	    ResultType rt = en.nextElement();
	    if (rt.isActiveConcentration()) {
		activeConcRt = rt;
		break;
	    }
	}

	if (activeConcRt == null) {
	    logger.warning(aid+": assay has no active concentration "
			   +"column defined");
	    return;
	}

	int tid = activeConcRt.getTID();
	pstmUpdateData.setInt(2, aid);

	BufferedReader br = new BufferedReader (new InputStreamReader (is));
	// read header
	String[] header = br.readLine().split(",");
	logger.info(aid+": active concentration column \""
		    +header[7+tid]+"\"");
	int count = 0;
	for (String line; (line = br.readLine()) != null;) {
	    String[] fs = line.split(",");

	    try {
		// With tid 2 the potency is column 9; a row with 9 or fewer fields yields "", which fails
		// to parse and sends the row to the catch below.
		double potency = Double.parseDouble(fs.length > 7+tid ? fs[7+tid] : "");
		pstmUpdateData.setDouble(1, potency);
		pstmUpdateData.setString(3, fs[0]);
		
		// Only rows that matched an existing aid and sid are counted toward the 1000-row commit
		// interval.
		if (pstmUpdateData.executeUpdate() > 0) {
		    ++count;
		    if (count % 1000 == 0) {
			logger.info(aid+": "+count+"..."+fs[0]);
			con.commit();
		    }
		}
	    }
	    catch (NumberFormatException ex) {
		continue;
	    }
	}
	br.close();
	con.commit();
	logger.info(aid+"..."+count);
    }

    void update2 (int aid, InputStream is) throws Exception {
	pstmGetAssay.setInt(1, aid);
	ResultSet rset = pstmGetAssay.executeQuery();
	Assay ass = null;
	if (rset.next()) {
	    ObjectInputStream ois = 
		new ObjectInputStream (rset.getBinaryStream("data"));
	    ass = (Assay)ois.readObject();
	    ois.close();
	}
	
	if (ass == null) {
	    logger.warning(aid + ": assay not found");
	    is.close();
	    return;
	}

	update2 (ass, is);
    }

    /**
     * Binds the aid once and resets the shared counter; the parse call then invokes visit once per
     * result row.
     */
    void update2 (Assay ass, InputStream is) throws Exception {
	pstmUpdateData2.setInt(2, ass.getAID());
	update2 = 0;
	PubChemAssaySource.parse(ass, this, is);
	logger.info(ass.getAID()+": "+update2+" rows updated!");
	con.commit();
    }

    /**
     * Counter shared between update2 and visit, reset at the start of each update2 run.
     */
    int update2 = 0;
    @Override
    public void visit (int row, AssayResults ar) {
	try {
	    pstmUpdateData2.setString(3, ar.getSID());
	    ByteArrayOutputStream bos = new ByteArrayOutputStream ();
	    ObjectOutputStream oos = new ObjectOutputStream (bos);
	    oos.writeObject(ar);
	    oos.close();
	    pstmUpdateData2.setBytes(1, bos.toByteArray());
	    if (pstmUpdateData2.executeUpdate() > 0) {
		++update2;
		if ((update2%1000) == 0) {
		    logger.info(update2+" "+ar.getSID());
		    con.commit();
		}
	    }
	}
	catch (Exception ex) {
	    logger.log(Level.SEVERE, "Can't update assay data "+ar);
	}
    }

    /**
     * Returns the Assay only after its rows were inserted. It returns null when the assay is
     * missing or samples is positive, and main then skips update2.
     */
    Assay load (int aid, InputStream is) throws Exception {
	pstmGetAssay.setInt(1, aid);
	ResultSet rset = pstmGetAssay.executeQuery();
	Assay ass = null;
	int samples = 0;
	if (rset.next()) {
	    ObjectInputStream ois = 
		new ObjectInputStream (rset.getBinaryStream("data"));
	    ass = (Assay)ois.readObject();
	    ois.close();
	    samples = rset.getInt("samples");
	}
	
	if (ass == null) {
	    logger.warning(aid + ": assay not found");
	    return null;
	}

	if (samples > 0) {
	    logger.info(aid + ": assay has already loaded!");
	    return null;
	}

	ResultType activeConcRt = null;
	for (Enumeration<ResultType> en = ass.getResults();
	     en.hasMoreElements(); ) {
	    ResultType rt = en.nextElement();
	    if (rt.isActiveConcentration()) {
		activeConcRt = rt;
		break;
	    }
	}

	// A tid of -1 means there is no potency column, so every row gets a NULL potency.
	int tid = -1;
	if (activeConcRt == null) {
	    logger.warning(aid+": assay has no active concentration "
			   +"column defined");
	}
	else {
	    tid = activeConcRt.getTID();
	}


	BufferedReader br = new BufferedReader (new InputStreamReader (is));
	// read header
	String[] header = br.readLine().split(",");
	if (tid >= 0) {
	    logger.info(aid+": active concentration column \""
			+header[7+tid]+"\"");
	}

	pstmInsertData.setInt(1, aid);

	int count = 0;
	for (String line; (line = br.readLine()) != null;) {
	    String[] fs = line.split(",");
	    // The setters below bind 0 for unparsable sid, cid, outcome or score, and NULL for
	    // potency.
	    setLong (2, fs[0]); // sid
	    setLong (3, fs[2]); // cid
	    setInt (4, fs[3]); // outcome
	    setInt (5, fs[4]); // score
	    setDouble (6, tid >= 0 && fs.length > 7+tid ? fs[7+tid] : ""); // potency
	    
	    try {
		if (pstmInsertData.executeUpdate() > 0) {
		    ++count;
		    if ((count % 1000) == 0) {
			logger.info(aid+": "+count+"..."+fs[0]);
			con.commit();
		    }
		}
	    }
	    catch (SQLException ex) {
		logger.log(Level.SEVERE, "Error inserting record: "
			   +"AID="+aid+",SID="+fs[0]+",CID="+fs[2]
			   +",OUTCOME="+fs[3]+",RANK="+fs[4], ex);
	    }
	}
	br.close();
	con.commit();
	logger.info(aid+"..."+count);

	return ass;
    }

    /*
     * given aidfile, extract each listed assay's zip entry from the
     * zip files in path into /tmp
     */
    static Map<Integer, File> getAssayFiles (String aidfile, String path)
	throws Exception {
	// The TreeSet sorts and removes duplicate AIDs, which the forward-only file scan below depends
	// on. Tokens are split on whitespace.
	Set<Integer> aids = new TreeSet<Integer>();
	BufferedReader br = new BufferedReader (new FileReader (aidfile));
	for (String line; (line = br.readLine()) != null;) {
	    for (String tok : line.split("[\\s\\t]+"))
		if (tok.length() > 0)
		    aids.add(Integer.parseInt(tok));
	}
	br.close();

	File[] files = new File(path).listFiles(new FilenameFilter () {
		@Override
		public boolean accept (File f, String name) {
		    return name.endsWith(".zip");
		}
	    });
	
	// Files are sorted by path name. The index only moves forward, and it stays put on a match so
	// the next AID checks the same archive first.
	Arrays.sort(files);
	Map<Integer, File> assays = new TreeMap<Integer, File>();

	Pattern zippat = Pattern.compile("(\\d+)_([^\\.]+)");
	byte[] buf = new byte[1024];
	int index = 0;

	for (Integer aid : aids) {
	    File zip = null;
	    do {
		// For "1000_1999.zip", group 1 is 1000 and group 2 is 1999, so AID 1500 selects this
		// archive.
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

	    // The first AID without an archive ends the whole extraction, returning only the AIDs
	    // found so far.
	    if (zip == null) {
		logger.log(Level.SEVERE, "Bad assay aid: "+aid);
		return assays;
	    }

	    ZipInputStream zis = new ZipInputStream 
		(new FileInputStream (zip));
	    
	    // An existing /tmp file is reused without looking inside the archive.
	    File f = new File ("/tmp", aid + ".csv.gz");
	    if (!f.exists()) {
		// unzip
		boolean found = false;
		for (ZipEntry ze; (ze = zis.getNextEntry()) != null;) {
		    if (ze.isDirectory())
			continue;

		    // For "dir/123.csv.gz", pos ends just after the slash, giving "123.csv.gz"; with no
		    // slash pos is 0.
		    String name = ze.getName();
		    int pos = name.lastIndexOf('/');
		    if (pos < 0)
			pos = 0;
		    else
			++pos;
		    
		    // An entry matches when its base name starts with the AID digits and no further digit.
		    if (!name.substring(pos).matches(aid + "(\\D.*)?"))
			continue;

		    found = true;
		    FileOutputStream fos = new FileOutputStream (f);
		    // Copies only the first matching entry, then stops reading the archive.
		    for (int nb; (nb = zis.read(buf, 0, buf.length)) > 0;)
			fos.write(buf, 0, nb);
		    fos.close();
		    break;
		}
		zis.close();
		
		if (!found) {
		    logger.log(Level.SEVERE, "Can't find assay "+aid
			       +" in file "+zip);
		    // A null file keeps this AID out of the returned map.
		    f = null;
		}
	    }
	    else {
		zis.close();
	    }

	    if (f != null) {
		logger.info(aid+" => "+f);
		assays.put(aid, f);
	    }
	}

	return assays;
    }

    /**
     * Any parse failure, including an empty cell, binds 0 rather than NULL.
     */
    void setLong (int index, String s) throws SQLException {
	try {
	    pstmInsertData.setLong(index, Long.parseLong(s));
	}
	catch (NumberFormatException ex) {
	    pstmInsertData.setLong(index, 0);
	}	
    }

    void setInt (int index, String s) throws SQLException {
	try {
	    pstmInsertData.setInt(index, Integer.parseInt(s));
	}
	catch (NumberFormatException ex) {
	    pstmInsertData.setInt(index, 0);
	}	
    }

    /**
     * Binds NULL here, not 0, so a missing potency stays distinct from a measured zero.
     */
    void setDouble (int index, String s) throws SQLException {
	try {
	    pstmInsertData.setDouble(index, Double.parseDouble(s));
	}
	catch (NumberFormatException ex) {
	    pstmInsertData.setNull(index, Types.DOUBLE);
	}
    }


    /**
     * Takes the aid from the base name up to its first dot, as in "/data/485290.csv.gz" giving
     * 485290. A name with no dot or a leading dot leaves aid at 0 and is rejected. A non-numeric
     * prefix throws NumberFormatException.
     */
    void load (String file) throws Exception {
	int pos = file.lastIndexOf('/');
	String name = file;
	if (pos >= 0)
	    name = file.substring(pos + 1);

	pos = name.indexOf('.');
	int aid = 0;
	if (pos > 0)
	    aid = Integer.parseInt(name.substring(0, pos));

	if (aid == 0)
	    throw new IllegalArgumentException ("Bogus filename format: "+file);

	InputStream in = getInputStream (file);
	try {
	    load (aid, in);
	}
	finally {
	    in.close();
	}
    }

    // If the file has no gzip header, it is read again uncompressed.
    InputStream getInputStream (String file) throws IOException {
	FileInputStream fis = new FileInputStream (file);
	try {
	    // The GZIPInputStream constructor reads the header, so a plain file fails here before the
	    // caller reads anything.
	    return new GZIPInputStream (fis);
	}
	catch (IOException ex) {
	    fis.close();
	    return new FileInputStream (file);
	}
    }

    /**
     * Uses the same file-name rule as load(String), but it calls update2 and so writes serialized
     * results rather than inserting rows.
     */
    void update (String file) throws Exception {
	int pos = file.lastIndexOf('/');
	String name = file;
	if (pos >= 0)
	    name = file.substring(pos + 1);

	pos = name.indexOf('.');
	int aid = 0;
	if (pos > 0)
	    aid = Integer.parseInt(name.substring(0, pos));

	if (aid == 0)
	    throw new IllegalArgumentException ("Bogus filename format: "+file);

	InputStream in = getInputStream (file);
	try {
	    update2 (aid, in);
	}
	finally {
	    in.close();
	}
    }

    /**
     * An exception from any close skips the remaining closes and is only printed.
     */
    void shutdown () {
	try {
	    pstmInsertData.close();
	    pstmUpdateData.close();
	    pstmUpdateData2.close();
	    pstmGetAssay.close();
	    con.close();
	}
	catch (Exception ex) {
	    ex.printStackTrace();
	}
    }

    public static void main (String[] argv) throws Exception {
	if (argv.length == 0) {
	    System.err.println("Usage: MLBDLoadData [aid=FILE] [path=PATH] FILES...");
	    System.exit(1);
	}

	// The connection is opened before the arguments are parsed.
	MLBDLoadData loader = new MLBDLoadData 
	    ("jdbc:oracle:thin:USER/PASSWORD@db-host.example:1521:biodw");

	String aid = null;        
	String dir = null;
	List<String> files = new ArrayList<String>();
	for (String a : argv) {
	    // Splits at the first '='. Keys other than aid and path are ignored, and arguments without
	    // '=' are treated as file names.
	    String[] toks = a.split("=", 2);
	    if (toks.length > 1) {
		if (toks[0].equalsIgnoreCase("aid"))
		    aid = toks[1];
		else if (toks[0].equalsIgnoreCase("path"))
		    dir = toks[1];
	    }
	    else {
		files.add(a);
	    }
	}

	// Extraction runs only when both an AID list file and an archive directory are given.
	if (aid != null && dir != null) {
	    Map<Integer, File> asses = 
		getAssayFiles (aid, dir);
	    logger.info(asses.size()+" assays extracted for loading!");
	    for (Map.Entry<Integer, File> me : asses.entrySet()) {
		// Each extracted file is read twice: once to insert rows, then again through update2, and
		// only when load returned an assay.
		InputStream in = new GZIPInputStream (new FileInputStream (me.getValue()));
		Assay assay = loader.load
		    (me.getKey(), in);
		in.close();
		if (assay != null) {
		    loader.update2
			(assay,
			 new GZIPInputStream (new FileInputStream (me.getValue())));
		}
	    }
	}

	for (String a : files) {
	    logger.info("Loading file "+a+"...");
	    try {
		// An exception for one file is printed, and the next file is still processed.
		loader.update(a);
	    }
	    catch (Exception ex) {
		ex.printStackTrace();
	    }
	}

	loader.shutdown();
    }
}

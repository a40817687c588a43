/*
 * Holds a bibliographic document. Title, abstract, authors, keywords, DOI and similar metadata go
 * into the inherited field map under keys prefixed with Document. Volume, issue and the raw
 * content bytes live in fields of this class. Content arrives as a byte array or is read from a
 * stream; for PDF or octet-stream content, setContent asks PDFUtil for a DOI, and setDOI also
 * turns it into a resolver location. Serialization writes volume and issue, then the content
 * length, a CRC32 checksum and the deflated bytes, and readObject must read them back in that same
 * order.
 */
package tripod.core;

import gov.nih.ncgc.util.Base52;
import gov.nih.ncgc.util.PDFUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class DefaultDocument extends DefaultEntity implements Document {

    private static final long serialVersionUID = 8624374156006929552L;
    static private final Logger logger =
            Logger.getLogger(DefaultDocument.class.getName());

    protected int volume;
    protected int issue;
    protected byte[] content;

    protected String getValue(String field) {
        String[] value = get(field, new String[0]);
        return value.length > 0 ? value[0] : null;
    }

    public DefaultDocument() {
    }

    /**
     * After the superclass copies id, timestamps and fields, takes volume, issue and the array
     * returned by d.getContent().
     */
    public DefaultDocument(Document d) {
        super(d);
        volume = d.getVolume();
        issue = d.getIssue();
        content = d.getContent();
    }

    public DefaultDocument(byte[] content) {
        setContent(content);
    }

    public DefaultDocument(byte[] content, String mime) {
        setContent(content, mime);
    }

    public DefaultDocument(InputStream is) throws IOException {
        this(is, null);
    }

    /**
     * Drains the stream in 2096-byte chunks until read reports end of stream, then stores the
     * bytes with the given MIME type. The stream is left open for the caller to close.
     */
    public DefaultDocument(InputStream is, String mime) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[2096];
        int nb;
        while ((nb = is.read(buf, 0, buf.length)) > 0) {
            bos.write(buf, 0, nb);
        }
        setContent(bos.toByteArray(), mime);
    }

    /**
     * Falls back to the title when no Name field is set.
     */
    public String getName() {
        String name = super.getName();
        if (name == null) {
            return getTitle();
        }
        return name;
    }

    public void setTitle(String title) {
        set("DocumentTitle", new String[]{title});
    }

    public String getTitle() {
        return getValue("DocumentTitle");
    }

    public void setAbstract(String text) {
        set("DocumentAbstract", new String[]{text});
    }

    public String getAbstract() {
        return getValue("DocumentAbstract");
    }

    public void addKeyword(String... keywords) {
        add("DocumentKeywords", keywords);
    }

    public String[] getKeywords() {
        return get("DocumentKeywords", new String[0]);
    }

    /**
     * Besides storing the DOI, appends a location built from the DOI resolver prefix. add skips an
     * identical location, but a later different DOI replaces DocumentDOI while the earlier
     * location stays.
     */
    public void setDOI(String doi) {
        set("DocumentDOI", new String[]{doi});
        addLocation("http://dx.doi.org/" + doi);
    }

    public String getDOI() {
        return getValue("DocumentDOI");
    }

    public void setPubMedId(String medId) {
        set("DocumentPubMedId", new String[]{medId});
    }

    public String getPubMedId() {
        return getValue("DocumentPubMedId");
    }

    public void addMeSH(String... mesh) {
        add("DocumentMeSH", mesh);
    }

    public String[] getMeSHs() {
        return get("DocumentMeSH", new String[0]);
    }

    public void setJournal(String journal) {
        set("DocumentJournal", new String[]{journal});
    }

    public String getJournal() {
        return getValue("DocumentJournal");
    }

    public void setContentType(String mime) {
        set("DocumentContentType", new String[]{mime});
    }

    public String getContentType() {
        return getValue("DocumentContentType");
    }

    public void setAffiliation(String affiliation) {
        set("DocumentAffiliation", new String[]{affiliation});
    }

    public String getAffiliation() {
        return getValue("DocumentAffiliation");
    }

    public void addLocation(String... location) {
        add("DocumentLocation", location);
    }

    public String[] getLocations() {
        return get("DocumentLocation", new String[0]);
    }

    public void addSubstance(String... substance) {
        add("DocumentSubstance", substance);
    }

    public String[] getSubstances() {
        return get("DocumentSubstance", new String[0]);
    }

    public void addAuthor(String name) {
        add("DocumentAuthor", name);
    }

    public void addAuthor(String last, String first) {
        add("DocumentAuthor", last + ", " + first);
    }

    public String[] getAuthors() {
        return get("DocumentAuthor", new String[0]);
    }

    /**
     * Passes a null MIME type, so no DOI is extracted. Any stored content type is replaced by an
     * empty set, and getContentType then returns null.
     */
    public void setContent(byte[] content) {
        setContent(content, null);
    }

    /**
     * Runs DOI extraction only when both arguments are non-null and the type is PDF or
     * octet-stream. The first DOI that PDFUtil enumerates wins.
     */
    public void setContent(byte[] content, String mime) {
        if (content != null && mime != null) {
            // see if we need to parse out DOI
            if (mime.equals("application/octet-stream")
                    || mime.equals("application/pdf")) {
                // A parse IOException is dropped, so the content is still stored, just without a
                // DOI.
                try {
                    PDFUtil pdf = new PDFUtil(content);
                    if (pdf.hasDOI()) {
                        String doi = (String) pdf.getDOIs().nextElement();
                        setDOI(doi);
                    }
                } catch (IOException ex) {
                }
            }
        }
        // The array is kept as given, not copied, and getContent hands back that same array.
        this.content = content;
        setContentType(mime);
    }

    public byte[] getContent() {
        return content;
    }

    public String[] getContentHash() {
        return get("DocumentContentHash", new String[0]);
    }

    public void addContentHash(String hash) {
        add("DocumentContentHash", hash);
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getVolume() {
        return volume;
    }

    public void setIssue(int issue) {
        this.issue = issue;
    }

    public int getIssue() {
        return issue;
    }

    /**
     * DefaultEntity.toString appends this just before its closing brace, since volume and issue
     * are not in the field map.
     */
    @Override
    protected String toStringCustom() {
        return ",volume=" + volume + ",issue=" + issue;
    }

    /**
     * Java serialization runs DefaultEntity's writeObject first, then this one for the subclass
     * part. Only volume and issue go through putFields; content is written by hand after them.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        ObjectOutputStream.PutField members = out.putFields();
        members.put("volume", volume);
        members.put("issue", issue);
        out.writeFields();

        // Null and empty content both write size 0 and nothing more, so either one reads back as
        // null.
        int size = content != null ? content.length : 0;
        out.writeInt(size);

        if (size > 0) {
            CRC32 crc = new CRC32();
            crc.update(content);
            // The checksum covers the uncompressed bytes, so readObject can verify the inflated
            // result.
            out.writeLong(crc.getValue());

            // store the content compressed
            DeflaterOutputStream dos = new DeflaterOutputStream(out);
            dos.write(content);
            // finish writes the remaining compressed data without closing the underlying object
            // stream, which serialization still needs.
            dos.finish();
        }
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        ObjectInputStream.GetField members = in.readFields();
        volume = members.get("volume", 0);
        issue = members.get("issue", 0);

        // Must mirror writeObject exactly: the size, then the checksum and compressed bytes only
        // when the size is positive. When the size is 0, content keeps its default null.
        int size = in.readInt();
        if (size > 0) {
            long checksum = in.readLong();

            InflaterInputStream iis = new InflaterInputStream(in);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // content first serves as a 2096-byte read buffer and is replaced by the assembled
            // bytes once the inflater is drained.
            content = new byte[2096];

            int nb = 0;
            while ((nb = iis.read(content)) > 0) {
                bos.write(content, 0, nb);
            }
            content = bos.toByteArray();

            CRC32 crc = new CRC32();
            crc.update(content);
            // A mismatch is only logged; the object is still returned with the inflated content.
            if (checksum != crc.getValue()) {
                logger.log(Level.SEVERE, "CRC mismatch in deserialization");
            }
        }
    }

    /**
     * For each file path, reads the file into a document and prints the encoded SHA-256 of its
     * content. It then serializes the document to a temporary file, reads it back and prints the
     * hash again; matching lines show the round trip kept the content. digest resets the
     * MessageDigest after each call, so one instance serves every hash.
     */
    public static void _main(String[] argv) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (String arg : argv) {
            FileInputStream fis = new FileInputStream(arg);
            Document doc = new DefaultDocument(fis);
            fis.close();
            System.out.println(Base52.encode153(md.digest(doc.getContent())));

            // now serialize
            File file = File.createTempFile("xxx", null);
            ObjectOutputStream oos =
                    new ObjectOutputStream(new FileOutputStream(file));
            oos.writeObject(doc);
            oos.close();
            ObjectInputStream ios =
                    new ObjectInputStream(new FileInputStream(file));
            Document doc2 = (Document) ios.readObject();
            ios.close();
            System.out.println(Base52.encode153(md.digest(doc2.getContent())));
        }
    }

    /**
     * Reads a serialized Document from each given file and prints the encoded SHA-256 of its
     * content, for comparison with the output of _main.
     */
    public static void main(String[] argv) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (String arg : argv) {
            ObjectInputStream ios =
                    new ObjectInputStream(new FileInputStream(arg));
            Document doc = (Document) ios.readObject();
            ios.close();
            System.out.println(Base52.encode153(md.digest(doc.getContent())));
        }
    }
}

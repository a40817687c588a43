/*
 * Wraps an assay object from the gov.nih.ncgc.assay package. The constructor copies its AID, name,
 * protocol and description into the inherited store. Serialization writes and reads back only the
 * wrapped object.
 */
package tripod.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A PubChem specific implementation
 */
public class DefaultAssayPubChem extends DefaultAssay {
    private static final long serialVersionUID = 7914558245048125679L;

    private gov.nih.ncgc.assay.Assay assay;

    protected DefaultAssayPubChem() {
    }

    /**
     * A null assay fails at getAID. The numeric AID becomes the external id through
     * String.valueOf.
     */
    public DefaultAssayPubChem(gov.nih.ncgc.assay.Assay assay) {
        this.assay = assay;
        setExtId(String.valueOf(assay.getAID()));
        setTitle(assay.getName());
        setProtocol(assay.getProtocol());
        setDescription(assay.getDescription());
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        ObjectOutputStream.PutField members = out.putFields();
        members.put("assay", assay);
        out.writeFields();
    }

    /**
     * Only the wrapped assay is restored, or null if absent; the setters are not called again
     * here.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        ObjectInputStream.GetField members = in.readFields();
        assay = (gov.nih.ncgc.assay.Assay) members.get("assay", null);
    }
}

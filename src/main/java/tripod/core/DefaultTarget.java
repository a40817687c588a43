/*
 * Target entity whose accessions, genes, keywords, PDB ids and organism are keyed string arrays in
 * the inherited DefaultEntity store. Its type is a plain field, so the copy constructor,
 * toStringCustom and the custom serialization methods each handle it separately.
 */
package tripod.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.logging.Logger;

public class DefaultTarget 
	extends DefaultEntity implements Target {
	private static final long serialVersionUID = 9126794382730797772L;
	private static final Logger logger = 
		Logger.getLogger(DefaultTarget.class.getName());
	/**
	 * Kept outside the property store, so only the explicit copy and serialization code here
	 * carries it.
	 */
	private Type type;

	/**
	 * Unwraps the first element of the array under field, giving null when the key is absent.
	 */
	protected String getValue (String field) {
		String[] value = get (field, new String[0]);
		return value.length > 0 ? value[0] : null;
	}
	
	public DefaultTarget () {
	}
	
	public DefaultTarget (Target t) {
		super (t);		
		// The superclass copy does not cover this field, so the type is copied here.
		type = t.getType();
	}
	
	public DefaultTarget (String name) {
		setName (name);
	}
	
	public DefaultTarget (String name, Type type) {
		setName (name);
		setType (type);
	}
	
	public void setType (Type type) {
		this.type = type;
	}
	public Type getType () {
		return type;
	}
		
	public void addAccession (String... accession) {
		add ("TargetAccession", accession);
	}
	
	public String[] getAccessions () {
		return get ("TargetAccession", new String[0]);
	}
	
	public void addGene (String... gene) {
		add ("TargetGene", gene);
	}
	public String[] getGenes () {
		return get ("TargetGene", new String[0]);
	}
	
	public void setOrganism (String organism) {
		set ("TargetOrganism", new String[]{organism});
	}

	public String getOrganism () {
		return getValue ("TargetOrganism");
	}
	
	/**
	 * Like the other add methods, the whole varargs array goes to the inherited add under one
	 * Target key.
	 */
	public void addKeyword (String... keyword) {
		add ("TargetKeyword", keyword);
	}	
	public String[] getKeywords () {
		return get ("TargetKeyword", new String[0]);
	}
	
	public void addPDB (String... pdb) {
		add ("TargetPDB", pdb);
	}

	public String[] getPDBs () {
		return get ("TargetPDB", new String[0]);
	}

	
	protected String toStringCustom () {
		return ",type="+type;
	}
	
	/**
	 * Only type is written at this class's level; the inherited properties belong to
	 * DefaultEntity's part of the stream.
	 */
	private void writeObject (ObjectOutputStream out) throws IOException {		
		ObjectOutputStream.PutField members = out.putFields();
		members.put("type", type);
		out.writeFields();
	}
	
	private void readObject (ObjectInputStream in)
		throws IOException, ClassNotFoundException {		
		ObjectInputStream.GetField members = in.readFields();
		// Streams without a type field give Type.Unknown.
		type = (Type)members.get("type", Type.Unknown);
	}
}

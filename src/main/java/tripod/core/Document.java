/*
 * Contract for a document entity: title, abstract, keywords, DOI, PubMed id, MeSH terms, journal
 * with volume and issue, authors and affiliation, locations, substances, and raw content with its
 * type and hashes. Constants give the Document-prefixed key names. Multi-valued fields use add
 * methods, and single values use setters.
 */
package tripod.core;

public interface Document extends Entity {
	static final long serialVersionUID = -6501077181673840040L;

	/**
	 * Key strings for document fields; volume and issue have no matching constant.
	 */
	static final String Title = "DocumentTitle";
	static final String Abstract = "DocumentAbstract";
	static final String Keywords = "DocumentKeywords";
	static final String Author = "DocumentAuthor";
	static final String Affiliation = "DocumentAffiliation";
	static final String DOI = "DocumentDOI";
	static final String Journal = "DocumentJournal";
	static final String Location = "DocumentLocation";
	static final String ContentType = "DocumentContentType";
	static final String MeSH = "DocumentMeSH";
	static final String Substance = "DocumentSubstance";
	static final String PubMedId = "DocumentPubMedId";
	static final String CheckSum = "DocumentCheckSum"; 
	static final String ContentHash = "DocumentContentHash";

	void setTitle (String title);
	String getTitle ();

	void setAbstract (String abstractText);
	String getAbstract ();

	/**
	 * Methods named add take extra values for multi-valued fields, while set methods take one
	 * value.
	 */
	void addKeyword (String... keywords);
	String[] getKeywords ();

	void setDOI (String doi);
	String getDOI ();
	
	void setPubMedId (String pubMedId);
	String getPubMedId ();

	void addMeSH (String... meshTerms);
	String[] getMeSHs ();

	void setJournal (String Journal);
	String getJournal ();

	void setVolume (int volume);
	int getVolume ();
	void setIssue (int issue);
	int getIssue ();

	void setContentType (String type);
	String getContentType ();

	void setContent (byte[] content);
	/**
	 * The two-argument form takes the content and its content type in one call.
	 */
	void setContent (byte[] content, String type);
	byte[] getContent ();

	/**
	 * Content hashes are multi-valued: added one at a time and read back as an array.
	 */
	String[] getContentHash ();
	void addContentHash (String contentHash);

	void addAuthor (String name);
	/**
	 * Accepts an author with an affiliation, next to the name-only form.
	 */
	void addAuthor (String name, String affiliation);
	String[] getAuthors ();

	void setAffiliation (String affiliation);
	String getAffiliation ();

	void addLocation (String... locations);
	String[] getLocations ();
	
	void addSubstance (String... substances);
	String[] getSubstances ();
}

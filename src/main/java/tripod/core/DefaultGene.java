/*
 * Gene entity whose attributes all live as keyed string arrays in the inherited DefaultEntity
 * property store. Single-valued setters wrap the value in a one-element array, and getValue
 * unwraps the first element. List-like fields go through add with the whole varargs array.
 * Equality and hashing rest on geneid, taxid and description.
 */
package tripod.core;

import java.util.Arrays;
import java.util.logging.Logger;

public class DefaultGene 
	extends DefaultEntity implements Gene {
	private static final long serialVersionUID = -6400589346413082231L;
	private static final Logger logger = 
		Logger.getLogger(DefaultGene.class.getName());
		
	public DefaultGene () {
	}
	
	public DefaultGene (String entId) {
		super (entId);
	}
	
	public DefaultGene (Gene gene) {
		super (gene);
	}
	
	/**
	 * Equal only when obj is a DefaultGene with non-null geneid, taxid and description and all
	 * three match this gene's. A null on this side fails through equals(null). Example: genes
	 * (geneid "1", taxid "2", description "d") on both sides are equal; change either description
	 * and they are not.
	 */
	public boolean equals (Object obj) {
		if (!(obj instanceof DefaultGene))
			return false;
		
		DefaultGene gene = (DefaultGene)obj;
		if (gene.getGeneid() == null || gene.getTaxid() == null
			|| gene.getDescription() == null)
			return false;
		
		return gene.getGeneid().equals(getGeneid())
			&& gene.getTaxid().equals(getTaxid())
			&& gene.getDescription().equals(getDescription());
	}

	/**
	 * Hashes geneid alone, so genes that equals accepts always share a hash, because their geneids
	 * match.
	 */
	public int hashCode () {
		return getGeneid() != null ? getGeneid().hashCode() : 0;
	}
	
	/**
	 * The ensemble, hgnc, hprd and mim values read keys that no setter in this class writes, so
	 * they print null unless something else stored them.
	 */
	public String toString () {
		StringBuffer sb = new StringBuffer ();
		sb.append("Gene(").append(getId()).append(")")
			.append("[").append(getGeneid()).append(", ")
			.append(getSymbol()).append(", ")
			.append(getFullName()).append(", ")
			.append(Arrays.toString(getSynonyms())).append("]")
			.append(" [").append(getEnsemble()).append(", ")
			.append(getHgnc()).append(", ")
			.append(getHprd()).append(", ")
			.append(getMim()).append("]");

		return sb.toString();
	}
	
	/**
	 * Reads the array under field with an empty array as the default, so an absent key yields
	 * null. Example: {"X","Y"} yields "X".
	 */
	protected String getValue (String field) {
		String[] value = get (field, new String[0]);
		return value.length > 0 ? value[0] : null;	
	}
	
	public void setTaxid (String taxid) {
		set ("taxid", new String[]{taxid});
	}
	public String getTaxid () { return getValue ("taxid"); }

	/**
	 * The gene id is also written under the generic Id key, so the same value is stored twice.
	 */
	public void setGeneid (String geneid) {
		set ("geneid", new String[]{geneid});
		set ("Id", new String[]{geneid});
	}
	public String getGeneid () { return getValue ("geneid"); }

	public void setSymbol (String symbol) {
		set ("symbol", new String[]{symbol});
	}
	public String getSymbol () { return getValue ("symbol"); }

	/**
	 * Uses add, not set, with every synonym passed in a single call.
	 */
	public void setSynonyms (String... synonym) {
		add ("Synonyms", synonym);
	}
	public String[] getSynonyms () { 
		return get ("Synonyms", new String[0]);
	}

	public void setChromosome (String chromosome) {
		set ("chromosome", new String[]{chromosome});
	}
	public String getChromosome () { 
		return getValue ("chromosome");
	}

	public void setDescription (String description) {
		set ("Description", new String[]{description});
	}
	public String getDescription () {
		return getValue ("Description");
	}

	public void setGoIds (String... goid) {
		add ("goids", goid);
	}
	public String[] getGoIds () {
		return get ("goids", new String[0]);
	}
	
	public void setGoTerms (String... term) {
		add ("goterms", term);
	}
	public String[] getGoTerms () {
		return get ("goterms", new String[0]);
	}

	public void setGoCats (String... cat) {
		add ("gocats", cat);
	}
	public String[] getGoCats () {
		return get ("gocats", new String[0]);
	}

	public void setPubmedIds (String... pmid) {
		add ("pubmedids", pmid);
	}
	public String[] getPubmedIds () {
		return get ("pubmedids", new String[0]);
	}

	public String getGeneType() {
		return getValue("type");
	}

	public void setGeneType(String geneType) {
		set ("type", new String[]{geneType});
	}

	public void setFullName(String fullName) {
		set ("fullname", new String[]{fullName});
	}

	public String getFullName() {
		return getValue("fullname");
	}

	public String getEnsemble() {
		return getValue("ensemble");
	}

	public String getHprd() {
		return getValue("hprd");
	}

	public String getMim() {
		return getValue("mim");
	}

	public String getHgnc() {
		return getValue("hgnc");
	}
}

/*
 * Models a disease as a DefaultEntity whose attributes live in the inherited field map, one fixed
 * string key per accessor pair. Single-valued setters replace a key through set. List setters such
 * as setGenes, setSynonyms and setPubmedIds append through add, which skips duplicates.
 * Single-valued getters go through getValue, which returns the first stored element or null.
 * Equality matches on any one of disease identifier, OMIM id or primary name rather than on the
 * inherited id.
 */
package tripod.core;

import java.util.logging.Logger;

public class DefaultDisease extends DefaultEntity implements Disease {

    private static final long serialVersionUID = -6400589346413082231L;
    
    private static final Logger logger =
            Logger.getLogger(DefaultDisease.class.getName());

    public DefaultDisease() {
    }

    public DefaultDisease(String entId) {
        super(entId);
    }

    public DefaultDisease(Disease disease) {
        super(disease);
    }

    /**
     * Checks the three keys in order and returns true on the first match. A key that is null on
     * the argument is skipped, not compared. Example: two diseases with different identifiers but
     * the same OMIM id are equal.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof DefaultDisease)) {
            return false;
        }
        DefaultDisease disease = (DefaultDisease) obj;

        if (disease.getDiseaseIdentifier() != null && disease.getDiseaseIdentifier().equals(getDiseaseIdentifier())) {
            return true;
        } else if (disease.getOmimId() != null && disease.getOmimId().equals(getOmimId())) {
            return true;
        } else if (disease.getPrimaryName() != null && disease.getPrimaryName().equals(getPrimaryName())) {
            return true;
        }
        return false;
    }

    /**
     * Equality may rest on any one of three fields, so no field can feed the hash; every disease
     * shares one hash code to stay consistent with equals.
     */
    public int hashCode() {
        return DefaultDisease.class.getName().hashCode();
    }

    /**
     * Shows only primary name, OMIM id and ICD-10, replacing the inherited dump of every field;
     * absent values print as null.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("Disease(").append(getPrimaryName()).append(", ").append(getOmimId()).append(", ").append(getIcd10()).append(")");

        return sb.toString();
    }

    /**
     * Returns the first element of the field, or null when the key is absent or holds an empty
     * set. For example, setMesh(null) stores an empty HashSet through set, so getMesh then returns
     * null.
     */
    protected String getValue(String field) {
        String[] value = get(field, new String[0]);
        return value.length > 0 ? value[0] : null;
    }

    /**
     * Appends to the existing synonyms instead of replacing them. The key is the same one that
     * DefaultEntity.addSynonym and getSynonyms use.
     */
    public void setSynonyms(String... synonym) {
        add("Synonyms", synonym);
    }

    public String[] getGenes() {
        return get("genes", new String[0]);
    }

    public void setGenes(String... genes) {
        add("genes", genes);
    }

    public void setDiseasesDb(String diseasesdb) {
        set("diseasesdb", new String[]{diseasesdb});
    }

    public String getDiseasesDb() {
        return getValue("diseasesdb");
    }

    public void setMesh(String mesh) {
        set("mesh", new String[]{mesh});
    }

    public String getMesh() {
        return getValue("mesh");
    }

    public String getSource() {
        return getValue("source");
    }

    public void setSource(String source) {
        set("source", new String[]{source});
    }

    public String getDiseaseIdentifier() {
        return getValue("diseaseIdentifier");
    }

    public void setDiseaseIdentifier(String diseaseIdentifier) {
        set("diseaseIdentifier", new String[]{diseaseIdentifier});
    }

    public String getPrimaryName() {
        return getValue("primaryName");
    }

    /**
     * Reports the primary name, not the inherited Name field, so setName does not change what this
     * returns.
     */
    public String getName() {
        return getPrimaryName();
    }

    public void setPrimaryName(String primaryName) {
        set("primaryName", new String[]{primaryName});
    }

    public String[] getSynonyms() {
        return get("Synonyms", new String[0]);
    }

    public void setChromosome(String chromosome) {
        set("chromosome", new String[]{chromosome});
    }

    public String getChromosome() {
        return getValue("chromosome");
    }

    public void setDescription(String description) {
        set("Description", new String[]{description});
    }

    public String getDescription() {
        return getValue("Description");
    }

    public void setOmimId(String omimId) {
        set("omimid", new String[]{omimId});
    }

    public String getOmimId() {
        return getValue("omimid");
    }

    public void setExternalLink(String wplink) {
        set("link", new String[]{wplink});
    }

    public String getExternalLink() {
        return getValue("link");
    }

    public void setPubmedIds(String... pmid) {
        add("pubmedids", pmid);
    }

    public String[] getPubmedIds() {
        return get("pubmedids", new String[0]);
    }

    public void setIcd10(String icd10) {
        set("icd10", new String[]{icd10});
    }

    public String getIcd10() {
        return getValue("icd10");
    }
}

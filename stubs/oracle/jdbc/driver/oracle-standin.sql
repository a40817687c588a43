-- Tables of the Oracle stand-in (OracleDriver): every new stand-in database gets them, whatever
-- its SID. Only the columns that the project's SQL reads and writes, in their plainest form.

-- mlbd (biodw)

-- PubChem bioassay loader (gov.nih.ncgc.pubchem.PubChemBioassayLoader)

-- NCGC assay sources (gov.nih.ncgc.assay.sources.NCGCAssaySource*)
-- sample_layer: concentrations (M) of a channel's series; sample_data: fits and responses (%)
CREATE TABLE assay_protocol (assay_protocol_id NUMBER PRIMARY KEY, protocol_name VARCHAR2(128));
CREATE TABLE sample_data (
  sample_data_id NUMBER PRIMARY KEY, sample_id VARCHAR2(32), sample_conc_id NUMBER,
  assay_name VARCHAR2(128), assay_protocol_id NUMBER, sample_data_type VARCHAR2(64),
  ac50 NUMBER, curve_class NUMBER, max_response NUMBER, hill_coef NUMBER, r2 NUMBER,
  inf_activity NUMBER, zero_activity NUMBER, mask_flags VARCHAR2(64),
  data0 NUMBER, data1 NUMBER, data2 NUMBER, data3 NUMBER, data4 NUMBER, data5 NUMBER,
  data6 NUMBER, data7 NUMBER, data8 NUMBER, data9 NUMBER, data10 NUMBER, data11 NUMBER,
  data12 NUMBER, data13 NUMBER, data14 NUMBER, data15 NUMBER, data16 NUMBER, data17 NUMBER,
  data18 NUMBER, data19 NUMBER, data20 NUMBER, data21 NUMBER, data22 NUMBER, data23 NUMBER,
  data24 NUMBER);
CREATE TABLE sample_layer (
  sample_id VARCHAR2(32), sample_conc_id NUMBER, assay_name VARCHAR2(128),
  assay_protocol_id NUMBER, sample_data_type VARCHAR2(64),
  data0 NUMBER, data1 NUMBER, data2 NUMBER, data3 NUMBER, data4 NUMBER, data5 NUMBER,
  data6 NUMBER, data7 NUMBER, data8 NUMBER, data9 NUMBER, data10 NUMBER, data11 NUMBER,
  data12 NUMBER, data13 NUMBER, data14 NUMBER, data15 NUMBER, data16 NUMBER, data17 NUMBER,
  data18 NUMBER, data19 NUMBER, data20 NUMBER, data21 NUMBER, data22 NUMBER, data23 NUMBER,
  data24 NUMBER);
CREATE SCHEMA IF NOT EXISTS registry;
CREATE TABLE registry.ncgc_sample (
  sample_id VARCHAR2(32) PRIMARY KEY, smiles_iso VARCHAR2(4000), supplier VARCHAR2(128),
  sample_name VARCHAR2(256));

-- PubChem local assay source (gov.nih.ncgc.assay.sources.PubChemLocalAssaySource)
-- data: the gzip of the assay's data CSV, as PubChemUtil.downloadBioassayData writes it
CREATE TABLE pc_compound_simple (cid NUMBER PRIMARY KEY, iso_smiles VARCHAR2(4000));
CREATE TABLE pc_bioassay_simple (aid NUMBER, cid NUMBER);
CREATE TABLE pc_bioassay_data (aid NUMBER PRIMARY KEY, data BLOB);

-- ChemNavigator search (gov.nih.ncgc.search.ChemNavigatorSearchService)

-- Registrars (tripod.util.registrar)

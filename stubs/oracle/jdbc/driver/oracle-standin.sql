-- Tables of the Oracle stand-in (OracleDriver): every new stand-in database gets them, whatever
-- its SID. Only the columns that the project's SQL reads and writes, in their plainest form.

-- mlbd (biodw)

-- PubChem bioassay loader (gov.nih.ncgc.pubchem.PubChemBioassayLoader)

-- NCGC assay sources (gov.nih.ncgc.assay.sources.NCGCAssaySource*)

-- PubChem local assay source (gov.nih.ncgc.assay.sources.PubChemLocalAssaySource)

-- ChemNavigator search (gov.nih.ncgc.search.ChemNavigatorSearchService)

-- Registrars (tripod.util.registrar)

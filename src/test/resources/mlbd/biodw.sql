-- The biodw rows that no mlbd loader writes: the compounds of the MLSMR substances, the UniProt
-- accession of each gene, synonyms, and the probe's name and report. Run after MLBDLoadScaffold.
insert into substance (sid, cid) values (101, 996), (102, 335), (103, 2879);
insert into target (gene_id, accession) values (5742, 'Q9XTS1');
insert into synonyms (cid, name) values (2879, 'p-cresol'), (2879, '4-methylphenol');
update compound set probe_id = 'ML000', url = 'http://www.ncbi.nlm.nih.gov/books/NBK0000/'
  where cid = 2879;

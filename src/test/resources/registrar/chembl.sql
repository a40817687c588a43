-- A small ChEMBL release: two compounds, a human kinase and a mouse one, two assays with three
-- activities from one paper. hash3 holds the registry's structure hash key of aspirin.
insert into version (name) values ('ChEMBL_02');
insert into compound_structures (molregno, molfile, standard_inchi, standard_inchi_key, hash3)
  values (1, '
  CDK     12172609252D

 13 13  0  0  0  0  0  0  0  0999 V2000
    4.8714    0.1877    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
    3.5723   -0.5621    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
    3.5720   -2.0621    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0
    2.2733    0.1881    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0
    0.9742   -0.5617    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
    0.9737   -2.0626    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
   -0.3258   -2.8134    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
   -1.6248   -2.0634    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
   -1.6244   -0.5626    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
   -0.3248    0.1883    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
   -0.3251    1.6883    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
   -1.6242    2.4381    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0
    0.9738    2.4385    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0
  1  2  1  0  0  0  0
  2  3  2  0  0  0  0
  2  4  1  0  0  0  0
  4  5  1  0  0  0  0
  5  6  2  0  0  0  0
  6  7  1  0  0  0  0
  7  8  2  0  0  0  0
  8  9  1  0  0  0  0
  9 10  2  0  0  0  0
  5 10  1  0  0  0  0
 10 11  1  0  0  0  0
 11 12  1  0  0  0  0
 11 13  2  0  0  0  0
M  END', 'InChI=1S/C9H8O4/c1-6(10)13-8-5-3-2-4-7(8)9(11)12/h2-5H,1H3,(H,11,12)',
  'BSYNRYMUTXBXSQ-UHFFFAOYSA-N', 'GDQHOTYYJPYHYYJPYH');
insert into chembl_id_lookup (entity_type, entity_id) values ('COMPOUND', 1);
insert into compounds (molregno, molfile, standard_inchi, standard_inchi_key, chebi_id)
  select molregno, molfile, standard_inchi, standard_inchi_key, 15365 from compound_structures;
insert into compounds (molregno, molfile, standard_inchi, standard_inchi_key, chebi_id)
  values (2, '
  CDK     12172609252D

 14 15  0  0  0  0  0  0  0  0999 V2000
    2.6838    2.4465    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
    2.2200    1.0200    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0
    3.1000   -0.1900    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
    2.2200   -1.4000    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0
    0.8000   -0.9400    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
    0.8000    0.5600    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
   -0.5000    1.3100    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
   -0.5000    2.8100    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0
   -1.8000    0.5600    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0
   -3.0989    1.3102    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
   -1.8000   -0.9400    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
   -3.0989   -1.6902    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0
   -0.5000   -1.6900    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0
   -0.5000   -3.1900    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0
  1  2  1  0  0  0  0
  2  3  1  0  0  0  0
  3  4  2  0  0  0  0
  4  5  1  0  0  0  0
  5  6  2  0  0  0  0
  2  6  1  0  0  0  0
  6  7  1  0  0  0  0
  7  8  2  0  0  0  0
  7  9  1  0  0  0  0
  9 10  1  0  0  0  0
  9 11  1  0  0  0  0
 11 12  2  0  0  0  0
 11 13  1  0  0  0  0
  5 13  1  0  0  0  0
 13 14  1  0  0  0  0
M  END', 'InChI=1S/C8H10N4O2/c1-10-4-9-6-5(10)7(13)12(3)8(14)11(6)2/h4H,1-3H3',
  'RYYVLZVUVIJVGH-UHFFFAOYSA-N', 27732);
insert into compound_synonyms (molregno, synonyms) values (1, 'Aspirin');
insert into compound_synonyms (molregno, synonyms) values (1, 'Acetylsalicylic acid');
insert into compound_synonyms (molregno, synonyms) values (2, 'Caffeine');
insert into target_dictionary (tid, target_type, protein_accession, pref_name, gene_names,
  organism, synonyms, keywords, ec_number)
  values (1, 'PROTEIN', 'P00519', 'Tyrosine-protein kinase ABL1', 'ABL1', 'Homo sapiens',
  'ABL', 'Kinase', '2.7.10.2');
insert into target_dictionary (tid, target_type, protein_accession, pref_name, organism)
  values (2, 'PROTEIN', 'P00520', 'Tyrosine-protein kinase ABL1', 'Mus musculus');
insert into target_class (tid, l2) values (1, 'Kinase');
insert into target_class (tid, l2) values (2, 'Kinase');
insert into docs (doc_id, pubmed_id, journal, volume, issue, first_page)
  values (100, 12345678, 'J Med Chem', '45', '1', '10');
insert into assays (assay_id, doc_id, assay_type, description)
  values (10, 100, 'B', 'Inhibition of ABL1');
insert into assays (assay_id, doc_id, assay_type, description)
  values (11, 100, 'F', 'Cell growth');
insert into relationship_type (relationship_type, relationship_desc)
  values ('D', 'Direct protein target assigned');
insert into assay2target (assay_id, tid, relationship_type, confidence_score) values (10, 1, 'D', 9);
insert into activities (activity_id, assay_id, doc_id, molregno, relation, published_value,
  published_units, published_activity_type, standard_flag) values (1000, 10, 100, 1, '=', 5, 'uM', 'IC50', 1);
insert into activities (activity_id, assay_id, doc_id, molregno, relation, published_value,
  published_units, published_activity_type, standard_flag) values (1001, 11, 100, 1, '>', 10, 'uM', 'GI50', 0);
insert into activities (activity_id, assay_id, doc_id, molregno, relation, published_value,
  published_units, published_activity_type, standard_flag) values (1002, 10, 100, 2, '=', 50, 'uM', 'IC50', 1);

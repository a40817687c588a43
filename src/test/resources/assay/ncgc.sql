-- Two NCGC assays for the Oracle stand-in (databases probedb and pubdb): assay -> protocol ->
-- channel, a concentration series per channel (M) and a few samples with their fits.
INSERT INTO assay_protocol VALUES (1, '12hLO-f1'), (2, 'tpo-v2');
INSERT INTO sample_layer (assay_name, assay_protocol_id, sample_data_type, data0, data1, data2, data3)
  VALUES ('12hLO', 1, 'ratio', 1e-8, 1e-7, 1e-6, 1e-5), ('tpo', 2, 'gdnorm3', 1e-8, 1e-7, 1e-6, 1e-5);
INSERT INTO sample_data (sample_data_id, sample_id, assay_name, assay_protocol_id, sample_data_type,
  ac50, curve_class, max_response, hill_coef, r2, inf_activity, zero_activity, mask_flags,
  data0, data1, data2, data3) VALUES
  (1, 'NCGC00000001-01', '12hLO', 1, 'ratio', 0.5, -1.1, -92, 1.2, 0.99, -90, 0, '0000', -2, -15, -70, -90),
  (2, 'NCGC00000002-01', '12hLO', 1, 'ratio', 30, -4, -5, null, null, -3, 0, '0000', 0, -1, -3, -5),
  (3, 'NCGC00000003-01', '12hLO', 1, 'ratio', 3, -2.1, -70, 1, 0.9, -75, 0, '0000', 0, -8, -40, -70),
  (4, 'NCGC00000001-01', 'tpo', 2, 'gdnorm3', 0.1, 1.1, 100, 1, 0.98, 100, 0, '0000', 5, 50, 95, 100),
  (5, 'NCGC00000002-01', 'tpo', 2, 'gdnorm3', null, null, 2, null, null, null, null, null, 0, 1, 2, 2);
INSERT INTO registry.ncgc_sample VALUES
  ('NCGC00000001-01', 'Oc1ccccc1', 'Sigma', 'phenol'),
  ('NCGC00000002-01', 'Nc1ccccc1', 'Sigma', 'aniline');

-- Two PubChem assays (AIDs 997 and 998 of the web fixture) for the Oracle stand-in (database
-- probedb): their compounds and the gzip of each data CSV, written as hex. The CSVs:
-- AID 997: 101,,5,2,80,,,,0.5,3 / 102,,6,1,0,,,,,3 / 103,,7,2,60,,,,4.2,2
-- AID 998: 101,,5,1,0,,,,,2 / 104,,8,2,90,,,,0.1,3
-- (SID,REGID,CID,OUTCOME,SCORE,URL,COMMENT,REVOKE, then TID 1 Potency uM and TID 2 Replicates)
INSERT INTO pc_compound_simple VALUES (5, 'Oc1ccccc1'), (6, 'Nc1ccccc1'), (7, 'Oc1ccc(cc1)-c1ccccc1'),
  (8, 'OC(=O)c1ccc2ccccc2c1');
INSERT INTO pc_bioassay_simple VALUES (997, 5), (997, 6), (997, 7), (998, 5), (998, 8);
INSERT INTO pc_bioassay_data VALUES
  (997, X'1f8b08000000000002036d8d410ec2201045f79ee5a7016aab5b9c4e9428d2c0d0d815f7bf85484c6c6267f5f3deccfc395fe8c6be243761fe667e4999acd81472242e91af1b499b6c49dce2642d210b05cfff2251883b38c7c70fa664d74f5da92f3c3f65c7445ec29da1610e5a696080c159a18eea06f4151a60acbeb1067ae054b7c6468e9da9a76ff457544bec000000'),
  (998, X'1f8b08000000000002036d8d410ac2301045f73dcb4792aaa0cb381d34689c329914bbcafd6f612382053babc77bf0672c17ba71aa390e18bfcc2fab43b090a5287155beae22ad3890c529da5ca51849e2ff90497443177dfc64ce616eefea3291f8691b4579923bc3a3efbcf3c0714187764d1c80137a9c3fc6ed3cf6dd1bdde78856d7000000');

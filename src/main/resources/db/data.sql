-- Sample rows of the knowledge base: a small medical vocabulary.
-- Concepts: imuid, taxonomy id (2 = excluded), google ranks.
insert into concept values
 ('1001',1,90,80),('1002',1,70,60),('1003',1,50,40),('1004',1,60,50),('1005',1,85,75),
 ('1006',1,80,70),('1007',1,40,30),('1008',1,65,55),('1009',1,45,35),('1010',1,55,45),
 ('1011',1,60,50),('1012',1,30,20),('1013',1,25,15),('1014',1,35,25),('1015',1,70,60),
 ('1016',1,30,20),('1017',1,40,30),('1018',1,20,10),('1019',1,30,20),('1020',1,50,40),
 ('1021',1,75,65),('1022',1,35,25),('1023',1,60,50),('1024',1,80,70),('1025',1,30,20),
 ('1026',1,50,40),('1028',1,70,60),('1029',1,60,50),('1030',1,40,30),('1031',1,50,40),('1032',1,30,20),
 ('1099',1,1,1);
insert into concept_retired values ('1099');

-- domains: 22 = the top diseases, 10 = excluded
insert into dent values ('1001',22),('1005',22),('1006',22),('1015',22),('1021',22),('1023',22),('1026',22);
insert into concept_rel_lookup values ('1026','1006');

insert into sty (sty_id, sty_name, source_code, sty_group, lng_id) values
 ('1','Disease or Syndrome','T047','diseases',1),
 ('2','Sign or Symptom','T184','symptoms',1),
 ('3','Therapeutic or Preventive Procedure','T061','procedures',1),
 ('4','Pharmacologic Substance','T121','drugs',1),
 ('5','Diagnostic Procedure','T060','procedures',1),
 ('6','Body Part, Organ, or Organ Component','T023','anatomy',1),
 ('7','Biomedical Occupation or Discipline','T091','specialty',1),
 ('8','Neoplastic Process','T191','diseases',1);
insert into concept_sty values
 ('1001','1'),('1002','2'),('1003','3'),('1004','4'),('1005','1'),('1006','1'),('1007','1'),
 ('1008','2'),('1009','2'),('1010','4'),('1011','4'),('1012','4'),('1013','3'),('1014','5'),
 ('1015','1'),('1016','4'),('1017','2'),('1018','5'),('1019','7'),('1020','1'),('1021','8'),
 ('1022','5'),('1023','1'),('1024','1'),('1025','6'),('1026','1'),('1028','1'),('1029','1'),('1030','1'),
 ('1031','2'),('1032','1');

-- names: display type 1 = consumer friendly name (CFN), 2 = medical name, 3 = k-value
insert into concept_display (display_id, concept_id, display, display_type_id) values
 (1,'1001','Diabetes',1),(2,'1001','Diabetes Mellitus',2),
 (3,'1002','Chest Pain',1),(4,'1003','Treatment',1),(5,'1004','Insulin',1),
 (6,'1005','High Blood Pressure',1),(7,'1005','Hypertension',2),
 (8,'1006','Heart Attack',1),(9,'1006','Myocardial Infarction',2),
 (10,'1007','Anemia',1),(11,'1008','Headache',1),(12,'1009','Fatigue',1),
 (13,'1010','Metformin',1),(14,'1011','Aspirin',1),(15,'1012','Lisinopril',1),
 (16,'1013','Coronary Artery Bypass Graft',1),(17,'1014','Electrocardiogram',1),
 (18,'1015','Asthma',1),(19,'1016','Albuterol',1),(20,'1017','Shortness of Breath',1),
 (21,'1017','Dyspnea',2),(22,'1018','Blood Pressure Measurement',1),(23,'1019','Cardiology',1),
 (24,'1020','Influenza',1),(25,'1021','Breast Cancer',1),(26,'1022','Mammography',1),
 (27,'1023','Obesity',1),(28,'1024','Common Cold',1),(29,'1025','Heart',1),
 (30,'1026','Heart Disease',1),(31,'1099','Retired Concept',1),(32,'1028','Stroke',1),(33,'1029','AIDS',1),
 (34,'1030','Crohn''s Disease',1),(35,'1031','Menopause',1),(36,'1032','Graves Disease',1);
insert into concept_term_language select display_id, 1 from concept_display;

insert into concept_synonyms (concept_id, str, lng_id, rank) values
 ('1001','diabetes',1,1),('1001','diabetes mellitus',1,2),('1001','sugar diabetes',1,3),
 ('1002','chest pain',1,1),('1002','pain in the chest',1,2),('1002','thoracic pain',1,3),
 ('1003','treatment',1,1),('1003','therapy',1,2),
 ('1004','insulin',1,1),
 ('1005','hypertension',1,1),('1005','high blood pressure',1,2),
 ('1006','heart attack',1,1),('1006','myocardial infarction',1,2),
 ('1007','anemia',1,1),
 ('1008','headache',1,1),('1008','cephalgia',1,2),
 ('1009','fatigue',1,1),('1009','tiredness',1,2),
 ('1010','metformin',1,1),('1010','glucophage',1,2),
 ('1011','aspirin',1,1),('1011','acetylsalicylic acid',1,2),
 ('1012','lisinopril',1,1),
 ('1013','coronary artery bypass graft',1,1),('1013','bypass surgery',1,2),
 ('1014','electrocardiogram',1,1),
 ('1015','asthma',1,1),
 ('1016','albuterol',1,1),('1016','salbutamol',1,2),
 ('1017','shortness of breath',1,1),('1017','dyspnea',1,2),
 ('1018','blood pressure measurement',1,1),
 ('1019','cardiology',1,1),
 ('1020','influenza',1,1),('1020','flu',1,2),
 ('1021','breast cancer',1,1),
 ('1022','mammography',1,1),('1022','mammogram',1,2),
 ('1023','obesity',1,1),
 ('1024','common cold',1,1),('1024','cold',1,2),
 ('1025','heart',1,1),
 ('1026','heart disease',1,1),('1026','cardiac disease',1,2),
 ('1028','stroke',1,1),('1029','acquired immunodeficiency syndrome',1,1),('1029','AIDS',1,2),
 ('1030','crohn''s disease',1,1),('1031','menopause',1,1),('1032','graves disease',1,1),
 ('1001','DM',1,4),('1006','MI',1,3),('1013','CABG',1,3),('1014','ECG',1,2),('1014','EKG',1,3),('1005','HTN',1,3);

-- relations: TED 4 rows are the ones the query engine loads; reverse ids are rela_id + 1000
insert into concept_rela values
 (1,'is parent of','has parent',4),(2,'is related to','is related to',4),
 (3,'has symptom','is symptom of',4),(4,'has diagnostic procedure','is diagnostic procedure of',4),
 (5,'has treatment procedure','is treatment procedure of',4),(6,'has drug','is drug for',4),
 (8,'has doctor specialty','is doctor specialty for',4),(14,'has local children','has local parent',4),
 (44,'global concept search','global concept search of',4);
insert into qpe_concept_rel (concept_id, rconcept_id, rela_id, rconcept_rank, concept_rank, auto_rconcept_rank_1, auto_licensed_rconcept_rank, bnr) values
 ('1001','1004',6,1,1,10,10,1),('1001','1010',6,2,1,8,8,1),('1001','1009',3,1,1,5,5,0),('1001','1003',5,1,1,3,3,0),
 ('1005','1012',6,1,1,9,9,1),('1005','1008',3,1,1,6,6,0),('1005','1018',4,1,1,4,4,0),
 ('1006','1002',3,1,1,10,10,1),('1006','1017',3,2,1,7,7,0),('1006','1013',5,1,1,6,6,0),
 ('1006','1011',6,1,1,8,8,1),('1006','1014',4,1,1,5,5,0),('1006','1019',8,1,1,4,4,0),
 ('1007','1009',3,1,1,5,5,0),('1015','1016',6,1,1,9,9,1),('1015','1017',3,1,1,8,8,0),
 ('1021','1022',4,1,1,7,7,0),('1023','1001',2,1,1,3,3,0),
 ('1026','1006',1,1,1,9,9,0),('1026','1005',1,2,1,8,8,0),('1026','1006',14,1,1,9,9,0),
 ('1026','1025',44,1,1,2,2,0);
-- k-values: 21 maps a concept to its k1 display, 25 links a k2 to its k1
insert into concept_rel values ('1001','1006',3),('1001','1005',3),('1006','1002',3),('1005','1008',3),
 ('1015','1017',3),('1040','1001',21),('1041','1006',21),('1042','1041',25);
insert into concept_display (display_id, concept_id, display, display_type_id) values
 (43,'1040','Chronic Conditions',3),(44,'1041','Heart Health',3),(45,'1042','Cardiovascular',3);
insert into concept_composite values ('1013','1025');
insert into concept_properties values ('1006',1,'acute myocardial infarction'),('1017',1,'dyspnea');
-- external codes: 1 = UMLS CUI, 6 = ICD-9-CM
insert into concept_external (concept_id, external_concept_id, map_quality, taxonomy_id) values
 ('1001','C0011849',1,1),('1002','C0008031',1,1),('1005','C0020538',1,1),('1006','C0027051',1,1),
 ('1007','C0002871',1,1),('1008','C0018681',1,1),('1015','C0004096',1,1),('1021','C0006142',1,1),
 ('1022','C0024671',1,1),('1023','C0028754',1,1),('1026','C0018799',1,1),('1017','C0013404',1,1),
 ('1001','250.00',1,6),('1005','401.9',1,6),('1006','410.90',1,6),('1007','285.9',1,6),
 ('1015','493.90',1,6),('1002','786.50',1,6),('1008','784.0',1,6),('1009','780.79',1,6),
 ('1017','786.05',1,6),('1021','174.9',1,6),('1023','278.00',1,6);
insert into concept_cdc_rank values ('1001',1),('1006',2),('1005',3);

-- keywords of homonyms: source 1 = positive (health sense), 2 = negative
insert into concept_keywords values
 ('1024','cold','fever',1,1),('1024','cold','cough',1,1),('1024','cold','weather',2,1),('1024','cold','winter',2,1);
insert into concept_qualifiers values ('chronic',0.8),('acute',0.7),('severe',0.6),('mild',0.2);

-- term types: 2 = acronym, 4 = homonym, 6 = abbreviation, 7 = not to index
insert into qpe_term_type (concept_id, str, t_id, common_acronym) values
 ('1001','DM',2,0),('1029','AIDS',2,0),('1006','MI',2,0),('1013','CABG',2,0),('1014','ECG',2,0),('1014','EKG',2,0),
 ('1005','HTN',6,0),('1017','SOB',6,0),('1024','cold',4,0),('1009','tired',7,0);
insert into qpe_stopwords (stopword, lng_id) values
 ('a',1),('an',1),('the',1),('in',1),('of',1),('for',1),('and',1),('with',1),('my',1),('is',1),('to',1),('what',1),
 ('le',5),('la',5),('les',5),('de',5),('des',5),('du',5),('et',5);
insert into qpe_stem_correction (term, stem_term) values ('abs','abs0'),('diabetes','diabet'),('news','news0');
insert into qpe_spelling_correction (term, correct_term) values ('diabetis','diabetes'),('astma','asthma'),('hart','heart');
insert into qpe_term_preservation (term, preserved_term, lng_id) values ('vitamin a','vitamina',1),('type 2','type2',1);
insert into zipcode_states values ('CA','California'),('NY','New York'),('TX','Texas'),('MA','Massachusetts');

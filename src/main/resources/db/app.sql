-- Tables of the query-log analyses, the ad-term tool, the term service and the doctor map,
-- with sample rows for the KB of data.sql.

-- Content stipulated to concepts, one table per content source (SAanalysis), and the content itself.
create table adam_stipulated (imuid varchar2(32) not null, content_id varchar2(64) not null);
create table ahfs_stipulated (imuid varchar2(32) not null, content_id varchar2(64) not null);
create table elsevier_stipulated (imuid varchar2(32) not null, content_id varchar2(64) not null);
create table gale_stipulated (imuid varchar2(32) not null, content_id varchar2(64) not null);
create table hgyt_stipulated (imuid varchar2(32) not null, content_id varchar2(64) not null);
create table hlc_stipulated (imuid varchar2(32) not null, content_id varchar2(64) not null);
create table multum_stipulated (imuid varchar2(32) not null, content_id varchar2(64) not null);
create table natstandard_stipulated (imuid varchar2(32) not null, content_id varchar2(64) not null);
create table staywell_stipulated (imuid varchar2(32) not null, content_id varchar2(64) not null);
create table external_content (content_id varchar2(64) primary key, source_name varchar2(32),
  title varchar2(400), content_url varchar2(400), summary varchar2(4000));
insert into external_content values
 ('adam-1001','ADAM','Diabetes &amp; blood sugar','/content/adam/1001',
  'Diabetes is a disease in which blood sugar levels are too high.
Insulin moves sugar into the cells.   Without it sugar builds up in the blood. Type 1 and type 2 are the main kinds.'),
 ('sw-1001','StayWell','Living with diabetes','/content/staywell/1001','Eat regular meals. Check your blood sugar.'),
 ('hlc-1002','HLC','Chest pain','/content/hlc/1002',null),
 ('multum-1004','Multum','Insulin','/content/multum/1004','Insulin lowers blood sugar.'),
 ('nbc-1006','NBC','Heart attack news','/content/nbc/1006','A news story.');
insert into adam_stipulated values ('1001','adam-1001');
insert into staywell_stipulated values ('1001','sw-1001');
insert into hlc_stipulated values ('1002','hlc-1002');
insert into multum_stipulated values ('1004','multum-1004');
insert into gale_stipulated values ('1006','nbc-1006');

-- Concepts having any stipulation (AdTermApp)
create table all_stipulated (imuid varchar2(32) not null);
insert into all_stipulated values ('1001'),('1002'),('1004'),('1005'),('1006'),('1026');

-- Semantic types allowed per API partner (TermService); a row without partner is the default.
create table partner (id varchar2(32) primary key, name varchar2(100));
create table api_allow_sty (sty_code varchar2(16) not null, partner_id varchar2(32), include char(1) default 'y');
insert into partner values ('5','drug information site');
insert into api_allow_sty values
 ('T047',null,'y'),('T184',null,'y'),('T061',null,'y'),('T121',null,'y'),('T191',null,'y'),
 ('T060',null,'y'),('T023',null,'n'),('T121','5','y'),('T047','5','y');

-- Doctors: specialties, providers (one row per address) and hospitals (DrNameMapBuilder, DrTaxon, DocPub)
create table ing_specialty (specialtyid int primary key, specialty varchar2(100));
create table ing_hospitalaffiliation (hospitalid int primary key, name varchar2(200));
create table ing_prvdr_denorm (providerid int not null, addressid int not null, lastname varchar2(100),
  firstname varchar2(100), middlename varchar2(100), city varchar2(100), state varchar2(2), zip int,
  specialtyid int, hospitalid int);
insert into ing_specialty values (101,'Cardiology'),(102,'Family Practice');
insert into ing_hospitalaffiliation values
 (1,'Back Bay General Hospital'),(2,'Hudson Medical Center'),(3,'Lakeshore Heart Institute'),(4,'Bayou Cardiac Center');
insert into ing_prvdr_denorm values
 (5001,1,'Carter','John','A','Boston','MA',2114,101,1),
 (5002,1,'Nguyen','Linda',null,'Boston','MA',2115,101,1),
 (5003,1,'Brooks','Robert','L','New York','NY',10029,101,2),
 (5003,2,'Brooks','Robert','L','New York','NY',10021,101,1),
 (5004,1,'Patel','Anita','R','Chicago','IL',60601,101,3),
 (5005,1,'Moore','David',null,'Houston','TX',77030,102,4),
 (5006,1,'Heart','Mary',null,'New York','NY',10016,102,2);
-- The provider specialty 101 maps to the specialty Cardiologist (1027, type T097, the type the
-- doctor map keeps) and to the discipline Cardiology (1019, T091) (external taxonomy 15).
insert into concept values ('1027',1,40,30);
insert into sty (sty_id, sty_name, source_code, sty_group, lng_id) values
 ('T097','Professional or Occupational Group','T097','specialty',1);
insert into concept_sty values ('1027','T097');
insert into concept_display (display_id, concept_id, display, display_type_id) values (1027,'1027','Cardiologist',1);
insert into concept_term_language values (1027,1);
insert into concept_synonyms (concept_id, str, lng_id, rank) values ('1027','cardiologist',1,1),('1027','heart specialist',1,2);
insert into concept_external (concept_id, external_concept_id, map_quality, taxonomy_id) values
 ('1027','101',1,15),('1019','101',1,15);

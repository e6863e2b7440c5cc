-- The knowledge base tables of the stand-in database (H2 in Oracle mode), as the code reads them.
create table concept (concept_id varchar2(32) primary key, t_id int default 1,
  google_article_count_rank number, google_adwords_rank number);
create table concept_retired (concept_id varchar2(32) not null);
create table dent (concept_id varchar2(32) not null, ud_id int not null);
create table concept_rel_lookup (concept_id varchar2(32) not null, rconcept_id varchar2(32) not null);
create table sty (sty_id varchar2(32) not null, sty_name varchar2(200), source_code varchar2(16),
  sty_group varchar2(100), lng_id int default 1);
create table concept_sty (concept_id varchar2(32) not null, sty_id varchar2(32) not null);
create table concept_display (display_id int primary key, concept_id varchar2(32) not null,
  display varchar2(400) not null, display_type_id int not null, rank int default 1,
  google_article_count_rank number);
create table concept_term_language (display_id int not null, lng_id int not null);
create table concept_synonyms (concept_id varchar2(32) not null, str varchar2(400) not null,
  lng_id int default 1, rank int default 1, google_article_count_rank number);
create table concept_rela (rela_id int primary key, rela_name varchar2(100), reverse_rela_name varchar2(100), ted int);
create table qpe_concept_rel (concept_id varchar2(32) not null, rconcept_id varchar2(32) not null,
  rela_id int not null, rconcept_rank int default 1, concept_rank int default 1,
  auto_rconcept_rank_1 number default 0, auto_licensed_rconcept_rank number default 0, bnr int default 0);
create table concept_rel (concept_id varchar2(32) not null, rconcept_id varchar2(32) not null, rela_id int not null);
create table concept_composite (concept_id varchar2(32) not null, element_id varchar2(32) not null);
create table concept_properties (concept_id varchar2(32) not null, ps_id int not null, cp_value varchar2(400));
create table concept_external (concept_id varchar2(32) not null, external_concept_id varchar2(64) not null,
  map_quality int default 1, taxonomy_id int not null);
create table concept_cdc_rank (concept_id varchar2(32) not null, rank int);
create table concept_keywords (concept_id varchar2(32) not null, str varchar2(400) not null,
  kw varchar2(400) not null, kw_source_id int not null, lng_id int default 1);
create table concept_qualifiers (q_value varchar2(100) not null, q_average number);
create table qpe_term_type (concept_id varchar2(32), str varchar2(400) not null, t_id int not null,
  common_acronym int default 0, created timestamp default sysdate);
create table qpe_stopwords (stopword varchar2(32) not null, lng_id int default 1, created timestamp default sysdate);
create table qpe_stem_correction (term varchar2(100) not null, stem_term varchar2(100) not null,
  created timestamp default sysdate);
create table qpe_spelling_correction (term varchar2(400) not null, correct_term varchar2(400) not null,
  created timestamp default sysdate);
create table qpe_term_preservation (term varchar2(400) not null, preserved_term varchar2(400) not null, lng_id int default 1);
create table qpe_update (type varchar(32) not null, act varchar(32) not null, change varchar2(400) not null,
  editor varchar(32) default 'qpe', status varchar(8) default 'new', created timestamp default sysdate);
create table qpe_update_syns (term varchar2(200) not null, imuid varchar2(32) not null, created timestamp default sysdate);
create table zipcode_states (code varchar2(2) not null, name varchar2(100) not null);
create table partner_taxo_concepts (partner_name varchar2(100), concept_id varchar2(32), cfn varchar2(400));
create table partner_taxo_relations (partner_name varchar2(100), concept_id varchar2(32), rel varchar2(32),
  rconcept_id varchar2(32), rel_weight number);
create table partner_taxo_synonyms (partner_name varchar2(100), concept_id varchar2(32), syn_str varchar2(400));

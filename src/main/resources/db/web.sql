-- Sample rows for the Solr service of the web application, on the KB of data.sql.
-- A local concept: Shortness of Breath (1017) also gets the local symptom type L002 and the local
-- parent Asthma (1015, relation 14, reverse 1014). On a unique full match the service adds the
-- parent and the parent's "has symptom" (3) concepts of rank 9 or more: here Fatigue (1009).
insert into sty (sty_id, sty_name, source_code, sty_group, lng_id) values ('L002','Local Symptom','L002','symptoms',1);
insert into concept_sty values ('1017','L002');
insert into qpe_concept_rel (concept_id, rconcept_id, rela_id, rconcept_rank, concept_rank, auto_rconcept_rank_1, auto_licensed_rconcept_rank, bnr) values
 ('1015','1017',14,1,1,8,8,0),('1015','1009',3,9,1,6,6,0);

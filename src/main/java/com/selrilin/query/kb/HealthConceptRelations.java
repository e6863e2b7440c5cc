/*
 * Builds, from a CTNode, a map from relation-id string to a list of HealthConceptRelation, each
 * wrapping a new HealthConcept made from the related node. The constructor fills either the ids in
 * CTRelation.BASIC_RELA_IDS or every id in CTRelation.RELA_NAME_MAP; ids the node lacks get no
 * entry. Queries take an int relation type and turn it into the string key. They return related
 * concepts either sorted by descending rank above a minimum, or through a caller-supplied filter,
 * comparator and post-processor. The named getters wrap these queries for fixed relation types.
 */
package com.selrilin.query.kb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections15.CollectionUtils;
import org.apache.commons.collections15.Predicate;
import org.apache.commons.collections15.Transformer;
import org.apache.log4j.Logger;

/**
 * Health concept relations extracted from a CTNode, keyed by relation id.
 */
public class HealthConceptRelations implements Serializable {
    /**
     * Logs under the ConceptTaxon category rather than this class's own.
     */
    private static final Logger LOGGER = Logger.getLogger(ConceptTaxon.class);
    static final long serialVersionUID = -1;

    protected Map<String, List<HealthConceptRelation>> relationMap;

    /**
     * The one-argument form fills the basic relation set only.
     */
    public HealthConceptRelations(CTNode node) {
        relationMap = new HashMap<String, List<HealthConceptRelation>>();
        setBasicRelationships(node);
    }

    public HealthConceptRelations(CTNode node, boolean all) {
        relationMap = new HashMap<String, List<HealthConceptRelation>>();

        if (all) {
            setAllRelationships(node);
        } else {
            setBasicRelationships(node);
        }
    }

    private void setBasicRelationships(CTNode node) {
        for (int rela : CTRelation.BASIC_RELA_IDS) {
            // Numeric ids are turned into strings because both the map and the CTNode lookups use
            // string keys.
            String rela_id = String.valueOf(rela);

            if (node.hasRelation(rela_id)) {
                List<HealthConceptRelation> rels = convertCTNodeRelationsToHealthConceptRelations(rela_id, node.getConceptRelations(rela_id));

                relationMap.put(rela_id, rels);
            }
        }
    }

    private void setAllRelationships(CTNode node) {
        for (String rela : CTRelation.RELA_NAME_MAP.keySet()) {
            if (node.hasRelation(rela)) {
                List<HealthConceptRelation> rels = convertCTNodeRelationsToHealthConceptRelations(rela, node.getConceptRelations(rela));

                relationMap.put(rela, rels);
            }
        }
    }

    public Map<String, List<HealthConceptRelation>> getRelationMap() {
        return relationMap;
    }

    /**
     * Returns the stored list itself when present, so sorting or editing it changes this object;
     * absent types give a new empty list.
     */
    public List<HealthConceptRelation> getConceptRelations(int rel_type) {
        String key = String.valueOf(rel_type);

        if (relationMap.containsKey(key)) {
            return relationMap.get(key);
        }

        return new ArrayList<HealthConceptRelation>();
    }

    public List<HealthConcept> getRelationConcepts(int rel_type) {
        // A minimum rank of 0 keeps every relation whose rank is not negative.
        return getRelationConcepts(rel_type, 0); // default rank filter has no effect if relations have no rank.
    }

    public List<HealthConcept> getRelationConcepts(int rel_type, int min_rank) {
        List<HealthConcept> list = new ArrayList<HealthConcept>();
        // Scores are keyed by concept, and concept equality is by id. So two relations to the same
        // id leave both list entries scored with the later relation's rank.
        final Map<HealthConcept, Integer> imuidScores = new HashMap<HealthConcept, Integer>();
        String key = String.valueOf(rel_type);

        if (relationMap.containsKey(key)) {
            List<HealthConceptRelation> relations = relationMap.get(key);
            for (HealthConceptRelation rel : relations) {
                if (rel.getRank() >= min_rank) {
                    list.add(rel.getRelatedConcept());

                    imuidScores.put(rel.getRelatedConcept(), new Integer(rel.getRank()));
                }
            }

            // need to sort by DECREASE order of relation rank value
            Collections.sort(list, new Comparator<HealthConcept>() {
                // For example, ranks 3, 7, 5 sort to 7, 5, 3. Collections.sort is stable, so equal
                // ranks keep their stored order.
                @Override
                public int compare(HealthConcept c1, HealthConcept c2) {
                    int score1 = imuidScores.get(c1);
                    int score2 = imuidScores.get(c2);

                    if (score1 == score2) {
                        return 0;
                    }

                    return score2 > score1 ? 1 : -1;
                }
            });

        }

        return list;
    }

    /**
     * Get relation concepts by applying the given filter, ordering and post processing.
     *
     * @param rel_type
     * @param filter
     * @param comparator
     * @param postProcessor
     * @return list of the related concepts.
     */
    public List<HealthConcept> getRelationConcepts(int rel_type, Predicate<HealthConceptRelation> filter, Comparator<HealthConceptRelation> comparator, Transformer<List<HealthConceptRelation>, List<HealthConceptRelation>> postProcessor) {

        List<HealthConcept> relatedConcepts = new ArrayList<HealthConcept>();

        String key = String.valueOf(rel_type);

        if (relationMap.containsKey(key)) {
            List<HealthConceptRelation> relations = relationMap.get(key);

            // Only the filter makes a copy. Without one, the stored list itself is sorted in place
            // and passed to the post-processor, so a comparator rewrites this object's stored
            // order.
            if (filter != null) {
                relations = new ArrayList<HealthConceptRelation>(CollectionUtils.select(relations, filter));
            }

            if (comparator != null) {
                Collections.sort(relations, comparator);
            }

            // The post-processor receives the filtered, sorted list, and its result alone decides
            // which concepts are returned and in what order.
            if (postProcessor != null) {
                relations = postProcessor.transform(relations);
            }

            for (HealthConceptRelation relation : relations) {
                relatedConcepts.add(relation.getRelatedConcept());
            }
        }

        return relatedConcepts;
    }

    /**
     * Merges the two automatic ranks into the rank of relations without a higher rank.
     */
    private void mergeRelRanks(List<HealthConceptRelation> relations) {
        // Both maxima start at 1, so the scaling below never divides by zero, and a list with no
        // larger auto rank scales against 1.
        int max_auto1 = 1;
        int max_auto2 = 1;

        for (HealthConceptRelation rel : relations) {
            if (rel.getRankAuto1() > max_auto1) {
                max_auto1 = rel.getRankAuto1();
            }

            if (rel.getRankAuto2() > max_auto2) {
                max_auto2 = rel.getRankAuto2();
            }
        }

        for (HealthConceptRelation rel : relations) {
            if (rel.getRank() <= 1) {
                // Each auto rank is scaled to a 0–10 range against its maximum and rounded, then
                // the two are averaged with integer division. For example, auto1 3 of max 6 gives
                // 5, and auto2 2 of max 2 gives 10, so the new rank is (5+10)/2 = 7.
                long auto1 = Math.round((rel.getRankAuto1() * 10.0) / max_auto1);
                long auto2 = Math.round((rel.getRankAuto2() * 10.0) / max_auto2);
                int new_rank = (int) (auto1 + auto2) / 2;
                rel.setRank(new_rank);
            }
        }
    }

    public List<HealthConcept> getParentConceptNodes() {
        return getRelationConcepts(1001);
    }

    public List<HealthConcept> getChildConceptNodes() {
        return getRelationConcepts(1);
    }

    public List<HealthConcept> getLocalChildConceptNodes() {
        return getRelationConcepts(14);
    }

    public List<HealthConcept> getRelatedConceptNodes() {
        return getRelationConcepts(2);
    }

    public List<HealthConcept> getToolConceptNodes() {
        return getRelationConcepts(15);
    }

    public List<HealthConcept> getNegativeConceptNodes() {
        return getRelationConcepts(22);
    }

    /**
     * A null list or null entries are skipped, giving an empty or shorter list rather than an
     * error.
     */
    public static List<HealthConcept> convertCTNodesToHealthConcepts(List<CTNode> nodes) {
        List<HealthConcept> cons = new ArrayList<HealthConcept>();

        if (nodes != null) {
            for (CTNode n : nodes) {
                if (n != null) {
                    HealthConcept hc = new HealthConcept(n);
                    cons.add(hc);
                }
            }
        }

        return cons;
    }

    private List<HealthConceptRelation> convertCTNodeRelationsToHealthConceptRelations(String rela, List<ConceptRelation> nodes) {
        List<HealthConceptRelation> hcrs = new ArrayList<HealthConceptRelation>();

        if (nodes != null) {
            for (ConceptRelation cr : nodes) {
                if (cr != null) {
                    CTNode node = cr.getRelatedConcept();
                    // A relation whose related node is missing is logged and dropped, so the rest
                    // of the conversion goes on.
                    if (node == null) {
                        LOGGER.warn(cr + "'s related concept (CTNode) is null.");
                        continue;
                    }

                    // Each related node becomes a fresh HealthConcept with no relations of its own
                    // attached.
                    HealthConcept hc = new HealthConcept(node);
                    HealthConceptRelation hcr = new HealthConceptRelation(rela, hc);
                    hcr.setRank(cr.getRank());
                    hcr.setRankAuto1(cr.getRankAuto1());
                    hcr.setRankAuto2(cr.getRankAuto2());
                    hcr.setBnr(cr.getBnr());
                    hcrs.add(hcr);
                }
            }

            // The stored list therefore runs opposite to the node's order, and getConceptRelations
            // returns it in that reversed order.
            Collections.reverse(hcrs); // Reverses the order of the elements in the specified list.
        }

        return hcrs;
    }

    /**
     * Writes each relation's toString followed by '; ', including after the last one; a null list
     * gives an empty string.
     */
    public static String conceptsToString(List<HealthConceptRelation> list) {
        StringBuffer sb = new StringBuffer();

        if (list != null) {
            for (HealthConceptRelation hcr : list) {
                sb.append(hcr.toString() + "; ");
            }
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        return toString("\n");
    }

    public String toString(String eol) {
        StringBuffer sb = new StringBuffer();

        List<String> rel_ids = new ArrayList<String>(relationMap.keySet());
        // Keys sort as strings, so for example "1001" comes before "14".
        Collections.sort(rel_ids);

        for (String rel_id : rel_ids) {
            String name = CTRelation.RELA_NAME_MAP.get(rel_id);
            List<HealthConceptRelation> rels = relationMap.get(rel_id);

            // Relation ids whose lists are empty are left out; eol ends each written line.
            if (rels.size() > 0) {
                sb.append(rel_id + "|" + name + ": " + conceptsToString(rels) + eol);
            }
        }

        return sb.toString();
    }
}

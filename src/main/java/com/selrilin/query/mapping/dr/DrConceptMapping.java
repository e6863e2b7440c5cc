package com.selrilin.query.mapping.dr;

import com.selrilin.query.kb.LocationAnalyzer;
import com.selrilin.query.mapping.QueryDecomposer;
import com.selrilin.util.Config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class DrConceptMapping {

	private static final Logger LOGGER = Logger.getLogger(DrConceptMapping.class);
	
	private DrNormalizer normalizer;
	
	private static boolean map_dr = true;
	private int name_dr_max = 10;
	private int specialty_dr_max = 10;
	
	public DrConceptMapping() {
		this.normalizer = new DrNormalizer();
		// map_dr is static, so building any instance resets the switch for all instances.
		map_dr = Config.getConfig("qe").getValueAsBoolean("dr_mapper", true);
		name_dr_max = Config.getConfig("qe").getValueAsInt("max_dr_return", 10);
		// The specialty limit always follows the configured name limit.
		this.specialty_dr_max = this.name_dr_max;
	} // end DrConceptMapping
	
	public DrMapper mapDoctorsByPattern(final String query) {
		DrMapper mapper = new DrMapper(query);
		// When mapping is off or no taxonomy is loaded, an empty mapper with only the raw query is
		// returned.
		if(map_dr && DrTaxon.getInstance() != null) {
			String norm = this.normalizer.normalizeDrName(query);
			mapper.setNormQuery(norm);
			
			DrPattern pattern = new DrPattern();
			mapper.setPattern(pattern);
			pattern.findDrPattern(query, norm);
			if(pattern.getDrName() != null) {
				String name = pattern.getDrName();
				Set<Integer> dr_ids = DrTaxon.getInstance().getDrIds(name);
				DrNode node;
				DrConcept con;
				for(Integer dr_id : dr_ids) {
					try {
						node = DrTaxon.getInstance().getDrNode(dr_id);
						if(node == null)
							continue;
						con = new DrConcept(node);
						LocationAnalyzer locAnalyzer = new LocationAnalyzer();
						String norm_city = locAnalyzer.normalizeString(con.getCity());
						String norm_state = locAnalyzer.normalizeString(con.getState());
						
						// Branches go from the most filters to the fewest, so each doctor is
						// tested against exactly one combination, and the city and state filters
						// compare against the normalized node values.
						if(pattern.getCity() != null && 	// city, state & specialty
								pattern.getState() != null &&
								pattern.getSpecialty() != null) {
							if(pattern.getCity().equals(norm_city) &&					
									pattern.getState().equals(norm_state) &&
									node.hasSpecialty(pattern.getSpecialtyImuid()))
								mapper.addConcept(con);
						} else if(pattern.getCity() != null && 	// both city & state
								pattern.getState() != null) {
							if(pattern.getCity().equals(norm_city) && 
									pattern.getState().equals(norm_state)) {
								mapper.addConcept(con);
							} // end if
						} else if(pattern.getCity() != null && 	// both city & specialty
								pattern.getSpecialty() != null) {
							if(pattern.getCity().equals(norm_city) &&
									node.hasSpecialty(pattern.getSpecialtyImuid()))
								mapper.addConcept(con);
						} else if(pattern.getCity() != null) {	// city
							if(pattern.getCity().equals(norm_city))
								mapper.addConcept(con);
						} else if(pattern.getState() != null &&		// both state & specialty
								pattern.getSpecialty() != null) {
							if(pattern.getState().equals(norm_state) &&
									node.hasSpecialty(pattern.getSpecialtyImuid()))
								mapper.addConcept(con);
						} else if(pattern.getState() != null) {	// state
							if(pattern.getState().equals(norm_state))
								mapper.addConcept(con);
						} else if(pattern.getSpecialty() != null) {		// specialty
							if(node.hasSpecialty(pattern.getSpecialtyImuid()))
								mapper.addConcept(con);
						} else {	// no city, state or specialty
							mapper.addConcept(con);
							// The name_dr_max cap is checked only in this branch, so filtered
							// matches by city, state or specialty can add any number of concepts.
							if(mapper.getConcepts().size() >= name_dr_max)
								return mapper;
						} // end if
					} catch (Exception e) {
						LOGGER.error(e, e);
					} // end try
				} // end for
			} else if(pattern.getSpecialty() != null &&		// both specialty & city
					pattern.getCity() != null) {
				// With no doctor name, only a specialty together with a city triggers a lookup,
				// capped at specialty_dr_max results.
				List<DrNode> nodes = DrTaxon.getInstance().getDoctorsBySpecialtyCity(pattern.getSpecialtyImuid(),
							pattern.getCity(), this.specialty_dr_max);
				for(DrNode node : nodes)
					mapper.addConcept(new DrConcept(node));
			} // end if
		} // end if
		
		return mapper;
	} // end mapDoctorsByPattern
	
	/**
	 * match subqueries of the query against the doctor taxonomy, longer ones first
	 * 
	 * @param query		input query
	 * @return				concepts about doctors
	 */
	public DrMapper mapDoctor(final String query) {
		DrMapper mapper = new DrMapper(query);
		if(map_dr && DrTaxon.getInstance() != null) {
			try {
				
				// normalizing so get rid of punctuation, lowercase
				String norm = this.normalizer.normalizeDrName(query);
				mapper.setNormQuery(norm);
		
				// split the normalized query into tokens
				String[] tokens = DrNormalizer.space_ptn.split(norm);
					
				// build the subqueries grouped by size
				QueryDecomposer decom = new QueryDecomposer();
				decom.setMaxDepth(4);
				decom.setMaxHop(1);
				List<String>[] subqueries = decom.composeSubqueriesBySize(tokens);
				// composeSubqueriesBySize may return null, in which case nothing is mapped and the
				// mapper comes back with only its queries set.
				if(subqueries != null) {
					DrTaxon taxon = DrTaxon.getInstance();
					this.mterms.clear();
					this.longer_terms.clear();
					
					// purposing starting from larger to smaller
					int size = subqueries.length;
					
					
					// Index 0 is never visited, so the walk runs from the longest subqueries down
					// to size 1, letting longer terms claim their tokens before shorter ones are
					// tried.
					for(int i = size - 1; i >= 1; i--) {
						List<String> ite = subqueries[i];
						for(String sub : ite) {
							// A term is mapped only if it is found in the taxonomy and no earlier
							// accepted term already holds all of its tokens.
							if(taxon.hasNode(sub) && addLongerMappedTerm(sub)) {
								List<DrNode> nodes = taxon.getNodes(sub);
								for(DrNode node : nodes) {
									mapper.addConcept(new DrConcept(node));
								} // end for
							} // end if
						} // end for
					} // end for
				} // end if
			} catch (Exception e) {
				LOGGER.error("failed: " + e, e);
			} // end try
		} // end if
		
		return mapper;
	} // end mapDoctor
	
    // terms accepted so far that are not covered by a longer accepted term
    private List<String> longer_terms = new LinkedList<String>();
    
    
    // terms that already handled or rejected by isSmallerTerm
    private Set<String> mterms = new HashSet<String>();
   
    /**
     * The state in mterms and longer_terms lives on this instance and is cleared at the start of
     * each mapDoctor call, so it only reflects terms of the current query.
     */
    private boolean addLongerMappedTerm(final String term) {
		if(!this.mterms.contains(term)) {
			this.mterms.add(term);
			if(!isSmallerTerm(this.longer_terms, term)) {
				this.longer_terms.add(term);
				return true;
			} // end if
		} // end if
		return false;
	} // end addLongerMappedTerm
	
   /**
    * True when every token of s appears in some term of l, ignoring order; for example "john
    * smith" is smaller than "dr john smith" but "john doe" is not.
    */
   private boolean isSmallerTerm(final List<String> l, final String s) {
		Set<String> q_tokens;
		String[] s_tokens;
		for(int i = 0; i < l.size(); i++) {
			String q = l.get(i);
			q_tokens = new HashSet<String>(Arrays.asList(q.split("\\s+")));
			s_tokens = s.split("\\s+");
			boolean contains = true;
			for(String st: s_tokens) {
				if(!q_tokens.contains(st)) {
					contains = false;
					break;
				} // end if
			} // end for
			if(contains)
				return true;
		} // end for
		
		return false;
	} // end isSmallerTerm
	
	
} // end DrConceptMapping

/*
 * Orders RankedHealthConcept objects by rank and breaks ties by getImuid string order. The no-arg
 * constructor sorts ascending, and false swaps the arguments, which also reverses ties. Ranks, and
 * ids on ties, must be non-null.
 */
package com.selrilin.query.kb;

import java.io.Serializable;
import java.util.Comparator;

public class RankedHealthConceptComparator implements Comparator<RankedHealthConcept>, Serializable {

	private boolean ascending;
	
	public RankedHealthConceptComparator() {
		this(true);
	}
	
	public RankedHealthConceptComparator(boolean asc) {
		ascending = asc;
	}

	public int compare(RankedHealthConcept o1, RankedHealthConcept o2) {
		if (ascending) {
			return comp(o1, o2);
		}
		else {
			return comp(o2, o1);
		}
	}

	private int comp(RankedHealthConcept o1, RankedHealthConcept o2) {
		int rankComp = o1.getRank().compareTo(o2.getRank());
		if (rankComp == 0) {
			return o1.getImuid().compareTo(o2.getImuid());
		}
		return rankComp;
	}
}

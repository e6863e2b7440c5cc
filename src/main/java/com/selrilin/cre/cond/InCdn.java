/*
 * Checks membership of a string in a fixed set, for datatype 2 only; when the value is itself a
 * set, it passes if any element is shared.
 */
package com.selrilin.cre.cond;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class InCdn extends Condition {
	
	protected Set<String> set;
	public InCdn(Set<String> v)
	{
		// Keeps the given set by reference.
		set = v;
	}
	
	public InCdn(List<String> v)
	{
		set = new HashSet<String>(v);
	}
	@Override
	public boolean isTrue(Object value) {
		try
		{
			if (this.datatype != 2)
				return false;
			// Lets set-valued patient fields, such as the lower-cased sets WebForm builds, match
			// on any overlap; lookup is case-sensitive and an empty set never matches.
			if (value instanceof Set<?>)
			{
				Set<String> test_set = (Set<String>)value;
				for(String test_elem : test_set)
				{
					if (set.contains(test_elem))
						return true;
				}
				return false;
			} else
				return set.contains((String)value);
		} catch(Exception e)
		{
			LOGGER.error(e,  e);
			return false;
		}
	}
}

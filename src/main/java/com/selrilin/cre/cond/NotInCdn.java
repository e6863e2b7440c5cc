/*
 * Passes a string that is absent from a fixed set, only when the datatype is 2.
 */
package com.selrilin.cre.cond;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotInCdn extends Condition {
	protected Set<String> set;
	public NotInCdn(Set<String> v)
	{
		set = v;
	}
	
	public NotInCdn(List<String> v)
	{
		set = new HashSet<String>(v);
	}
	
	@Override
	public boolean isTrue(Object value) {
		try
		{
			if (this.datatype != 2)
				return false;
			// A set-valued input fails the String cast and gives false; its elements are not
			// tested one by one.
			return set.contains((String)value) == false;
		} catch(Exception e)
		{
			LOGGER.error(e,  e);
			return false;
		}
	}
}

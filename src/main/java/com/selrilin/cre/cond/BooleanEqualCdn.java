/*
 * Matches a boolean value against a fixed expected boolean, only when the datatype is 3.
 */
package com.selrilin.cre.cond;

public class BooleanEqualCdn extends Condition {
	protected boolean valueLimit;
	public BooleanEqualCdn(boolean v)
	{
		valueLimit = v;
	}
	public BooleanEqualCdn(String v)
	{
		// Case is ignored: "true" or "yes" give true and any other text gives false; a null string
		// throws here.
		valueLimit = ("true".equals(v.toLowerCase()) || "yes".equals(v.toLowerCase()));
	}
	@Override
	public boolean isTrue(Object value) {
		try
		{
			if (this.datatype != 3)
				return false;
			boolean v = (boolean) value;
			return (v == valueLimit);
		} catch(Exception e)
		{
			LOGGER.error(e,  e);
			return false;
		}	
	}
}

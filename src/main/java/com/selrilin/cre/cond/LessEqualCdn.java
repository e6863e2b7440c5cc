/*
 * Passes numbers at or below the limit, so limit 5 accepts 5.0; a non-Double input fails the cast
 * and is logged as false.
 */
package com.selrilin.cre.cond;

public class LessEqualCdn extends Condition {
	protected double valueLimit;
	public LessEqualCdn(int v)
	{
		valueLimit = v;
	}
	public LessEqualCdn(double v)
	{
		valueLimit = v;
	}
	@Override
	public boolean isTrue(Object value) {
		try
		{
			if (this.datatype != 1)
				return false;
			double v = (double) value;
			return (v <= valueLimit);
		} catch(Exception e)
		{
			LOGGER.error(e,  e);
			return false;
		}	
	}
}

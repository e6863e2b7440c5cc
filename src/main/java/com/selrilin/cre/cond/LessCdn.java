/*
 * Passes numbers strictly below the limit, so limit 5 rejects 5.0 and accepts 4.9; the input must
 * be a boxed Double.
 */
package com.selrilin.cre.cond;

public class LessCdn extends Condition {
	protected double valueLimit;
	public LessCdn(int v)
	{
		valueLimit = v;
	}
	public LessCdn(double v)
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
			return (v < valueLimit);
		} catch(Exception e)
		{
			LOGGER.error(e,  e);
			return false;
		}
	}
}

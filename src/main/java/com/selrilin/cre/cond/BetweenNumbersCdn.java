/*
 * Passes a number inside a closed range with both ends included, so min 1 and max 5 accept 1.0 and
 * 5.0.
 */
package com.selrilin.cre.cond;

public class BetweenNumbersCdn extends Condition {
	protected double minValue;
	protected double maxValue;
	public BetweenNumbersCdn(int min, int max)
	{
		minValue = min;
		maxValue = max;
	}
	
	public BetweenNumbersCdn(double min, double max)
	{
		minValue = min;
		maxValue = max;
	}
	
	@Override
	public boolean isTrue(Object value) {
		try
		{
			if (this.datatype != 1)
				return false;
			// The value must be a boxed Double: an Integer or null throws, is logged, and gives
			// false.
			double v = (double) value;
			return (v >= minValue && v <= maxValue);
		} catch(Exception e)
		{
			LOGGER.error(e,  e);
			return false;
		}
	}
}

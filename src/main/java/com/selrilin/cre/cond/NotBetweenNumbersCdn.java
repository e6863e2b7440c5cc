/*
 * Passes numbers strictly outside a closed range, so min 1 and max 5 accept 0.9 and 5.1 but reject
 * 1.0 and 5.0; other datatypes give false.
 */
package com.selrilin.cre.cond;

public class NotBetweenNumbersCdn  extends Condition {
	protected double minValue;
	protected double maxValue;
	public NotBetweenNumbersCdn(int min, int max)
	{
		minValue = min;
		maxValue = max;
	}
	
	public NotBetweenNumbersCdn(double min, double max)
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
			double v = (double) value;
			return (v > maxValue || v < minValue);
		} catch(Exception e)
		{
			LOGGER.error(e,  e);
			return false;
		}
	}
}

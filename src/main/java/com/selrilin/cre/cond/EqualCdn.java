/*
 * Compares a value with a fixed number or string: datatype 2 compares strings ignoring case, and
 * datatype 1 uses Double.equals.
 */
package com.selrilin.cre.cond;

public class EqualCdn extends Condition {
	protected Object valueLimit;
	public EqualCdn(int v)
	{
		// Ints are boxed as Double so they equal Double inputs; an Integer input fails the cast
		// and returns false.
		valueLimit = new Double(v);
	}
	public EqualCdn(double v)
	{
		valueLimit = new Double(v);
	}
	public EqualCdn(String v)
	{
		valueLimit = (Object)v;
	}
	@Override
	public boolean isTrue(Object value) {
		try
		{
			if (this.datatype == 2)
				return ((String)value).equalsIgnoreCase((String)valueLimit);
			if (this.datatype != 1)
				return false;
			return ((Double)value).equals((Double)valueLimit);
		} catch(Exception e)
		{
			LOGGER.error(e,  e);
			return false;
		}
	}
}

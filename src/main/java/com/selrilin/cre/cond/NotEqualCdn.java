/*
 * The inverse of equality: strings are compared ignoring case under datatype 2, and numbers with
 * Double.equals under datatype 1.
 */
package com.selrilin.cre.cond;

public class NotEqualCdn  extends Condition {
	protected Object valueLimit;
	public NotEqualCdn(int v)
	{
		valueLimit = new Double(v);
	}
	public NotEqualCdn(double v)
	{
		valueLimit = new Double(v);
	}
	public NotEqualCdn(String v)
	{
		valueLimit = (Object)v;
	}
	@Override
	public boolean isTrue(Object value) {
		try
		{
			if (this.datatype == 2)
				return !((String)value).equalsIgnoreCase((String)valueLimit);
			// Any other datatype, and any failed cast, gives false, so a type mismatch never
			// counts as not equal.
			if (this.datatype != 1)
				return false;
			return !((Double)value).equals((Double)valueLimit);
		} catch(Exception e)
		{
			LOGGER.error(e,  e);
			return false;
		}
	}
}

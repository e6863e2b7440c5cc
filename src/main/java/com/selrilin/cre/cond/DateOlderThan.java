/*
 * Checks whether a date lies further in the past than a fixed age; the age is kept in milliseconds
 * and built from a count and a time unit.
 */
package com.selrilin.cre.cond;

import java.util.Calendar;
import java.util.Date;

public class DateOlderThan extends Condition {
	protected long valueLimit;/*age limit in milliseconds*/
	/**
	 * A month counts as 30 days, so 2 months gives 2*30*86,400,000 = 5,184,000,000 ms; an unknown
	 * label leaves the limit at 0.
	 */
	public DateOlderThan(int v, String unit_label)
	{
		String unit = unit_label.toLowerCase();
		if ("month".equals(unit)) 
			valueLimit = v * 30 * (24 * 3600 * 1000L);
		else if ("day".equals(unit)) 
			valueLimit = v * (24 * 3600 * 1000L);
		else if ("hour".equals(unit)) 
			valueLimit = v * (3600 * 1000L);
		else if ("min".equals(unit)) 
			valueLimit = v * (60 * 1000L);
	}
	
	// unit: 2 = month, 3 = day, 4 = hour, 5 = minute
	public DateOlderThan(int v, int unit)
	{
		// Uses the same scale as the label constructor; other unit numbers leave the limit at 0,
		// so any past date passes.
		if (unit == 2) 
			valueLimit = v * 30 * (24 * 3600 * 1000L);
		else if (unit == 3) 
			valueLimit = v * (24 * 3600 * 1000L);
		else if (unit == 4) 
			valueLimit = v * (3600 * 1000L);
		else if (unit == 5) 
			valueLimit = v * (60 * 1000L);
	}
	
	@Override
	public boolean isTrue(Object date) {
		try
		{
			if (this.datatype != 4)
				return false;
			Date value = (Date) date;
			Calendar test_time = Calendar.getInstance();
			test_time.setTime(value);
			// The test is strict, so a date exactly at the limit fails; a future date has a
			// negative age and also fails.
			return (System.currentTimeMillis()  - test_time.getTimeInMillis() > valueLimit);
		} catch(Exception e)
		{
			LOGGER.error(e,  e);
			return false;
		}
	}
}

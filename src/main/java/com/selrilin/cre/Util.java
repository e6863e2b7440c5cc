/*
 * Shares one static SimpleDateFormat for year/month/day text, which WebForm uses to parse dates.
 */
package com.selrilin.cre;

import java.text.SimpleDateFormat;

public class Util {
	public static SimpleDateFormat sdf_dmy = new SimpleDateFormat("yyyy/MM/dd");
}

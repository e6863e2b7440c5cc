package com.selrilin.util.db;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** The code's own SQL on the stand-in database that DBConnectionManager builds. */
public class DBConnectionManagerTest {

	@Test
	public void runsTheExcludedConceptsQueryOfConceptTaxon() throws Exception {
		Connection conn = DBConnectionManager.getConnection();
		PreparedStatement ps = conn.prepareStatement("select concept_id from concept_retired "
				+ " union select concept_id from dent where ud_id = 10 "
				+ " union select concept_id from concept where t_id = 2");
		ResultSet rs = ps.executeQuery();
		Set<String> ids = new HashSet<String>();
		while (rs.next()) {
			ids.add(rs.getString(1));
		}
		JDBCUtil.close(rs, ps, conn);
		assertEquals(1, ids.size());
		assertEquals("1099", ids.iterator().next());
	}
}

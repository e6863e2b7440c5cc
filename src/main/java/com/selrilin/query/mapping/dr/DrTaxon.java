/*
 * Holds the in-memory doctor taxonomy as a singleton: init builds it once, and getInstance returns
 * it, or null before init. When the qe config enables doctor loading, construction first loads the
 * mapping from ingenix specialty ids to specialty concepts. It then fills drMap from
 * DrNameMapBuilder, or from the ing_prvdr_denorm table if the builder yields nothing, and attaches
 * specialty concept sets to each doctor. Finally the builder fills the name, ambiguous-name and
 * specialty-city indexes, which the lookup methods only read.
 */
package com.selrilin.query.mapping.dr;

import com.selrilin.query.Utils;
import com.selrilin.util.Config;
import com.selrilin.util.db.JDBCUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class DrTaxon {
	private static final Logger LOGGER = Logger.getLogger(DrTaxon.class);

	/**
	 * Upper bound on doctors read from the database table, overridable through tx_doctor_max.
	 */
	private int max = Integer.MAX_VALUE;
	/**
	 * Passed to setFetchSize on each result set, overridable through statement_cache_size.
	 */
	private int cache_size = 10000;

	private boolean loadDr = false;

	/**
	 * drMap is keyed by provider id. nameMap maps a normalized name to the ids sharing it.
	 * hlspCityMap is keyed by DrNameMapBuilder.toSpecialtyCityKey.
	 */
	Map<Integer, DrNode> drMap = new HashMap<Integer, DrNode>();
	Map<String, Set<Integer>> nameMap = new HashMap<String, Set<Integer>>();
	Set<String> ambiNames = new HashSet<String>();
	Map<String, Set<Integer>> hlspCityMap = new HashMap<String, Set<Integer>>();

	/**
	 * Both are keyed by ingenix specialty id: the first holds concepts with source code T097, the
	 * second those with T090 or T091.
	 */
	Map<Integer, Set<Integer>> inxHlSpecialtiesMap = new HashMap<Integer, Set<Integer>>();
	Map<Integer, Set<Integer>> inxHlXSpecialtiesMap = new HashMap<Integer, Set<Integer>>();

	// singleton
	private static DrTaxon _instance = null;
	private static boolean initInProgress = false;

	/**
	 * With tx_load_doctors false nothing is loaded and every map stays empty, so hasNode is false
	 * for any name. database_cf names the config holding database settings, and the value qe
	 * reuses the config already loaded.
	 */
	private DrTaxon() {
		Config config = Config.getConfig("qe");

		loadDr = config.getValueAsBoolean("tx_load_doctors", false);
		if (loadDr) {
			max = config.getValueAsInt("tx_doctor_max", max);
			cache_size = config.getValueAsInt("statement_cache_size", cache_size);

			String dbcf = config.getValue("database_cf");
			if ("qe".equals(dbcf)) {
				buildTaxon(config);
			} else {
				buildTaxon(Config.getConfig(dbcf));
			}
		}
	}

	/**
	 * Builds the instance only when none exists and no construction is under way. After the first
	 * success, later calls do nothing.
	 */
	public static void init() {
		if (_instance == null && !initInProgress) {
			initInProgress = true;
			_instance = new DrTaxon();
			initInProgress = false;
		}
	}

	public static DrTaxon getInstance() {
		return _instance;
	}

	public boolean hasNode(String norm_name) {
		return nameMap.containsKey(norm_name);
	}

	public boolean isAmbiguousName(String norm_name) {
		return ambiNames.contains(norm_name);
	}

	/**
	 * Returns null, not an empty set, for an unknown name.
	 */
	public Set<Integer> getDrIds(String norm_name) {
		return nameMap.get(norm_name);
	}

	public DrNode getDrNode(Integer id) {
		return drMap.get(id);
	}

	/**
	 * Ids with no node in drMap are skipped, and an unknown name gives an empty list.
	 */
	public List<DrNode> getNodes(String norm_name) {
		List<DrNode> nodes = new ArrayList<DrNode>();
		Set<Integer> ids = nameMap.get(norm_name);
		if (ids != null) {
			for (Integer id : ids) {
				if (drMap.containsKey(id)) {
					nodes.add(drMap.get(id));
				}
			}
		}
		return nodes;
	}

	public Set<Integer> getDrIdsBySpecialtyCity(int sp_id, String norm_city) {
		String key = DrNameMapBuilder.toSpecialtyCityKey(sp_id, norm_city);
		return hlspCityMap.get(key);
	}

	public List<DrNode> getDoctorsBySpecialtyCity(int sp_id, String norm_city) {
		return getDoctorsBySpecialtyCity(sp_id, norm_city, Integer.MAX_VALUE);
	}

	/**
	 * Stops once the list holds max nodes. Ids without a node are skipped and do not count toward
	 * max.
	 */
	public List<DrNode> getDoctorsBySpecialtyCity(int sp_id, String norm_city, int max) {
		List<DrNode> list = new ArrayList<DrNode>();
		Set<Integer> dr_ids = getDrIdsBySpecialtyCity(sp_id, norm_city);
		if (dr_ids != null) {
			for (Integer dr_id : dr_ids) {
				DrNode dr = drMap.get(dr_id);
				if (dr != null) {
					list.add(dr);
				}
				if (list.size() == max)
					break;
			}
		}
		return list;
	}

	private void buildTaxon(Config cf) {
		LOGGER.info("building doctor concept networks...");
		long time0 = System.currentTimeMillis();
		long mem0 = Runtime.getRuntime().freeMemory();

		// Runs first because both doctor sources read the specialty maps it fills.
		loadSpecialtyMapping(cf);

		// load data;
		DrNameMapBuilder builder = new DrNameMapBuilder();
		builder.loadDrMap(drMap);
		// The database table is read only when the builder supplied no doctors.
		if (drMap.size() == 0) { // nothing from the builder; load from ing_prvdr_denorm
			loadIngDoctorsFromDB(cf); // add ing doctors
		}
		// for dr node;
		for (Integer id : drMap.keySet()) {
			DrNode doctor = drMap.get(id);
			int sid = doctor.getIngSpecialtyId();
			if (inxHlSpecialtiesMap.containsKey(sid)) {
				doctor.setSpecialties(inxHlSpecialtiesMap.get(sid));
			}
			if (inxHlXSpecialtiesMap.containsKey(sid)) {
				doctor.setSpecialtiesExtended(inxHlXSpecialtiesMap.get(sid));
			}
		}
		// done building;
		builder.loadNameMap(nameMap);
		builder.loadAmbiguousName(ambiNames);
		builder.loadSpecialtyCityMap(hlspCityMap);

		long time = System.currentTimeMillis() - time0;
		long mem = Runtime.getRuntime().freeMemory() - mem0;
		LOGGER.info("completed doctor taxon: time=" + (time / 1000) + "s" + " mem=" + (mem / 1000) + "k");
	}

	// ingenix specialty id -> hl specialty concept ids
	private void loadSpecialtyMapping(Config cf) {
		Connection dbConn = Utils.getDB(cf);
		PreparedStatement ps = null;
		ResultSet rs = null;

		try {
			long time0 = System.currentTimeMillis();
			long mem0 = Runtime.getRuntime().freeMemory();

			// Each row links a concept to an ingenix specialtyid through concept_external, limited
			// to the three listed source codes.
			String sp_sql = "select cd.concept_id, cd.display, s.source_code, s.sty_group, ce.external_concept_id specialtyid "
				+ "from concept_external ce, concept_display cd, ing_specialty i_s, concept_sty cs, sty s "
				+ "where ce.taxonomy_id = 15 and ce.concept_id = cd.concept_id and cd.display_type_id = 1  "
				+ " and ce.external_concept_id = i_s.specialtyid "
				+ "and ce.concept_id = cs.concept_id and cs.sty_id = s.sty_id  "
				+ " and s.source_code in ( 'T097', 'T090', 'T091' )";
			LOGGER.debug("loading specialty mapping: " + sp_sql);
			ps = dbConn.prepareStatement(sp_sql);
			rs = ps.executeQuery();
			rs.setFetchSize(cache_size);
			// count counts rows, not distinct specialty ids, while the logged ingenix figure
			// covers only the T097 map.
			int count = 0;
			while (rs.next()) {
				int sp_id = rs.getInt("specialtyid");
				int concept_id = rs.getInt("concept_id");
				String source_code = rs.getString("source_code");

				if ("T097".equals(source_code)) { // Hlspecialties
					Set<Integer> con_ids = inxHlSpecialtiesMap.get(sp_id);
					if (con_ids == null) {
						con_ids = new HashSet<Integer>();
						inxHlSpecialtiesMap.put(sp_id, con_ids);
					}
					con_ids.add(concept_id);
				} else {
					// not Hlspecialties (T090, T091)
					Set<Integer> con_ids = inxHlXSpecialtiesMap.get(sp_id);
					if (con_ids == null) {
						con_ids = new HashSet<Integer>();
						inxHlXSpecialtiesMap.put(sp_id, con_ids);
					}
					con_ids.add(concept_id);
				}
				++count;
			}
			rs.close();
			ps.close();

			long time = System.currentTimeMillis() - time0;
			long mem = Runtime.getRuntime().freeMemory() - mem0;
			LOGGER.info("ingenix specialty=" + inxHlSpecialtiesMap.size() + ", hl specialty=" + count + " time="
				+ (time / 1000) + "s" + " mem=" + (mem / 1000) + "k");
		} catch (Exception e) {
			// A failure leaves the maps partly filled, and construction goes on to load doctors.
			LOGGER.error("error in loading ; " + e, e);
		} finally {
			JDBCUtil.close(dbConn);
			JDBCUtil.close(ps);
			JDBCUtil.close(rs);
		}
	}

	private void loadIngDoctorsFromDB(Config cf) {
		Connection dbConn = Utils.getDB(cf);
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			long time0 = System.currentTimeMillis();
			long mem0 = Runtime.getRuntime().freeMemory();

			String sql = "select providerid, addressid, lastname, firstname, middlename, city, state, zip, specialtyid "
				+ "from ing_prvdr_denorm";
			LOGGER.info("loading doctors: " + sql);

			ps = dbConn.prepareStatement(sql);
			rs = ps.executeQuery();
			rs.setFetchSize(cache_size);

			int count = 0;
			while (rs.next()) {
				int id = rs.getInt("providerid");
				// A repeated provider id keeps its first row, and later rows for that id are
				// skipped.
				if (drMap.containsKey(id))
					continue; // just in case not truly unique id
				DrNode doctor = new DrNode(id);
				doctor.setLastName(rs.getString("lastname"));
				doctor.setFirstName(rs.getString("firstname"));
				doctor.setMiddleName(rs.getString("middlename"));
				doctor.setCity(rs.getString("city"));
				doctor.setState(rs.getString("state"));
				doctor.setZip(rs.getInt("zip"));

				int sid = rs.getInt("specialtyid");

				if (inxHlSpecialtiesMap.containsKey(sid)) {
					doctor.setSpecialties(inxHlSpecialtiesMap.get(sid));
				}

				if (inxHlXSpecialtiesMap.containsKey(sid)) {
					doctor.setSpecialtiesExtended(inxHlXSpecialtiesMap.get(sid));
				}

				// add doctor node to map
				drMap.put(id, doctor);
				++count;
				// Stops after max doctors are stored, before the progress check. With the default
				// Integer.MAX_VALUE there is in practice no cap.
				if (count == max)
					break;

				// Progress is logged once every 100000 stored doctors.
				if ((count % 100000) == 0) {
					long time = System.currentTimeMillis() - time0;
					long mem = Runtime.getRuntime().freeMemory() - mem0;
					LOGGER.info("  count=" + count + " time=" + (time / 1000) + "s" + " mem=" + (mem / 1000) + "k");
				}
			}
			rs.close();
			ps.close();

			long time = System.currentTimeMillis() - time0;
			long mem = Runtime.getRuntime().freeMemory() - mem0;
			LOGGER.info("doctor concepts: " + drMap.size() + " time=" + (time / 1000) + "s" + " mem=" + (mem / 1000) + "k");
		} catch (Exception e) {
			// A failure keeps the doctors already stored in drMap, and the rest of buildTaxon
			// still runs.
			LOGGER.error("error in loading ingenix doctors: " + e, e);
		} finally {
			JDBCUtil.close(dbConn);
			JDBCUtil.close(ps);
			JDBCUtil.close(rs);
		}
	}
}

/*
 * Routes HTTP requests for a query-mapping web tool. doPost picks an action from the servlet path
 * and from which submit parameter is present. Each action fills a request-scoped bean (QueryBean,
 * TextBean, ConBean, WsdBean, CreBean) using the shared QueryService, the rule engine or the
 * sense-disambiguation service, then forwards to a JSP that renders that bean. The link and page
 * methods forward a bean with no analysis result so the form is shown. The do methods run the
 * analysis first. The only state kept across requests is the last query text, which
 * doQueryAnalysis stores in the HTTP session.
 */
package com.selrilin.query.remote.client;

import com.selrilin.cre.Guideline;
import com.selrilin.cre.Recommendation;
import com.selrilin.cre.RuleEngine;
import com.selrilin.cre.input.Patient;
import com.selrilin.cre.input.WebForm;
import com.selrilin.query.HealthConceptMapper;
import com.selrilin.query.MappedHealthConcept;
import com.selrilin.query.QueryEngine;
import com.selrilin.query.QueryService;
import com.selrilin.query.Utils;
import com.selrilin.query.app.ClaimAnalysis;
import com.selrilin.query.app.ConAnalysis;
import com.selrilin.query.kb.HealthConcept;
import com.selrilin.query.mapping.TextTermConcepts;
import com.selrilin.query.textmining.CatScore;
import com.selrilin.query.textmining.ContextTermSense;
import com.selrilin.query.textmining.WsdService;
import com.selrilin.util.Config;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class QueryServiceServlet extends HttpServlet {

	static final long serialVersionUID = -1L;

	private static final Logger LOGGER = Logger.getLogger(QueryServiceServlet.class);

	public QueryServiceServlet() {
		super();
	}

	/**
	 * GET is handled exactly like POST, so every action below can also be triggered by a plain
	 * link with query-string parameters.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doPost(request, response);
	}

	/**
	 * Within each path the checks run top to bottom and the first present parameter wins, so a
	 * request carrying both AnalyzeQuery and AnalyzeQueryIndexing is treated as searching. A path
	 * matching none of the branches leads to no forward at all.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Set before any getParameter call, because the container decodes the request body with
		// the encoding in effect when parameters are first read.
		request.setCharacterEncoding("utf-8");
		try {
			String path = request.getServletPath();
			if ("/query".equals(path)) {
				String qa = request.getParameter("AnalyzeQuery");
				String qai = request.getParameter("AnalyzeQueryIndexing");
				String qaix = request.getParameter("AnalyzeQueryIndexingExactly");
				String app = request.getParameter("app");

				// The numeric app parameter is an alternative to the button parameters for
				// choosing the mode, e.g. app=2 with no button selects INDEXING and app=4 selects
				// INDEXING_EXACTLY.
				if (qa != null || "1".equals(app)) {
					doQueryAnalysis(request, response, QueryBean.SEARCHING);
				} else if (qai != null || "2".equals(app)) {
					doQueryAnalysis(request, response, QueryBean.INDEXING);
				} else if (qaix != null || "4".equals(app)) {
					doQueryAnalysis(request, response, QueryBean.INDEXING_EXACTLY);
				} else {
					linkQueryAnalysis(request, response);
				}
			} else if ("/querylist".equals(path)) {
				String qla = request.getParameter("AnalyzeQueryList");
				String qlai = request.getParameter("AnalyzeQueryListIndexing");
				String qlc = request.getParameter("AnalyzeClaim");
				String qf = request.getParameter("AnalyzeQueryFile");
				String test_file = request.getParameter("f");
				if (qla != null) {
					doQueryListAnalysis(request, response, QueryBean.SEARCHING);
				} else if (qlai != null) {
					doQueryListAnalysis(request, response, QueryBean.INDEXING);
				} else if (qlc != null) {
					doClaimAnalysis(request, response);
				} else if (test_file != null) {
					doTestQueryFileAnalysis(request, response, test_file);
				} else if (qf != null) {
					doUserQueryFileAnalysis(request, response);
				} else {
					linkQueryListAnalysis(request, response);
				}
			} else if ("/text".equals(path)) {
				String tai = request.getParameter("AnalyzeTextForIndexing");
				String taiall = request.getParameter("AnalyzeTextForIndexingAll");
				String stal = request.getParameter("AnalyzeShortTextForLinking");
				String tal = request.getParameter("AnalyzeTextForLinking");
				String talall = request.getParameter("AnalyzeTextForLinkingAll");
				String ct = request.getParameter("CategorizeText");
				if (tai != null) {
					doTextAnalysis(request, response, 2, false);
				} else if (taiall != null) {
					doTextAnalysis(request, response, 2, true);
				} else if (stal != null) {
					doTextAnalysis(request, response, 3, false);
				} else if (tal != null) {
					doTextAnalysis(request, response, 1, false);
				} else if (talall != null) {
					doTextAnalysis(request, response, 1, true);
				} else if (ct != null) {
					doTextCategorization(request, response);
				} else {
					linkTextAnalysis(request, response);
				}
			} else if ("/concept".equals(path)) {
				String imuid = request.getParameter("imuid");
				// A blank or whitespace-only imuid falls back to the empty concept form instead of
				// a lookup.
				if (imuid != null && imuid.trim().length() > 0) {
					doConcept(request, response, imuid);
				} else {
					linkConcept(request, response);
				}
			} else if ("/xcode".equals(path)) {
				String code = request.getParameter("getCodeConcept");
				if (code != null) {
					doCodeConcept(request, response);
				} else {
					xcodePage(request, response);
				}
			} else if ("/cre".equals(path)) {
				String act = request.getParameter("act");
				// act must be exactly "search"; any other value, or none, just shows the form.
				if (act != null && act.equals("search")) {
					searchCre(request, response);
				} else {
					linkCre(request, response);
				}
			} else if ("/wsd".equals(path)) {
				String wsd = request.getParameter("AnalyzeSense");
				if (wsd != null) {
					doWSD(request, response);
				} else {
					linkWSD(request, response);
				}
			} else if ("/status".equals(path)) {
				showStatus(request, response);
			}
		} catch (Exception e) {
			// Exceptions from any action, such as a NumberFormatException from a non-numeric
			// lngid, are only logged here and not rethrown, so the container sees a normal return.
			LOGGER.error(e, e);
		}
	}

	public void linkQueryAnalysis(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {

		// A new bean with no mapper renders the empty query form.
		QueryBean bean = new QueryBean();

		request.setAttribute(QueryBean.BEAN_NAME, bean);
		request.getRequestDispatcher("queryAnalysis.jsp").forward(request, response);
	}

	public void doQueryAnalysis(HttpServletRequest request, HttpServletResponse response, int app) throws IOException,
			ServletException {

		QueryBean bean = new QueryBean();
		bean.setApp(app);

		// Language id defaults to 1 when lngid is absent; a non-numeric value throws before any
		// mapping is done.
		int lng_id = 1;
		String lng = request.getParameter("lngid");
		if (lng != null) {
			lng_id = Integer.parseInt(lng);
		}
		bean.setLngId(lng_id);

		String query = request.getParameter("query");
		// With no query parameter, the query last stored in this session is reused, so a request
		// carrying only m or selid re-maps that query. A newly sent query overwrites the stored
		// one.
		if (query == null) {
			query = (String) request.getSession(true).getAttribute("query");
		} else {
			request.getSession(true).setAttribute("query", query);
		}
		bean.setQuery(query);

		String method = request.getParameter("m");
		if (method != null) {
			bean.setMethod(method);
		}

		String sel_imuid = request.getParameter("selid");
		if (sel_imuid != null) {
			bean.setSelectedConId(sel_imuid);
		}

		QueryService qe = QueryEngine.getQueryService();

		// If app matches none of the three modes, mapper stays null and the page receives a null
		// mapper.
		HealthConceptMapper mapper = null;
		if (app == QueryBean.SEARCHING) {
			mapper = qe.getHealthConceptMapperForQuery(query, lng_id);
		} else if (app == QueryBean.INDEXING) {
			mapper = qe.getHealthConceptMapperForIndexing(query, lng_id);
		} else if (app == QueryBean.INDEXING_EXACTLY) {
			mapper = qe.getHealthConceptMapperForIndexingExactly(query, lng_id);
		}
		LOGGER.debug("map query:\n" + mapper);

		bean.setMapper(mapper);

		request.setAttribute(QueryBean.BEAN_NAME, bean);
		request.getRequestDispatcher("queryAnalysis.jsp").forward(request, response);
	}

	public void linkQueryListAnalysis(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {

		QueryBean bean = new QueryBean();

		// The page is given user_data_dir so it can show where user query files are looked up.
		String dir = Config.getConfig("qe").getValue("user_data_dir");
		bean.setUserDataDir(dir);

		request.setAttribute(QueryBean.BEAN_NAME, bean);
		request.getRequestDispatcher("queryListAnalysis.jsp").forward(request, response);
	}

	/**
	 * Produces one mapper per line of the submitted text, in order. Unlike doQueryAnalysis these
	 * calls take no language id, so lngid is not read here.
	 */
	public void doQueryListAnalysis(HttpServletRequest request, HttpServletResponse response, int app)
			throws IOException, ServletException {

		QueryBean bean = new QueryBean();

		String text = request.getParameter("text");
		bean.setText(text);
		List<String> queries = Utils.textToStringList(text);

		QueryService qe = QueryEngine.getQueryService();

		for (String query : queries) {
			HealthConceptMapper mapper = null;
			if (app == QueryBean.SEARCHING) {
				mapper = qe.getHealthConceptMapperForQuery(query);
			} else if (app == QueryBean.INDEXING) {
				mapper = qe.getHealthConceptMapperForIndexing(query);
			} else if (app == QueryBean.INDEXING_EXACTLY) {
				mapper = qe.getHealthConceptMapperForIndexingExactly(query);
			}

			bean.addMapper(mapper);
		}

		String dir = Config.getConfig("qe").getValue("user_data_dir");
		bean.setUserDataDir(dir);

		request.setAttribute(QueryBean.BEAN_NAME, bean);
		request.getRequestDispatcher("queryListAnalysis.jsp").forward(request, response);
	}

	public void doClaimAnalysis(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {

		QueryBean bean = new QueryBean();

		String text = request.getParameter("text");
		bean.setText(text);
		// All lines are passed together to ClaimAnalysis, which returns the whole mapper list at
		// once instead of mapping each line separately here.
		List<String> lines = Utils.textToStringList(text);

		ClaimAnalysis ca = new ClaimAnalysis();
		List<HealthConceptMapper> mappers = ca.analyzeClaim(lines);
		bean.setMappers(mappers);

		String dir = Config.getConfig("qe").getValue("user_data_dir");
		bean.setUserDataDir(dir);

		request.setAttribute(QueryBean.BEAN_NAME, bean);
		request.getRequestDispatcher("queryListAnalysis.jsp").forward(request, response);
	}

	/*
	 * for tests, read queries from a file in the test directory and map them as search queries
	 */
	public void doTestQueryFileAnalysis(HttpServletRequest request, HttpServletResponse response, String filename)
			throws IOException, ServletException {

		QueryBean bean = new QueryBean();
		String dir = Config.getConfig("qe").getValue("test_dir");
		bean.setUserDataDir(dir);

		// The requested name is resolved under test_dir and read only if its canonical path stays
		// inside that directory and the file exists. Otherwise the page is shown with no mappers.
		File f = new File(dir, filename);
		if (f != null && isWithinDir(dir, f) && f.exists()) {
			List<String> queries = Utils.readTextAsStringList(f);
			QueryService qe = QueryEngine.getQueryService();
			for (String query : queries) {
				// Blank lines are skipped so they add no empty mapping to the list.
				if (query.trim().length() > 0) {
					HealthConceptMapper mapper = qe.getHealthConceptMapperForQuery(query);
					bean.addMapper(mapper);
				}
			}
		}

		request.setAttribute(QueryBean.BEAN_NAME, bean);
		request.getRequestDispatcher("queryListAnalysis.jsp").forward(request, response);
	}

	public void doUserQueryFileAnalysis(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {

		QueryBean bean = new QueryBean();

		// A missing userfilename parameter makes trim throw, ending in doPost's catch.
		String filename = request.getParameter("userfilename").trim();
		bean.setUserQueryFileName(filename);

		String dir = Config.getConfig("qe").getValue("user_data_dir");
		bean.setUserDataDir(dir);

		File file = new File(dir, filename);
		// The empty name is tested before containment because new File(dir, "") resolves to the
		// directory itself, which isWithinDir would accept.
		if (filename.length() == 0) {
			bean.setMessage("missing input file");
		} else if (!isWithinDir(dir, file)) {
			bean.setMessage("invalid input file: " + filename);
		} else if (!file.exists()) {
			bean.setMessage("can't find input file: " + file.getCanonicalPath());
		} else {
			// Results go beside the input with a suffix in the same directory, e.g. q.txt gives
			// q.txt.cons.txt. The page gets that path and ConAnalysis writes the found concepts
			// into it.
			File result_file = new File(file.getCanonicalPath() + ".cons.txt");
			bean.setUserQueryConceptFile(result_file.getCanonicalPath());
			ConAnalysis ca = new ConAnalysis();
			ca.findConcepts(file, result_file);
		}

		request.setAttribute(QueryBean.BEAN_NAME, bean);
		request.getRequestDispatcher("queryListAnalysis.jsp").forward(request, response);
	}

	/**
	 * Compares canonical paths, so segments like ".." are resolved and a name such as "../x" is
	 * judged by where it really points. base is taken from dir plus "." so it is the canonical
	 * form of dir itself. The directory itself also counts as inside. getCanonicalPath may throw
	 * IOException, which propagates to the caller.
	 */
	private static boolean isWithinDir(String dir, File file) throws IOException {
		String base = new File(dir, ".").getCanonicalPath();
		String path = file.getCanonicalPath();
		// A separator is appended before the prefix test so that, with base /d/users, a path
		// /d/users2/f is not counted as inside.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	public void linkTextAnalysis(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {

		request.setAttribute(TextBean.BEAN_NAME, new TextBean());
		request.getRequestDispatcher("textAnalysis.jsp").forward(request, response);
	}

	/**
	 * app is the mode passed on to QueryService: 2 for the indexing buttons, 3 for short-text
	 * linking, 1 for the linking buttons. all selects the longer overload with format 1 and a true
	 * flag. Mode 3 ignores all, and any other app value uses the overload taking only text and
	 * language.
	 */
	public void doTextAnalysis(HttpServletRequest request, HttpServletResponse response, int app, boolean all)
			throws IOException, ServletException {

		TextBean bean = new TextBean();
		bean.setMappingAction();

		String text = request.getParameter("text");
		bean.setText(text);

		// Language id defaults to 1; a non-numeric lngid throws and no page is forwarded.
		int lng_id = 1;
		String lng = request.getParameter("lngid");
		if (lng != null) {
			lng_id = Integer.parseInt(lng);
		}
		bean.setLngId(lng_id);

		QueryService qe = QueryEngine.getQueryService();

		// format is fixed at 1 and is passed only in the all variants.
		int format = 1;
		List<TextTermConcepts> terms;
		if (app == 3) {
			terms = qe.getTermConceptsForText(text, app, lng_id);
		} else if (app == 1) {
			if (all) {
				terms = qe.getTermConceptsForText(text, format, app, true, lng_id);
			} else {
				terms = qe.getTermConceptsForText(text, app, lng_id);
			}
		} else if (app == 2) {
			if (all) {
				terms = qe.getTermConceptsForText(text, format, app, true, lng_id);
			} else {
				terms = qe.getTermConceptsForText(text, app, lng_id);
			}
		} else {
			terms = qe.getTermConceptsForText(text, lng_id);
		}

		bean.setTerms(terms);

		request.setAttribute(TextBean.BEAN_NAME, bean);
		request.getRequestDispatcher("textAnalysis.jsp").forward(request, response);
	}

	public void doTextCategorization(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {

		TextBean bean = new TextBean();
		bean.setCategorizingAction();

		String text = request.getParameter("text");
		bean.setText(text);

		QueryService qe = QueryEngine.getQueryService();

		List<CatScore> cats = qe.getTextCategories(text);
		bean.setCategories(cats);

		request.setAttribute(TextBean.BEAN_NAME, bean);
		request.getRequestDispatcher("textAnalysis.jsp").forward(request, response);
	}

	public void linkConcept(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {

		request.setAttribute(ConBean.BEAN_NAME, new ConBean());
		request.getRequestDispatcher("concept.jsp").forward(request, response);
	}

	public void doConcept(HttpServletRequest request, HttpServletResponse response, String imuid) throws IOException,
			ServletException {

		ConBean bean = new ConBean();
		bean.setImuid(imuid);

		QueryService qe = QueryEngine.getQueryService();
		HealthConcept concept = qe.getHealthConcept(imuid);
		bean.setConcept(concept);

		request.setAttribute(ConBean.BEAN_NAME, bean);
		request.getRequestDispatcher("concept.jsp").forward(request, response);
	}

	public void doCodeConcept(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {

		ConBean bean = new ConBean();
		// Both inputs are trimmed, and xcode is stored on the bean even when no lookup runs, so
		// the form can redisplay it.
		String txid = request.getParameter("txid");
		if (txid != null) {
			txid = txid.trim();
		}
		String xcode = request.getParameter("xcode");
		if (xcode != null) {
			xcode = xcode.trim();
		}
		bean.setXcode(xcode);

		// The lookup runs only when both values are non-empty. Any exception inside, including a
		// non-numeric txid, is swallowed and the page is shown with no concept.
		if (txid != null && txid.length() > 0 && xcode != null && xcode.length() > 0) {
			try {
				int tx_id = Integer.parseInt(txid);
				bean.setTxId(tx_id);
				QueryService qe = QueryEngine.getQueryService();
				List<HealthConcept> concepts = qe.getHealthConceptForExternalCode(tx_id, xcode);
				// Code system 6 also gathers matches for the same code from systems 17 and 18,
				// appended after the system-6 results.
				if (tx_id == 6) {
					List<HealthConcept> concepts17 = qe.getHealthConceptForExternalCode(17, xcode);
					if (concepts17 != null) {
						concepts.addAll(concepts17);
					}
					List<HealthConcept> concepts18 = qe.getHealthConceptForExternalCode(18, xcode);
					if (concepts18 != null) {
						concepts.addAll(concepts18);
					}
				}
				// Only the first concept of the combined list is shown, so a system-6 match takes
				// precedence over matches from 17 or 18.
				if (concepts != null && concepts.size() > 0) {
					bean.setConcept(concepts.get(0));
				}
			} catch (Exception e) {
				// ignore
			}
		}

		request.setAttribute(ConBean.BEAN_NAME, bean);
		request.getRequestDispatcher("xcode.jsp").forward(request, response);
	}

	public void xcodePage(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {

		ConBean bean = new ConBean();

		request.setAttribute(ConBean.BEAN_NAME, bean);
		request.getRequestDispatcher("xcode.jsp").forward(request, response);
	}

	public void linkWSD(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		WsdBean bean = new WsdBean();
		// The form lists the terms the sense service can disambiguate.
		bean.setSupportedTerms(WsdService.get().getSupportedTermList());

		request.setAttribute(WsdBean.BEAN_NAME, bean);
		request.getRequestDispatcher("senseAnalysis.jsp").forward(request, response);
	}

	public void doWSD(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		WsdBean bean = new WsdBean();
		String text = request.getParameter("text");
		bean.setText(text);

		// Splits on any line break: "\r\n", "\n\r", or a single "\n" or "\r". A null text throws
		// here.
		String[] sentences = text.split("\r\n|\n\r|\n|\r");

		// Each line is mapped on its own, and a sense is classified for every mapped term the
		// sense service knows, with that line as context. The same term in two lines yields two
		// entries.
		for (String sentence : sentences) {
			List<TextTermConcepts> ttcs = QueryEngine.getQueryService().getTermConceptsForText(sentence);
			for (TextTermConcepts ttc : ttcs) {
				String term = ttc.getTerm();
				if (WsdService.get().hasTerm(term)) {
					ContextTermSense cts = WsdService.get().classifySentence(term, sentence);
					bean.addTermSense(cts);
				}
			}
		}

		request.setAttribute(WsdBean.BEAN_NAME, bean);
		request.getRequestDispatcher("senseAnalysis.jsp").forward(request, response);
	}

	public void showStatus(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {
		// Status is passed as the plain string "on" or "off" in a request attribute rather than in
		// a bean.
		String status = "off";
		if (QueryEngine.checkLocalQueryServerStatus()) {
			status = "on";
		}

		request.setAttribute("QueryServerStatus", status);
		request.getRequestDispatcher("status.jsp").forward(request, response);
	}

	public void linkCre(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		CreBean bean = new CreBean();
		request.setAttribute(CreBean.BEAN_NAME, bean);
		request.getRequestDispatcher("cre.jsp").forward(request, response);
	}

	public void searchCre(HttpServletRequest request, HttpServletResponse response) throws IOException,
			ServletException {

		CreBean bean = new CreBean();
		// A missing query parameter makes trim throw. An empty query is only recorded as a
		// message, so the patient form below is still parsed.
		String query = request.getParameter("query").trim();
		bean.setQuery(query);

		if (query.length() == 0) {
			bean.appendMessage("<br>empty query.");
		}

		// get input patient data
		WebForm form = new WebForm();
		// The bean is handed to parseInput, and the hasMessage check runs after it, so a message
		// from either step skips both mapping and the rule-engine lookups.
		form.parseInput(request, bean);

		Patient patient = form.getPatient();

		if (!bean.hasMessage()) {

			QueryService qe = QueryEngine.getQueryService();
			HealthConceptMapper mapper = qe.getHealthConceptMapperForQuery(query);
			LOGGER.debug("map query:\n" + mapper);

			bean.setMapper(mapper);

			// Only the concept returned by getMaxHealthConcept drives both the guideline and the
			// recommendation lookup. With no such concept the page shows the mapping alone.
			MappedHealthConcept concept = mapper.getMaxHealthConcept();
			if (concept != null) {
				String imuid = concept.getImuid();

				List<Guideline> guidelines = RuleEngine.get().getGuideline(imuid);
				bean.setGuidelines(guidelines);

				// get recommendation from CRE
				Map<String, Recommendation> recs = RuleEngine.get().getRecommendations(imuid, patient);
				bean.setRecs(recs);
			}
		}

		request.setAttribute(CreBean.BEAN_NAME, bean);
		request.getRequestDispatcher("cre.jsp").forward(request, response);
	}

}

/*
 * Serves the admin pages that view and change the query knowledge base at run time: synonyms,
 * spelling corrections, term types, stopwords, stemming corrections and the log of dynamic
 * updates. doPost picks a handler from the servlet path and the normalized act parameter, and GET
 * requests take the same route. Each handler builds a page bean, sends any change through the
 * DynamicUpdateMgr singleton, then fills the bean with a status message and usually the current
 * entries. It stores the bean as a request attribute and forwards to a JSP under update/. Most
 * handlers catch their own exceptions and show "failed!"; anything that escapes them is only
 * logged by doPost.
 */
package com.selrilin.query.remote.client;

import com.selrilin.query.kb.ConceptTaxon;
import com.selrilin.query.kb.SpellingCorrectionMgr;
import com.selrilin.query.kb.StemmingMgr;
import com.selrilin.query.kb.StopwordMgr;
import com.selrilin.query.kb.TermTypeMap;
import com.selrilin.query.kb.update.DynamicUpdateMgr;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class UpdateServlet extends HttpServlet {

	static final long serialVersionUID = -1L;

	private static final Logger LOGGER = Logger.getLogger(UpdateServlet.class);

	/**
	 * GET is routed exactly like POST, so a plain link or query string can add or delete entries
	 * too.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException, ServletException {
		this.doPost(request, response);
	}

	/**
	 * The servlet path is tested first and wins: for example, /update-syn with act=setstatus shows
	 * the synonym page. Only a path outside the five listed ones lets act choose between
	 * setstatus, remove and the update list.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, java.io.IOException {
		try {
			String path = request.getServletPath();
			String act = request.getParameter("act");
			// Trimming and lowercasing let " ADD " or "Add" match "add". A missing act stays null,
			// which equals no literal and so selects the show or list handler.
			if (act != null) act = act.trim().toLowerCase();
			if ("/update-syn".equals(path)) {
				if ("add".equals(act)) addSynonym(request, response);
				else if ("delete".equals(act)) deleteSynonym(request, response);
				else showSynonym(request, response);
			} else if ("/update-spell".equals(path)) {
				if ("add".equals(act)) addSpellingCorrection(request, response);
				else if ("delete".equals(act)) deleteSpellingCorrection(request, response);
				else showSpellingCorrections(request, response);
			} else if ("/update-termtype".equals(path)) {
				// The term-type page expects "del", not "delete": act=delete on /update-termtype
				// falls through to showTermTypes.
				if ("add".equals(act)) addTermType(request, response);
				else if ("del".equals(act)) removeTermType(request, response);
				else showTermTypes(request, response);
			} else if ("/update-stopword".equals(path)) {
				if ("add".equals(act)) addStopword(request, response);
				else if ("delete".equals(act)) deleteStopword(request, response);
				else listStopwords(request, response);
			} else if ("/update-stem".equals(path)) {
				if ("add".equals(act)) addStemmingCorrection(request, response);
				else if ("delete".equals(act)) deleteStemmingCorrection(request, response);
				else listStemmingCorrections(request, response);
			} else if ("setstatus".equals(act)) setUpdateStatus(request, response);
			else if ("remove".equals(act)) removeUpdate(request, response);
			else showDynamicUpdates(request, response, null);
		} catch (Exception e) {
			// Nothing is forwarded or written here, so a failing request gets whatever the
			// response already holds, possibly an empty page.
			LOGGER.error(e, e);
		}
	}

	/**
	 * A caller may pass a bean that already carries a message. The update list is read fresh from
	 * DynamicUpdateMgr on each call, so the page shows the state after any change just made.
	 */
	public void showDynamicUpdates(HttpServletRequest request, HttpServletResponse response, UpdateBean bean)
			throws java.io.IOException, ServletException {
		if (bean == null) bean = new UpdateBean();
		bean.setList(DynamicUpdateMgr.get().getUpdates());
		request.setAttribute(UpdateBean.BEAN_NAME, bean);
		request.getRequestDispatcher("update/update.jsp").forward(request, response);
	}

	public void setUpdateStatus(HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException {
		UpdateBean bean = new UpdateBean();
		try {
			String status = request.getParameter("status");
			String type = request.getParameter("type");
			String action = request.getParameter("action");
			String enc_change = request.getParameter("change");
			// Only status and change are checked. Type and action may be null and are passed on as
			// given.
			if (status == null || enc_change == null) {
				bean.setMessage("Empty input!");
			} else {
				// getParameter has already decoded the value once, so this is a second decode. A
				// '+' becomes a space, and a '%' not followed by two hex digits throws, which the
				// catch reports as "failed!".
				String change = URLDecoder.decode(enc_change.trim(), "utf-8");
				if (DynamicUpdateMgr.get().setUpdateStatus(type, action, change, status)) {
					bean.setMessage("updated status for: " + change);
				} else {
					bean.setMessage("failed to update status for: " + change);
				}
			}
		} catch (Exception e) {
			bean.setMessage("failed!");
			LOGGER.error(e, e);
		}
		this.showDynamicUpdates(request, response, bean);
	}

	public void removeUpdate(HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException {
		UpdateBean bean = new UpdateBean();
		try {
			String type = request.getParameter("type");
			String action = request.getParameter("action");
			String enc_change = request.getParameter("change");
			// Unlike setUpdateStatus, only change is required here.
			if (enc_change == null) {
				bean.setMessage("Empty input!");
			} else {
				String change = URLDecoder.decode(enc_change.trim(), "utf-8");
				if (DynamicUpdateMgr.get().removeUpdate(type, action, change)) {
					bean.setMessage("removed update: " + change);
				} else {
					bean.setMessage("failed to remove update: " + change);
				}
			}
		} catch (Exception e) {
			bean.setMessage("failed!");
			LOGGER.error(e, e);
		}
		this.showDynamicUpdates(request, response, bean);
	}

	public void showSynonym(HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException {
		// The bean is empty, so the synonym page shows a blank form with no message.
		SynBean bean = new SynBean();
		request.setAttribute(SynBean.BEAN_NAME, bean);
		request.getRequestDispatcher("update/synonym.jsp").forward(request, response);
	}

	public void addSynonym(HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException {
		SynBean bean = new SynBean();
		try {
			// A missing term or imuid parameter makes trim throw NullPointerException, which ends
			// in "failed!". Only present but blank values reach the "Empty input!" branch.
			String term = request.getParameter("term").trim();
			String imuid = request.getParameter("imuid").trim();
			// On empty input the trimmed values are echoed back so the form keeps what was typed.
			// The other branches leave the fields unset.
			if (term.length() == 0 || imuid.length() == 0) {
				bean.setTerm(term);
				bean.setImuid(imuid);
				bean.setMessage("Empty input!");
			} else if (!ConceptTaxon.getInstance().hasConcept(imuid)) {
				bean.setMessage("Invalid imuid: " + imuid);
			} else if (DynamicUpdateMgr.get().addSynonym(term, imuid)) {
				bean.setMessage("added synonym: \"" + term + "\" for imuid " + imuid);
			} else {
				bean.setMessage("synonym not added: " + term);
			}
		} catch (Exception e) {
			bean.setMessage("failed!");
			LOGGER.error(e, e);
		}
		request.setAttribute(SynBean.BEAN_NAME, bean);
		request.getRequestDispatcher("update/synonym.jsp").forward(request, response);
	}

	public void deleteSynonym(HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException {
		SynBean bean = new SynBean();
		try {
			String term = request.getParameter("term").trim();
			if (term.length() == 0) {
				bean.setTerm(term);
				bean.setMessage("Empty input!");
			} else if (DynamicUpdateMgr.get().deleteSynonym(term)) {
				bean.setMessage("deleted synonym: " + term);
			} else {
				bean.setMessage("synonym not deleted: " + term);
			}
		} catch (Exception e) {
			bean.setMessage("failed!");
			LOGGER.error(e, e);
		}
		request.setAttribute(SynBean.BEAN_NAME, bean);
		request.getRequestDispatcher("update/synonym.jsp").forward(request, response);
	}

	public void showTermTypes(HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException {
		TermTypeBean bean = new TermTypeBean();
		// With no term parameter the page shows an empty form. A blank term gets a message, and
		// any other term has its types looked up.
		String term = request.getParameter("term");
		if (term != null) {
			term = term.trim();
			bean.setTerm(term);
			if (term.length() == 0) {
				bean.setMessage("Empty input!");
			} else {
				Set<Integer> types = TermTypeMap.get().getTypes(term);
				bean.setTypes(types);
			}
		}
		request.setAttribute(TermTypeBean.BEAN_NAME, bean);
		request.getRequestDispatcher("update/termtype.jsp").forward(request, response);
	}

	public void addTermType(HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException {
		TermTypeBean bean = new TermTypeBean();
		try {
			String enc_term = request.getParameter("encterm");
			String termtype = request.getParameter("termtype");
			// The length check runs before trim, so a value of only spaces passes it and is
			// decoded to an empty term.
			if (enc_term == null || enc_term.length() == 0 || termtype == null) {
				bean.setMessage("Empty input!");
			} else {
				String term = URLDecoder.decode(enc_term.trim(), "utf-8");
				// A non-numeric termtype throws NumberFormatException, which the catch turns into
				// "failed!".
				int type = Integer.parseInt(termtype);
				if (DynamicUpdateMgr.get().addTermType(term, type)) {
					bean.setMessage("added termtype: "+termtype);
				} else {
					bean.setMessage("termtype not added: "+termtype);
				}
				// The term's types are read from TermTypeMap after the update call, whether or not
				// it succeeded, so the page lists them beside the message.
				bean.setTerm(term);
				Set<Integer> types = TermTypeMap.get().getTypes(term);
				bean.setTypes(types);
			}
		} catch (Exception e) {
			bean.setMessage("failed!");
			LOGGER.error(e, e);
		}
		request.setAttribute(TermTypeBean.BEAN_NAME, bean);
		request.getRequestDispatcher("update/termtype.jsp").forward(request, response);
	}

	public void removeTermType(HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException {
		TermTypeBean bean = new TermTypeBean();
		try {
			String enc_term = request.getParameter("encterm");
			String termtype = request.getParameter("termtype");
			// termtype is not checked here: if it is missing, parseInt(null) throws
			// NumberFormatException and the page shows "failed!".
			if (enc_term == null || enc_term.length() == 0) {
				bean.setMessage("Empty input!");
			} else {
				String term = URLDecoder.decode(enc_term.trim(), "utf-8");
				int type = Integer.parseInt(termtype);
				if (DynamicUpdateMgr.get().removeTermType(term, type)) {
					bean.setMessage("removed termtype: "+termtype);
				} else {
					bean.setMessage("termtype not removed: "+termtype);
				}
				bean.setTerm(term);
				Set<Integer> types = TermTypeMap.get().getTypes(term);
				bean.setTypes(types);
			}
		} catch (Exception e) {
			bean.setMessage("failed!");
			LOGGER.error(e, e);
		}
		request.setAttribute(TermTypeBean.BEAN_NAME, bean);
		request.getRequestDispatcher("update/termtype.jsp").forward(request, response);
	}

	public void addStopword(HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException {
		StopwordBean bean = new StopwordBean();
		try {
			// The term is copied into the bean before validation, so the form keeps it on every
			// outcome except a thrown exception.
			String term = request.getParameter("term").trim();
			bean.setTerm(term);
			if (term.length() == 0) {
				bean.setMessage("Empty input!");
			} else if (DynamicUpdateMgr.get().addStopword(term)) {
				bean.setMessage("added stopword: " + term);
			} else {
				bean.setMessage("stopword not added: " + term);
			}
			// The stopword list is read after the add attempt, including on empty input, so the
			// page always shows the current list.
			StopwordMgr mgr = new StopwordMgr();
			bean.setList(mgr.list());
		} catch (Exception e) {
			bean.setMessage("failed!");
			LOGGER.error(e, e);
		}
		request.setAttribute(StopwordBean.BEAN_NAME, bean);
		request.getRequestDispatcher("update/stopword.jsp").forward(request, response);
	}

	public void listStopwords(HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException {
		StopwordBean bean = new StopwordBean();
		try {
			StopwordMgr mgr = new StopwordMgr();
			// Any failure while reading the list leaves it unset and shows "failed!" instead.
			bean.setList(mgr.list());
		} catch (Exception e) {
			bean.setMessage("failed!");
			LOGGER.error(e, e);
		}
		request.setAttribute(StopwordBean.BEAN_NAME, bean);
		request.getRequestDispatcher("update/stopword.jsp").forward(request, response);
	}

	public void deleteStopword(HttpServletRequest request, HttpServletResponse response)
			throws java.io.IOException, ServletException {
		StopwordBean bean = new StopwordBean();
		try {
			String term = request.getParameter("term").trim();
			bean.setTerm(term);
			if (term.length() == 0) {
				bean.setMessage("Empty input!");
			} else if (DynamicUpdateMgr.get().deleteStopword(term)) {
				bean.setMessage("deleted stopword: " + term);
			} else {
				bean.setMessage("stopword not deleted: " + term);
			}
			StopwordMgr mgr = new StopwordMgr();
			bean.setList(mgr.list());
		} catch (Exception e) {
			bean.setMessage("failed!");
			LOGGER.error(e, e);
		}
		request.setAttribute(StopwordBean.BEAN_NAME, bean);
		request.getRequestDispatcher("update/stopword.jsp").forward(request, response);
	}

	public void addStemmingCorrection(HttpServletRequest request, HttpServletResponse response)
		throws java.io.IOException, ServletException {
		StemBean bean = new StemBean();
		try {
			String term = request.getParameter("term").trim();
			String stem = request.getParameter("stem").trim();
			bean.setTerm(term);
			bean.setStem(stem);
			if (term.length() == 0 || stem.length() == 0) {
				bean.setMessage("Empty input!");
			} else {
				// The result of addStemmingCorrection is not checked. With both fields non-empty,
				// the success message is shown unless the call throws.
				DynamicUpdateMgr.get().addStemmingCorrection(term, stem);
				bean.setMessage("added stemming correction: " + term + " => " + stem);
			}
			StemmingMgr mgr = new StemmingMgr();
			bean.setStemList(mgr.getList());
		} catch (Exception e) {
			bean.setMessage("failed!");
			LOGGER.error(e, e);
		}
		request.setAttribute(StemBean.BEAN_NAME, bean);
		request.getRequestDispatcher("update/stemming.jsp").forward(request, response);
	}

	public void deleteStemmingCorrection(HttpServletRequest request, HttpServletResponse response)
		throws java.io.IOException, ServletException {
		StemBean bean = new StemBean();
		try {
			String term = request.getParameter("term").trim();
			bean.setTerm(term);
			if (term.length() == 0) {
				bean.setMessage("Empty input!");
			} else {
				// As with adding, the message reports deletion whenever the term is non-empty and
				// the call does not throw.
				DynamicUpdateMgr.get().deleteStemmingCorrection(term);
				bean.setMessage("deleted stemming correction: " + term);
			}
			StemmingMgr mgr = new StemmingMgr();
			bean.setStemList(mgr.getList());
		} catch (Exception e) {
			bean.setMessage("failed!");
			LOGGER.error(e, e);
		}
		request.setAttribute(StemBean.BEAN_NAME, bean);
		request.getRequestDispatcher("update/stemming.jsp").forward(request, response);
	}

	public void listStemmingCorrections(HttpServletRequest request, HttpServletResponse response)
		throws java.io.IOException, ServletException {
		StemBean bean = new StemBean();
		// There is no try block here. An exception from StemmingMgr reaches doPost, which only
		// logs it and forwards nothing.
		StemmingMgr mgr = new StemmingMgr();
		bean.setStemList(mgr.getList());
		request.setAttribute(StemBean.BEAN_NAME, bean);
		request.getRequestDispatcher("update/stemming.jsp").forward(request, response);
	}

	public void addSpellingCorrection(HttpServletRequest request, HttpServletResponse response)
		throws java.io.IOException, ServletException {
		SpellBean bean = new SpellBean();
		try {
			String term = request.getParameter("term").trim();
			String correct = request.getParameter("correct").trim();
			bean.setTerm(term);
			bean.setCorrection(correct);
			if (term.length() == 0 || correct.length() == 0) {
				bean.setMessage("Empty input!");
			} else {
				// The return value is not checked, so the success message depends only on
				// non-empty input and no exception.
				DynamicUpdateMgr.get().addSpellingCorrection(term, correct);
				bean.setMessage("added spelling correction: " + term + " => " + correct);
			}
			SpellingCorrectionMgr mgr = new SpellingCorrectionMgr();
			bean.setSpellingList(mgr.getList());
		} catch (Exception e) {
			bean.setMessage("failed!");
			LOGGER.error(e, e);
		}
		request.setAttribute(SpellBean.BEAN_NAME, bean);
		request.getRequestDispatcher("update/spelling.jsp").forward(request, response);
	}

	public void deleteSpellingCorrection(HttpServletRequest request, HttpServletResponse response)
		throws java.io.IOException, ServletException {
		SpellBean bean = new SpellBean();
		try {
			String term = request.getParameter("term").trim();
			bean.setTerm(term);
			if (term.length() == 0) {
				bean.setMessage("Empty input!");
			} else {
				DynamicUpdateMgr.get().deleteSpellingCorrection(term);
				bean.setMessage("deleted spelling correction: " + term);
			}
			// The list is reread after the delete, so a removed correction no longer appears if
			// SpellingCorrectionMgr reflects the change.
			SpellingCorrectionMgr mgr = new SpellingCorrectionMgr();
			bean.setSpellingList(mgr.getList());
		} catch (Exception e) {
			bean.setMessage("failed!");
			LOGGER.error(e, e);
		}
		request.setAttribute(SpellBean.BEAN_NAME, bean);
		request.getRequestDispatcher("update/spelling.jsp").forward(request, response);
	}

	public void showSpellingCorrections(HttpServletRequest request, HttpServletResponse response)
		throws java.io.IOException, ServletException {
		SpellBean bean = new SpellBean();
		// Like listStemmingCorrections, this has no try block, so a failure is only logged by
		// doPost.
		SpellingCorrectionMgr mgr = new SpellingCorrectionMgr();
		bean.setSpellingList(mgr.getList());
		request.setAttribute(SpellBean.BEAN_NAME, bean);
		request.getRequestDispatcher("update/spelling.jsp").forward(request, response);
	}

}

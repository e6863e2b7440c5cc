/*
 * Answers requests on the "/api" servlet path by mapping a query to health concepts in one of four
 * modes, chosen by the "method" parameter, and writing the result as JSON or JSONP. GET is routed
 * through the same code as POST. doPost picks the mode; doQueryAnalysis decodes the query, asks
 * the shared QueryService for a mapper and turns it into JSON; sendJson writes the body. It wraps
 * the body in a callback only when the callback name passes a strict identifier pattern.
 * Exceptions raised while routing are logged and go no further.
 */
package com.selrilin.query.remote.client;

import com.selrilin.query.HealthConceptMapper;
import com.selrilin.query.QueryEngine;
import com.selrilin.query.QueryService;
import com.selrilin.query.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * A simple servlet returns query concept mappings as json.
 */

public class ApiServiceServlet extends HttpServlet {

    static final long serialVersionUID = -1;

    private static final Logger LOGGER = Logger.getLogger(ApiServiceServlet.class);

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // GET shares POST's routing and charset setup, so both verbs give the same answer for the
        // same parameters.
        doPost(request, response);
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // This must run before the first getParameter call, or the container may already have
        // decoded parameters with its default charset.
        request.setCharacterEncoding("utf-8");
        try {
            String path = request.getServletPath();

            // Any other servlet path, and any missing or unrecognized method value, falls through
            // without writing a body.
            if ("/api".equals(path)) {
                String method = request.getParameter("method");
                if ("AnalyzeQuery".equalsIgnoreCase(method)) {
                    doQueryAnalysis(request, response, QueryBean.SEARCHING);
                } else if ("AnalyzeQueryIndexing".equalsIgnoreCase(method)) {
                    doQueryAnalysis(request, response, QueryBean.INDEXING);
                } else if ("AnalyzeQueryIndexingSentences".equalsIgnoreCase(method)) {
                    doQueryAnalysis(request, response, QueryBean.INDEXING_SENS);
                    // The mode still gives full results; it only adds a warning to the log on each
                    // call.
                    LOGGER.warn("Deprecated API method=AnalyzeQueryIndexingSentences will go away.");
                } else if ("AnalyzeQueryIndexingExactly".equalsIgnoreCase(method)) {
                    doQueryAnalysis(request, response, QueryBean.INDEXING_EXACTLY);
                }
            }
        } catch (Exception e) {
            // Catches runtime failures from the query service too, but only logs them; no error
            // status or body is set here.
            LOGGER.error(e, e);
        }
    }

    /**
     * app must be one of the QueryBean mode constants. An unknown value leaves mapper null, which
     * is sent as an empty JSON body.
     */
    private void doQueryAnalysis(HttpServletRequest request, HttpServletResponse response, int app)
            throws IOException, ServletException {
        String query = request.getParameter("query");
        String dec_query = query;
        if (query != null) {
            try {
                // The container has already decoded the parameter once, so this second pass
                // handles a query that was sent double-encoded. It also turns any "+" left in the
                // text into a space, so "a+b" becomes "a b".
                dec_query = URLDecoder.decode(query, "utf-8");
            } catch (IllegalArgumentException e) {
                // Text that is not valid percent-encoding is used as the container decoded it.
                dec_query = query;
            }
        }

        // Only "json", in any letter case, produces output; any other format value leaves the
        // response body empty.
        String format = QueryBean.FORMAT_JSON;
        if (request.getParameter("format") != null)
            format = request.getParameter("format");


        QueryService qe = QueryEngine.getQueryService();
        HealthConceptMapper mapper = null;

        // A null query reaches the chosen service method unchanged, since dec_query was only
        // decoded when query was non-null.
        if (app == QueryBean.SEARCHING)
            mapper = qe.getHealthConceptMapperForQuery(dec_query);
        else if (app == QueryBean.INDEXING)
            mapper = qe.getHealthConceptMapperForIndexing(dec_query);
        else if (app == QueryBean.INDEXING_SENS)
            mapper = qe.getHealthConceptMapperForIndexingSentences(dec_query);
        else if (app == QueryBean.INDEXING_EXACTLY)
            mapper = qe.getHealthConceptMapperForIndexingExactly(dec_query);

        LOGGER.debug("map query:\n"+mapper);

        if (QueryBean.FORMAT_JSON.equalsIgnoreCase(format)) {
            String json = "";
            if (mapper != null)
                json = Utils.convertHealthConceptMapperToJson(mapper);
            sendJson(request, response, json);
        }
    }

    private void sendJson(HttpServletRequest request, HttpServletResponse response, String json) throws IOException {

        PrintWriter out = response.getWriter();

        String callback = request.getParameter("callback");
        if (callback != null && !"".equals(callback)) {

            // The first character must be a letter, '$' or '_'; later ones may be letters, digits,
            // '_', '.', '[' or ']'. For example "cb.handlers[0]" passes, while "cb(1)" fails on
            // the parentheses.
            String REGEX_CALLBACK = "^[$A-Za-z_][0-9A-Za-z_\\.\\[\\]]*$";
            boolean safe = Pattern.matches(REGEX_CALLBACK, callback);
            if (safe) {
                response.setContentType("application/javascript");
                out.write(callback + "(" + json + ");");
            } else {
                response.setContentType("application/json");
                out.print(json);
            }
        } else {
            response.setContentType("application/json");
            out.print(json);
        }

        // Flushing commits the response, so no headers can be changed after this point.
        out.flush();
    }
}

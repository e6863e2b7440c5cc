<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.selrilin.query.*, com.selrilin.query.kb.*, com.selrilin.query.mapping.TermOccurrence, com.selrilin.query.remote.client.QueryBean, com.selrilin.txn.view.Relation, org.apache.commons.lang3.StringEscapeUtils" %>
<%
	QueryBean bean = (QueryBean) request.getAttribute(QueryBean.BEAN_NAME);
	HealthConceptMapper mapper = bean.getMapper();
	String method = bean.getMethod();
	String[] methods = { QueryBean.method_best, QueryBean.method_max, QueryBean.method_full, QueryBean.method_all,
			QueryBean.method_special, QueryBean.method_term, QueryBean.method_term_all };
	String query = bean.getQuery() == null ? "" : bean.getQuery();
%>
<html>
<head><title>Query analysis</title></head>
<body>
<h2>Query analysis</h2>
<form action="query" method="post">
	Query: <input type="text" name="query" size="60" value="<%= StringEscapeUtils.escapeHtml4(query) %>">
	Language id: <input type="text" name="lngid" size="2" value="<%= bean.getLngId() %>">
	Show: <select name="m">
<% for (String m : methods) { %>
		<option value="<%= m %>"<%= m.equals(method) ? " selected" : "" %>><%= m %></option>
<% } %>
	</select><br>
	<input type="submit" name="AnalyzeQuery" value="Analyze Query">
	<input type="submit" name="AnalyzeQueryIndexing" value="Analyze Query for Indexing">
	<input type="submit" name="AnalyzeQueryIndexingExactly" value="Analyze Query for Indexing Exactly">
</form>
<% if (mapper != null) { %>
<hr>
<p>
app: <%= bean.getApp() %><br>
query: <%= StringEscapeUtils.escapeHtml4(mapper.getQuery()) %><br>
prefiltered: <%= StringEscapeUtils.escapeHtml4(mapper.getPrefilteredQuery()) %><br>
normalized: <%= StringEscapeUtils.escapeHtml4(mapper.getNormalizedQuery()) %><br>
tokens: <%= mapper.getQueryTokenCount() %>, concept tokens: <%= mapper.getConceptTokenCount() %><br>
health query: <%= mapper.isHealthQuery() %>, full match: <%= mapper.isFullMatch() %>, unique full match: <%= mapper.isUniqueFullMatch() %>
</p>
<h3><%= method %></h3>
<%
	List<? extends Object> list = null;
	if (QueryBean.method_max.equals(method)) list = mapper.getMaxHealthConcepts();
	else if (QueryBean.method_full.equals(method)) list = mapper.getFullMatchConcepts();
	else if (QueryBean.method_all.equals(method)) list = mapper.getAllConcepts();
	else if (QueryBean.method_special.equals(method)) list = mapper.getSpecialMappedConcepts();
	else if (QueryBean.method_term.equals(method)) list = mapper.getMappedTerms();
	else if (QueryBean.method_term_all.equals(method)) list = mapper.getAllMappedTerms();
	else list = mapper.getMappedHealthConcepts();
%>
<table border="1">
<% if (list != null) for (Object o : list) {
	if (o instanceof MappedHealthConcept) {
		MappedHealthConcept c = (MappedHealthConcept) o;
%>
<tr><td><a href="query?selid=<%= c.getImuid() %>&amp;app=<%= bean.getApp() %>&amp;m=<%= method %>&amp;lngid=<%= bean.getLngId() %>"><%= c.getImuid() %></a></td>
	<td><%= c.getName() %></td><td><%= c.getQuery() %></td><td><%= c.getClassName() %></td>
	<td><%= c.getSemanticTypeCodes() %></td><td><%= c.getStyGroup() %></td></tr>
<%	} else if (o instanceof TermOccurrence) {
		TermOccurrence t = (TermOccurrence) o;
%>
<tr><td><%= t.getTerm() %></td><td><%= t.getNormalizedTerm() %></td><td><%= t.getTermTypes() %></td>
	<td><% if (t.getConcepts() != null) for (HealthConcept c : t.getConcepts()) { %><a href="concept?imuid=<%= c.getImuid() %>"><%= c.getImuid() %></a> <%= c.getName() %><br><% } %></td></tr>
<%	} else { %>
<tr><td><%= o %></td></tr>
<%	}
   } %>
</table>
<%
	String selid = bean.getSelectedConId();
	if (selid != null) {
		for (MappedHealthConcept c : mapper.getMappedHealthConcepts()) {
			if (selid.equals(c.getImuid())) {
%>
<h3>Selected: <a href="concept?imuid=<%= selid %>"><%= selid %></a> <%= c.getName() %></h3>
<p>synonyms: <%= c.getSynonyms() %></p>
<%
				if (c.getRelations() != null) {
					for (Relation r : QueryBean.toRelationList(c.getRelations(), "<br>")) {
%>
<p><b><%= r.getRela() %></b>:<br><%= r.getConcept() %></p>
<%
					}
				}
			}
		}
	}
} %>
</body>
</html>

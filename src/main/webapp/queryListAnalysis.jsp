<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.selrilin.query.*, com.selrilin.query.remote.client.QueryBean, org.apache.commons.lang3.StringEscapeUtils" %>
<%
	QueryBean bean = (QueryBean) request.getAttribute(QueryBean.BEAN_NAME);
	String text = bean.getText() == null ? "" : bean.getText();
%>
<html>
<head><title>Query list analysis</title></head>
<body>
<h2>Query list analysis</h2>
<form action="querylist" method="post">
	Queries, one a line:<br>
	<textarea name="text" rows="10" cols="80"><%= StringEscapeUtils.escapeHtml4(text) %></textarea><br>
	<input type="submit" name="AnalyzeQueryList" value="Analyze Query List">
	<input type="submit" name="AnalyzeQueryListIndexing" value="Analyze Query List for Indexing">
	<input type="submit" name="AnalyzeClaim" value="Analyze Claim">
</form>
<form action="querylist" method="post">
	Query file in <%= bean.getUserDataDir() %>:
	<input type="text" name="userfilename" size="40" value="<%= StringEscapeUtils.escapeHtml4(bean.getUserQueryFileName()) %>">
	<input type="submit" name="AnalyzeQueryFile" value="Analyze Query File">
</form>
<form action="querylist" method="get">
	Test file: <input type="text" name="f" size="40">
	<input type="submit" value="Analyze Test File">
</form>
<% if (bean.getMessage().length() > 0) { %>
<p>message: <%= StringEscapeUtils.escapeHtml4(bean.getMessage()) %></p>
<% } %>
<% if (bean.getUserQueryConceptFile().length() > 0) { %>
<p>concepts written to: <%= bean.getUserQueryConceptFile() %></p>
<% } %>
<% if (bean.getMappers().size() > 0) { %>
<hr>
<table border="1">
<tr><th>query</th><th>normalized</th><th>full match</th><th>concepts</th><th>doctors</th></tr>
<% for (HealthConceptMapper mapper : bean.getMappers()) {
	if (mapper == null) continue; %>
<tr><td><%= StringEscapeUtils.escapeHtml4(mapper.getQuery()) %></td>
	<td><%= StringEscapeUtils.escapeHtml4(mapper.getNormalizedQuery()) %></td>
	<td><%= mapper.isFullMatch() %></td>
	<td><% for (MappedHealthConcept c : mapper.getMappedHealthConcepts()) { %><a href="concept?imuid=<%= c.getImuid() %>"><%= c.getImuid() %></a> <%= c.getName() %><br><% } %></td>
	<td><%= mapper.getDrMapper() == null ? "" : StringEscapeUtils.escapeHtml4(mapper.getDrMapper().toString()) %></td></tr>
<% } %>
</table>
<% } %>
</body>
</html>

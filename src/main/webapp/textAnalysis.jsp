<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.selrilin.query.kb.HealthConcept, com.selrilin.query.mapping.*, com.selrilin.query.textmining.CatScore, com.selrilin.query.remote.client.TextBean, org.apache.commons.lang3.StringEscapeUtils" %>
<%
	TextBean bean = (TextBean) request.getAttribute(TextBean.BEAN_NAME);
	String text = bean.getText() == null ? "" : bean.getText();
%>
<html>
<head><title>Text analysis</title></head>
<body>
<h2>Text analysis</h2>
<form action="text" method="post">
	<textarea name="text" rows="10" cols="80"><%= StringEscapeUtils.escapeHtml4(text) %></textarea><br>
	Language id: <input type="text" name="lngid" size="2" value="<%= bean.getLngId() %>"><br>
	<input type="submit" name="AnalyzeTextForIndexing" value="Analyze Text for Indexing">
	<input type="submit" name="AnalyzeTextForIndexingAll" value="Analyze Text for Indexing (all)">
	<input type="submit" name="AnalyzeShortTextForLinking" value="Analyze Short Text for Linking">
	<input type="submit" name="AnalyzeTextForLinking" value="Analyze Text for Linking">
	<input type="submit" name="AnalyzeTextForLinkingAll" value="Analyze Text for Linking (all)">
	<input type="submit" name="CategorizeText" value="Categorize Text">
</form>
<% if (bean.isMappingAction() && bean.getTerms() != null) { %>
<hr>
<table border="1">
<tr><th>term</th><th>normalized</th><th>token</th><th>char</th><th>concepts</th></tr>
<% for (TextTermConcepts ttc : bean.getTerms()) { %>
<tr><td><%= StringEscapeUtils.escapeHtml4(ttc.getTerm()) %></td>
	<td><%= StringEscapeUtils.escapeHtml4(ttc.getNormalizedTerm()) %></td>
	<td><%= ttc.getTermOccurrences().get(0).getTokenCount() %></td><td><% for (TermOccurrence to : ttc.getTermOccurrences()) { %><%= to.getOffset() %> <% } %></td>
	<td><% for (TermOccurrence to : ttc.getTermOccurrences()) {
		if (to.getConcepts() != null) for (HealthConcept c : to.getConcepts()) { %><a href="concept?imuid=<%= c.getImuid() %>"><%= c.getImuid() %></a> <%= c.getName() %><br><% }
	} %></td></tr>
<% } %>
</table>
<% } else if (bean.isCategorizingAction() && bean.getCategories() != null) { %>
<hr>
<table border="1">
<tr><th>category</th><th>confidence</th></tr>
<% for (CatScore cat : bean.getCategories()) { %>
<tr><td><%= StringEscapeUtils.escapeHtml4(cat.getCategory()) %></td><td><%= cat.getConfidence() %></td></tr>
<% } %>
</table>
<% } %>
</body>
</html>

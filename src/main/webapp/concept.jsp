<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.selrilin.query.kb.*, com.selrilin.query.remote.client.*, com.selrilin.txn.view.Relation, org.apache.commons.lang3.StringEscapeUtils" %>
<%
	ConBean bean = (ConBean) request.getAttribute(ConBean.BEAN_NAME);
	HealthConcept c = bean.getConcept();
%>
<html>
<head><title>Concept</title></head>
<body>
<h2>Concept</h2>
<form action="concept" method="get">
	imuid: <input type="text" name="imuid" size="12" value="<%= StringEscapeUtils.escapeHtml4(bean.getImuid()) %>">
	<input type="submit" value="Show Concept">
</form>
<% if (c != null) { %>
<hr>
<table border="1">
<tr><td>imuid</td><td><%= c.getImuid() %></td></tr>
<tr><td>name</td><td><%= c.getName() %></td></tr>
<tr><td>medical name</td><td><%= c.getMedicalName() %></td></tr>
<tr><td>consumer name</td><td><%= c.getCFN() %></td></tr>
<tr><td>class</td><td><%= c.getClassName() %></td></tr>
<tr><td>semantic types</td><td><%= c.getSemanticTypeCodes() %> <%= c.getSemanticTypeNames() %></td></tr>
<tr><td>semantic type group</td><td><%= c.getStyGroup() %></td></tr>
<tr><td>health related</td><td><%= c.isHealthRelated() %></td></tr>
<tr><td>synonyms</td><td><%= c.getSynonyms() %></td></tr>
<tr><td>external codes</td><td><%= c.getExternalCodeMap() %></td></tr>
<% if (c.getRelations() != null) {
	for (Relation r : QueryBean.toQpeHtmlRelationList(c.getRelations(), "<br>")) { %>
<tr><td><%= r.getRela() %></td><td><%= r.getConcept() %></td></tr>
<%	}
   } %>
</table>
<% } else if (bean.getImuid().length() > 0) { %>
<p>no concept: <%= StringEscapeUtils.escapeHtml4(bean.getImuid()) %></p>
<% } %>
</body>
</html>

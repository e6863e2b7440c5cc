<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.selrilin.query.textmining.ContextTermSense, com.selrilin.query.remote.client.WsdBean, org.apache.commons.lang3.StringEscapeUtils" %>
<%
	WsdBean bean = (WsdBean) request.getAttribute(WsdBean.BEAN_NAME);
	String text = bean.getText() == null ? "" : bean.getText();
%>
<html>
<head><title>Word sense analysis</title></head>
<body>
<h2>Word sense analysis</h2>
<p>terms: <%= bean.getSupportedTerms() == null ? "" : StringEscapeUtils.escapeHtml4(bean.getTermsAsString()) %></p>
<form action="wsd" method="post">
	<textarea name="text" rows="6" cols="80"><%= StringEscapeUtils.escapeHtml4(text) %></textarea><br>
	<input type="submit" name="AnalyzeSense" value="Analyze Sense">
</form>
<% if (bean.getTermSenses().size() > 0) { %>
<hr>
<table border="1">
<tr><th>term</th><th>sense</th><th>context</th></tr>
<% for (ContextTermSense cts : bean.getTermSenses()) { %>
<tr><td><%= StringEscapeUtils.escapeHtml4(cts.getTerm()) %></td><td><%= StringEscapeUtils.escapeHtml4(cts.getSenseId()) %></td>
	<td><%= StringEscapeUtils.escapeHtml4(cts.getContext()) %></td></tr>
<% } %>
</table>
<% } %>
</body>
</html>

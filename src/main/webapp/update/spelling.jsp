<%@ page contentType="text/html; charset=UTF-8" import="com.selrilin.query.kb.SpellingCorrectionMgr, com.selrilin.query.remote.client.SpellBean, org.apache.commons.lang3.StringEscapeUtils" %>
<%
	SpellBean bean = (SpellBean) request.getAttribute(SpellBean.BEAN_NAME);
%>
<html>
<head><title>Spelling corrections</title></head>
<body>
<h2>Spelling corrections</h2>
<form action="update-spell" method="post">
	Misspelled term: <input type="text" name="term" size="30" value="<%= StringEscapeUtils.escapeHtml4(bean.getTerm()) %>">
	Correction: <input type="text" name="correct" size="30" value="<%= StringEscapeUtils.escapeHtml4(bean.getCorrection()) %>">
	<input type="submit" name="act" value="add">
</form>
<form action="update-spell" method="post">
	Misspelled term: <input type="text" name="term" size="30">
	<input type="submit" name="act" value="delete">
</form>
<p><%= StringEscapeUtils.escapeHtml4(bean.getMessage()) %></p>
<table border="1">
<tr><th>term</th><th>correction</th></tr>
<% if (bean.getSpellingList() != null) for (SpellingCorrectionMgr.SpellingCorrection sc : bean.getSpellingList()) { %>
<tr><td><%= StringEscapeUtils.escapeHtml4(sc.spelling) %></td><td><%= StringEscapeUtils.escapeHtml4(sc.correction) %></td></tr>
<% } %>
</table>
<p><a href="update">updates</a></p>
</body>
</html>

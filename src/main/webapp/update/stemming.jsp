<%@ page contentType="text/html; charset=UTF-8" import="com.selrilin.query.kb.StemmingMgr, com.selrilin.query.remote.client.StemBean, org.apache.commons.lang3.StringEscapeUtils" %>
<%
	StemBean bean = (StemBean) request.getAttribute(StemBean.BEAN_NAME);
%>
<html>
<head><title>Stemming corrections</title></head>
<body>
<h2>Stemming corrections</h2>
<form action="update-stem" method="post">
	Term: <input type="text" name="term" size="30" value="<%= StringEscapeUtils.escapeHtml4(bean.getTerm()) %>">
	Stem: <input type="text" name="stem" size="30" value="<%= StringEscapeUtils.escapeHtml4(bean.getStem()) %>">
	<input type="submit" name="act" value="add">
</form>
<form action="update-stem" method="post">
	Term: <input type="text" name="term" size="30">
	<input type="submit" name="act" value="delete">
</form>
<p><%= StringEscapeUtils.escapeHtml4(bean.getMessage()) %></p>
<table border="1">
<tr><th>term</th><th>stem</th></tr>
<% if (bean.getStemList() != null) for (StemmingMgr.TermStem ts : bean.getStemList()) { %>
<tr><td><%= StringEscapeUtils.escapeHtml4(ts.term) %></td><td><%= StringEscapeUtils.escapeHtml4(ts.stem) %></td></tr>
<% } %>
</table>
<p><a href="update">updates</a></p>
</body>
</html>

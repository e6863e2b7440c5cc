<%@ page contentType="text/html; charset=UTF-8" import="com.selrilin.query.remote.client.SynBean, org.apache.commons.lang3.StringEscapeUtils" %>
<%
	SynBean bean = (SynBean) request.getAttribute(SynBean.BEAN_NAME);
%>
<html>
<head><title>Synonyms</title></head>
<body>
<h2>Synonyms</h2>
<form action="update-syn" method="post">
	Term: <input type="text" name="term" size="40" value="<%= StringEscapeUtils.escapeHtml4(bean.getTerm()) %>">
	imuid: <input type="text" name="imuid" size="12" value="<%= StringEscapeUtils.escapeHtml4(bean.getImuid()) %>">
	<input type="submit" name="act" value="add">
</form>
<form action="update-syn" method="post">
	Term: <input type="text" name="term" size="40">
	<input type="submit" name="act" value="delete">
</form>
<p><%= StringEscapeUtils.escapeHtml4(bean.getMessage()) %></p>
<p><a href="update">updates</a></p>
</body>
</html>

<%@ page contentType="text/html; charset=UTF-8" import="com.selrilin.query.remote.client.StopwordBean, org.apache.commons.lang3.StringEscapeUtils" %>
<%
	StopwordBean bean = (StopwordBean) request.getAttribute(StopwordBean.BEAN_NAME);
%>
<html>
<head><title>Stopwords</title></head>
<body>
<h2>Stopwords</h2>
<form action="update-stopword" method="post">
	Word: <input type="text" name="term" size="30" value="<%= StringEscapeUtils.escapeHtml4(bean.getTerm()) %>">
	<input type="submit" name="act" value="add">
	<input type="submit" name="act" value="delete">
</form>
<p><%= StringEscapeUtils.escapeHtml4(bean.getMessage()) %></p>
<p>stopwords: <% if (bean.getList() != null) for (String w : bean.getList()) { %><%= StringEscapeUtils.escapeHtml4(w) %>, <% } %></p>
<p><a href="update">updates</a></p>
</body>
</html>

<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder, com.selrilin.query.kb.update.Update, com.selrilin.query.remote.client.UpdateBean, org.apache.commons.lang3.StringEscapeUtils" %>
<%
	UpdateBean bean = (UpdateBean) request.getAttribute(UpdateBean.BEAN_NAME);
%>
<html>
<head><title>Updates</title></head>
<body>
<h2>Updates of the knowledge base</h2>
<p><a href="update-syn">synonyms</a> | <a href="update-spell">spelling corrections</a> | <a href="update-termtype">term types</a> |
<a href="update-stopword">stopwords</a> | <a href="update-stem">stemming corrections</a></p>
<p><%= StringEscapeUtils.escapeHtml4(bean.getMessage()) %></p>
<table border="1">
<tr><th>type</th><th>action</th><th>change</th><th>status</th><th></th></tr>
<% if (bean.getList() != null) for (Update u : bean.getList()) {
	// the servlet URL-decodes "change" once more
	String enc = StringEscapeUtils.escapeHtml4(URLEncoder.encode(u.getChange(), "utf-8")); %>
<tr><td><%= u.getType() %></td><td><%= u.getAct() %></td><td><%= StringEscapeUtils.escapeHtml4(u.getChange()) %></td><td><%= u.getStatus() %></td>
	<td><form action="update" method="post">
		<input type="hidden" name="type" value="<%= u.getType() %>">
		<input type="hidden" name="action" value="<%= u.getAct() %>">
		<input type="hidden" name="change" value="<%= enc %>">
		<select name="status"><option value="<%= Update.STATUS_NEW %>"><%= Update.STATUS_NEW %></option><option value="<%= Update.STATUS_DONE %>"><%= Update.STATUS_DONE %></option></select>
		<input type="submit" name="act" value="setstatus">
		<input type="submit" name="act" value="remove">
	</form></td></tr>
<% } %>
</table>
</body>
</html>

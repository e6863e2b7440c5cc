<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder, com.selrilin.query.kb.TermTypeMap, com.selrilin.query.remote.client.TermTypeBean, org.apache.commons.lang3.StringEscapeUtils" %>
<%
	TermTypeBean bean = (TermTypeBean) request.getAttribute(TermTypeBean.BEAN_NAME);
	String term = bean.getTerm();
%>
<html>
<head><title>Term types</title></head>
<body>
<h2>Term types</h2>
<form action="update-termtype" method="get">
	Term: <input type="text" name="term" size="40" value="<%= term == null ? "" : StringEscapeUtils.escapeHtml4(term) %>">
	<input type="submit" value="Show Types">
</form>
<p><%= StringEscapeUtils.escapeHtml4(bean.getMessage()) %></p>
<% if (term != null && term.length() > 0) { %>
<p>types of "<%= StringEscapeUtils.escapeHtml4(term) %>": <%= bean.getTypes() %></p>
<form action="update-termtype" method="post">
	<input type="hidden" name="encterm" value="<%= StringEscapeUtils.escapeHtml4(URLEncoder.encode(term, "utf-8")) %>">
	Type: <select name="termtype">
		<option value="<%= TermTypeMap.ACRONYM %>">acronym (<%= TermTypeMap.ACRONYM %>)</option>
		<option value="<%= TermTypeMap.HOMONYM %>">homonym (<%= TermTypeMap.HOMONYM %>)</option>
		<option value="<%= TermTypeMap.ABBRV %>">abbreviation (<%= TermTypeMap.ABBRV %>)</option>
		<option value="<%= TermTypeMap.NOTINDEX %>">not for linking or indexing (<%= TermTypeMap.NOTINDEX %>)</option>
		<option value="<%= TermTypeMap.COMMON_ACRONYM %>">common acronym (<%= TermTypeMap.COMMON_ACRONYM %>)</option>
	</select>
	<input type="submit" name="act" value="add">
	<input type="submit" name="act" value="del">
</form>
<% } %>
<p><a href="update">updates</a></p>
</body>
</html>

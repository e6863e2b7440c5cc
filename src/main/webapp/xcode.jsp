<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.selrilin.query.kb.*, com.selrilin.query.remote.client.ConBean, org.apache.commons.lang3.StringEscapeUtils" %>
<%
	ConBean bean = (ConBean) request.getAttribute(ConBean.BEAN_NAME);
	HealthConcept c = bean.getConcept();
	String xcode = bean.getXcode() == null ? "" : bean.getXcode();
%>
<html>
<head><title>External code</title></head>
<body>
<h2>Concept of an external code</h2>
<form action="xcode" method="get">
	Code system: <select name="txid">
<% for (Map.Entry<String, Integer> e : new TreeMap<String, Integer>(bean.getXcodeTypes()).entrySet()) { %>
		<option value="<%= e.getValue() %>"<%= e.getValue() == bean.getTxId() ? " selected" : "" %>><%= e.getKey() %></option>
<% } %>
	</select>
	Code: <input type="text" name="xcode" size="12" value="<%= StringEscapeUtils.escapeHtml4(xcode) %>">
	<input type="submit" name="getCodeConcept" value="Get Concept">
</form>
<% if (c != null) { %>
<hr>
<p><a href="concept?imuid=<%= c.getImuid() %>"><%= c.getImuid() %></a> <%= c.getName() %> <%= c.getSemanticTypeCodes() %></p>
<% } else if (xcode.length() > 0) { %>
<p>no concept for code: <%= StringEscapeUtils.escapeHtml4(xcode) %></p>
<% } %>
</body>
</html>

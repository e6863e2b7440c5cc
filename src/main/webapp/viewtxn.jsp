<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.selrilin.txn.view.*" %>
<%
	TreeView tree = (TreeView) request.getAttribute("treeview");
%>
<html>
<head><title>Taxonomy</title></head>
<body>
<h2>Taxonomy</h2>
<p>concepts: <%= tree.total_concepts %> (new: <%= tree.total_new_concepts %>),
related concepts: <%= tree.total_rel_concepts %> (new: <%= tree.total_new_rel_concepts %>),
hierarchy relations: <%= tree.total_hier_relations %>, semantic relations: <%= tree.total_sem_relations %></p>
<table><tr><td valign="top">
<% for (Node node : tree.getPathList()) {
	// labels carry their indent as &nbsp; and a +/- head
	String label = node.isSelected() ? "<b>" + node.getLabel() + "</b>" : node.getLabel(); %>
<a href="txntree?path=<%= node.getIdPath() %>"><%= label %></a> <%= node.getId() %><br>
<% } %>
</td><td valign="top">
<% Node sel = tree.getSelectedNode();
   if (sel != null) { %>
<h3><%= sel.getId() %> <%= sel.getName() %></h3>
<% for (Relation r : tree.getSelectedNodeRelations()) { %>
<%= r.getRela() %>: <%= r.getConcept() %><br>
<% } %>
<% } %>
</td></tr></table>
</body>
</html>

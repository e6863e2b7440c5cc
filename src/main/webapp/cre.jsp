<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.selrilin.cre.*, com.selrilin.query.*, com.selrilin.query.remote.client.CreBean, org.apache.commons.lang3.StringEscapeUtils" %>
<%!
	// a measurement not supplied (0.0, or the HDL default) shows as an empty field
	static String num(double d) {
		return d == 0.0 || d == 1000.0 ? "" : String.valueOf(d);
	}
	static String esc(String s) {
		return s == null ? "" : StringEscapeUtils.escapeHtml4(s);
	}
	static String yesNo(String name, boolean value) {
		return "<select name=\"" + name + "\"><option value=\"false\"" + (value ? "" : " selected") + ">no</option><option value=\"true\""
				+ (value ? " selected" : "") + ">yes</option></select>";
	}
%>
<%
	CreBean bean = (CreBean) request.getAttribute(CreBean.BEAN_NAME);
	HealthConceptMapper mapper = bean.getMapper();
%>
<html>
<head><title>Clinical recommendations</title></head>
<body>
<h2>Clinical recommendations</h2>
<form action="cre" method="post">
	<input type="hidden" name="act" value="search">
	Query: <input type="text" name="query" size="40" value="<%= esc(bean.getQuery()) %>"><br>
	Gender: <input type="text" name="gender" size="8" value="<%= esc(bean.getGender()) %>">
	Age: <input type="text" name="age" size="4" value="<%= num(bean.getAge()) %>">
	Race: <input type="text" name="race" size="10" value="<%= esc(bean.getRace()) %>"><br>
	Weight: <input type="text" name="weight" size="5" value="<%= num(bean.getWeight()) %>">
	Height: <input type="text" name="height" size="5" value="<%= num(bean.getHeight()) %>">
	BMI: <input type="text" name="bmi" size="5" value="<%= num(bean.getBMI()) %>">
	Temperature: <input type="text" name="temperature" size="5" value="<%= num(bean.getTemperature()) %>"><br>
	Blood pressure, high: <input type="text" name="highBloodPressure" size="5" value="<%= num(bean.getHighBloodPressure()) %>">
	low: <input type="text" name="lowBloodPressure" size="5" value="<%= num(bean.getLowBloodPressure()) %>"><br>
	Smoking: <%= yesNo("smoking", bean.isSmoking()) %>
	Symptomatic: <%= yesNo("symptomatic", bean.isSymptomatic()) %>
	Pregnant: <%= yesNo("pregnant", bean.isPregnant()) %>
	Sexually active: <%= yesNo("sexuallyActive", bean.isSexuallyActive()) %>
	Physically active: <%= yesNo("physicallyActive", bean.isPhysicallyActive()) %><br>
	PSA: <input type="text" name="psa" size="5" value="<%= num(bean.getPsaValue()) %>">
	HDL cholesterol: <input type="text" name="hdlCholesterol" size="5" value="<%= num(bean.getHdlCholesterol()) %>">
	Triglyceride: <input type="text" name="triglyceride" size="5" value="<%= num(bean.getTriglyceride()) %>">
	HgA1c test date (yyyy/MM/dd): <input type="text" name="hgA1cTestDate" size="10" value="<%= bean.getHgA1cTestDateAsString() %>"><br>
	Conditions: <input type="text" name="condition" size="40" value="<%= esc(bean.getExistingConditionsAsString()) %>"><br>
	Diseases: <input type="text" name="disease" size="40" value="<%= esc(bean.getExistingDiseasesAsString()) %>"><br>
	Symptoms: <input type="text" name="symptom" size="40" value="<%= esc(bean.getCurrentSymptomsAsString()) %>"><br>
	Medications: <input type="text" name="medication" size="40" value="<%= esc(bean.getCurrentMedicationsAsString()) %>"><br>
	Family history, prostate cancer: <input type="text" name="familyProstateCancer" size="4" value="<%= num(bean.getFamilyProstateCancer()) %>">
	diabetes: <input type="text" name="familyDiabetes" size="4" value="<%= num(bean.getFamilyDiabetes()) %>"><br>
	<input type="submit" value="Search">
</form>
<% if (bean.hasMessage()) { %>
<p>message: <%= bean.getMessage() %></p>
<% } %>
<% if (mapper != null) { %>
<hr>
<p>concepts: <% for (MappedHealthConcept c : mapper.getMappedHealthConcepts()) { %><a href="concept?imuid=<%= c.getImuid() %>"><%= c.getImuid() %></a> <%= c.getName() %>; <% } %></p>
<h3>Guidelines</h3>
<table border="1">
<% if (bean.getGuidelines() != null) for (Guideline g : bean.getGuidelines()) { %>
<tr><td><%= g.getId() %></td><td><a href="<%= esc(g.getLink()) %>"><%= esc(g.getTitle()) %></a></td><td><%= esc(g.getAuthor()) %></td>
	<td><%= g.getDate() == null ? "" : Util.sdf_dmy.format(g.getDate()) %></td><td><%= g.getRecIdSet() %></td></tr>
<% } %>
</table>
<h3>Recommendations</h3>
<table border="1">
<% if (bean.getRecs() != null) for (Recommendation r : bean.getRecs().values()) { %>
<tr><td><%= esc(r.getId()) %></td><td><a href="<%= esc(r.getLink()) %>"><%= esc(r.getName()) %></a></td><td><%= esc(String.valueOf(r.getRules().keySet())) %></td></tr>
<% } %>
</table>
<% } %>
</body>
</html>

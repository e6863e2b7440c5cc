<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Status</title></head>
<body>
<p>query server status: <%= request.getAttribute("QueryServerStatus") %></p>
</body>
</html>

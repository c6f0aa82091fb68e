<%@ page contentType="text/html" %>
<html>
<body>
	<p>name: <%= request.getParameter("name") %></p>
	<p>values: <%= java.util.Arrays.toString(request.getParameterValues("name")) %></p>
	<p>agent: <%= request.getHeader("User-Agent") %></p>
</body>
</html>

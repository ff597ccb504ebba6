<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%
	// A non-blank userId logs the user on; HelloXTF reads it back from the session.
	String userId = request.getParameter("userId");
	boolean loggedOn = userId != null && userId.trim().length() > 0;
	if (loggedOn)
		session.setAttribute("userId", userId.trim());
%>
<html>
<head><title>Logon</title></head>
<body>
<% if (loggedOn) { %>
<p>Logged on as <c:out value="${sessionScope.userId}"/>. <a href="helloxtf?cmd=home">Continue</a></p>
<% } else { %>
<form action="helloxtf" method="post">
	<input type="hidden" name="cmd" value="logon">
	User id: <input type="text" name="userId">
	<input type="submit" value="Logon">
</form>
<% } %>
</body>
</html>

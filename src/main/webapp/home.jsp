<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Home</title></head>
<body>
<p>Hello, <c:out value="${sessionScope.userId}"/>!</p>
</body>
</html>

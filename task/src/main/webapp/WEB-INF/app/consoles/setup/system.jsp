<%@ page contentType="text/html; charset=UTF-8" %>
<%@ include file="_header.jspf" %>
<%@ include file="_properties.jspf" %>
<h1>System</h1>
<form method="post">
    <h2>Engine</h2>
    <%= propertyInputs("Engine", request.getAttribute("engineProperties")) %>
    <p><button type="submit">Save</button></p>
</form>
</body>
</html>

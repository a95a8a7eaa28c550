<%@ page contentType="text/html; charset=UTF-8" %>
<%@ include file="_header.jspf" %>
<h1>Session</h1>
<form method="post">
    <p><label>Session Timeout (minutes) <input type="text" name="sessionTimeout" value="<%= h(request.getAttribute("sessionTimeout")) %>"></label></p>
    <p><button type="submit">Save</button></p>
</form>
</body>
</html>

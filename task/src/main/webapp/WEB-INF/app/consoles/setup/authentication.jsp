<%@ page contentType="text/html; charset=UTF-8" %>
<%@ include file="_header.jspf" %>
<%@ include file="_properties.jspf" %>
<h1>Authentication</h1>
<form method="post">
    <h2>Authenticator</h2>
    <%= propertyInputs("Server", request.getAttribute("serverAuthenticatorProperties")) %>
    <%= propertyInputs("Authenticator", request.getAttribute("authenticatorProperties")) %>
    <h2>Identity Store</h2>
    <%= propertyInputs("Server", request.getAttribute("serverIdentityStoreProperties")) %>
    <%= propertyInputs("Identity Store", request.getAttribute("identityStoreProperties")) %>
    <p><button type="submit">Save</button></p>
</form>
</body>
</html>

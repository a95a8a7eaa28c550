<%@ page contentType="text/html; charset=UTF-8" %>
<%@ include file="_header.jspf" %>
<h1>Installer</h1>
<% for (Map.Entry<?,?> section : ((Map<?,?>) request.getAttribute("adapterInfo")).entrySet()) { %>
<h2><%= h(section.getKey()) %></h2>
<dl>
<% for (Map.Entry<?,?> entry : ((Map<?,?>) section.getValue()).entrySet()) { %>
    <dt><%= h(entry.getKey()) %></dt><dd><%= h(entry.getValue()) %></dd>
<% } %>
</dl>
<% } %>
</body>
</html>

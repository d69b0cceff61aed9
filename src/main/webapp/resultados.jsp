<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Resultados</title></head>
<body>
<p>Ficheros enviados: <%= request.getParameter("referencia") %></p>
</body>
</html>

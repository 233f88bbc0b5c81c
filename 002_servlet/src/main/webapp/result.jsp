<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %>
<%-- The view every upload reply is forwarded to: the reply body, request attribute ETF. --%>
<html>
<body>
<pre><%= StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("ETF"))) %></pre>
</body>
</html>

<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.hs.bf.security.authentication.dao.BizFlowRolesSynchronization" %>
<%@ page import="org.springframework.web.context.support.WebApplicationContextUtils" %>
<%@ page import="org.springframework.web.util.HtmlUtils" %>
<%
	String result = WebApplicationContextUtils.getRequiredWebApplicationContext(application)
			.getBean(BizFlowRolesSynchronization.class).syncRoles();
%>
<html>
<head><title>Synchronize roles</title></head>
<body>
<p><%= "".equals(result) ? "The roles were synchronized with BizFlow's offices." : HtmlUtils.htmlEscape(result) %></p>
</body>
</html>

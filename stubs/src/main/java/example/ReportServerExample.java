/*
 * The example: it does the report server's part and no more. It loads the plug-in's bean
 * definitions beside the report server stand-in's, as the report server would, then runs the job
 * that its first argument names and prints what comes back.
 */
package example;

import com.hs.bf.security.authentication.dao.BizFlowUserAuthentication;
import com.hs.bf.security.authentication.service.UserAuthenticationService;
import com.jaspersoft.jasperserver.multipleTenancy.MTUserAuthorityService;

import java.util.Map;

import javax.servlet.Filter;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.Controller;
import org.springframework.webflow.execution.RequestContextHolder;
import org.springframework.webflow.test.MockRequestContext;

public class ReportServerExample {

	public static final String[] BEAN_DEFINITIONS = {"reportserver-standin.xml", "applicationContext-bizflow-security.xml"};

	public static void main(String[] args) throws Exception {
		String job = args.length > 0 ? args[0] : "";
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(BEAN_DEFINITIONS);
		try {
			if ("login".equals(job) && args.length >= 3) {
				Object result = login(context, args[1], args[2], args.length > 3 ? args[3] : null);
				if (result instanceof Authentication) {
					Authentication authentication = (Authentication) result;
					System.out.println("Logged in: " + authentication.getName() + " " + authentication.getAuthorities());
				} else {
					System.out.println("Refused: " + result);
				}
			} else if ("sync".equals(job)) {
				MTUserAuthorityService users = context.getBean(MTUserAuthorityService.class);
				String before = users.getRoles(null, null).toString();
				System.out.println("Roles before: " + before);
				String after = before;
				for (int waited = 0; after.equals(before) && waited < 60000; waited += 200) {
					Thread.sleep(200);
					after = users.getRoles(null, null).toString();
				}
				System.out.println("Roles after:  " + after);
			} else if ("page".equals(job)) {
				System.out.println("View: " + page(context).getViewName());
			} else if ("offices".equals(job)) {
				System.out.println("Offices: " + context.getBean(UserAuthenticationService.class).getOffices());
				System.out.println("Offices with path: " + context.getBean(BizFlowUserAuthentication.class).getOfficesWithPath());
			} else if ("permissions".equals(job) && args.length >= 2) {
				MockRequestContext request = new MockRequestContext();
				request.putRequestParameter("resource", args[1]);
				System.out.println("Permissions: " + permissions(context, request));
			} else if ("license".equals(job)) {
				try {
					System.out.println("Licence info: " + context.getBean(BizFlowUserAuthentication.class).getLicenseInfo());
				} catch (SecurityException e) {
					System.out.println("Refused: " + e.getMessage() + " " + e.getCause());
				}
			} else {
				System.out.println("Jobs: login LOGINID PASSWORD [MEMBERID] | sync | page | offices | permissions URI | license");
			}
		} finally {
			context.close();
		}
	}

	/** Posts the login form through the filter: the Authentication, or the refusal's text. */
	public static Object login(ApplicationContext context, String loginId, String password, String memberId) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/j_spring_security_check");
		request.setServletPath("/j_spring_security_check");
		request.setRemoteAddr("127.0.0.1");
		request.addParameter("j_username", loginId);
		request.addParameter("j_password", password);
		if (memberId != null) {
			request.addParameter("j_memberid", memberId);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		SecurityContextHolder.clearContext();
		context.getBean("bizFlowAuthenticationFilter", Filter.class).doFilter(request, response, new MockFilterChain());
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		return authentication != null ? authentication : response.getErrorMessage();
	}

	/** GET /syncRoles.html through the URL mapping and the controller. */
	public static ModelAndView page(ApplicationContext context) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/syncRoles.html");
		Object handler = context.getBean("bizFlowUrlMapping", HandlerMapping.class).getHandler(request).getHandler();
		return ((Controller) handler).handleRequest(request, new MockHttpServletResponse());
	}

	/** The roles' permissions on the request's resource, asked inside that web-flow request. */
	public static Map permissions(ApplicationContext context, MockRequestContext request) {
		RequestContextHolder.setRequestContext(request);
		try {
			return context.getBean(BizFlowUserAuthentication.class).getRoles();
		} finally {
			RequestContextHolder.setRequestContext(null);
		}
	}
}

/*
 * Adds a syncRoles handler to JSCommonController.
 */
package com.hs.bf.war.control;

import com.jaspersoft.jasperserver.war.control.JSCommonController;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.servlet.ModelAndView;

public class CustomJSCommonController extends JSCommonController{

	private static Log log = LogFactory.getLog(CustomJSCommonController.class);
	
	
	/**
	 * The handler ignores the request and response and always renders the "modules/syncRoles"
	 * view.
	 */
	public ModelAndView syncRoles(HttpServletRequest req,
			HttpServletResponse res) throws ServletException {

		return new ModelAndView("modules/syncRoles");
	}
}

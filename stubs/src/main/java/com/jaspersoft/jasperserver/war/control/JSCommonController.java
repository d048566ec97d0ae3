/*
 * Stand-in for the report server's common web controller: a Spring multi-action controller whose
 * method name resolver picks the handler method for each URL.
 */
package com.jaspersoft.jasperserver.war.control;

import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class JSCommonController extends MultiActionController {
}

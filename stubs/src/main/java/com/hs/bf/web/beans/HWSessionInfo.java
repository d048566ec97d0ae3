/*
 * Stand-in for the BizFlow server client's session info: reads the session-info XML that
 * HWSession.logInWeb returns, one element per key.
 */
package com.hs.bf.web.beans;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HWSessionInfo {

	private Document document;

	public void reset(String sessionInfoXML) throws HWException {
		try {
			document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(sessionInfoXML)));
		} catch (Exception e) {
			throw new HWException(HWSession.ERROR_BAD_SESSION_INFO, "Unreadable session info: " + e.getMessage());
		}
	}

	/** The text of the key's element, or null when the session info has none. */
	public String get(String key) {
		NodeList nodes = document.getElementsByTagName(key);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}
}

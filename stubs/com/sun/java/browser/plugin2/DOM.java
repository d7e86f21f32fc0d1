/*
 * Stand-in for the Java Plug-in's page-DOM bridge: the page at the applet's
 * document base, parsed by NekoHTML, with disabled, checked and selected
 * reported as "true"/"false" as the browser's DOM does.
 */
package com.sun.java.browser.plugin2;

import java.applet.Applet;

import org.cyberneko.html.parsers.DOMParser;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLDocument;

public class DOM
{
	public static HTMLDocument getDocument(Applet applet) throws Exception
	{
		DOMParser parser = new DOMParser();
		parser.parse(applet.getDocumentBase().toString());
		HTMLDocument doc = (HTMLDocument)parser.getDocument();
		NodeList elementi = doc.getElementsByTagName("*");
		for(int i=0; i<elementi.getLength(); i++)
		{
			Element elemento = (Element)elementi.item(i);
			for(String stato : new String[] { "disabled", "checked", "selected" })
				elemento.setAttribute(stato, ""+elemento.hasAttribute(stato));
		}
		return doc;
	}
}

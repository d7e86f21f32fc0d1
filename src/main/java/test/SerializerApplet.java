/*
 * An applet that reads a named HTML form from the page hosting it, gathers the form's field values
 * and writes them, with a small request header, as XML to a temporary folder. getFieldForm reaches
 * the page DOM through the Java plug-in, fills the header with the user, the date and the form
 * URL, and hands each matching form to dump. dump walks the form subtree and calls put, which
 * collects the values under each field name, so repeated names such as checkbox groups keep every
 * value. serializer then encodes header and parametri into one timestamped file, so it needs
 * getFieldForm to have run first.
 */
package test;

import java.applet.Applet;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.swing.JOptionPane;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLDocument;

public class SerializerApplet extends Applet
{
	/**
	 * Maps each field name to all the values found for it; cleared at the start of every
	 * getFieldForm call and filled only through put.
	 */
	HashMap<String, ArrayList<String>> parametri;
	/**
	 * Holds username, userid, dataRichiesta and url; it is never cleared, so each call overwrites
	 * those keys.
	 */
	HashMap<String, String> header;
	
	public void init()
	{
		parametri = new HashMap<String, ArrayList<String>>();
    	header = new HashMap<String, String>();
	}
	
    public void getFieldForm(String nomeForm, int idUtente, String username)
    {
    	try
    	{
    		// Base prefix from the page host without its port; actions that do not contain it are
    		// appended to it below.
    		String url="http://"+ this.getDocumentBase().getHost()+ "/centric_osa/";
    		System.out.println("path preso da getcodebade "+ this.getDocumentBase().getPath());
    		parametri.clear();
    		
    		// Access the page DOM through the Java plug-in
	    	Class c = Class.forName("com.sun.java.browser.plugin2.DOM");
	    	// getDocument is static, so invoke is called with a null target and the applet as the
	    	// only argument.
	    	Method m = c.getMethod("getDocument", Applet.class);
	    	HTMLDocument doc = (HTMLDocument)m.invoke(null,this);
			NodeList listaForm= doc.getElementsByTagName("form");
			
			Date curr = new Date(System.currentTimeMillis());
			SimpleDateFormat sdf= new SimpleDateFormat("dd/MM/yyyy");
			header.put("username", username);
			header.put("userid", ""+idUtente);
			header.put("dataRichiesta", sdf.format(curr));
			
			
			// Every form whose name matches, ignoring case, is dumped into the same parametri, and
			// the header url ends up holding the last match's action.
			for(int i=0; i<listaForm.getLength(); i++)
			{
				Node nodo= listaForm.item(i);
				
				if(((Element)nodo).getAttribute("name")!=null && ((Element)nodo).getAttribute("name").equalsIgnoreCase(nomeForm))
				{
					//Salvataggio dell'url della form
					if(!((Element)nodo).getAttribute("action").contains(url))
					{	
						if(!getDocumentBase().getHost().equals("localhost") && !getDocumentBase().getHost().equals("127.0.0.1"))
							url+=((Element)nodo).getAttribute("action") ;
						else
							url="http://"+getDocumentBase().getHost()+":"+getDocumentBase().getPort()+ "/centric_osa/"+((Element)nodo).getAttribute("action");
					}
					else
						url=((Element)nodo).getAttribute("action");
					
					System.out.println("url salvata "+ url);
					header.put("url", url);
					dump(nodo);
				}
			}
	    }
		catch (Exception e) 
		{
			// Any failure, such as the plug-in class missing or a bad cast, only shows a dialog,
			// and parametri may keep what was gathered before it.
			JOptionPane.showMessageDialog(null, "Errore durante il recupero dei parametri "+ e.getMessage());
			e.printStackTrace();
		}
    }

    // This method recursively travels the DOM tree and collects the
    // values of the form fields into parametri.
    private void dump(Node root) throws DOMException, IOException
    {
    	if(root instanceof Element)
		{
			// Multiple select: only option children whose selected attribute is selected or true
			// are stored, each under the select's name.
			if(((Element)root).getTagName().equalsIgnoreCase("select") && ((Element)root).getAttribute("multiple")!=null && (((Element)root).getAttribute("disabled")==null || ((Element)root).getAttribute("disabled").equalsIgnoreCase("false")))
	    	{	
	    		NodeList children= root.getChildNodes();
	        	if(children != null)
	        	{
	        		int len = children.getLength();
	        		System.out.println("size Children -->"+ len);
	        		for(int i = 0; i < len; i++)
	        		{
	        			System.out.println("Giro "+ (i+1));
	        			if(children.item(i) instanceof Element)
	        			{
	        				String isSel=((Element)children.item(i)).getAttribute("selected");
	        				
	        				if(isSel!=null && (isSel.equalsIgnoreCase("selected") || isSel.equalsIgnoreCase("true")))
	        				{	
	        					put(((Element)root).getAttribute("name"), ((Element)children.item(i)).getAttribute("value"));
	        				}
	        			}
	        		}
	        	}
	    	}
			else if(((Element)root).getTagName().equalsIgnoreCase("input") || ((Element)root).getTagName().equalsIgnoreCase("select"))
	    	{
	    		// Radio buttons and checkboxes count only when checked is true and they are not
	    		// disabled; other inputs and single selects store their value attribute.
	    		if((((Element)root).getAttribute("type").equalsIgnoreCase("radio") || ((Element)root).getAttribute("type").equalsIgnoreCase("checkbox")) && ((Element)root).getAttribute("checked")!=null && ((Element)root).getAttribute("checked").equalsIgnoreCase("true") && (((Element)root).getAttribute("disabled")==null || ((Element)root).getAttribute("disabled").equalsIgnoreCase("false")))
	    			put(((Element)root).getAttribute("name"), ((Element)root).getAttribute("value"));
	    		else if(!(((Element)root).getAttribute("type").equalsIgnoreCase("radio") || ((Element)root).getAttribute("type").equalsIgnoreCase("checkbox")) && (((Element)root).getAttribute("disabled")==null || ((Element)root).getAttribute("disabled").equalsIgnoreCase("false")))
	    			put(((Element)root).getAttribute("name"), ((Element)root).getAttribute("value"));
	    	}
		}

    	if(root.hasChildNodes())
    	{
    		// Children of a select are not visited, because its options were already handled
    		// above.
    		if(!((Element)root).getTagName().equalsIgnoreCase("select"))
    		{
    			// Getting the child node list
    			NodeList children = root.getChildNodes();
    			// Iterating through the nodes and extracting the data.
    			if(children != null)
    			{
    				int len = children.getLength();
    				for(int i = 0; i < len; i++)
    				{
    					dump(children.item(i));
    				}
    			}
    		}
    	}
    }
    
    public void serializer() throws FileNotFoundException
    {
       	AccessController.doPrivileged(new PrivilegedAction() 
		{
			public Object run()
			{
				// The folder sits under the TMP environment variable, and mkdir creates only this
				// last level.
				File dir=new File(System.getenv("TMP")+File.separator+"Gisa");
		    	
		    	if(!dir.exists())
		    		dir.mkdir();
		    	
		    	// File names carry the time to the second, so two saves in the same second use the
		    	// same file name.
		    	SimpleDateFormat sdf= new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
		    	Date d= new Date(System.currentTimeMillis());
				XMLEncoder encoder= null;
				
				try
				{
					encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(System.getenv("TMP")+File.separator+"Gisa"+File.separator+"richiesta_"+sdf.format(d)+".xml")));
				}
				catch(FileNotFoundException e)
				{
					JOptionPane.showMessageDialog(null, "Errore durante il salvataggio della richiesta "+ e.getMessage());
					e.printStackTrace();
					return null;
				}
				
				// header is written before parametri, so a reader must decode the two objects in
				// that order.
				encoder.writeObject(header);
				encoder.writeObject(parametri); 
				encoder.close();
				
				JOptionPane.showMessageDialog(null, "Salvataggio avvenuto con successo ");
				return null;
			}
		});
    }
    
    /**
     * Runs only the save step on a new instance, without init or getFieldForm.
     */
    public static void main(String arg[]) throws FileNotFoundException
    {
    	SerializerApplet s=new SerializerApplet();
    	s.serializer();
    }
    
    private void put(String strKey, String value) 
	{
		 // A null name is ignored; values, including null ones, are appended in the order the walk
		 // meets them.
		 if (strKey != null) 
		 {
			 if(parametri.get(strKey)!=null)
				 parametri.get(strKey).add(value);
			 else
			 {
				 ArrayList<String> lista= new ArrayList<String>();
				 lista.add(value);
				 parametri.put(strKey, lista);
			 }
		 }
    }
}

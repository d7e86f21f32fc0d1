/*
 * Tests SerializerApplet by loading it through the AppletViewer stub at a local HTML page. Each
 * test calls getFieldForm to fill the header and parametri maps, then serializer to write them as
 * an XML request file in a folder under $TMP. A global AWT listener records and closes every
 * dialog, so error paths are checked through messaggi. Before each test, messaggi is cleared and
 * old richiesta_*.xml files are deleted, so leggiRichiesta can demand exactly one file and decode
 * header, then parametri.
 */
package test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.beans.XMLDecoder;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.Before;
import org.junit.Test;

public class SerializerAppletTest
{
	/**
	 * Needs the TMP environment variable; richieste scans only its direct subfolders.
	 */
	private static final File TMP = new File(System.getenv("TMP"));
	private static final File PAGINA = new File("stubs/richiesta.html").getAbsoluteFile();
	/**
	 * A synchronized Vector, because the listener adds messages on the event dispatch thread while
	 * the test thread reads them.
	 */
	private static final List<String> messaggi = new Vector<String>();

	// Closes each dialog that the applet shows, as the user's OK does, and keeps its message
	static
	{
		Toolkit.getDefaultToolkit().addAWTEventListener(e ->
		{
			if(e.getID() == WindowEvent.WINDOW_OPENED && e.getSource() instanceof JDialog)
			{
				JDialog dialog = (JDialog)e.getSource();
				// The cast expects a dialog built around a JOptionPane with a String message, read
				// before the dialog is disposed.
				messaggi.add((String)((JOptionPane)dialog.getContentPane().getComponent(0)).getMessage());
				dialog.dispose();
			}
		}, AWTEvent.WINDOW_EVENT_MASK);
	}

	// The applet as the stand-in browser (stubs/AppletViewer) joins it: document base, then init()
	private static SerializerApplet carica(URL pagina) throws Exception
	{
		// Reflection is needed because AppletViewer is in the default package, which code in
		// package test cannot import.
		return (SerializerApplet)Class.forName("AppletViewer").getMethod("carica", URL.class).invoke(null, pagina);
	}

	// The request files in the applet's folder under $TMP
	private static List<File> richieste()
	{
		List<File> richieste = new ArrayList<File>();
		for(File dir : TMP.listFiles(File::isDirectory))
			richieste.addAll(Arrays.asList(dir.listFiles((d, nome) -> nome.matches("richiesta_.*\\.xml"))));
		return richieste;
	}

	@Before
	public void svuota()
	{
		messaggi.clear();
		for(File f : richieste())
			f.delete();
	}

	private static Object[] leggiRichiesta() throws Exception
	{
		List<File> file = richieste();
		// Exactly one file is allowed, so a leftover or a second save fails the test.
		assertEquals(1, file.size());
		try(XMLDecoder decoder = new XMLDecoder(new FileInputStream(file.get(0))))
		{
			// The read order, header then parametri, must match the order in which the request was
			// written.
			return new Object[] { decoder.readObject(), decoder.readObject() };
		}
	}

	@Test
	public void mainSalvaRichiestaVuota() throws Exception
	{
		// With no page, main still saves a request, holding two nulls.
		SerializerApplet.main(new String[0]);
		Object[] richiesta = leggiRichiesta();
		assertNull(richiesta[0]);
		assertNull(richiesta[1]);
	}

	@Test
	public void getFieldFormRaccoglieCampiAbilitati() throws Exception
	{
		SerializerApplet s = carica(PAGINA.toURI().toURL());
		s.getFieldForm("richiesta", 12, "mario");
		assertEquals("mario", s.header.get("username"));
		assertEquals("12", s.header.get("userid"));
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), s.header.get("dataRichiesta"));
		assertTrue(s.header.get("url").endsWith("/salva.do"));
		// Fields with several values, such as tipo and servizi, map to lists with more than one
		// entry.
		HashMap<String, List<String>> attesi = new HashMap<String, List<String>>();
		attesi.put("nome", Arrays.asList("Mario"));
		attesi.put("id", Arrays.asList("7"));
		attesi.put("tipo", Arrays.asList("a", "c"));
		attesi.put("esito", Arrays.asList("si"));
		attesi.put("comune", Arrays.asList("2"));
		attesi.put("servizi", Arrays.asList("x", "z"));
		assertEquals(attesi, s.parametri);
	}

	@Test
	public void urlTieneLaPortaSoloInLocale() throws Exception
	{
		// A file URL with host localhost and port 8000, so the applet sees a local host with a
		// port.
		SerializerApplet s = carica(new URL("file", "localhost", 8000, PAGINA.getPath()));
		s.getFieldForm("richiesta", 12, "mario");
		String locale = s.header.get("url");
		s = carica(PAGINA.toURI().toURL());
		s.getFieldForm("richiesta", 12, "mario");
		String altro = s.header.get("url");
		assertTrue(locale.startsWith("http://localhost:8000/") && altro.startsWith("http:///") && altro.endsWith("/salva.do"));
		// Once the scheme and host:port are stripped, both URLs share the same path ending in
		// /salva.do.
		assertEquals(altro.substring("http://".length()), locale.substring("http://localhost:8000".length()));
		// an action that already holds the full url is saved as it is
		File piena = new File(TMP, "piena.html");
		// A copy of the page whose form action is already the full URL built above.
		Files.write(piena.toPath(), new String(Files.readAllBytes(PAGINA.toPath())).replace("salva.do", altro).getBytes());
		s = carica(piena.toURI().toURL());
		s.getFieldForm("richiesta", 12, "mario");
		assertEquals(altro, s.header.get("url"));
	}

	@Test
	public void formAssenteOPaginaIlleggibile() throws Exception
	{
		SerializerApplet s = carica(PAGINA.toURI().toURL());
		// An unknown form name leaves parametri empty and sets no url header.
		s.getFieldForm("assente", 12, "mario");
		assertTrue(s.parametri.isEmpty());
		assertFalse(s.header.containsKey("url"));
		// A page that does not exist makes parsing fail, and the error dialog is caught by the
		// listener.
		s = carica(new File("stubs/assente.html").getAbsoluteFile().toURI().toURL());
		s.getFieldForm("richiesta", 12, "mario");
		assertTrue(s.parametri.isEmpty());
		assertTrue(messaggi.get(0).startsWith("Errore durante il recupero dei parametri"));
	}

	@Test
	public void serializerSalvaHeaderEParametri() throws Exception
	{
		SerializerApplet s = carica(PAGINA.toURI().toURL());
		s.getFieldForm("richiesta", 12, "mario");
		s.serializer();
		Object[] richiesta = leggiRichiesta();
		assertEquals(s.header, richiesta[0]);
		assertEquals(s.parametri, richiesta[1]);
		// a folder that cannot take the file: the error is shown, with no crash
		File dir = richieste().get(0).getParentFile();
		// Deleting the saved file first empties the folder, so dir.delete can succeed.
		svuota();
		dir.delete();
		// A plain file with the folder's name, so serializer cannot write into it.
		dir.createNewFile();
		try
		{
			s.serializer();
		}
		finally
		{
			// Restores the folder so later tests can save again.
			dir.delete();
			dir.mkdir();
		}
		assertTrue(messaggi.get(0).startsWith("Errore durante il salvataggio della richiesta"));
	}
}

/*
 * Stand-in for the browser that hosts the applet: it gives the applet the page
 * as its document base and calls it as the page's script does.
 * Use: AppletViewer page nomeForm idUtente username
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.net.URL;

import test.SerializerApplet;

public class AppletViewer
{
	public static void main(String[] args) throws Exception
	{
		SerializerApplet applet = carica(new File("").getAbsoluteFile().toURI().resolve(args[0]).toURL());
		applet.getFieldForm(args[1], Integer.parseInt(args[2]), args[3]);
		applet.serializer();
	}

	public static SerializerApplet carica(final URL pagina)
	{
		SerializerApplet applet = new SerializerApplet();
		applet.setStub(new AppletStub()
		{
			public boolean isActive()
			{
				return true;
			}

			public URL getDocumentBase()
			{
				return pagina;
			}

			public URL getCodeBase()
			{
				return pagina;
			}

			public String getParameter(String nome)
			{
				return null;
			}

			public AppletContext getAppletContext()
			{
				return null;
			}

			public void appletResize(int larghezza, int altezza)
			{
			}
		});
		applet.init();
		return applet;
	}
}

/*
 * Loads the drive-redirection panel class through the given class loader and builds it with a URL
 * and profile; on any failure it prints the error and returns null.
 */
package EvriVex;

import java.lang.reflect.Constructor;
import java.net.URL;

import nn.pp.rc.CloseablePanel;
import nn.pp.rc.RFBProfile;

class J14DrvRedirStaticLoader {
	public CloseablePanel loadDrvRedirPanel(
		ClassLoader classloader, URL codebase, RFBProfile prof)
	{
		CloseablePanel result = null;
		try {
			Class cl = Class.forName("nn.pp.drvredir.DrvRedirPanel",
									 false, classloader);
			// The constructor is looked up by the profile's runtime class, so it must declare
			// exactly that parameter type.
			Constructor c = cl.getConstructor(
					new Class[] {URL.class, prof.getClass() } );
			result = (CloseablePanel)c.newInstance(
						new Object[] {codebase, prof});
		}
		catch(Exception e) {
			System.out.println("loadDrvRedirPanel: "+e);
			e.printStackTrace();
		}
		return result;
	}
}

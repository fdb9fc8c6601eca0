/*
 * Runs the remote console as a standalone program. main takes host, user name and password from
 * the command line and builds a fixed list of "/name value" pairs. readParameter answers the
 * loader's lookups from that list. getRemoteConsole must run before runRemoteConsole, since the
 * first creates the loader the second initialises. Unlike the applet, parameterError throws, so a
 * missing required parameter surfaces as an Exception.
 */
package nn.pp.rc;

import com.supermicro.ipmi.MessageCenter;

import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.Panel;
import java.text.MessageFormat;
import java.util.regex.Pattern;

import javax.swing.UIManager;

public class RemoteConsoleApplication implements ParameterReader {

	GraphicsDevice graphicsDevice;
	DisplayMode orgdm;
	
	private String [] params;
	private RemoteConsoleLoader loader;
	
	public void parameterError(String strError) throws Exception {
		throw new Exception(strError);
	}

	public String getRemoteHost() throws Exception {
		return readParameter("HOST", true);
	}

	/**
	 * Matches a "/" or "-" prefix case-insensitively and returns the next argument in its original
	 * case. The first match wins, and a flag at the end of the list yields null. Because
	 * startsWith is used, a longer flag that begins with the name also matches.
	 */
	public String readParameter(String name, boolean required) throws Exception {
		name = name.toUpperCase();
		String value = null;
		
		for(int i = 0; i < params.length; i++){
			String param = params[i].toUpperCase();
			if(param.startsWith("/" + name) || param.startsWith("-" + name)){
				if(i + 1 < params.length)
					value = params[i + 1];
				break;
			}				
		}
		
		if (value == null && required == true){
			parameterError(MessageFormat.format(T.__("Required parameter \"{0}\" not found"), name));
		}
		
		return value;
	}
	
	public String[] readArrayParameter(String prefix) throws Exception {		
		int i;
		// Stops at the first missing index, so a gap ends the array.
		for(i = 0; null != readParameter(prefix + i, false); i++);
		int arraySize = i;
		
		String[] result = new String[arraySize];
		for(i = 0; i < arraySize; i++){
			result[i] = readParameter(prefix + i, false);
		}		
		return result;
	}
	
	public RemoteConsoleApplication(String [] params){
		this.params = params;
	}
	
	public Panel getRemoteConsole() {
		// No state message receiver is given, unlike the applet, which passes itself.
		loader = new RemoteConsoleLoader( this, null );
		
		return loader;
	}

	public void runRemoteConsole(boolean inFrame, boolean autologin) throws Exception{
		loader.init( inFrame, null, null, autologin );		
	}
	
	public static void main(String[] args) {
		MessageCenter.getInstance().deleteObservers();
		// Fewer than three arguments ends the program with status 0 and no output.
		if(args.length < 3)
			System.exit(0);
		
		String host = args[0];
		String username = args[1];
		String password = args[2];
		
		// Only four dot-separated groups of one to three digits pass, so a host name exits with
		// status 1.
		if (!validateIP(host)) {
			System.out.println("IP format erorr !");
			System.exit(1);
		}		

		// Values are read back through readParameter, so each flag must be followed directly by
		// its value.
		String [] params =
		{
				"/host", host,
				"/port", "443",
				"/username", username,
				"/password", password,
				"/protocol_version", "01.16",
				"/DRIVE_REDIRECTION", "no",
				"/HOTKEY_0", "confirm Ctrl+Alt+Del",
				"/HOTKEYCODE_0", "36 f0 37 f0 4e",
				"/HOTKEYNAME_0", "",
				"/VS_PERM_STD", "yes",
				"/VS_PERM_ADV", "yes",
				"/SelEnc", "preconf",
				"/FixEnc", "lanhi",
				"/HWENC", "yes",
				"/MOUSESYNC_KEY", "Alt+F12",
				"/MOUSESYNC_KEYCODE", "37 47",
				"/USE_IIP", "yes"
		};
		
		RemoteConsoleApplication app = new RemoteConsoleApplication(params);
		app.setLookAndFeel();
		app.getRemoteConsole();
		try {
			app.runRemoteConsole(true, true);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void setLookAndFeel() {
		try{
			// If the Windows look and feel is unavailable the default stays; the title font is set
			// either way.
			UIManager.setLookAndFeel( "com.sun.java.swing.plaf.windows.WindowsLookAndFeel" );
			
		}
		catch( Exception x ){
			// probably not available - ignore
		}
		UIManager.put("InternalFrame.titleFont", new Font("Serif", Font.BOLD, 12));
	}
	
	public static boolean validateIP(final String ip) { 
		String PATTERN = "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}"; 
			
			return Pattern.compile(PATTERN).matcher(ip).matches(); 

		} 	
}

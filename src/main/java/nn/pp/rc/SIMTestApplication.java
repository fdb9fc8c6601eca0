/*
 * Runs the remote console from command-line style arguments and exits with the video test result
 * as the process status. The class is its own ParameterReader. main builds a fixed argument list
 * around the host given as its first argument, getRemoteConsole creates the loader, and
 * runRemoteConsole initialises and starts it in a frame. The code then polls the panel for the
 * video test result, sends the DVO string and closes the frame.
 */
package nn.pp.rc;

import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.Panel;
import java.text.MessageFormat;

import javax.swing.UIManager;

/** Test application that runs the remote console
 *  and reports the video test result
 */
public class SIMTestApplication implements ParameterReader {

	private String[] params;
	private RemoteConsoleLoader loader;
    GraphicsDevice graphicsDevice;
    DisplayMode orgdm;

    @Override
    public void parameterError(String txt) throws Exception {
        throw new Exception(txt);
    }

    @Override
    public String getRemoteHost() throws Exception {
        return readParameter("HOST", true);
    }

    @Override
    public String readParameter(String par, boolean required) throws Exception {
        par = par.toUpperCase();
        String value = null;

        for (int i = 0; i < params.length; i++) {
            String search = params[i].toUpperCase();

            if (search.startsWith('/' + par)|| search.startsWith('-' + par)) {
                if ((i + 1) < params.length) {
                    value = params[i + 1];
                }
                break;
            }
        }
        // A required parameter without a value makes parameterError throw.
        if (value == null && required) {
            parameterError(MessageFormat.format(T.__("Required parameter \"{0}\" not found"), par));
        }
        return value;
    }

    @Override
    public String[] readArrayParameter(String name) throws Exception {
        int count = 0;
        while (null != readParameter(name + count, false)) {
            count++;
        }
        String[] value = new String[count];
        for (int i = 0; i < count; i++) {
            value[i] = readParameter(name + i, false);
        }
        return value;
    }

	public SIMTestApplication(String[] _params) {
		params = _params;
	}
	/**
	 * Must run before runRemoteConsole, which uses the loader created here; no state messenger is
	 * passed.
	 */
	public Panel getRemoteConsole() {
		loader = new RemoteConsoleLoader(this, null);
		return loader;
	}
	public void runRemoteConsole(boolean runInFrame, boolean autologin) throws Exception {
		loader.init(runInFrame, null, null, autologin);
	}

	public static void main(String[] args) {

            String expectedHost = args[0];

            // Exit status 99 is kept when initialisation or the test throws.
            int retval = 99;
            String params[] = {
        		"/host", expectedHost,
        		"/port", "443",
        		"/username", "ADMIN",
        		"/password", "ADMIN",
        		"/protocol_version", "01.16",
        		"/DRIVE_REDIRECTION", "no",
                "/HOTKEY_0","confirm Ctrl+Alt+Del",
                "/HOTKEYCODE_0","36 f0 37 f0 4e",
                "/HOTKEYNAME_0","",
                "/VS_PERM_STD", "yes",
                "/VS_PERM_ADV", "yes",
                "/SelEnc", "preconf",
                "/FixEnc", "lanhi",
                "/HWENC", "yes",
                "/MOUSESYNC_KEY", "Alt+F12",
                "/MOUSESYNC_KEYCODE", "37 47",
                "/USE_IIP", "yes"
            };
            SIMTestApplication a = new SIMTestApplication(params);
            a.setLookAndFeel();
            a.getRemoteConsole();
            try {
            	Jim.isCMTest = true;
				a.runRemoteConsole(true, true);
		        retval = a.getTestVideoResult();
		        a.sendDVOString();
		        a.close();
		        System.out.println("result =" + retval);
		        System.exit(retval);
			} catch (Exception e) {
				e.printStackTrace();
				System.exit(retval);
			}
        }
	public int getTestVideoResult() {
		int retval = 99; // return error as default

		int readCycles = 0;
		// Polls once per second. The check compares the value before the increment, so 99 is
		// returned after the 32nd one-second wait.
		while (!loader.scpanel.isTestVideoResultAvailable) {

		    try {
	                Thread.sleep(1000);
		    }
		    catch (InterruptedException e) {
		    }
		    if (readCycles++ > 30) {    // 30 s
	                return retval;
	    	}
		}
		retval = loader.scpanel.testVideoResult;
		return retval;
	}
  /**
   * Types the DVO string into the remote system.
   */
  public void sendDVOString() {
    loader.scpanel.sendDVOString();
  }
	public void setLookAndFeel() {
	    try {
	        UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
	    } catch (Exception e) { }
            UIManager.put("InternalFrame.titleFont", new Font("Serif", Font.BOLD, 12));
	}
	/**
	 * Relies on the frame created when runRemoteConsole ran with runInFrame true.
	 */
	public void close() {
		loader.scframe.close();
	}

}

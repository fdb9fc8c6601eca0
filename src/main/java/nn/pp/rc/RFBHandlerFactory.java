/*
 * Picks the handler class from the profile's protocol version: characters 0–1 and 3–4 form the
 * class-name suffix, so a version such as "01.16" gives RFBHandler_01_16. Any failure prints the
 * stack trace and returns null.
 */
package nn.pp.rc;

class RFBHandlerFactory
{
	public static RFBHandler loadRfbHandler( RFBProfile profile )
	{
		try {
			String major = profile.protocol_version.substring( 0, 2);
			String minor = profile.protocol_version.substring( 3, 5);
			String className = "nn.pp.rc.RFBHandler_" + major + "_" + minor;
			
			return (RFBHandler)Class.forName( className ).newInstance();
		}catch ( Throwable t )
		{
			t.printStackTrace();
		}
		return null;
	}
}

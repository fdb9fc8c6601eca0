package nn.pp.rc;

/**
 * Source of the console's start parameters (applet parameters or command-line options).
 */
public interface ParameterReader
{
	/** The value, or null if absent; an absent required parameter goes to parameterError. */
	String readParameter(String name, boolean required) throws Exception;
	/** prefix0, prefix1, ... up to the first gap. */
	String[] readArrayParameter(String prefix) throws Exception;
	void parameterError(String message) throws Exception;
	/** Host to use when HOST is not given. */
	String getRemoteHost() throws Exception;
}

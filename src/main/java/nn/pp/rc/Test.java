package nn.pp.rc;

import java.io.IOException;

public class Test {

    public Test() {
	super();
    }

    /**
     * Starts the console application as a separate process; an IOException from starting it is
     * printed.
     */
    public static void main(String[] args) {
	String line;
	line =
	    "java -jar RemoteConsoleApplication.jar "
	    + System.getProperty("rc.host", "192.168.10.237") + " ADMIN ADMIN";
	try {
	    Runtime.getRuntime().exec(line);
	}
	catch (IOException e) {
	    e.printStackTrace();
	}
    }
}

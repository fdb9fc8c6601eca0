package nn.pp.drvredir;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

import nn.pp.rc.T;

class LibraryDownloader
{
    private static void debug(String str)
    {
    }


    // Returns filename suffix.
    private String getFileSuffix()
	throws Exception
    {
	String osname = System.getProperty("os.name");

	if (osname.startsWith("Windows"))
	    return ".dll";

	throw new IOException( T.__("Not supported by Operating System"));
    }


    // Builds library filename to get.
    private String buildSourceFileName()
	throws Exception
    {
	return "DrvRedirNative" + getFileSuffix();
    }


    private String getTimeString()
    {
	Calendar cal = Calendar.getInstance();

	int yr = cal.get(Calendar.YEAR);
	int mo = cal.get(Calendar.MONTH) + 1;
	int da = cal.get(Calendar.DAY_OF_MONTH);

	int hr = cal.get(Calendar.HOUR_OF_DAY);
	int mi = cal.get(Calendar.MINUTE);
	int se = cal.get(Calendar.SECOND);

	String s = new String("");
	s += yr;

	if (mo < 10)
	    s += "0";
	s += mo;

	if (da < 10)
	    s += "0";
	s += da;

	s += "-";

	if (hr < 10)
	    s += "0";
	s += hr;

	if (mi < 10)
	    s += "0";
	s += mi;

	if (se < 10)
	    s += "0";
	s += se;

	return s;
    }


    // Download from remote/local input stream to file, return
    // filename
    private File downloadToLocal(InputStream source)
	throws Exception
    {
	int br;
	int count;
	File sinkFile;

	byte[] buf = null;
	FileOutputStream sink = null;

	/*
	 * Create sink file as a temp file named after the current time.
	 */
	sinkFile = File.createTempFile("DrvRedir-" + getTimeString() + "-", getFileSuffix());
	sink = new FileOutputStream(sinkFile);

	// Sink file open - now read from source into the buffer.
	buf = new byte[4096];
	count = 0;

	try {
	    while ((br = source.read(buf)) != -1)
	    {
		// Read /br/ bytes, write now to sink.
		sink.write(buf, 0, br);
		count += br;
	    }
	} finally {
	    // Close both files
	    sink.close();
	    source.close();
	}

	debug("Downloaded " + count + " bytes of native code to " + sinkFile.getCanonicalPath() + ".");

	return sinkFile;
    }


    // Download native library from remote http server.
    public File downloadFromWeb(String base_dir)
	throws Exception
    {
	URL url;
	URLConnection con;

	base_dir = new String(base_dir); // duplicate string

	if (! base_dir.endsWith("/"))
	    base_dir += "/";

	base_dir += buildSourceFileName();
	debug("Loading DriveRedirection from " + base_dir);
	url = new URL(base_dir);
	con = url.openConnection();

	// Connect to the remote url.
	con.connect();

	return downloadToLocal(con.getInputStream());
    }


    // Download native library from local file system.
    public File downloadFromLocalFile()
	throws Exception
    {
	InputStream source = null;
	File sourceFile = new File(buildSourceFileName());

	// Check for local native library: uses the DrvRedirNative.dll in the current directory if present.
	if (sourceFile.exists())
	    source = new FileInputStream(sourceFile);
	else {
	    // get the DrvRedirNative.dll from our jar file.
	    source = LibraryDownloader.class.getResourceAsStream("/res/DrvRedirNative.dll");
	}

	debug("Loading DriveRedirection from file " + sourceFile.getCanonicalPath());

	return downloadToLocal(source);
    }
}

/*
 * Checks that the drive library lookup throws "Not supported by Operating System" under the host's
 * own os.name. With os.name set to "Windows 10", it must copy the bundled DrvRedirNative.dll from
 * the class path into a file named DrvRedir-…dll with identical bytes.
 */
package nn.pp.drvredir;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The drive library's lookup (Windows only: os.name is set for the test; the resource is test data). */
public class LibraryDownloaderTest {
	@Test
	public void bundledLibraryIsCopiedFromTheClassPathOnWindowsOnly() throws Exception {
		try {
			new LibraryDownloader().downloadFromLocalFile();
			fail("refused on this OS");
		} catch (Exception e) {
			assertEquals("Not supported by Operating System", e.getMessage());
		}
		// The host's os.name is saved here and restored in the finally block, so later tests in
		// the same JVM see the real value.
		String os = System.getProperty("os.name");
		System.setProperty("os.name", "Windows 10");
		try {
			File f = new LibraryDownloader().downloadFromLocalFile();
			f.deleteOnExit();
			assertTrue(f.getName().startsWith("DrvRedir-") && f.getName().endsWith(".dll"));
			assertArrayEquals(Files.readAllBytes(Paths.get(getClass().getResource("/res/DrvRedirNative.dll").toURI())),
				Files.readAllBytes(f.toPath()));
		} finally {
			System.setProperty("os.name", os);
		}
	}
}

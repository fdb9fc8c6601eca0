package nn.pp.rc;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Test;


/**
 * The kvm command starts "java -jar KVMPlugIn.jar ip user password" in the working directory; the
 * console it opens reaches only port 443. The build makes that jar after the tests, so the test puts
 * one there that runs the compiled classes.
 */
public class KVMPlugInTest {
	TestDevice device;
	File jar = new File("KVMPlugIn.jar");
	boolean made;

	@After
	public void stop() {
		ProcessHandle.current().children().filter(p -> p.info().commandLine().orElse("").contains("KVMPlugIn.jar"))
			.forEach(ProcessHandle::destroy);
		if (made)
			jar.delete();
		if (device != null)
			device.stop();
	}

	static String kvm() throws Exception {
		return TestDevice.printed(() -> new KVMPlugIn() {{ config = TestDevice.config(); }}.execute());
	}

	@Test
	public void kvmStartsTheConsoleProcessWhichLogsIn() throws Exception {
		if (!jar.exists()) {
			Manifest m = new Manifest();
			m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "nn.pp.rc.RemoteConsoleApplication");
			File classes = new File(KVMPlugIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			m.getMainAttributes().put(Attributes.Name.CLASS_PATH,
				Paths.get("").toAbsolutePath().relativize(classes.toPath()).toString().replace('\\', '/') + "/");
			new JarOutputStream(new FileOutputStream(jar), m).close();
			made = true;
		}
		device = new TestDevice("port=443");
		assertEquals("Starting KVM Process...Done\nPlease wait for KVM window\n", kvm());
		// a new JVM, and the loader waits up to 5 s for its locale
		assertTrue(TestDevice.waitUntil(() -> device.dev.lines().stream().anyMatch(l -> l.startsWith("login ADMIN")), 20000));
	}

	@Test
	public void unsupportedDeviceStartsNothing() throws Exception {
		device = new TestDevice("kind=osa");
		assertEquals("This function is unavailable for this device or slave CMM.\n", kvm());
	}
}

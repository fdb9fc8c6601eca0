package nn.pp.rc;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

import com.supermicro.ipmi.IPMIInterfaceConfig;

/** D4's device-type check for a chassis manager: only the master one has the kvm command. */
public class KVMSupportTest {
	TestDevice device;

	@After
	public void stop() {
		device.stop();
	}

	static KVMPlugIn plugIn() {
		IPMIInterfaceConfig c = new IPMIInterfaceConfig();
		c.setIp("127.0.0.1");
		c.setUserName("ADMIN");
		c.setPassword("ADMIN");
		return new KVMPlugIn() { { config = c; } };
	}

	@Test
	public void aSlaveChassisManagerRefusesTheKvmCommandAndAMasterOneHasIt() throws Exception {
		device = new TestDevice("kind=blade", "cmm=slave");
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			plugIn().execute();
		} finally {
			System.setOut(out);
		}
		assertEquals("This function is unavailable for this device or slave CMM.", b.toString().trim());
		device.stop();
		device = new TestDevice("kind=blade");
		assertTrue(plugIn().isKVMSupported());
	}
}

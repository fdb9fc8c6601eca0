package nn.pp.rc;

import static org.junit.Assert.*;


import org.junit.After;
import org.junit.Test;


/** The kvm command's device-type check for a chassis manager: only the master one has the kvm command. */
public class KVMSupportTest {
	TestDevice device;

	@After
	public void stop() {
		device.stop();
	}

	@Test
	public void aSlaveChassisManagerRefusesTheKvmCommandAndAMasterOneHasIt() throws Exception {
		device = new TestDevice("kind=blade", "cmm=slave");
		assertEquals("This function is unavailable for this device or slave CMM.", KVMPlugInTest.kvm().trim());
		device.stop();
		device = new TestDevice("kind=blade");
		assertTrue(new KVMPlugIn() {{ config = TestDevice.config(); }}.isKVMSupported());
	}
}

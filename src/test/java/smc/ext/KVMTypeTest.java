package smc.ext;

import static org.junit.Assert.*;

import org.junit.Test;

import nn.pp.rc.TestDevice;

/** The KVM type the device's GUID says: the console's Video Settings and blade keys rest on it. */
public class KVMTypeTest {

	@Test
	public void answersTheKindOfTheDevice() throws Exception {
		String[] kinds = { "kind=blade", "kind=bmc", "kind=osa" };
		int[] types = { KVMType.KVM_PEPPERCON_BLADE, KVMType.KVM_PEPPERCON_IPMI, KVMType.KVM_UNSUPPORTED };
		for (int i = 0; i < kinds.length; i++) {
			TestDevice device = new TestDevice(kinds[i]);
			try {
				assertEquals(kinds[i], types[i], new KVMType("127.0.0.1", "ADMIN", "ADMIN").getKVMType());
			} finally {
				device.stop();
			}
		}
	}
}

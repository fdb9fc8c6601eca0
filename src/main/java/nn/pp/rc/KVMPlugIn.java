/*
 * Provides the "kvm" command for both CLI and shell modes: it uses the device's system GUID to
 * decide whether a KVM console exists, and if so starts a separate Java process running
 * KVMPlugIn.jar with the configured address, user name and password. A CMM device qualifies only
 * when a connected CMM module reports itself as master, and a headless environment is refused
 * before any process is launched.
 */
package nn.pp.rc;

import com.supermicro.ipmi.IPMIMessagingCommand;
import com.supermicro.ipmi.blade.BladeSystemEntity;
import com.supermicro.ipmi.blade.CMMModuleEntity;
import com.supermicro.ipmi.text.CommandPlugIn;
import com.supermicro.ipmi.text.MOut;

import java.awt.GraphicsEnvironment;
import java.io.IOException;

public class KVMPlugIn extends CommandPlugIn {
	public void execute() throws Exception {
		if (isKVMSupported() == false) {
			printSlaveCMMUnavailableMessage();
			return;
		}
		if (GraphicsEnvironment.isHeadless()) {
			MOut.print("No graphic environment here !");
			return;
		}

		MOut.print("Starting KVM Process...");
		// exec returns once the process is started and the child is not awaited, so "Done" means
		// only that the launch succeeded.
		try {
			// arguments are passed separately so that values containing spaces stay intact
			Runtime.getRuntime().exec(new String[] {
					"java", "-jar", "KVMPlugIn.jar", String.valueOf(config.getIp()),
					String.valueOf(config.getUserName()), String.valueOf(config.getPassword()) });

		} catch (IOException e) {
			MOut.println(" Failed");
			return;
		}
		MOut.println("Done");
		MOut.println("Please wait for KVM window");
	}

	public static void main(String[] args) {
	}

	public boolean isKVMSupported() {
		// The GUID checks run in a fixed order and the first match decides; a GUID that matches
		// none of them yields false.
		byte[] sysGUID = IPMIMessagingCommand.getSystemGUIDByIP(config.getIp());

		if (sysGUID == null) {
			// no system GUID found: KVM is not supported, but this is no error
			return false;
		}
		if (IPMIMessagingCommand.isCMMGUID(sysGUID)) {
			if (isCurrentCMMMaster()) {
				return true;
			} else {
				return false;
			}
		}
		if (IPMIMessagingCommand.isPepperconGUID(sysGUID)) {
			return true;
		}
		if (IPMIMessagingCommand.isPepperconNoneKVMGUID(sysGUID)) {
			// a device without KVM
			return false;
		}
		if (IPMIMessagingCommand.isSIMBL(sysGUID)) {
			return true;
		}
		if (IPMIMessagingCommand.isOSAGUID(sysGUID)) {
			// OSA
			return false;
		}
		return false;
	}

	public boolean isCurrentCMMMaster() {
		BladeSystemEntity bseCM1 = new BladeSystemEntity(config);
		bseCM1.setEnableAllQuery(false);
		bseCM1.setIsQueryCMMModuleEntity(true);
		bseCM1.getData();
		// check current CMM is master or slave
		for (int i = 0; i < 2; i++) {
			// Only the first two module slots are examined; the current CMM counts as master when
			// a connected module's master/slave value is 0.
			CMMModuleEntity cme = bseCM1.getCmmModules()[i];
			if (cme.isConnected()) {
				if (cme.getMasterSlave() == 0) {
					return true;
				}
			}
		}

		return false;
	}

	public void printSlaveCMMUnavailableMessage() {
		MOut.println("This function is unavailable for this device or slave CMM.");
	}

	@Override
	public String getAlternateValue() {
		return null;
	}

	@Override
	public String getComment() {
		return "Open KVM console (graphic mode)";
	}

	@Override
	public String getName() {
		return "kvm";
	}

	@Override
	public String getValue() {
		return "kvm";
	}

	@Override
	public boolean isSupportCLIMode() {
		return true;
	}

	@Override
	public boolean isSupportShellMode() {
		return true;
	}
}

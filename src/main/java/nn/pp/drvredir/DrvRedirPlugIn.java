/*
 * Implements the shell command dr with the subcommands list, iso and drv. execute first asks
 * isVirutalMediaSupported whether the connected device accepts virtual media, then dispatches on
 * the first parameter; list and drv run only when os.name contains "win". The iso and drv paths
 * check that the drive ID is "1" or "2", turn it into a zero-based index and build an RFBProfile
 * from the host and credentials in the shared config. They hand that profile to a connection
 * handler that picks the image or drive before connecting, and failures in that setup end as
 * printed messages.
 */
package nn.pp.drvredir;

import com.supermicro.ipmi.IPMIMessagingCommand;
import com.supermicro.ipmi.blade.BladeSystemEntity;
import com.supermicro.ipmi.blade.CMMModuleEntity;
import com.supermicro.ipmi.text.CommandPlugIn;
import com.supermicro.ipmi.text.MOut;

import java.io.IOException;

import nn.pp.rc.RFBProfile;

/**
 * Shell command plug-in ("dr") for listing local drives and setting up
 * drive or ISO image redirection.
 */


public class DrvRedirPlugIn extends CommandPlugIn {

	public void execute() throws Exception {
		String subCommand;
		// Checked before parsing, so even the usage text is withheld from unsupported devices or a
		// CMM that is not master.
		if (!isVirutalMediaSupported()) {
			printSlaveCMMUnavailableMessage();
			return;
		}
		if (this.parameters == null || this.parameters.length == 0) {
			this.usage();
			return;
		} else {
			subCommand = this.parameters[0];
		}
		if (subCommand.equalsIgnoreCase("list")) {
			String os = System.getProperty("os.name").toLowerCase();
			if (os.indexOf("win") == -1) {				
				MOut.println("Drive list doesn't support on this OS("+System.getProperty("os.name")+").\n"
						+ "Only Windows platform supported");
				 return;
			}
			this.listAvailableDrive();
		} else if (subCommand.equalsIgnoreCase("iso")) {
			if (this.parameters.length < 3) {
				this.isoUsage();
				return;
			}
			String id = this.parameters[1];
			String path = this.parameters[2];
			// Only the exact strings "1" and "2" pass, so Integer.parseInt below cannot throw.
			if (!(id.equals("1") || id.equals("2"))) {
				MOut.print("Drive ID should 1 or 2");
				return;
			}
			this.setISORedir(Integer.parseInt(id), path);
		} else if (subCommand.equalsIgnoreCase("drv")) {
			String os = System.getProperty("os.name").toLowerCase();
			if (os.indexOf("win") == -1) {				
				MOut.println("Drive redirection doesn't support on this OS("+System.getProperty("os.name")+").\n"
						+ "Only Windows platform supported");
				 return;
			}
			if (this.parameters.length < 3) {	
				this.drvUsage();		
				return;
			}
			String id = this.parameters[1];
			String letter = this.parameters[2];
			boolean enableWriteSupport = false;
			if (!(id.equals("1") || id.equals("2"))) {
				MOut.print("Drive ID should 1 or 2");
				return;
			}
			// Any fourth word other than "enable" (in any case) leaves write support off; "dr drv
			// 2 e enable" gives index 1, letter "e" and write support on.
			if (this.parameters.length >= 4) {
				if (this.parameters[3].equalsIgnoreCase("enable")) {
					enableWriteSupport = true;
				}
			}
			this.setDRVRedir(Integer.parseInt(id), letter, enableWriteSupport);			
		} else {
			this.usage();
		}
	}
	
	/**
	 * Looks up the device's system GUID by IP, and a null GUID means unsupported. A CMM GUID is
	 * supported only when this CMM is master, three other GUID kinds are supported, and every
	 * remaining GUID is not.
	 */
	public boolean isVirutalMediaSupported() {
		byte[] guid = IPMIMessagingCommand.getSystemGUIDByIP(this.config.getIp());
		if (guid == null) {
			return false;
		}
		if (IPMIMessagingCommand.isCMMGUID(guid)) {
			if (this.isCurrentCMMMaster()) {
				return true;
			} else {
				return false;
			}
		} else if (IPMIMessagingCommand.isPepperconGUID(guid)) {
			return true;
		} else if (IPMIMessagingCommand.isPepperconNoneKVMGUID(guid)) {
			return true;
		} else if (IPMIMessagingCommand.isSIMBL(guid)) {
			return true;
		} else if (IPMIMessagingCommand.isOSAGUID(guid)) {
			return false;
		
		} else {
			return false;
		}
	}
	
	/**
	 * Queries only CMM module data and returns true once one of the first two modules is connected
	 * and reports getMasterSlave() of 0; with no such module it returns false.
	 */
	public boolean isCurrentCMMMaster() {
		BladeSystemEntity bladeSystemEntity = new BladeSystemEntity(
				this.config, 10,
				2,
				2,
				2,
				4);
		bladeSystemEntity.setEnableAllQuery(false);
		bladeSystemEntity.setIsQueryCMMModuleEntity(true);
		bladeSystemEntity.getData();
		for (int i = 0; i < 2; i++) {
			CMMModuleEntity cmm = bladeSystemEntity.getCmmModules()[i];
			if (cmm.isConnected()) {
				if (cmm.getMasterSlave() == 0) {
					return true;
				}
			}
		}
		return false;		
	}

	public void printSlaveCMMUnavailableMessage() {
		MOut.println("This function is unavailable for this device or slave CMM.");
	}
	public void usage() {
		MOut.printf("Available commands:\n");
		MOut.printf("%-25s \t %-20s \n","dr list","List available local drive");
		MOut.printf("%-48s\t %-20s \n","dr iso <drive ID> <path to iso file>", "Set ISO redirection");
		MOut.printf("%-48s\t %-20s \n","dr drv <drive ID> <drive Letter> [write ? enable]", "Set drive redirection");
	}

	public void isoUsage() {
		MOut.printf("Available command:\n");
		MOut.printf("%-48s\t %-20s \n","dr iso <drive ID> <path to iso file>", "Set ISO redirection");
		MOut.printf("example: dr iso c:\\cd.iso\n");
		MOut.printf("This will extablish a ISO redirecion with you cd.iso\n");
		MOut.printf("Note: If your path include space, please place double quote\n");
		MOut.printf("      at begin and end of <path to iso file>\n");
	}

	public void drvUsage() {
		MOut.printf("Available command:\n");		
		MOut.printf("%-48s\t %-20s \n","dr drv <drive ID> <drive Letter> [write ? enable]", "Set drive redirection");
		MOut.printf("Example 1: dr drv 1 d\n");
		MOut.printf("This will establish a drive redirecion with your local d drive.\n");
		MOut.printf("The write support is disabled\n");
		MOut.printf("\n");
		MOut.printf("Example 2: dr drv 1 e enable\n");
		MOut.printf("This will establish a drive redirecion with your local e drive.\n");
		MOut.printf("The write support is enabled\n");
		MOut.printf("\nPlease use the \"dr list\" command to see available drives\n");			
	}


	/**
	 * getAvailableDrives needs no native handle, so only the library is loaded, from a local file
	 * because the code base is null; drive lines go to System.out and errors to MOut.
	 */
	public void listAvailableDrive() {
		try {
			DrvRedirNative dr = new DrvRedirNative(null);
			Drive drives[] = dr.getAvailableDrives();
			if (drives == null) {
				return;
			}
			for (int i = 0; i < drives.length; i++) {
				System.out.println(drives[i].getNameAndDescription());
			}
		} catch (Exception ex) {
			MOut.println(ex.getMessage());
		}
	}

	/**
	 * The profile declares two drives to cover both accepted IDs, and id - 1 gives the handler its
	 * zero-based index. The image is chosen before connect, and an error from either step is
	 * printed instead of "Done".
	 */
	public void setISORedir(int id, String path) {
		RFBProfile profile = new RFBProfile();
		profile.remoteHost = this.config.getIp();
		profile.username = this.config.getUserName();
		profile.password = this.config.getPassword();
		profile.driveRedirectionNoDrives = 2;
		profile.driveRedirection = true;
		
		ConnectionHandlerLiteIso iso = new ConnectionHandlerLiteIso(profile,
				System.out, id - 1);

		try {
			iso.chooseIsoFile(path);
			iso.connect();
			MOut.println("Done");
			MOut.println("Note: The ISO redirection will stop once you quit shell mode");
		} catch (IOException ex) {
			MOut.println(ex.getMessage());
		} catch (Exception ex) {
			MOut.println(ex.getMessage());
		}
	}

	/**
	 * Same profile setup as setISORedir, but here the handler's constructor sits inside the try,
	 * so its failures are printed too.
	 */
	public void setDRVRedir(int id, String letter, boolean enableWriteSupport) {
		RFBProfile profile = new RFBProfile();
		profile.remoteHost = this.config.getIp();
		profile.username = this.config.getUserName();
		profile.password = this.config.getPassword();
		profile.driveRedirectionNoDrives = 2;
		profile.driveRedirection = true;
		
		try {
			ConnectionHandlerLiteDrive drive = new ConnectionHandlerLiteDrive(profile,
					System.out, id - 1);
			drive.chooseDrive(letter, enableWriteSupport);
			drive.connect();
			MOut.println("Done");
			MOut.println("Note: The drive redirection will stop once you quit shell mode");
		} catch (IOException ex) {
			MOut.println(ex.getMessage());
		} catch (Exception ex) {
			MOut.println(ex.getMessage());
		}
	}

	public String getAlternateValue() {
		return null;
	}

	public String getComment() {
		return "Drive redirection";
	}

	/**
	 * Matches the subcommands execute recognizes.
	 */
	public String[] getSubCommandsForTabCompletion() {
		String[] sub = { "list",
		"iso",
		"drv"
		};
		return sub;
	}

	public String getName() {
		return "dr";
	}

	public String getValue() {
		return "dr";
	}

	public boolean isSupportCLIMode() {
		return false;
	}

	/**
	 * Only shell mode is offered; isSupportCLIMode returns false.
	 */
	public boolean isSupportShellMode() {
		return true;
	}

	public static void main(String args[]) {
	}
}

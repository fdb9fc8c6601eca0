/*
 * Classifies the management controller at a given IP by reading its system GUID over IPMI and
 * mapping the GUID category to one of the integer constants. The result is cached in bmcType. init
 * must run before the first lookup, because the query reads the IP from the config that init
 * builds.
 */
package smc.ext;

import com.supermicro.ipmi.IPMIInterfaceConfig;
import com.supermicro.ipmi.IPMIMessagingCommand;
import com.supermicro.ipmi.IPMIMessagingCommand.IPMIGUID;

public class KVMType{
	public static final int KVM_UNCHECKED = 0;
	public static final int KVM_UNSUPPORTED = 1;
	public static final int KVM_PEPPERCON_IPMI = 10;
	public static final int KVM_PEPPERCON_BLADE = 20;
	public static final int KVM_AMI_IPMI = 30;
	/**
	 * Stays KVM_UNCHECKED (0) until helpGetKVMType runs. After that it holds one of the other
	 * constants, so later getKVMType calls skip the network query.
	 */
	int bmcType = KVM_UNCHECKED;
	IPMIInterfaceConfig config;
	
	public KVMType(){
	}
	public KVMType(String ip, String userName, String password){
		init(ip, userName, password);
	}
	public void init(String ip, String userName, String password){
		config = new IPMIInterfaceConfig();
		config.setIp(ip);
		config.setUserName(userName);
		config.setPassword(password);
	}
	
	public int getKVMType(){
		if(bmcType != KVM_UNCHECKED){//once checked, reuse the same result directly!
			return bmcType;
		}else{
			return helpGetKVMType();
		}
	}
	/**
	 * Runs the query every time it is called and overwrites the cache. Any GUID category other
	 * than the four listed yields KVM_UNSUPPORTED, and that result is cached too.
	 */
	public int helpGetKVMType(){
		IPMIGUID ipmiguidType = IPMIMessagingCommand.getIPMIGUIDType(IPMIMessagingCommand.getSystemGUIDByIP(config.getIp(), 15, 1));
		if(ipmiguidType == IPMIGUID.PEPPERCOM_OFFICE_BLADE_CMM ||
				ipmiguidType == IPMIGUID.PEPPERCON_NORMAL_BLADE_CMM){
			bmcType = KVM_PEPPERCON_BLADE;
		}else if(ipmiguidType == IPMIGUID.PEPPERCON_SIM_IPMI){
			bmcType = KVM_PEPPERCON_IPMI;
		}else if(ipmiguidType == IPMIGUID.AMI){
			bmcType = KVM_AMI_IPMI;
		}else{
			bmcType = KVM_UNSUPPORTED;
		}
		return bmcType;
	}
	
}

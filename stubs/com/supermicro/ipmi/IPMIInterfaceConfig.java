/* Stand-in for the outside IPMI library: where and as whom to reach a device (timeout in seconds). */
package com.supermicro.ipmi;

public class IPMIInterfaceConfig {
	String ip, userName, password;
	int timeout = 2, retry = 1;

	public void setIp(String ip) { this.ip = ip; }
	public void setUserName(String userName) { this.userName = userName; }
	public void setPassword(String password) { this.password = password; }
	public void setTimeout(int timeout) { this.timeout = timeout; }
	public void setRetry(int retry) { this.retry = retry; }
	public String getIp() { return ip; }
	public String getUserName() { return userName; }
	public String getPassword() { return password; }
}

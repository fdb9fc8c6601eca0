package nn.pp.rc;

/** Java version checks: isJavaNN means this version or later. */
public class JVMVersionInfo {
	private static JVMVersionInfo instance;
	private int minor; // 2 for 1.2 ... 8 for 1.8, 17 for 17

	private JVMVersionInfo() {
		String v = System.getProperty("java.specification.version", "1.1");
		if (v.startsWith("1."))
			v = v.substring(2);
		int i = 0;
		while (i < v.length() && Character.isDigit(v.charAt(i)))
			i++;
		try {
			minor = Integer.parseInt(v.substring(0, i));
		} catch (NumberFormatException e) {
			minor = 1;
		}
	}

	public static synchronized JVMVersionInfo getJVMVersionInfo() {
		if (instance == null)
			instance = new JVMVersionInfo();
		return instance;
	}

	public boolean isJava12() { return minor >= 2; }
	public boolean isJava13() { return minor >= 3; }
	public boolean isJava14() { return minor >= 4; }
	public boolean isJava15() { return minor >= 5; }
	// PersonalJava, Microsoft and Netscape VMs: none of these today
	public boolean isPJava() { return false; }
	public boolean isMSJava() { return false; }
	public boolean isNSJava() { return false; }
}

/*
 * Stand-in for the management tool's text shell that hosts the command plug-ins "kvm" and "dr":
 * reads command lines from standard input and runs the plug-in named by the first word.
 * Usage: java standin.shell.PlugInShell <ip> <user> <password>
 */
package standin.shell;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.supermicro.ipmi.IPMIInterfaceConfig;
import com.supermicro.ipmi.text.CommandPlugIn;

import nn.pp.drvredir.DrvRedirPlugIn;
import nn.pp.rc.KVMPlugIn;

public class PlugInShell {
	public static void main(String[] args) throws Exception {
		CommandPlugIn[] plugIns = { new KVMPlugIn(), new DrvRedirPlugIn() };
		IPMIInterfaceConfig config = new IPMIInterfaceConfig();
		config.setIp(args[0]);
		config.setUserName(args[1]);
		config.setPassword(args[2]);
		// the base has no setters for what the host fills in
		Field cf = CommandPlugIn.class.getDeclaredField("config");
		Field pf = CommandPlugIn.class.getDeclaredField("parameters");
		cf.setAccessible(true);
		pf.setAccessible(true);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null; ) {
			List<String> w = words(line);
			if (w.isEmpty())
				continue;
			CommandPlugIn p = null;
			for (CommandPlugIn c : plugIns)
				if (c.getName().equals(w.get(0)))
					p = c;
			if (p == null) {
				System.out.println("Unknown command: " + w.get(0));
				continue;
			}
			cf.set(p, config);
			pf.set(p, w.size() > 1 ? w.subList(1, w.size()).toArray(new String[0]) : null);
			try {
				p.execute();
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
		}
		// leaving the shell ends the redirections its commands started
		System.exit(0);
	}

	/** words split at blanks; double quotes keep blanks and are dropped */
	static List<String> words(String line) {
		List<String> w = new ArrayList<String>();
		StringBuilder b = null;
		boolean quoted = false;
		for (char c : line.toCharArray()) {
			if (c == '"')
				quoted = !quoted;
			else if (Character.isWhitespace(c) && !quoted) {
				if (b != null)
					w.add(b.toString());
				b = null;
				continue;
			}
			if (b == null)
				b = new StringBuilder();
			if (c != '"')
				b.append(c);
		}
		if (b != null)
			w.add(b.toString());
		return w;
	}
}

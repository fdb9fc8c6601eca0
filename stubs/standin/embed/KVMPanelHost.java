// Stands in for a program that embeds EvriVex.KVMPanel: puts the panel in a window and calls
// createUI(). Usage: KVMPanelHost <host> <user> <password> [oem=<EvriVex_2 flag, e.g. pogo>]
// (KVMPanel itself connects to port 443.)
package standin.embed;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;

import javax.swing.JFrame;

import EvriVex.KVMPanel;

public class KVMPanelHost {
	public static void main(String[] args) throws Exception {
		if (args.length > 3 && args[3].startsWith("oem=")) {
			// EvriVex_2 is package-private; the host sets its OEM flag by reflection.
			Method gi = Class.forName("EvriVex.EvriVex_2").getDeclaredMethod("getInstance");
			gi.setAccessible(true);
			Object oem = gi.invoke(null);
			java.lang.reflect.Field fl = oem.getClass().getDeclaredField(args[3].substring(4));
			fl.setAccessible(true);
			fl.setBoolean(oem, true);
		}
		final KVMPanel p = new KVMPanel(args[1], args[2], args[0]);
		JFrame f = new JFrame("KVMPanel " + args[0]);
		f.getContentPane().add(p);
		f.setSize(1060, 860);
		f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		f.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				p.close();
				System.exit(0);
			}
		});
		f.setVisible(true);
		p.createUI();
		f.validate();
	}
}

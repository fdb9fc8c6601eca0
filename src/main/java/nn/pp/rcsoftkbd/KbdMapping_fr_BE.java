package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * Soft keyboard labels for the Belgian (fr_BE) layout, which Dutch (nl_BE) shares.
 */
public class KbdMapping_fr_BE extends LabelMapping {
	static final String[] BASE = {"²&é\"'(§è!çà)-", "azertyuiop^$", "qsdfghjklmùµ", "<wxcvbn,;:="};
	static final String[] SHIFT = {"³1234567890°_", "AZERTYUIOP¨*", "QSDFGHJKLM%£", ">WXCVBN?./+"};

	public KbdMapping_fr_BE() {
		super(new Locale("fr", "BE"), BASE, SHIFT);
	}
}

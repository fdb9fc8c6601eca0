package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * Soft keyboard labels for the French (fr_FR) layout.
 */
public class KbdMapping_fr extends LabelMapping {
	public KbdMapping_fr() {
		super(Locale.FRANCE,
			new String[] {"²&é\"'(-è_çà)=", "azertyuiop^$", "qsdfghjklmù*", "<wxcvbn,;:!"},
			new String[] {" 1234567890°+", "AZERTYUIOP¨£", "QSDFGHJKLM%µ", ">WXCVBN?./§"});
	}
}

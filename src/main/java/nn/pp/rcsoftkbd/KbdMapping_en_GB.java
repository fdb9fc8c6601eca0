package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * Soft keyboard labels for the British English (en_GB) layout.
 */
public class KbdMapping_en_GB extends LabelMapping {
	public KbdMapping_en_GB() {
		super(Locale.UK,
			new String[] {"`1234567890-=", "qwertyuiop[]", "asdfghjkl;'#", "\\zxcvbnm,./"},
			new String[] {"¬!\"£$%^&*()_+", "QWERTYUIOP{}", "ASDFGHJKL:@~", "|ZXCVBNM<>?"});
	}
}

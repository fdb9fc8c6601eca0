package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * Soft keyboard labels for the US English (en_US) layout.
 */
public class KbdMapping_en extends LabelMapping {
	public KbdMapping_en() {
		super(Locale.US,
			new String[] {"`1234567890-=", "qwertyuiop[]", "asdfghjkl;'\\", "\\zxcvbnm,./"},
			new String[] {"~!@#$%^&*()_+", "QWERTYUIOP{}", "ASDFGHJKL:\"|", "|ZXCVBNM<>?"});
	}
}

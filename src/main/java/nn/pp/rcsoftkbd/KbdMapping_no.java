package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * Soft keyboard labels for the Norwegian (no_NO) layout.
 */
public class KbdMapping_no extends LabelMapping {
	public KbdMapping_no() {
		super(new Locale("no", "NO"),
			new String[] {"|1234567890+\\", "qwertyuiopå¨", "asdfghjkløæ'", "<zxcvbnm,.-"},
			new String[] {"§!\"#¤%&/()=?`", "QWERTYUIOPÅ^", "ASDFGHJKLØÆ*", ">ZXCVBNM;:_"});
	}
}

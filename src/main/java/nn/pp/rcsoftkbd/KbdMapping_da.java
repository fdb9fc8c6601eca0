package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * Soft keyboard labels for the Danish (da_DK) layout.
 */
public class KbdMapping_da extends LabelMapping {
	public KbdMapping_da() {
		super(new Locale("da", "DK"),
			new String[] {"½1234567890+´", "qwertyuiopå¨", "asdfghjklæø'", "<zxcvbnm,.-"},
			new String[] {"§!\"#¤%&/()=?`", "QWERTYUIOPÅ^", "ASDFGHJKLÆØ*", ">ZXCVBNM;:_"});
	}
}

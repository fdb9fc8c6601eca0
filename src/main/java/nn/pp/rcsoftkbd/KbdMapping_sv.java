package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * Soft keyboard labels for the Swedish (sv_SE) layout, which Finnish shares.
 */
public class KbdMapping_sv extends LabelMapping {
	static final String[] BASE = {"§1234567890+´", "qwertyuiopå¨", "asdfghjklöä'", "<zxcvbnm,.-"};
	static final String[] SHIFT = {"½!\"#¤%&/()=?`", "QWERTYUIOPÅ^", "ASDFGHJKLÖÄ*", ">ZXCVBNM;:_"};

	public KbdMapping_sv() {
		super(new Locale("sv", "SE"), BASE, SHIFT);
	}
}

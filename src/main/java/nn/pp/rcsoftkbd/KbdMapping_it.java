package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * Soft keyboard labels for the Italian (it_IT) layout.
 */
public class KbdMapping_it extends LabelMapping {
	public KbdMapping_it() {
		super(Locale.ITALY,
			new String[] {"\\1234567890'ì", "qwertyuiopè+", "asdfghjklòàù", "<zxcvbnm,.-"},
			new String[] {"|!\"£$%&/()=?^", "QWERTYUIOPé*", "ASDFGHJKLç°§", ">ZXCVBNM;:_"});
	}
}

package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * Soft keyboard labels for the German (de_DE) layout.
 */
public class KbdMapping_de extends LabelMapping {
	public KbdMapping_de() {
		super(Locale.GERMANY,
			new String[] {"^1234567890ß´", "qwertzuiopü+", "asdfghjklöä#", "<yxcvbnm,.-"},
			new String[] {"°!\"§$%&/()=?`", "QWERTZUIOPÜ*", "ASDFGHJKLÖÄ'", ">YXCVBNM;:_"});
	}
}

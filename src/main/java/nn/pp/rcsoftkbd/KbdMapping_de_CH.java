package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * Soft keyboard labels for the Swiss German (de_CH) layout.
 */
public class KbdMapping_de_CH extends LabelMapping {
	public KbdMapping_de_CH() {
		super(new Locale("de", "CH"),
			new String[] {"§1234567890'^", "qwertzuiopü¨", "asdfghjklöä$", "<yxcvbnm,.-"},
			new String[] {"°+\"*ç%&/()=?`", "QWERTZUIOPè!", "ASDFGHJKLéà£", ">YXCVBNM;:_"});
	}
}

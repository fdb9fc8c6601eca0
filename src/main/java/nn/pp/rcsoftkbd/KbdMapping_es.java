package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * Soft keyboard labels for the Spanish (es_ES) layout.
 */
public class KbdMapping_es extends LabelMapping {
	public KbdMapping_es() {
		super(new Locale("es", "ES"),
			new String[] {"º1234567890'¡", "qwertyuiop`+", "asdfghjklñ´ç", "<zxcvbnm,.-"},
			new String[] {"ª!\"·$%&/()=?¿", "QWERTYUIOP^*", "ASDFGHJKLÑ¨Ç", ">ZXCVBNM;:_"});
	}
}

package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * Soft keyboard labels for the Portuguese (pt_PT) layout.
 */
public class KbdMapping_pt extends LabelMapping {
	public KbdMapping_pt() {
		super(new Locale("pt", "PT"),
			new String[] {"\\1234567890'«", "qwertyuiop+´", "asdfghjklçº~", "<zxcvbnm,.-"},
			new String[] {"|!\"#$%&/()=?»", "QWERTYUIOP*`", "ASDFGHJKLÇª^", ">ZXCVBNM;:_"});
	}
}

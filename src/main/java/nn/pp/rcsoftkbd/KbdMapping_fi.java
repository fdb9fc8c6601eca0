package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * Soft keyboard labels for the Finnish (fi_FI) layout, the same as the Swedish one.
 */
public class KbdMapping_fi extends LabelMapping {
	public KbdMapping_fi() {
		super(new Locale("fi", "FI"), KbdMapping_sv.BASE, KbdMapping_sv.SHIFT);
	}
}

package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * Soft keyboard labels for the Belgian layout with Dutch (nl_BE).
 */
public class KbdMapping_nl_BE extends LabelMapping {
	public KbdMapping_nl_BE() {
		super(new Locale("nl", "BE"), KbdMapping_fr_BE.BASE, KbdMapping_fr_BE.SHIFT);
	}
}

package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * Soft keyboard labels for the Russian (ru_RU) layout.
 */
public class KbdMapping_ru extends LabelMapping {
	public KbdMapping_ru() {
		super(new Locale("ru", "RU"),
			new String[] {"ё1234567890-=", "йцукенгшщзхъ", "фывапролджэ\\", "\\ячсмитьбю."},
			new String[] {"Ё!\"№;%:?*()_+", "ЙЦУКЕНГШЩЗХЪ", "ФЫВАПРОЛДЖЭ/", "/ЯЧСМИТЬБЮ,"});
	}
}

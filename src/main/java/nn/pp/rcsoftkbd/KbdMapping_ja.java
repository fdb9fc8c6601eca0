package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * Soft keyboard labels for the Japanese (ja_JP) layout, with the keys of the pc109 layout (no
 * label on the ISO key 42, which Japanese keyboards lack).
 */
public class KbdMapping_ja extends LabelMapping {
	public KbdMapping_ja() {
		super(Locale.JAPAN,
			new String[] {" 1234567890-^", "qwertyuiop@[", "asdfghjkl;:]", " zxcvbnm,./"},
			new String[] {" !\"#$%&'() =~", "QWERTYUIOP`{", "ASDFGHJKL+*}", " ZXCVBNM<>?"},
			new MapDef[] {new MapDef(0, "半/全"), new MapDef(42, ""), new MapDef(112, "¥"),
				new MapDef(114, "\\"), new MapDef(108, "無変換"), new MapDef(109, "変換"), new MapDef(110, "かな")},
			new MapDef[] {new MapDef(112, "|"), new MapDef(114, "_")});
	}
}

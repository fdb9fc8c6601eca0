package nn.pp.rcsoftkbd;

import java.util.Locale;

/**
 * Soft keyboard labels for the Hebrew (he_IL) layout. The factory's iw_IL reads he_IL on current
 * JVMs, so this class is found as KbdMapping_he.
 */
public class KbdMapping_he extends LabelMapping {
	public KbdMapping_he() {
		super(new Locale("he", "IL"),
			new String[] {";1234567890-=", "/'קראטוןםפ][", "שדגכעיחלךף,\\", "\\זסבהנמצתץ."},
			new String[] {"~!@#$%^&*)(_+", "QWERTYUIOP}{", "ASDFGHJKL:\"|", "|ZXCVBNM><?"});
	}
}

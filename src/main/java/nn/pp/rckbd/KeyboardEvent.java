package nn.pp.rckbd;

/**
 * A key code for the device: the layout keycode in bits 0-6, bit 7 set for a press and clear for a
 * release.
 */
public class KeyboardEvent {
	public byte keycode;

	public KeyboardEvent( byte keycode) {
		this.keycode = keycode;
	}
}

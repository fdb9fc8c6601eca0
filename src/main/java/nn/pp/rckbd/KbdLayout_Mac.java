package nn.pp.rckbd;

/**
 * The Mac keyboard, laid out with the keys of the pc104 keyboard.
 */
public class KbdLayout_Mac extends KbdLayout_pc104 {

	public String getName() {
		return "Mac";
	}
}

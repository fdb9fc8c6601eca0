package nn.pp.rckbd;

/**
 * The pc104 keyboard plus the Japanese keys: Yen 112 left of Backspace, Ro 114 left of the right
 * Shift, NonConvert 108 left and Convert 109, Kana 110 right of a shorter space bar.
 */
public class KbdLayout_pc109 extends KbdLayout_pc104 {

	public KbdLayout_pc109() {
		super( new int[][] {
			{112, 112, 26, 3, 2, 2}, {13, 13, 28, 3, 2, 2},
			{114, 114, 24, 9, 2, 2}, {53, 53, 26, 9, 4, 2},
			{108, 108, 6, 11, 2, 2}, {56, 56, 8, 11, 10, 2}, {109, 110, 18, 11, 2, 2},
		});
	}

	public String getName() {
		return "pc109";
	}
}

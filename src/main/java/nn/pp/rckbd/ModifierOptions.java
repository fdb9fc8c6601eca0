package nn.pp.rckbd;

/**
 * A latched modifier of the KeyEventHandler and where its press came from (KEYBOARD or
 * SOFTKEYBOARD).
 */
class ModifierOptions {
	KeyDef keydef;
	Boolean source;

	ModifierOptions( KeyDef keydef, Boolean source) {
		this.keydef = keydef;
		this.source = source;
	}
}

package nn.pp.rckbd;

/** Test fixture: a translator of its own for the layout name "Test" and German. */
public class KeyTranslator_Test_de extends KeyTranslator_de {
}

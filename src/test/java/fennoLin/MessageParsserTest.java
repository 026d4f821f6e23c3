package fennoLin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MessageParsserTest {

	private final Message_Parsser parser = new Message_Parsser();

	@Test
	void buildUnwrapsAndRestoresControlCharacters() throws Exception {
		String built = parser.build(null, null, "<RunwayData><tInput>_SOH_QD\n_STX_TEXT_ETX_</tInput></RunwayData>", null, 0);
		assertEquals("\u0001QD\n\u0002TEXT\u0003", built);
		assertEquals("", parser.build(null, null, "", null, 0));
	}

	@Test
	void interfaceDefinitionDeclaresTokenReceive() {
		String definition = parser.getInterfaceDefinition();
		assertTrue(definition.contains("Resource=\"Europcar\""));
		assertTrue(definition.contains("<Transaction Name=\"TokenReceive\"  Version=\"1.0.0\">"));
	}
}

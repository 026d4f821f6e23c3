package fennoLin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tokenization.TokenizationService;

// USER is 1A_B for the test JVM (see pom.xml).
class ParseTest {

	private static String serviceUrl;

	@BeforeAll
	static void startService() throws Exception {
		serviceUrl = TokenizationService.start(0);
	}

	@BeforeEach
	void pointAtService() {
		System.setProperty("Tokenization_System_URL", serviceUrl);
	}

	private static String parse(String message) throws Exception {
		return new Message_Parsser().parse(null, null, null, message, null, null, 0);
	}

	// What parse does once it has the GDS code and type.
	private static String rewrite(String gds, String type, String message) throws Exception {
		messageParsing parsing = new messageParsing();
		List<BankCard> cards = parsing.getBankCardsDataFromMessage(gds, type, message);
		return cards == null || cards.isEmpty() ? message : parsing.addTokenAndMaskPanInMessage(message, cards);
	}

	@Test
	void parseTokenizesAmadeusTypeBCard() throws Exception {
		String out = parse("\u0001QD\nFOP/G-CCVI4111111111111111EXP1226/NAME SMITH\nRMK CAR 1\u0003");
		assertTrue(out.matches("\u0001QD\nFOP/G-CCVI0000000000000000EXP1226/KKP411111XXXXXX1111/KKN\\w+/NAME SMITH\nRMK CAR 1\u0003"), out);
		assertEquals("\u0001QD\nRMK NO CARD\u0003", parse("\u0001QD\nRMK NO CARD\u0003"));
	}

	@Test
	void serviceErrorsAndSabreTypeA() throws Exception {
		String message = "FOP/G-CCVI4111111111111111EXP1226/X";
		System.clearProperty("Tokenization_System_URL");
		assertEquals("FOP/X", rewrite("1A", "B", message));
		System.setProperty("Tokenization_System_URL", serviceUrl.replace(TokenizationService.PATH, "/other"));
		assertEquals(message, rewrite("1A", "B", message));
		System.setProperty("Tokenization_System_URL", serviceUrl);
		String out = rewrite("AA", "A", "UNB+X'PMT+1:1+VI:4111111111111111:1226'UNT'");
		assertTrue(out.matches("UNB\\+X'PMT\\+0:0\\+VI:0000000000000000:1226\\+\\w+:411111XXXXXX1111'UNT'"), out);
	}
}

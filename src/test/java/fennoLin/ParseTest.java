package fennoLin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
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

	// The example host run as the host would, with no USER set.
	@Test
	void parseFailsWithoutUser() throws Exception {
		ProcessBuilder host = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), "HostExample", "example/message.txt");
		host.environment().remove("USER");
		host.redirectErrorStream(true);
		Process process = host.start();
		String out = new String(process.getInputStream().readAllBytes());
		assertEquals(1, process.waitFor(), out);
		assertTrue(out.contains("XMMMappingException"), out);
	}

	@Test
	void serviceErrorsAndSabreTypeA() throws Exception {
		String message = "FOP/G-CCVI4111111111111111EXP1226/X";
		System.clearProperty("Tokenization_System_URL");
		assertEquals("FOP/X", rewrite("1A", "B", message));
		System.setProperty("Tokenization_System_URL", serviceUrl.replace(TokenizationService.PATH, "/other"));
		assertEquals(message, rewrite("1A", "B", message));
		System.setProperty("Tokenization_System_URL", "not a url");
		assertEquals("FOP/X", rewrite("1A", "B", message));
		System.setProperty("Tokenization_System_URL", serviceUrl);
		String out = rewrite("AA", "A", "UNB+X'PMT+1:1+VI:4111111111111111:1226'UNT'");
		assertTrue(out.matches("UNB\\+X'PMT\\+0:0\\+VI:0000000000000000:1226\\+\\w+:411111XXXXXX1111'UNT'"), out);
	}

	@Test
	void errorAnswerCardTypes() throws Exception {
		assertEquals("UNB+X'PMT+1:1+TP:122000000000003:1226'UNT'", rewrite("AA", "A", "UNB+X'PMT+1:1+TP:122000000000003:1226'UNT'"));
		assertEquals("UNB+X'UNT'", rewrite("AA", "A", "UNB+X'PMT+1:1+AX:378282246310005:0127'UNT'"));
		assertEquals("UNB+X'UNT'", rewrite("AA", "A", "UNB+X'PMT+1:1+VI:NONE'UNT'"));
	}

	@Test
	void parseRewritesEachCardInPlace() throws Exception {
		String out = parse("FOP/G-CCVI4111111111111111EXP1226/X\nFOP2/G-CCCA5500000000000004EXP0127/Y");
		assertTrue(out.matches("FOP/G-CCVI0000000000000000EXP1226/KKP411111XXXXXX1111/KKN\\w+/X\n"
				+ "FOP2/G-CCCA0000000000000000EXP0127/KKP550000XXXXXX0004/KKN\\w+/Y"), out);
		out = parse("FOP/G-CCTP122000000000003EXP1226/X\nFOP2/G-CCVI4111111111111111EXP0127/Y\nFOP3/G-CCAX378282246310005EXP0128/Z");
		assertTrue(out.matches("FOP/G-CCTP122000000000003EXP1226/X\n"
				+ "FOP2/G-CCVI0000000000000000EXP0127/KKP411111XXXXXX1111/KKN\\w+/Y\nFOP3/Z"), out);
	}

	@Test
	void vouchersAreSkipped() throws Exception {
		String vouchers = "HDR LONG HEADER LINE HERE\nCAR /G-MCO VOUCHER 12345\n/G-MCO VOUCHER 777\nEND";
		assertEquals(vouchers, rewrite("1G", "B", vouchers));
		String out = rewrite("1G", "B", "CAR /G-VI4111111111111111EXP1226/X\n/G-MCO VOUCHER 9");
		assertTrue(out.matches("CAR /G-VI0000000000000000EXP1226/KKP411111XXXXXX1111/KKN\\w+/X\n/G-MCO VOUCHER 9"), out);
	}
}

/*
 * Checks that BankCard.CardType follows the latest setScheme on a single card: TP and AX give
 * their own enum values, and VI gives DEFAULT.
 */
package fennoLin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BankCardTest {

	@Test
	void cardTypeMapsScheme() {
		BankCard card = new BankCard();
		card.setScheme("TP");
		assertEquals(CardTypeEnum.TP, card.CardType());
		card.setScheme("AX");
		assertEquals(CardTypeEnum.AX, card.CardType());
		card.setScheme("VI");
		assertEquals(CardTypeEnum.DEFAULT, card.CardType());
	}
}

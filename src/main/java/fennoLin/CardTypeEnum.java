/*
 * Card schemes produced by BankCard.CardType, which never returns NOT_ALLOWED.
 */
package fennoLin;

enum CardTypeEnum {
	DEFAULT,
	AX,
	TP,
	NOT_ALLOWED
}

/*
 * Lists card payment methods; BankCard tests PCAX, PCTP and VOUCHER.
 */
package fennoLin;

enum CardMethodTypeEnum {
	DEFAULT,
	PCAX,
	PCTP,
	VOUCHER,
	ERROR,
	NOT_ALLOWED
}

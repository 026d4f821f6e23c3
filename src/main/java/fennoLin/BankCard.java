/*
 * Holds one card's data in mutable fields that are set and read one by one through accessors.
 * Three things are derived from those fields: CardType maps the scheme string to a CardTypeEnum,
 * and isPCAX, isPCTP and isVoucher compare cardMethodType with one constant each.
 */
package fennoLin;

public class BankCard {

	private String personalAccountNumber;
	private String expiryDate;
	private String scheme;
	private String rentalStation;
	/**
	 * Stays null until setToken is called, so getToken returns null for a card that has not been
	 * tokenised.
	 */
	private String token  = null;
	private String mask;
	private String holderName;
	private String panTag;
	/**
	 * Null until setCardMethodType is called, and while it is null all three is-checks below
	 * return false.
	 */
	private CardMethodTypeEnum cardMethodType;	
	private String gds_name;
	private String gds_type;
	

	// Set
	public void setPersonalAccountNumber(String _personalAccountNumber) {
		personalAccountNumber = _personalAccountNumber;
	}
	
	public void setExpiryDate(String _expiryDate) {
		expiryDate = _expiryDate;
	}
	
	public void setScheme(String _scheme) {
		scheme = _scheme;
	}
	
	public void setRentalStation(String _rentalStation) {
		rentalStation = _rentalStation;
	}
	
	public void setToken(String _token){
		token = _token;
	}
	
	public void setMask(String _mask){
		mask = _mask;
	}
	public void setHolderName(String _holderName){		
		holderName  = _holderName;
	}
	
	public void setCardMethodType(CardMethodTypeEnum _cardMethodType){
		cardMethodType = _cardMethodType;
	}
	
	public void setPanTag(String _panTag) {
		panTag = _panTag;
	}
	
	
	

	//Get 
	public String getPersonalAccountNumber() {
		return personalAccountNumber;
	}
	
	public String getExpiryDate() {
		return expiryDate;
	}
	
	public String getScheme() {
		return scheme;
	}
	
	public String getRentalStation() {
		return rentalStation;
	}
	
	public String getToken() {
		return token;
	}
	public String getMask() {
		return mask;
	}
	
	public String getHolderName() {
		return holderName;
	}
	
	public String getPanTag() {
		return panTag;
	}


	public CardMethodTypeEnum getCardMethodType() {
		return cardMethodType;
	}
	
	
	
	/**
	 * Requires scheme to be set, because calling equals on a null scheme throws
	 * NullPointerException. Matching is exact and case-sensitive: "TP" gives TP, "AX" gives AX,
	 * and "tp" or any other value gives DEFAULT. NOT_ALLOWED is never returned here.
	 */
	public CardTypeEnum CardType(){
		System.out.println("CardType1: "+scheme);
		if (scheme.equals("TP")){
			
			System.out.println("CardType2: "+scheme);
			return CardTypeEnum.TP;
		} else if(scheme.equals("AX")){
			return CardTypeEnum.AX;
		}else{
			return CardTypeEnum.DEFAULT;
			
		}
	}
	
	public boolean isPCAX(){
		// Enum constants are singletons, so == is the right comparison; a null field simply
		// compares unequal.
		if(cardMethodType == CardMethodTypeEnum.PCAX){
			return true;
		}else{
			return false;
		}
	}
	public boolean isPCTP(){
		if(cardMethodType == CardMethodTypeEnum.PCTP){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isVoucher(){
		if(cardMethodType == CardMethodTypeEnum.VOUCHER){
			return true;
		}else{
			return false;
		}
	}


	/**
	 * gds_name and gds_type only have plain accessors; neither CardType nor the is-checks read
	 * them.
	 */
	public String getGds_name() {
		return gds_name;
	}


	public void setGds_name(String gds_name) {
		this.gds_name = gds_name;
	}


	public String getGds_type() {
		return gds_type;
	}


	public void setGds_type(String gds_type) {
		this.gds_type = gds_type;
	}
	
}

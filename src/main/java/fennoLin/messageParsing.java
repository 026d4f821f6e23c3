/*
 * Finds card entries in a text message by a tag chosen from a gds code and type, sends each
 * entry's number to an HTTP JSON tokenization service, then rewrites the message.
 * getBankCardsDataFromMessage builds one BankCard per tag occurrence, reading scheme, number and
 * expiry and calling getTokenFromProvider. getTokenFromProvider fills in the token and mask, or
 * sets the card method type when the call fails. addTokenAndMaskPanInMessage stores the expiry
 * delimiter in the shared expTag field through setEXPTag, then hands the cards to
 * removePansFromMessage. That method removes, keeps or zero-fills and annotates each entry,
 * searching from where the previous entry ended, so the cards must come in message order as
 * getBankCardsDataFromMessage returns them.
 */
package fennoLin;

import aero.sita.xmm.XMMLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONException;
import org.json.JSONObject;

public class messageParsing {

	/**
	 * One logger shared by all instances; debug output includes lengths, tags and the masked PAN
	 * returned by the service.
	 */
	static XMMLogger XmmLogger = XMMLogger.getLogger();

	private static final boolean DEBUG_MSGPARSING = true;

	/**
	 * Tags that start a card entry, chosen by gds code and type; the two characters right after
	 * the tag are read as the scheme.
	 */
	private static final String PANTAG_AMADEUS_TYPE_A = "/GDCC";
	private static final String PANTAG_SABRE_TYPE_A = "PMT+1:1+";
	private static final String PANTAG_WORLDSPAN_TYPE_A = "/GUCC";
	private static final String PANTAG_GALILEO_TYPE_A = "/GD";
	private static final String TYPE_A_CD = "A";

	private static final String TYPE_B_CD = "B";
	private static final String AMADEUS_GDS = "1A";
	private static final String SABRE_GDS = "AA";
	private static final String WORLDSPAN_GDS = "1P";
	private static final String GALILEO_GDS = "1G";
	private static final String APOLLO_GDS = "UA";


	/**
	 * Candidate expiry delimiters; setEXPTag tries the apostrophe first, then the slash, then the
	 * dot.
	 */
	private static final String EXPTAG_1 = "/";
	private static final String EXPTAG_2 = ".";
	private static final String EXPTAG_3 = "'";

	private static final String PANTAG_AMADEUS_TYPE_B = "/G-CC";
	private static final String PANTAG_SABRE_TYPE_B = "/G";
	private static final String PANTAG_WORLDSPAN_TYPE_B = "/G-CC";
	/**
	 * The type B tag used for 1G and UA is the only one whose entries without EXP are taken as
	 * vouchers.
	 */
	private static final String PANTAG_GALILEO_TYPE_B = "/G-";	

	/**
	 * Markers appended after a rewritten entry, mask first then token, for every combination
	 * except AA type A.
	 */
	private static final String TOKENTAG = "/KKN";
	private static final String MASKPANTAG = "/KKP";


	/**
	 * Delimiter that ends a card entry, written by setEXPTag and read by removePansFromMessage; it
	 * starts empty, meaning an entry runs to the message's end, and it keeps its value between
	 * calls on the same instance.
	 */
	private String expTag="";

	// counts the occurrences of sub in str
	static int countOccurrences(String str, String sub) 
	{ 
		String tmpStr = str; 
		int index = tmpStr.indexOf(sub), count = 0; 

		while (index != -1) { 
			count++; 
			// Moving on by one character rather than by sub's length counts overlapping matches,
			// so "aaa" with "aa" gives 2.
			tmpStr = tmpStr.substring(index + 1, tmpStr.length()); 
			index = tmpStr.indexOf(sub); 
		} 

		return count; 
	} 


	// Returns the main message as one line.
	String oneLine(String s) {
		XmmLogger.debug("[oneLine ] source length = "+s.length());

		String rtStr = "";
		
		// Splits on CRLF, a lone CR or a lone LF, so mixed line endings all break lines; split
		// drops trailing empty lines.
		String Strtab[] = s.split("\r\n|\r|\n");
		for(int i =Strtab.length; i > 0; i--)
		{
			// i runs from the count down to 1, so this index goes 0 upward and the lines are
			// joined in order with no separator: "AB\r\nCD\n" gives "ABCD".
			rtStr += Strtab[Strtab.length - i];
			XmmLogger.debug("[oneLine ] returned Str length = "+rtStr.length());
		}	

		return rtStr;

	}



	/**
	 * Stores in expTag the first delimiter, by the precedence apostrophe, slash, dot, that occurs
	 * anywhere after the first panTag; returns false and leaves expTag as it was when none occurs.
	 */
	private boolean setEXPTag(String message,String panTag)
	{
		XmmLogger.debug("[setEXPTag Function] --- Start ---");

		// Starting one past the tag's start skips its leading slash, so that slash is not taken as
		// the delimiter; an absent panTag gives indexOf -1 and the whole message is searched.
		String tmpStr = message.substring(message.indexOf(panTag)+1,message.length());
		XmmLogger.debug("[setEXPTag] --- tmpStr length ---"+tmpStr.length());
		if( tmpStr.indexOf(EXPTAG_3)!= -1)
		{
			expTag = EXPTAG_3;
		}
		else if (tmpStr.indexOf(EXPTAG_1)!= -1)
		{
			expTag = EXPTAG_1;
		}
		else if (tmpStr.indexOf(EXPTAG_2)!= -1)
		{
			expTag = EXPTAG_2;
		}
		else
		{
			XmmLogger.debug("[setEXPTag] Exp Tag not Foun .");
			return false;
		}
		XmmLogger.debug("[setEXPTag] expTag  : "+expTag);
		XmmLogger.debug("[setEXPTag Function] --- End ---");
		return true;	
	}


	/**
	 * Posts {"bankCard":{...}} to the URL in the Tokenization_System_URL system property and
	 * returns "token", appending "mask" to mask. Returns "" and sets the card to ERROR when the
	 * URL is unset or the request or response fails with no answer from the service.
	 */
	private String getTokenFromProvider( BankCard card,StringBuilder mask) throws IOException, JSONException
	{
		XmmLogger.debug("[getTokenFromProvider Function] --- Start ---");
		String token_tmp ="";
		HttpURLConnection ts_connection=null;
		try
		{
			HostnameVerifier hostnameVerifier = new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {

					return false;
				}
			};
			HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
			URL url = null;
			String Tokenization_System_URL =System.getProperty("Tokenization_System_URL");
			if (Tokenization_System_URL == null || Tokenization_System_URL.equals("") )
			{

				XmmLogger.error("[getTokenFromProvider] Tokenization Service URL is Missing ,please check the SIPConfig file    ");
				card.setCardMethodType(CardMethodTypeEnum.ERROR);
				return token_tmp;
			}

			url = new URL(Tokenization_System_URL);

			XmmLogger.debug("[getTokenFromProvider] Tokenization Service URL : "+url.toString());
			ts_connection = (HttpURLConnection) url.openConnection();
			ts_connection.setRequestMethod("POST");
			ts_connection.setRequestProperty("Content-Type", "application/json");
			ts_connection.setRequestProperty("Accept", "application/json");


			JSONObject json_tmp = new JSONObject();
			JSONObject json_cc_data = new JSONObject();


			// create json data inputs
			json_cc_data.put("personalAccountNumber", card.getPersonalAccountNumber());
			json_cc_data.put("expiryDate", card.getExpiryDate());
			json_cc_data.put("scheme", card.getScheme());
			json_cc_data.put("rentalStation", card.getRentalStation());



			json_tmp.put("bankCard", json_cc_data);
			String jsonInputString = json_tmp.toString();
			ts_connection.setDoOutput(true);
			// A failure while opening the connection or writing the body marks the card ERROR
			// before any response is read.
			try(OutputStream os = ts_connection.getOutputStream()) {
				byte[] input = jsonInputString.getBytes("utf-8");
				os.write(input, 0, input.length);			
			}
			catch(Exception e)
			{
				XmmLogger.error("[getTokenFromProvider] Tokenization Service Call Exception on   "+e.getMessage());
				card.setCardMethodType(CardMethodTypeEnum.ERROR);
				return token_tmp;
			}

			StringBuilder response = new StringBuilder();
			// getInputStream throws IOException for an HTTP error status as well as for transport
			// failures, so both land in this catch.
			try(BufferedReader br = new BufferedReader(new InputStreamReader(ts_connection.getInputStream(), "utf-8"))) {
				String responseLine = null;
				while ((responseLine = br.readLine()) != null) {
					// Lines are trimmed and joined with no separator before being parsed as JSON.
					response.append(responseLine.trim());
				}
				XmmLogger.debug("[getTokenFromProvider] Tokenization Service's response received");
			}
			catch(Exception e)
			{
				// An answer with an HTTP error status has an error stream, read by the catch below.
				if (ts_connection.getErrorStream() != null)
					throw e;
				XmmLogger.error("[getTokenFromProvider] Tokenization Service feedback Exception:   "+e.getMessage());
				card.setCardMethodType(CardMethodTypeEnum.ERROR);
				return token_tmp;
			}

			JSONObject json_TS_Response = new JSONObject(response.toString());
			// A missing "token" or "mask" key throws JSONException, which the outer catch handles
			// by HTTP status.
			token_tmp = json_TS_Response.getString("token");
			String maskedPan = json_TS_Response.getString("mask");


			XmmLogger.debug("[getTokenFromProvider] token received");
			XmmLogger.debug("[getTokenFromProvider] masked _Pan    ="+maskedPan);
			mask.append(maskedPan);

		}
		catch (Exception ex)
		{
			// With no connection (a malformed URL) the service was never called.
			if (ts_connection == null)
			{
				XmmLogger.error("[getTokenFromProvider] Tokenization Service Call Exception on   "+ex.getMessage());
				card.setCardMethodType(CardMethodTypeEnum.ERROR);
				return token_tmp;
			}
			// getResponseCode can itself throw IOException, which leaves the method as declared.
			int codeError = ts_connection.getResponseCode();

			// A success answer has no error stream.
			BufferedReader br = new BufferedReader(new InputStreamReader(Objects.requireNonNullElse(ts_connection.getErrorStream(), InputStream.nullInputStream())));

			 String line;
			    StringBuilder builder = new StringBuilder();
			    while ((line = br.readLine()) != null) {
			       builder.append(line);
			    }
			    br.close();
				String erro_string = builder.toString();

				String erroMessage = ex+ erro_string;

			XmmLogger.error("[getTokenFromProvider] Exception raised  : "+erroMessage);


			// Statuses above 400 return "" and leave the card method type as it was.
			if (codeError> 400)
			{
				mask.append("");
				token_tmp= "";
				return "";
			}
			try 
			{

				// A 400 body marks the card ERROR, then a "cardType" of "PCTP" or "PCAX" replaces
				// that; a body that is not JSON throws before ERROR is set, and a missing
				// "cardType" throws after it, both caught below.
				if ( codeError== 400)
				{

					JSONObject json = new JSONObject(erro_string);

					card.setCardMethodType(CardMethodTypeEnum.ERROR);

					if( json != null)
					{
						Object obj = json.get("cardType");

						if (obj != null)
						{
							String cardtype = obj.toString();
							if ( cardtype.equals("PCTP"))
								card.setCardMethodType(CardMethodTypeEnum.PCTP);
							else if ( cardtype.equals("PCAX"))
								card.setCardMethodType(CardMethodTypeEnum.PCAX);
						}
					}
				}
		    } 
			catch (JSONException js_ex)
			{
				XmmLogger.error("[getTokenFromProvider] Exception raised  : "+js_ex);
			}
		}


		// Statuses below 400 that failed after connecting, e.g. a 200 whose body is not JSON, end
		// here with token_tmp still "" and the card type unchanged.
		XmmLogger.debug("[getTokenFromProvider Function] card.getCardMethodType() : ="+card.getCardMethodType());
		XmmLogger.debug("[getTokenFromProvider Function] --- End ---");
		return token_tmp;
	}

	/**
	 * Returns null for an unknown gds or gds_type or when the tag never occurs. Otherwise it returns one
	 * BankCard per tag occurrence, each tokenized at once.
	 */
	public List<BankCard> getBankCardsDataFromMessage(String gds,String gds_type,String message) throws IOException, JSONException 
	{
		XmmLogger.debug("[getBankCardsDataFromMessage Function] --- Start ---");
		List<BankCard> mycards = new ArrayList<>();



		String pantag = null;
		XmmLogger.debug("[getBankCardsDataFromMessage Function] --- gds_type=<"+gds_type+"> gds=<"+gds+">");
		// Only "A" and "B" are known types; any other gives null.
		if (gds_type.equals(TYPE_A_CD))
		{
			if (gds.equals(AMADEUS_GDS))
				pantag = PANTAG_AMADEUS_TYPE_A;
			else if (gds.equals(SABRE_GDS))
				pantag  = PANTAG_SABRE_TYPE_A;
			else if (gds.equals(WORLDSPAN_GDS))
				pantag  = PANTAG_WORLDSPAN_TYPE_A;
			else if (gds.equals(GALILEO_GDS)|| gds.equals(APOLLO_GDS))
				pantag  = PANTAG_GALILEO_TYPE_A;
		}
		// get type B 
		else if (gds_type.equals(TYPE_B_CD))
		{
			if (gds.equals(AMADEUS_GDS))
				pantag = PANTAG_AMADEUS_TYPE_B;
			else if (gds.equals(SABRE_GDS))
				pantag  = PANTAG_SABRE_TYPE_B;
			else if (gds.equals(WORLDSPAN_GDS))
				pantag  = PANTAG_WORLDSPAN_TYPE_B;
			else if (gds.equals(GALILEO_GDS)|| gds.equals(APOLLO_GDS))
				pantag  = PANTAG_GALILEO_TYPE_B;
		}
		else 
		{
			XmmLogger.error("[getBankCardsDataFromMessage ] gds_type variable is missing  ");
			return null;
		}
		XmmLogger.debug("[getBankCardsDataFromMessage ] pantag : "+pantag);
		if (pantag == null)
			return null;
		// Offset just past the first tag; when the tag is absent it goes unused, since panCount is
		// then 0 and the method returns.
		int panIndex= message.indexOf(pantag)+pantag.length();
		XmmLogger.trace("[getBankCardsDataFromMessage ] panIndex: "+panIndex);

		String fromPanTag = message ;
		// Each counted occurrence, overlapping ones included, drives one loop pass.
		int panCount = countOccurrences(fromPanTag, pantag);
		XmmLogger.debug("[getBankCardsDataFromMessage ] panCount  "+panCount);

		if ( panCount == 0)
		{
			XmmLogger.debug("[getBankCardsDataFromMessage ] no PAN to process ==> exit  ");
			return null;
		}
		int loop =0;

		BankCard mycard = new BankCard();
		while (loop < panCount)
		{
			// Drops everything up to the end of the current tag; on later passes panIndex was
			// measured in the joined remainder, so it points past the next tag there.
			fromPanTag = fromPanTag.substring(panIndex,fromPanTag.length());

			// Needs at least two characters after the tag, or substring throws
			// StringIndexOutOfBoundsException.
			mycard.setScheme( fromPanTag.substring(0, 2));
			mycard.setRentalStation(""); 
			// Line breaks are removed before digits are searched, so a number split over lines
			// reads as one run.
			fromPanTag = oneLine(fromPanTag);
			// A Galileo/Apollo type B entry with no "EXP" in the remaining text is stored as a
			// voucher with its tag and no PAN or token.
			if( pantag.equals(PANTAG_GALILEO_TYPE_B) && !fromPanTag.contains("EXP"))
			{
				loop++;
				mycard.setCardMethodType(CardMethodTypeEnum.VOUCHER);
				mycard.setPanTag(pantag);

				XmmLogger.debug("[getBankCardsDataFromMessage ] This is a Voucher ,not a CC ");
				mycards.add(mycard);
				// Vouchers get only scheme, rental station, type and tag; PAN, expiry, token and
				// gds fields stay unset.
				panIndex =fromPanTag.indexOf(pantag)+pantag.length();
				mycard = new BankCard();
				continue;
			}
			// an expiry date shorter than 4 digits is joined with the next number, if there is one
			Pattern p = Pattern.compile("(\\d+)");
			// Digit runs are taken from the whole remaining text: "VI4111111111111111EXP12/25"
			// gives PAN 4111111111111111 and expiry "12" joined with "25" into "1225".
			Matcher m = p.matcher(fromPanTag);

			//Search for Exp date and PAN from the pantag  
			for ( int index=0;m.find()&& index<2;index++)
			{
				String nbr= m.group(1);
				if ( index ==0 ) // case of the PAN 
				{
					mycard.setPersonalAccountNumber(nbr);
				}
				else if ( index ==1 ) // case of the Exp Date
				{
					if ( nbr.length() < 4)
					{
						if (m.find())
							nbr += m.group(1);
					}
					mycard.setExpiryDate(nbr);
					break;
				}
			}
			StringBuilder maskPan = new StringBuilder();
			// One synchronous request per card; it may also set the card method type, which
			// removePansFromMessage uses to choose the rewrite.
			mycard.setToken(getTokenFromProvider(mycard,maskPan));
			mycard.setMask(maskPan.toString());
			// Every card from one call gets the same tag, so reading only the last card's tag, as
			// addTokenAndMaskPanInMessage does, covers all of them.
			mycard.setPanTag(pantag);
			mycard.setGds_name(gds);
			mycard.setGds_type(gds_type);
			mycards.add(mycard);

			panIndex =fromPanTag.indexOf(pantag)+pantag.length();
			++loop;
			mycard = new BankCard();

		}

		XmmLogger.debug("[getBankCardsDataFromMessage Function] --- End ---");
		// A non-null result always holds exactly panCount cards, so it is never empty.
		return  mycards;
	}


	/**
	 * Walks the cards in list order, finding each card's tag from offset from onward, and rewrites
	 * strMsg according to the card method type, with expTag deciding where each entry ends.
	 */
	public String removePansFromMessage(String message,List<BankCard> cards)
	{
		XmmLogger.debug("[removePansFromMessage] --- Start ---");

		int index = 0;
		int from = 0;
		String strMsg = message;
		XmmLogger.debug("[removePansFromMessage] --- number of CC cards to Remove :<"+cards.size()+">");
		while(cards.size() > index)
		{	
			BankCard card = cards.get(index);
			if (card.isVoucher()) 
			{
				index++;
				XmmLogger.debug("[removePansFromMessage] This is a Voucher ,not a CC ");
				continue;
			}
			// A tag not found after from gives -1, and the guard below then leaves the message
			// unchanged for this card.
			int cardNbrIndex = strMsg.indexOf(card.getPanTag(), from);

			String tmpStr = strMsg.substring(cardNbrIndex+1,strMsg.length());
			XmmLogger.debug("[removePansFromMessage] tmpStr length ="+tmpStr.length());

			int expDateIndex ;
			// With no delimiter known, the entry runs to one short of the message's end: for a
			// 50-character message with the tag at 10, tmpStr has 39 characters and expDateIndex
			// is 49.
			if ( expTag.isEmpty() || expTag == null)
			{
				XmmLogger.debug("[removePansFromMessage] expTag is Empty or null ");
				expDateIndex = cardNbrIndex +tmpStr.length();
			}
			else if (expTag == EXPTAG_2)
			{
				// tmpStr starts one past the tag, so adding cardNbrIndex + 1 gives the delimiter's
				// absolute position and the entry ends just before it: in "X/GDCCVI4111EXP1225/Y"
				// with "/" that is 19, and pan is "/GDCCVI4111EXP1225".
				expDateIndex = tmpStr.indexOf(expTag)+cardNbrIndex+ 1;
			}
			else
			{
				// Gives the same position as above, since each delimiter is one character long; a
				// delimiter absent after the tag makes expDateIndex equal cardNbrIndex, which the
				// guard rejects.
				expDateIndex = tmpStr.indexOf(expTag)+cardNbrIndex+expTag.length();
			}

			XmmLogger.debug("[removePansFromMessage] cardNbrIndex="+cardNbrIndex);
			XmmLogger.debug("[removePansFromMessage] expDateIndex="+expDateIndex);

			if ( cardNbrIndex!=-1 && expDateIndex!=-1 && (cardNbrIndex < expDateIndex))
			{
				String pan = strMsg.substring(cardNbrIndex, expDateIndex);
				// The next card is looked for after this entry, as it stands once rewritten, kept or removed.
				from = expDateIndex;
				XmmLogger.debug("[removePansFromMessage]  card.getCardMethodType()="+card.getCardMethodType());
				// the token and the mask pan value are missing 
				if ( card.getCardMethodType()==CardMethodTypeEnum.ERROR || card.getCardMethodType()==CardMethodTypeEnum.PCAX)
				{
					XmmLogger.debug("[removePansFromMessage] PCAX CARD or ERROR => CARD to be Removed");
					// in case of ERROR or PCAX card we need to remove The whole PAN 
					if ( card.getGds_name().equals(SABRE_GDS) && card.getGds_type().equals(TYPE_A_CD))
						strMsg= strMsg.replace("'"+pan,"");
					else
						strMsg= strMsg.replace(pan,"");
					// String.replace removes every copy of the entry, so the search resumes at the
					// tag's old position, where the following text now starts.
					from = cardNbrIndex;

				}
				else if ( card.getCardMethodType() == CardMethodTypeEnum.PCTP)
				{
					// from stays just past the untouched entry.
					XmmLogger.debug("[removePansFromMessage] PCTP CARD = No Changes on the PAN");
				}

				// a missing token means the tokenization failed and the PAN stays unchanged
				else if (card.getToken() != null && !card.getToken().equals(""))
				{

					String exp_date_tag = "EXP";
					if ( card.getGds_name().equals(SABRE_GDS) && card.getGds_type().equals(TYPE_A_CD))
					{
						exp_date_tag = ":";
					}	
					// Digits before the last "EXP" (":" for AA type A) become zeros and the expiry
					// part is kept; pan must contain that marker, or substring throws.
					String PanWithoutExpDate= pan.substring(0,pan.lastIndexOf(exp_date_tag));
					PanWithoutExpDate = PanWithoutExpDate.replaceAll( "\\d", "0");
					String addStr = PanWithoutExpDate+pan.substring(pan.lastIndexOf(exp_date_tag),pan.length());

					if ( card.getGds_name().equals(SABRE_GDS) && card.getGds_type().equals(TYPE_A_CD))
						addStr +="+"+card.getToken()+":"+card.getMask();
					else
						addStr +=MASKPANTAG+card.getMask()+TOKENTAG+card.getToken();

					// With mask M and token T, "/GDCCVI4111EXP1225" becomes
					// "/GDCCVI0000EXP1225/KKPM/KKNT", while AA type A gains "+T:M" instead; every
					// identical copy is rewritten.
					strMsg= strMsg.replace(pan,addStr);
					// The search resumes just past the rewritten entry.
					from = cardNbrIndex + addStr.length();
				}	

			}
			index++;
		}

		XmmLogger.debug("[removePansFromMessage] --- End ---");
		return strMsg;
	}


	/**
	 * Sets expTag from the last card's tag, then runs removePansFromMessage, which reads it; cards
	 * must be a non-empty list, so a null result from getBankCardsDataFromMessage cannot be passed
	 * here.
	 */
	public String addTokenAndMaskPanInMessage (String message, List<BankCard> cards)
	{
		XmmLogger.debug("[addTokenAndMaskPanInMessage function] --- Start ---");

		BankCard card = cards.get(cards.size()-1);
		// When no delimiter is found, expTag keeps the value left by any earlier call on this
		// instance.
		setEXPTag(message, card.getPanTag());

		XmmLogger.debug("[addTokenAndMaskPanInMessage function] --- End ---");
		return removePansFromMessage(message,cards);

	}



}

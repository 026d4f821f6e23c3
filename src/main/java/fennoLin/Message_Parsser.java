/*
 * Acts as an XMM transaction for tokenising card data. build strips an XML wrapper from the
 * outgoing text and turns placeholder tokens into control characters. parse reads a GDS name and
 * type from the USER environment variable, asks messageParsing for the cards found in the text,
 * and returns the text as rewritten by addTokenAndMaskPanInMessage. If no cards are found, parse
 * returns the input unchanged. The methods share only the static logger, and
 * getInterfaceDefinition declares the single transaction to the framework.
 */
package fennoLin;

import aero.sita.xmm.XMMLogger;
import aero.sita.xmm.XMMTransaction;
import aero.sita.xmm.exceptions.XMMMappingException;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.w3c.dom.Document;

public class Message_Parsser extends XMMTransaction {
	
	/**
	 * One logger shared by every instance and by the static helper.
	 */
	static XMMLogger  XmmLogger = XMMLogger.getLogger();
	
	 // Counts the occurrences of _sub in _source
	 static int countOccurrences(String _source, String _sub){
		 
		 String tmpStr= _source;
		 
		 int count=0;
		 int index= tmpStr.indexOf(_sub);
		 
		 while(index!=-1){
			 count++;
			 // Because the cut is made just one character past the start of each match, matches
			 // may overlap: "aaaa" searched for "aa" counts 3.
			 tmpStr=tmpStr.substring(index+1, tmpStr.length());
			 index= tmpStr.indexOf(_sub);
		 }
		 
		 return count;
	 }
	
	/**
	 * An empty messageIn is returned as it is. Otherwise each replacement acts on every occurrence
	 * anywhere in the text, not only at the ends.
	 */
	public  String build(String sessionID, Document doc, String messageIn,String parametersIn, long timeout) throws XMMMappingException {

		XmmLogger.debug("[build Function] --- Start ---");
		
		String Response_Message = messageIn;
		
		
		if(!messageIn.isEmpty()){
			
			XmmLogger.debug("[build Function] --- incomming Message length : ["+Response_Message.length()+"]");
			
			Response_Message=Response_Message.replace("<RunwayData><tInput>", "");
			Response_Message=Response_Message.replace("</tInput></RunwayData>", "");
			// The placeholders become the single characters 1, 2 and 3. For example,
			// "_STX_AB_ETX_" (12 characters) shrinks to 4, which is why the second logged length
			// can be shorter.
			Response_Message=Response_Message.replace("_SOH_",""+(char)1);
			Response_Message=Response_Message.replace("_STX_",""+(char)2);
			Response_Message=Response_Message.replace("_ETX_",""+(char)3);
			
			XmmLogger.debug("[build Function] --- incomming Message without XML Tags and Special Char, length : ["+Response_Message.length()+"]");
			
			
		}
		
		XmmLogger.debug("[build Function] --- End ---");
		
		return Response_Message;
	}
	
	
	public String parse(String sessionID, Document doc, String messageIn, String textToParse, String parametersIn, String parametersOut, long timeout) throws XMMMappingException {
	
		XmmLogger.debug("[parse Function] --- Start ---");
		
		String Gds_type = null;
		String Response_Message = textToParse;
		
		// Takes the first four characters of USER, for example "ws_w". Characters 0-1 are the GDS
		// name, character 3 is the type and character 2 is the separator. A USER unset or shorter
		// than four characters leaves Gds_type null.
		String user = System.getenv("USER");
		if (user != null && user.length() >= 4)
			Gds_type = user.substring(0, 4);
		//Gds_type is composed by : "gds_name"+"_"+"gds_type" = EX: ws_w
		
		
		if (Gds_type != null && !Gds_type.equals(""))
		{
			XmmLogger.debug("[parse Function] --- GDS  : <"+Gds_type.substring(0, 2)+">");
			XmmLogger.debug("[parse Function] --- Type : <"+Gds_type.substring(3, 4)+">");
		}
		else
		{
			// This branch is also reached when USER is shorter than four characters, because
			// Gds_type then stays null. parse fails here before any card parsing starts.
			XmmLogger.error("[parse Function] --- Environnement Variable \"USER\" is not set ");
			throw new XMMMappingException();
		}
		

		//call function in messageParsing class
		messageParsing msg_parser = new messageParsing();
		List<BankCard> cards = null;
		// An IOException or JSONException is logged and passed on to the host as an XMMMappingException.
		try {
			// USER "ws_w..." passes "ws" as the name and "w" as the type; character 2 is skipped,
			// not checked.
			cards = msg_parser.getBankCardsDataFromMessage(Gds_type.substring(0, 2), Gds_type.substring(3, 4), textToParse);
			      
			
		} catch (IOException e1) {
			XmmLogger.error("[parse Function] --- IOException : "+e1.getMessage());
			e1.printStackTrace();
			throw new XMMMappingException();
		} catch (JSONException e2) {
			XmmLogger.error("[parse Function] --- JSONException : "+e2.getMessage());
			e2.printStackTrace();
			throw new XMMMappingException();
		}
		
		// A null or empty list means there is nothing to rewrite, so control falls through to
		// return the input.
		if( cards != null && !cards.isEmpty()){
			
			 Response_Message = msg_parser.addTokenAndMaskPanInMessage(textToParse, cards);
			 XmmLogger.debug("[parse Function] --- Response_Message  : <"+Response_Message+">");
			 XmmLogger.debug("[parse Function] --- End ---");
			 
			return Response_Message;
		}
		
		
		XmmLogger.debug("[parse Function ] no PAN to process ==> exit  ");
		XmmLogger.debug("[parse Function] --- End ---");
		// Response_Message still equals textToParse here, so this logs the input length, or 0 when
		// the input is null.
		XmmLogger.debug("[parse Function] --- Response_Message length : <"+(Response_Message == null ? 0 : Response_Message.length())+">");
		return textToParse;
	}

	
	/**
	 * Builds the XML by hand from constant strings, so nothing needs escaping. It declares one
	 * transaction, TokenReceive at version 1.0.0, which the framework is expected to route to
	 * parse.
	 */
	public String getInterfaceDefinition() {
		
		StringBuilder interfaceDefinition = new StringBuilder();

		// The opening tag spans two appends; the namespace attribute ends with a line break, and
		// the tag closes after the Resource attribute on the next append.
		interfaceDefinition.append("<InterfaceDefinition xmlns=\"http://www.sita.aero/runway/2.4/xmm/interfaceDefinition\" \n");
		interfaceDefinition.append("Resource=\"").append("Europcar").append("\">\n");
		interfaceDefinition.append("<TransactionList>\n");

		// Parse transaction
		interfaceDefinition.append("<Transaction Name=\"").append("TokenReceive").append("\"  Version=\"1.0.0\">\n");
		interfaceDefinition.append("</Transaction>\n");

		
		interfaceDefinition.append("</TransactionList>\n");
		interfaceDefinition.append("</InterfaceDefinition>\n");

		return interfaceDefinition.toString();
	}

}

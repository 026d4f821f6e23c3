// Stand-in for the message-mapping host's transaction base class, which the host supplies at run time.
package aero.sita.xmm;

import aero.sita.xmm.exceptions.XMMMappingException;

import org.w3c.dom.Document;

public abstract class XMMTransaction {

	public abstract String build(String sessionID, Document doc, String messageIn, String parametersIn, long timeout) throws XMMMappingException;

	public abstract String parse(String sessionID, Document doc, String messageIn, String textToParse, String parametersIn, String parametersOut, long timeout) throws XMMMappingException;

	public abstract String getInterfaceDefinition();
}

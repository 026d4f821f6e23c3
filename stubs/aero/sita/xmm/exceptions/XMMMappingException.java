// Stand-in for the message-mapping host's mapping exception, which the host supplies at run time.
package aero.sita.xmm.exceptions;

public class XMMMappingException extends Exception {
}

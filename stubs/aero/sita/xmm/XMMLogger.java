// Stand-in for the message-mapping host's logger, which the host supplies at run time.
package aero.sita.xmm;

import java.util.logging.Level;
import java.util.logging.Logger;

public class XMMLogger {

	private static final XMMLogger INSTANCE = new XMMLogger();

	private final Logger logger = Logger.getLogger("aero.sita.xmm");

	public static XMMLogger getLogger() {
		return INSTANCE;
	}

	public void debug(String message) {
		logger.log(Level.FINE, message);
	}

	public void trace(String message) {
		logger.log(Level.FINEST, message);
	}

	public void error(String message) {
		logger.log(Level.SEVERE, message);
	}
}

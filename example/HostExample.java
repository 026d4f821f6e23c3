// Does the message-mapping host's part: loads the plug-in, reads its interface definition and
// hands each message file named on the command line to build and then parse.
import aero.sita.xmm.XMMTransaction;

import java.nio.file.Files;
import java.nio.file.Paths;

import fennoLin.Message_Parsser;

public class HostExample {

	/**
	 * Any exception, such as an unreadable file, ends the run with exit status 1 and skips the
	 * files after it.
	 */
	public static void main(String[] args) throws Exception {
		XMMTransaction transaction = new Message_Parsser();
		System.out.println(transaction.getInterfaceDefinition());
		for (String file : args) {
			// The output of build, not the file text, becomes the textToParse of parse; every
			// other argument is null or 0.
			String built = transaction.build(null, null, Files.readString(Paths.get(file)), null, 0);
			System.out.println(transaction.parse(null, null, null, built, null, null, 0));
		}
	}
}

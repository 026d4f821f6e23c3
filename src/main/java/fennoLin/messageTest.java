/*
 * Plain holder for a message with its gds code and type.
 */
package fennoLin;

public class messageTest {

	
	public String message;
	public String gds;
	public String gds_type;
	
}

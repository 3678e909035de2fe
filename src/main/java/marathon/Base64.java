/*
 * Wraps the JDK Base64 encoder to encode a byte array.
 */
package marathon;

class Base64 {
	
	static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}
	
}

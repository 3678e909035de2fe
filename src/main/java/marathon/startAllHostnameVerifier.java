/*
 * Host name verifier whose two verify overloads return true for every host name.
 */
package marathon;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

class startAllHostnameVerifier implements HostnameVerifier {
	
	public boolean verify(String hosten, SSLSession session) {
		return true;
	}				
	
	public boolean verify(String hosten, String certhost) {
		return true;
	}				
	
}

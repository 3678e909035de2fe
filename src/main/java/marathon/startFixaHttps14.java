/*
 * Constructing it replaces the process-wide HttpsURLConnection defaults: a TLS context that uses
 * startAllX509TrustManager as its only trust manager with a SHA1PRNG source, plus
 * startAllHostnameVerifier. Any exception is printed and leaves the earlier defaults in place.
 */
package marathon;

import javax.net.ssl.TrustManager;

public class startFixaHttps14 {
	public startFixaHttps14() { 
		try {
			javax.net.ssl.SSLContext sslContext = 
				javax.net.ssl.SSLContext.getInstance("TLS"); 

			TrustManager[] trustManagers = new TrustManager[] { new startAllX509TrustManager() }; 
			java.security.SecureRandom random = java.security.SecureRandom.getInstance("SHA1PRNG");  
			// självseeda först så att setSeed bara kompletterar fröet
			random.nextBytes(new byte[20]);
			random.setSeed(("8auenl\u00f6asiun\u00f6ac8o7n\u00f6rouasn\u00f6irunp8os3urnpy8o" + 
				System.currentTimeMillis()).getBytes()); 
			sslContext.init(null, trustManagers, random);
			
			javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
			javax.net.ssl.HttpsURLConnection.setDefaultHostnameVerifier(new startAllHostnameVerifier());
			
		} catch (Exception exc) { 
			exc.printStackTrace(); 
		} 
	}
}

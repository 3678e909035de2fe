/*
 * Starts the client. main loads marathon.conf into the shared config and applies key=value
 * arguments on top of it, recording each earlier value in oldconfig. If a running instance accepts
 * a hand-off, main exits; otherwise it shows a splash window and constructs start. The constructor
 * picks a server, logs in to a proxy when needed, and instantiates marathon.marathon and calls its
 * init. It first tries its own class loader, and if that fails it uses laddaNy to download
 * marathon2.jar into mcache and addjar to put it on a shared loader. After success it saves the
 * cache timestamps and writes the config back with the per-run argument overrides undone.
 */
package marathon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Optional;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarFile;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

public class start {
	
	/**
	 * Holds the settings from marathon.conf merged with the command-line arguments. Almost every
	 * method reads or changes it, so what it holds depends on how far startup has progressed.
	 */
	public static Properties config = new Properties();
	/**
	 * Maps each downloaded file name to the Last-Modified value, as text, that it had when
	 * fetched. It stays null until the constructor creates it.
	 */
	public static Properties cachedates;
	
	/**
	 * Holds the scheme plus the current server; it is rebuilt every time server changes.
	 */
	public static String urlstart;
	public static String server;
	
	static JWindow splash;
	
	/**
	 * https is the scheme the current run actually uses. usehttps is the requested one, and it is
	 * cleared by the nossl option or when TLS setup throws.
	 */
	public static boolean https = false;
	public static boolean usehttps = true; 
	
	static boolean noupdate = false;
	
	static boolean useproxy = false;
	static boolean useproxyauth = false;
	public static String proxyauth;

	/**
	 * Directory for the downloaded jar and its modified file. main changes it to "mcache." +
	 * server when a server argument is given without an mcache argument.
	 */
	public static String mcache = "mcache";
	
	public static String version = "S030";
	
	public static String arbkat = "";
	
	static boolean starthttp = false;

	/**
	 * Keeps the file's server only when an argument overrides it; otherwise main sets it to null.
	 */
	static String oldserver; 
	/**
	 * Stores the value each argument key had before it was overridden, or nullobj if the key was
	 * absent, so that sparakonf can restore the file's own settings.
	 */
	static Hashtable oldconfig = new Hashtable();
	/**
	 * Sentinel for "absent", needed because a Hashtable cannot store null values.
	 */
	static Object nullobj = new Object();
	
	static boolean debug;
	
	static Color bakgrund = new Color(0x3399ff);
	
	/**
	 * splashtext and progressbar share the splash's South slot, and each display method removes
	 * the other one first.
	 */
	static JLabel splashtext;
	public static JProgressBar progressbar;

	public static void main(String[] args) {

		System.getProperties().put("sun.net.inetaddr.ttl", "-1");
		System.getProperties().put("jsse.enableSNIExtension", "true");

		// The file is loaded before the arguments are parsed so that argument values win.
		laddakonf();

		server = config.getProperty("server");
		oldserver = server;
		
		//parametrar
		boolean serversatt = false;
		boolean mcachesatt = false;
		// Each argument is either key=value or a bare key; a bare key such as "debug" becomes
		// "true". Because the tokenizer splits on every "=", "k=a=b" stores only "a".
		for (int loop = 0; loop < args.length; loop++) { 
			StringTokenizer tokenizer = new StringTokenizer(args[loop], "=");
			String key = tokenizer.nextToken();
			oldconfig.put(key, config.get(key) != null ? config.get(key) : nullobj);
			String value = "true";
			if (tokenizer.hasMoreTokens()) value = tokenizer.nextToken();
			config.put(key, value);
			if ("server".equals(key)) { serversatt = true;
				server = value;
			}
			if ("mcache".equals(key)) { mcachesatt = true; }
		}
		
		// When a server is given without a cache directory, a server-specific directory such as
		// "mcache.a" keeps downloads apart, and the old mcache value is recorded so it is not
		// saved.
		if (!serversatt) oldserver = null;
		if (serversatt && !mcachesatt) {
			oldconfig.put("mcache", config.get("mcache") != null ? config.get("mcache") : nullobj);
			config.put("mcache", "mcache." + server);
		}
		if (config.getProperty("mcache") != null) mcache = config.getProperty("mcache");
		
		//förhindra multi-monitor ddraw
		System.getProperties().put("com.apple.hwaccel","false");
		System.getProperties().put("sun.java2d.noddraw","true");

		//systemegenskaper från konfigurationen
		Enumeration keys = config.keys();
		// Any key "system.X" becomes JVM property X. substring(7) removes the seven-character
		// prefix, so "system.https.proxyHost" sets https.proxyHost.
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			if (key.startsWith("system.")) {
				System.getProperties().put(key.substring(7), config.getProperty(key));
			}
		}
		
		debug = "true".equals(config.getProperty("debug"));

		// This must follow the loop above, because the proxy host may come from a "system." key.
		useproxy = System.getProperty("https.proxyHost") != null;
		
		//redan igång i denna katalog?
		if (tryconnect()) {
			System.exit(0);
		}
		
		//skrivtest
		File arb = new File(".");
		if (!arb.canWrite()) {
			JOptionPane.showMessageDialog(null, "Katalogen ej skrivbar", "!", JOptionPane.ERROR_MESSAGE);
			exit();
		}
		try {
			arbkat = arb.getCanonicalPath();
		} catch (Exception exc) {};
		
		//splash
		int splashsize = 300;
		// lib must exist before mkfile writes the splash image into it. The splash is shown only
		// if the image loaded with a positive width.
		new File("lib").mkdir();
		mkfile("lib/splash.png");
		splash = new JWindow();
		splash.getContentPane().setBackground(bakgrund);
		Icon icon = new ImageIcon("lib/splash.png");
		if (icon.getIconWidth() > 0) {
			splash.getContentPane().add("Center", new JLabel(icon));
			splash.setSize(splashsize, splashsize);
			center(splash);
			splash.setVisible(true);
		}
		visasplashmedd("Startar...");
		
		new start(); 
	}
	
	/**
	 * Copies the classpath resource with the same path into the working directory unless
	 * noresources is "true". kopstream ignores a resource that is missing.
	 */
	public static void mkfile(String namn) {
		if ("true".equals(config.getProperty("noresources"))) return;
		
		kopstream(start.class.getResourceAsStream("/" + namn), namn); 
	}

	/**
	 * Example: a 300x300 window on a 1920x1080 screen is placed at ((1920-300)/2, (1080-300)/2) =
	 * (810, 390). The window's size must be set before this is called.
	 */
	public static void center(Component c) {
		Dimension s = c.getSize();
	
		Dimension d = c.getToolkit().getScreenSize();
		c.setLocation( (d.width-s.width)/2 , (d.height-s.height)/2);
	}

	/**
	 * Sends the Basic proxy credentials once proxyLogin has filled proxyauth, and an optional Host
	 * header taken from HTTP.host.
	 */
	public static void fixaAuth(URLConnection con) {
		if (proxyauth != null) {
			con.setRequestProperty("Proxy-Authorization", "basic " + proxyauth);
		}
		String host = config.getProperty("HTTP.host");
		if (host != null) {
			con.setRequestProperty("Host", host);
		}
	}
	
	public start() {

		// Name of the jar cached in mcache, and the class whose no-argument constructor and init()
		// start the application.
		final String jarfil = "marathon2.jar";
		final String huvprog = "marathon.marathon";

		if ("true".equals(config.getProperty("nossl"))) usehttps = false;
		if ("true".equals(config.getProperty("noupdate"))) noupdate = true;
		
		// With no server from the file or the arguments, the user is asked before any network use.
		if (server == null) {
			getServer();
		}
		
		https = usehttps;
		if (https && !starthttp) {
			// startFixaHttps14 installs the process-wide HTTPS defaults, and building an https URL
			// checks that the protocol handler exists. Any exception switches this run to plain
			// http.
			try {
				new startFixaHttps14();
				new URL("https://" + server); 
			} catch (Exception exc) {
				https = false;
				usehttps = false;
				exc.printStackTrace();
			}
		}
		
		// The cache directory must exist before laddacachedates reads mcache/modified.
		try { new File(mcache).mkdir();
		} catch (Exception exc) { exc.printStackTrace(); }
		cachedates = new Properties();
		laddacachedates();
		
		Object inst;
		boolean success = false;	
		boolean prevreserv = false;
		// The loop ends only after init succeeds. A failure on the main server calls failed(),
		// which asks for a new server, and that server is picked up on the next pass through
		// config.
		while (!success) { 

			// reservservern prövas först, en gång
			String reservserver = config.getProperty("reservserver");
			if (reservserver != null && !prevreserv) {
				server = reservserver;
				tryingreserv = true;
			} else {
				server = config.getProperty("server");
			}
			if (usehttps) urlstart = "https://" + server; else urlstart = "http://" + server;
			try {
				if (useproxy) proxyLogin();
				
				// Any Throwable here, such as the class not being on the launcher's path, falls
				// through to downloading the jar.
				try {
					inst = getClass().getClassLoader().
						loadClass(huvprog).newInstance();
					inst.getClass().getMethod("init").invoke(inst);
					success = true;

				} catch (Throwable tr1) {
					// laddaNy also returns true when noupdate is set, in which case the jar
					// already in mcache is loaded as it is.
					if (	laddaNy(urlstart, jarfil) ) {
						ClassLoader cl = addjar(jarfil);
						visasplashmedd("Initierar...");
						
						inst = cl.loadClass(huvprog).newInstance();
						inst.getClass().getMethod("init").invoke(inst);
						success = true; 
					}
					
				}
			} catch (Throwable tr) {
				tr.printStackTrace();
			}
			
			// A failure on the reserve server just retries with the main server; a failure on the
			// main server prompts the user through failed().
			if (!success) {
				if (tryingreserv) {
					prevreserv = true;
					tryingreserv = false;
				} else {
					failed();
				}
			}
		}

		// These run only after a successful init, so a run that never starts the application saves
		// nothing.
		sparacachedates();
		splash.setVisible(false);
		sparakonf();
	}

	/**
	 * Shows an error, asks for a server again, rebuilds urlstart for the new server, and repeats
	 * the proxy login while ignoring its errors.
	 */
	static void failed() {
		JOptionPane.showMessageDialog(null, "Kan inte ladda Marathon", "!", JOptionPane.ERROR_MESSAGE);
		getServer();
		if (usehttps) urlstart = "https://" + server; else urlstart = "http://" + server;
		
		if (useproxy) {
			try {
				proxyLogin();
			} catch (Exception exc) { }
		}
	}
	
	/**
	 * Sends a HEAD request to the server root through the proxy. While the answer is 407, it takes
	 * the realm text after the first "=" of Proxy-Authenticate, asks for an id and password, and
	 * retries with Basic "id:pw" in Base64.
	 */
	static void proxyLogin() throws Exception {
				
		URL url = new URL(urlstart + "/");
		HttpURLConnection connect = (HttpURLConnection)url.openConnection();
		connect.setRequestMethod("HEAD");
		connect.setRequestProperty("Connection", "close");
		
		connect.setRequestProperty("Proxy-Authorization", "basic " + proxyauth);
		
		int resp = connect.getResponseCode();
		// The loop repeats after each rejected login, showing a message first, until the proxy
		// stops answering 407.
		while (resp == HttpURLConnection.HTTP_PROXY_AUTH) {
			useproxyauth = true;
			String authenticate = connect.getHeaderField("Proxy-Authenticate");
			if (authenticate.indexOf("=") >= 0) {
				authenticate = authenticate.substring(authenticate.indexOf("=")+1);				
			}

			String moduser = config.getProperty("proxyuser");
			start_proxylogin dlg = new start_proxylogin(authenticate);
			dlg.id.setText(moduser);
			center(dlg);
			// The splash is hidden while the login dialog is up and shown again afterwards.
			splash.setVisible(false);
			dlg.setVisible(true);
			splash.setVisible(true);

			String id = dlg.id.getText().trim();
			String pw = dlg.pw.getText().trim();
			String passw = id + ":" + pw;
			proxyauth = new String(Base64.encode(passw.getBytes()));
			// Only the user name is saved to config; the encoded credentials stay in proxyauth in
			// memory.
			config.put("proxyuser", id);

			connect = (HttpURLConnection)url.openConnection();
			connect.setRequestMethod("HEAD");
			connect.setRequestProperty("Connection", "close");
			connect.setRequestProperty("Proxy-Authorization", "basic " + proxyauth);
			
			resp = connect.getResponseCode();
			if (resp == HttpURLConnection.HTTP_PROXY_AUTH) {
				JOptionPane.showMessageDialog(null, "Proxy authentication failed", "!", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Opens the server dialog, pre-filled with the current server and proxy settings, and repeats
	 * it until a non-empty server is entered. It then rewrites the proxy keys from the dialog's
	 * values.
	 */
	static void getServer() {
		
		String proxyhost = config.getProperty("system.https.proxyHost");
		String proxyport = config.getProperty("system.https.proxyPort");
		String sshhost = config.getProperty("SSH.proxyHost");
		String sshport = config.getProperty("SSH.proxyPort");
		
		// The old server pre-fills the dialog, and nulling server makes the loop run at least
		// once.
		String s = server;
		server = null;
		start_serverdialog srv = null;
		while (server == null || "".equals(server)) {
			srv = new start_serverdialog("Marathon");
			srv.server.setText(s);
			srv.proxyhost.setText(proxyhost != null ? proxyhost : "");
			srv.proxyport.setText(proxyport != null ? proxyport : "");
			srv.sshhost.setText(sshhost != null ? sshhost : "");
			srv.sshport.setText(sshport != null ? sshport : "");

			center(srv);
			splash.setVisible(false);
			srv.setVisible(true);
			splash.setVisible(true);
			
			server = srv.server.getText().trim();
			proxyhost = srv.proxyhost.getText().trim();
			proxyport = srv.proxyport.getText().trim();
			sshhost = srv.sshhost.getText().trim();
			sshport = srv.sshport.getText().trim();
		}
		
		config.put("server", server);
	
		// The old proxy keys are removed first, so any field left blank drops its key. A non-empty
		// HTTPS proxy is also applied to the JVM right away and turns on useproxy.
		config.remove("system.https.proxyHost");
		config.remove("system.https.proxyPort");
		config.remove("SSH.proxyHost");
		config.remove("SSH.proxyPort");
		useproxy = false;
		if (proxyhost != null && !"".equals(proxyhost)) {
			config.put("system.https.proxyHost", proxyhost);
			System.getProperties().put("https.proxyHost", proxyhost);
			useproxy = true;
		}
		if (proxyport != null && !"".equals(proxyport)) {
			config.put("system.https.proxyPort", proxyport);
			System.getProperties().put("https.proxyPort", proxyport);
		}
		if (sshhost != null && !"".equals(sshhost)) {
			config.put("SSH.proxyHost", sshhost);
		}
		if (sshport != null && !"".equals(sshport)) {
			config.put("SSH.proxyPort", sshport);
		}
		
	}
	
	static void exit() {
		System.exit(0);
	}
	
	/**
	 * Removes any progress bar. The text is shown only in debug mode, and the label is created the
	 * first time it is needed.
	 */
	static void visasplashmedd(String text) {
		if (splash == null) splash = new JWindow();

		// Remove progress, if any, restore text, if debug
		if (progressbar != null) {
			splash.getContentPane().remove(progressbar);
			progressbar = null;
		}
		if (!debug) return;
		
		if (splashtext == null) {
			splash.getContentPane().add("South", splashtext = new JLabel(text));
		} else {
			splashtext.setText(text);
		}
	}
		
	/**
	 * Replaces the text label with a bar from 0 to apmax; for example, apcount 512 with apmax 2048
	 * shows 25%. The bar's caption is set only in debug mode.
	 */
	static void visaprogress(String text, int apcount, int apmax) {
		// Remove text, if any
		if (splashtext != null) {
			splash.getContentPane().remove(splashtext);
			splashtext = null;
		}
		if (progressbar == null) {
			splash.getContentPane().add("South", 
				progressbar = new JProgressBar(0, apmax) );
				
			progressbar.setStringPainted(true);
			progressbar.setBorderPainted(false);
			progressbar.setBorder(null);
			progressbar.setBackground(Color.white);
			progressbar.setForeground(bakgrund);
			
			splash.validate();
			splash.repaint();
		}
		if (debug) {
			progressbar.setString(text);
		}
		progressbar.setValue(apcount);
	}

	/**
	 * A missing or unreadable marathon.conf leaves config empty, and the server prompt then fills
	 * in what is needed.
	 */
	static void laddakonf() {
		try {
			java.io.FileInputStream fis = 
				new java.io.FileInputStream("marathon.conf");
			config.load(new BufferedInputStream(fis));
			fis.close();
		} catch (Exception x) { }
	}
	
	/**
	 * Saves a copy of config with each argument override undone. Example: with server=a in the
	 * file and a server=b argument, the file still says server=a, and keys that only arguments
	 * added are dropped.
	 */
	public static void sparakonf() {
		Properties newconfig = new Properties();
		Enumeration keys = config.keys();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			newconfig.put(key, config.get(key));
		}
		// värden som bara gällde denna körning återställs
		Enumeration keysold = oldconfig.keys();
		while (keysold.hasMoreElements()) {
			String key = (String)keysold.nextElement();
			Object old = oldconfig.get(key);
			if (old == nullobj) {
				newconfig.remove(key);
			} else {
				newconfig.put(key, old);
			}
		}	
		
		try {
			FileOutputStream out = new FileOutputStream("marathon.conf");
			newconfig.store(out, "Marathon");
			out.close();
		} catch (IOException e) { 
			System.err.println("IOException: " + e);
		}
	}

	/**
	 * A missing modified file leaves cachedates empty, which makes every file download again.
	 */
	static void laddacachedates() {
		try {
			java.io.FileInputStream fis = 
				new java.io.FileInputStream(mcache + "/modified");
			cachedates.load(new BufferedInputStream(fis));
			fis.close();
		} catch (Exception x) { }
	}
	
	public static void sparacachedates() {
		try {
			FileOutputStream out = new FileOutputStream(mcache + "/modified");
			PrintStream p = new PrintStream(out);
			// Properties.list starts with a "-- listing properties --" line, and the "#" in front
			// makes that line a comment so that load can read the file back.
			p.print("#");
			cachedates.list(p);
			p.close();
			out.close();
		} catch (IOException e) { 
			System.err.println("IOException: " + e); 
		}
	}

	/**
	 * Set while the reserve server is being tried, so that laddaNy returns false instead of asking
	 * the user for a new server.
	 */
	static boolean tryingreserv = false;
	
	/**
	 * Fetches serverurl/java2/namn into mcache when there is no cached timestamp or the server's
	 * Last-Modified differs from it. For example, cached 1000 and server 1000 means no download,
	 * while server 2000 means a GET.
	 */
	public static boolean laddaNy(String serverurl, String namn) {

		if (noupdate) return true;

		URL url = null;
		HttpURLConnection connect = null;

		try {
			long localdate = 0L;

			String ndate = cachedates.getProperty(namn);
			if (ndate != null) localdate = Long.parseLong(ndate);
			
			url = new URL(serverurl + "/java2/" + namn);
			visasplashmedd("Initializing connection...");
			long serverdate=0L;
			
			// jämför serverns datum med cachens
			if (localdate > 0L) {
			
				connect = (HttpURLConnection)url.openConnection();
				connect.setRequestMethod("HEAD");
				fixaAuth(connect);
				
				if (!https) connect.setRequestProperty("Connection", "close");

				connect.getResponseCode();
				serverdate = connect.getLastModified();
				
				// A zero Last-Modified means the server gave no usable answer. For the main jar
				// the user is asked for a new server and the download is retried against the new
				// urlstart.
				if (serverdate == 0L) {
					if (tryingreserv) return false;
					if ("marathon2.jar".equals(namn)) {
						failed();
						return laddaNy(urlstart, namn);
					} else {
						System.err.println("uppd " + namn + " - getLastModified()==0");
					}
				}				
			}

			if (localdate == 0L || serverdate != localdate) { 
				visasplashmedd("Opening connection...");
				connect = (HttpURLConnection)url.openConnection();
				connect.setRequestMethod("GET");
				fixaAuth(connect);
				
				if (!https) connect.setRequestProperty("Connection", "close");

				connect.getResponseCode();
				localdate = connect.getLastModified();
				
				if (localdate == 0L) {
					if ("marathon2.jar".equals(namn)) {
						failed();
						return laddaNy(urlstart, namn);
					} else {
						System.err.println("uppd " + namn + " - getLastModified()==0");
					}
						
				}
				
				// The copy loop stops once this many bytes have arrived, and the progress bar uses
				// the same value as its maximum.
				int antal = connect.getContentLength();
				
				int bytesread = 0;
				int chunk = 1024;
											
				BufferedInputStream c = new BufferedInputStream(connect.getInputStream(), chunk);
				BufferedOutputStream d = new BufferedOutputStream(new FileOutputStream(mcache + "/" + namn));
				byte[] data = new byte[chunk];
				int read;

				visaprogress("Updating... " + namn + " " + bytesread + "/" + antal, 
					bytesread, antal);
				
				while (bytesread<antal) {
						read = c.read(data);
						d.write(data, 0, read);
						bytesread += read;
				
						visaprogress("Updating... " + namn + " " + bytesread + "/" + antal, 
							bytesread, antal);
				}
				
				c.close();
				d.flush();
				d.close();
				
				// The GET response's Last-Modified is stored, and later HEAD checks compare
				// against it.
				cachedates.put(namn, String.valueOf(localdate));
			}
				
			return true;
	
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		// Any exception, including an unparseable cached timestamp, gives false, and the
		// constructor treats that as a failed attempt.
		return false;
	}	

	
	/**
	 * URLClassLoader that starts with no URLs and has jars added later; each jar URI is added only
	 * once.
	 */
	public static class InjectableUrlClassLoader extends URLClassLoader
	{

		public InjectableUrlClassLoader()
		{
			super(new URL[0]);
		}

		public InjectableUrlClassLoader(ClassLoader loader)
		{
			super(new URL[0], loader);
		}

		/**
		 * Reads the manifest's Add-Exports entries, which are space-separated pairs such as
		 * "java.desktop/sun.awt", and exports each package from its boot-layer module through
		 * reflection. Any exception, such as a jar with no manifest or a runtime without modules,
		 * is ignored and the jar is still added.
		 */
		public void addJarFile(File file) throws MalformedURLException {
			/** Java 9 support: Verify and add exports needed by 3rd party apps:
			 * Add in manifest: Add-Exports: foo/bar baz/quux
			 *  ... additional lines, separated by <space>
			 *    foo - module name
			 *    bar - package name
			 */
			try (JarFile jar = new JarFile(file, false, JarFile.OPEN_READ)) {
				String exports = jar.getManifest().getMainAttributes().getValue("Add-Exports");
				if (exports != null) {
					Class<?> moduleClass = loadClass("java.lang.Module");
					Class<?> layerClass = loadClass("java.lang.ModuleLayer");
					Method metBoot = layerClass.getMethod("boot");
					Method metFind = layerClass.getMethod("findModule", String.class);
					Object bootLayer = metBoot.invoke(layerClass);
					Method metExport = loadClass("jdk.internal.module.Modules")
							.getMethod("addExports", moduleClass, String.class);
					synchronized (loadedModules) {
						for (String string : exports.split(" ")) {
							// loadedModules lets each entry be handled once per loader. Entries
							// that do not split into exactly two parts on "/" are skipped but
							// still recorded.
							if (loadedModules.add(string)) {
								String lst[] = string.trim().split("/");
								if (lst.length==2) {
									Optional<?> mod = (Optional<?>) metFind.invoke(bootLayer, lst[0]);
									if (mod.isPresent()) {
										metExport.invoke(moduleClass, mod.get(), lst[1]);
									}
								}
							}
						}
					}
				}
			} catch(Exception e) {
				// Do nothing, module support not available
			}

		    addJarURI(file.getAbsoluteFile().toURI());
		}

		/**
		 * Absolute jar URIs already added, so the same jar is never added to the loader twice.
		 */
		private final HashSet<String> loadedUris = new HashSet();
		protected HashSet<String> loadedModules = new HashSet();

		protected void addJarURI(URI uri) throws MalformedURLException {
			String string = uri.toString();
			synchronized(loadedUris) {
				if (loadedUris.contains(string)) {
					return; // Already loaded
				}
				loadedUris.add(string);
			}
			addURL(uri.toURL());
		}
	}
	
	/**
	 * Holds one shared loader for the process, created the first time it is needed.
	 */
	private static AtomicReference<InjectableUrlClassLoader> injectClassLoader = new AtomicReference<InjectableUrlClassLoader>();
	
	public static ClassLoader addjar(String namn) 
					throws MalformedURLException {
		return addJarFile(new File(start.mcache + "/" + namn));
	}

	/**
	 * Reuses the launcher's own loader when it is already an InjectableUrlClassLoader; otherwise
	 * it creates a child of it, so the parent is asked for classes first.
	 */
	public synchronized static ClassLoader addJarFile(File file) throws MalformedURLException {
		InjectableUrlClassLoader cl = null;
		synchronized(injectClassLoader) {
			cl = injectClassLoader.get();
			if (cl == null) {
				ClassLoader parent = start.class.getClassLoader();
				if (parent instanceof InjectableUrlClassLoader)
					cl = (InjectableUrlClassLoader) parent;
				else
					cl = new InjectableUrlClassLoader(parent);
				injectClassLoader.set(cl);
			} 
		}
		cl.addJarFile(file);
		return cl;
	}

	/**
	 * Copies in 1 KB blocks while the stream reports available bytes. The target is opened only
	 * after that check, so an empty stream leaves an existing file untouched.
	 */
	public static void kopstream(java.io.InputStream inp, String namn) {
		if (inp == null) return; 

		try {
			BufferedInputStream x = 
				new BufferedInputStream(inp, 1024);
			if (x.available() <= 0) return;
			BufferedOutputStream y = 
				new BufferedOutputStream(
					new FileOutputStream(namn));
			byte[] buf = new byte[1024];
			while (x.available() > 0) {
				int l = x.read(buf);
				y.write(buf,0,l);
			}
			x.close();
			y.flush();
			y.close();
		} catch (Exception exc2) { 
			System.out.println(namn);
			exc2.printStackTrace(); 
		} 
	}


	// lämnar över till en redan körande instans via porten i filen "running"
	static boolean tryconnect() {
		// The running file holds the port as text in its first 10 bytes. A missing file, a refused
		// connection or a bad number gives false, and startup continues.
		if (!new File("running").exists()) return false;
		
		try {
			java.io.FileInputStream fis = new java.io.FileInputStream("running");
			byte[] num = new byte[10];

			fis.read(num);
			fis.close();
			int port = Integer.parseInt(new String(num).trim());

			Socket socket = new Socket("localhost", port);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true);

			// Sends the canonical working directory; only an "OK" reply counts as a completed
			// hand-off.
			out.println(new File(".").getCanonicalPath());
			String ok = in.readLine();

			out.close();
			in.close();

			socket.close();
			
			if (ok != null && ok.trim().equals("OK")) return true;
		} catch (Exception exc) {}
		
		return false;
	}
	
}

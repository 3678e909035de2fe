/*
 * Tests the launcher end to end in one JVM: each test writes marathon.conf, runs start.main
 * through kor, and checks the files, system properties, dialogs and HTTP requests that follow. A
 * local HTTP server serves a jar compiled once in klient, and it can run over HTTPS or demand
 * proxy login. svara answers the modal Swing dialogs from a background thread while main blocks.
 * Before each test, rensa deletes what earlier runs left in the working folder and starts a fresh
 * server; stoppa stops that server afterwards.
 */
package marathon;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

// Körs i target/run (surefire), med start.main som programmet startas
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class startTest {

	/**
	 * Built once in klient and served unchanged by every server instance.
	 */
	static byte[] jar;
	/**
	 * A new plain-HTTP server for each test, created in rensa and stopped in stoppa; tests may
	 * swap it for another.
	 */
	server s;
	/**
	 * Vector, because the svara thread adds titles while the test thread reads them.
	 */
	static List<String> dialoger = new Vector<>();

	// Marathonservern: marathon2.jar med Last-Modified "datum"; med "losen" en proxy som kräver inloggning
	static class server {
		HttpServer http;
		/**
		 * Sent as Last-Modified. Tests raise it to make the cached jar look outdated.
		 */
		long datum = 1700000000000L;
		String losen;
		/**
		 * Request methods in arrival order. Handler threads write it and the test reads it, hence
		 * the Vector.
		 */
		List<String> fragor = new Vector<>();

		server(boolean https) throws Exception {
			// Port 0 lets the system pick a free loopback port, so servers in one test never
			// collide.
			InetSocketAddress adr = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
			http = https ? HttpsServer.create(adr, 0) : HttpServer.create(adr, 0);
			if (https) ((HttpsServer) http).setHttpsConfigurator(new HttpsConfigurator(certifikat()));
			http.createContext("/", ex -> {
				fragor.add(ex.getRequestMethod());
				// With a password set, any request whose Proxy-Authorization header differs from
				// losen exactly gets 407 and a Basic challenge with realm "prov". The
				// proxyinloggning test records that realm as the login dialog's title.
				if (losen != null && !losen.equals(ex.getRequestHeaders().getFirst("Proxy-Authorization"))) {
					ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=prov");
					ex.sendResponseHeaders(407, -1);
				} else {
					// RFC 1123 carries whole seconds only, so a change to datum smaller than 1000
					// ms would not show in this header.
					ex.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
						.format(Instant.ofEpochMilli(datum).atZone(ZoneOffset.UTC)));
					boolean get = "GET".equals(ex.getRequestMethod());
					// Length -1 means no body, which is what HEAD needs; GET gets the jar with a
					// fixed length.
					ex.sendResponseHeaders(200, get ? jar.length : -1);
					if (get) ex.getResponseBody().write(jar);
				}
				ex.close();
			});
			http.start();
		}

		String adress() {
			// The port is the one the system chose at bind time; tests build config lines and
			// cache paths from this string.
			return "127.0.0.1:" + http.getAddress().getPort();
		}
	}

	// självsignerat, för ett annat värdnamn
	static SSLContext certifikat() throws Exception {
		// The temp file is deleted so only its unique path remains; keytool then creates the
		// keystore there instead of opening an empty file.
		File ks = File.createTempFile("nycklar", ".p12");
		ks.delete();
		// CN=annan matches neither the loopback host nor any trusted issuer, so cacheOchDatum
		// passes only if the launcher's HTTPS download accepts such a certificate.
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
			"-dname", "CN=annan", "-keystore", ks.getPath(), "-storepass", "hemligt").inheritIO().start().waitFor();
		KeyStore k = KeyStore.getInstance("PKCS12");
		k.load(new FileInputStream(ks), "hemligt".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(k, "hemligt".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		// Null trust managers and random source mean the JSSE defaults are used.
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	// klienten: init() skriver var den laddades ifrån; manifestet begär en export
	@BeforeAll
	static void klient() throws Exception {
		Path kat = Files.createTempDirectory("klient");
		// Setting marathon.init is the client's only effect, and kor checks it to prove init ran.
		// Its value shows which jar the class came from.
		Path src = Files.writeString(kat.resolve("marathon.java"), "package marathon; public class marathon { public void init() {"
			+ " System.setProperty(\"marathon.init\", \"\" + marathon.class.getProtectionDomain().getCodeSource().getLocation()); } }");
		ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", kat.toString(), src.toString());
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// klientenLaddasMedExporter checks that this manifest export becomes effective once the
		// launcher loads the jar.
		mf.getMainAttributes().putValue("Add-Exports", "java.base/sun.security.x509");
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (JarOutputStream j = new JarOutputStream(b, mf)) {
			j.putNextEntry(new JarEntry("marathon/marathon.class"));
			j.write(Files.readAllBytes(kat.resolve("marathon/marathon.class")));
		}
		jar = b.toByteArray();
	}

	@BeforeEach
	void rensa() throws Exception {
		// Removes marathon.conf, running, lib and mcache with everything under them.
		try (Stream<Path> filer = Files.walk(Path.of("."))) {
			// Reverse order puts children before their folders, since File.delete fails on a
			// folder that is not empty. For example, ./mcache/modified goes before ./mcache.
			filer.filter(f -> f.toString().matches("\\./(marathon\\.conf|running|lib|mcache).*"))
				.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
		}
		dialoger.clear();
		s = new server(false);
	}

	@AfterEach
	void stoppa() {
		s.http.stop(0);
	}

	// en ny start i samma JVM: konfigurationen skrivs och start.main körs till slut
	static void kor(String konf, String... args) throws Exception {
		// start keeps its settings in static fields, so each run in this JVM must reset them or
		// the previous test's values leak in.
		start.config = new Properties();
		start.oldconfig.clear();
		start.usehttps = true;
		start.noupdate = false;
		start.proxyauth = null;
		start.mcache = "mcache";
		// The private static AtomicReference is reached by reflection and cleared, so nothing from
		// an earlier run carries over.
		Field f = start.class.getDeclaredField("injectClassLoader");
		f.setAccessible(true);
		((AtomicReference<?>) f.get(null)).set(null);
		// Clears properties set by earlier runs. Otherwise the assertion below and the proxy
		// checks could pass on stale values.
		for (String p : new String[] { "marathon.init", "https.proxyHost", "http.proxyHost", "http.proxyPort" })
			System.clearProperty(p);
		Files.writeString(Path.of("marathon.conf"), konf);
		// Blocks until the launcher finishes, including any modal dialogs, which svara must answer
		// from another thread.
		start.main(args);
		assertNotNull(System.getProperty("marathon.init"));
	}

	static Properties las(Reader r) throws IOException {
		Properties p = new Properties();
		p.load(r);
		return p;
	}

	// svarar på dialogerna i tur och ordning från en annan tråd och antecknar titel eller meddelande
	@SafeVarargs
	static void svara(Consumer<JDialog>... svar) {
		// Each answer waits for the next showing JDialog by polling every 50 ms. It records the
		// dialog, acts on the event thread, then waits until the dialog closes before handling the
		// next one, so answers pair with dialogs in order.
		new Thread(() -> {
			try {
				for (Consumer<JDialog> sv : svar) {
					JDialog d = null;
					while (d == null) {
						Thread.sleep(50);
						for (Window w : Window.getWindows())
							if (w instanceof JDialog && w.isShowing()) d = (JDialog) w;
					}
					// A JOptionPane dialog holds the pane as its first content component, so its
					// message is recorded; any other dialog is recorded by title.
					Component c = d.getContentPane().getComponent(0);
					dialoger.add(c instanceof JOptionPane ? "" + ((JOptionPane) c).getMessage() : d.getTitle());
					JDialog dlg = d;
					SwingUtilities.invokeAndWait(() -> sv.accept(dlg));
					while (d.isShowing()) Thread.sleep(50);
				}
			} catch (Exception exc) {
				// Errors are only printed; the test then fails on the dialog list or the 60-second
				// timeout.
				exc.printStackTrace();
			}
		}).start();
	}

	/**
	 * Searches the component tree depth first and clicks every button whose trimmed text is OK; it
	 * runs on the event thread because svara calls it inside invokeAndWait.
	 */
	static void ok(Container c) {
		for (Component k : c.getComponents()) {
			if (k instanceof JButton && ((JButton) k).getText().trim().equals("OK")) ((JButton) k).doClick();
			else if (k instanceof Container) ok((Container) k);
		}
	}

	@Test
	void argumentGallerBaraDennaKorning() throws Exception {
		// Arguments override the config for this run only: the jar is cached under mcache plus the
		// address, and marathon.conf keeps its old server line.
		kor("server=gammal\n", "server=" + s.adress(), "nossl", "system.marathon.prov=ja");
		assertEquals("ja", System.getProperty("marathon.prov"));
		assertTrue(new File("mcache." + s.adress() + "/marathon2.jar").exists());
		assertEquals(las(new StringReader("server=gammal")), las(new FileReader("marathon.conf")));
	}

	@Test
	void serverdialogFragarTillsServerGes() throws Exception {
		// With an empty config the first dialog is only confirmed with OK. The second is the
		// server dialog, whose entries must be saved to marathon.conf as the assertion shows.
		svara(d -> ok(d), d -> {
			start_serverdialog srv = (start_serverdialog) d;
			srv.server.setText(s.adress());
			srv.proxyhost.setText("proxy.invalid");
			srv.proxyport.setText("3128");
			srv.sshhost.setText("ssh.invalid");
			srv.sshport.setText("22");
			ok(d);
		});
		kor("", "nossl");
		assertEquals(List.of("Marathon", "Marathon"), dialoger);
		assertEquals("proxy.invalid", System.getProperty("https.proxyHost"));
		assertEquals(las(new StringReader("server=" + s.adress() + "\nsystem.https.proxyHost=proxy.invalid\nsystem.https.proxyPort=3128\n"
			+ "SSH.proxyHost=ssh.invalid\nSSH.proxyPort=22")), las(new FileReader("marathon.conf")));
	}

	@Test
	void cacheOchDatum() throws Exception {
		// The plain server is replaced with an HTTPS one that uses the self-signed certificate.
		s.http.stop(0);
		s = new server(true);
		String konf = "server=" + s.adress();
		kor(konf);
		// First run: empty cache, so one GET, and mcache/modified records datum in milliseconds.
		assertEquals(List.of("GET"), s.fragor);
		assertEquals("" + s.datum, las(new FileReader("mcache/modified")).getProperty("marathon2.jar"));
		s.fragor.clear();
		kor(konf);
		// Same date again, so a HEAD check is enough and nothing is downloaded.
		assertEquals(List.of("HEAD"), s.fragor);
		s.fragor.clear();
		// One second later survives the RFC 1123 rounding, so the HEAD is followed by a GET.
		s.datum += 1000;
		kor(konf);
		assertEquals(List.of("HEAD", "GET"), s.fragor);
		s.fragor.clear();
		// noupdate sends no request at all and uses the cached jar.
		kor(konf, "noupdate");
		assertEquals(List.of(), s.fragor);
	}

	@Test
	void klientenLaddasMedExporter() throws Exception {
		kor("server=" + s.adress() + "\nnossl=true");
		// The client class must come from the cached jar, not from the classpath.
		assertTrue(System.getProperty("marathon.init").endsWith("/mcache/marathon2.jar"));
		assertTrue(Object.class.getModule().isExported("sun.security.x509"));
	}

	@Test
	void reservservernForst() throws Exception {
		server reserv = new server(false);
		String konf = "server=" + s.adress() + "\nnossl=true\nreservserver=" + reserv.adress();
		kor(konf);
		// The reserve server is asked first and serves the download.
		assertEquals(List.of("GET"), reserv.fragor);
		assertEquals(List.of(), s.fragor);
		// With the reserve down, the main server gets only a HEAD, because the shared mcache
		// already holds the jar from the first run.
		reserv.http.stop(0);
		kor(konf);
		assertEquals(List.of("HEAD"), s.fragor);
	}

	@Test
	void misslyckandeFragarEfterServer() throws Exception {
		// Started and stopped at once, so its address most likely refuses connections.
		server dod = new server(false);
		dod.http.stop(0);
		svara(d -> ok(d), d -> {
			((start_serverdialog) d).server.setText(s.adress());
			ok(d);
		});
		kor("server=" + dod.adress() + "\nnossl=true");
		// An error message appears first, then the server dialog, whose new address is the one
		// fetched from.
		assertEquals(List.of("Kan inte ladda Marathon", "Marathon"), dialoger);
		assertEquals(List.of("GET"), s.fragor);
	}

	@Test
	void proxyinloggning() throws Exception {
		// The server accepts only this exact header value, built from the lowercase scheme and the
		// Base64 of user:password.
		s.losen = "basic " + java.util.Base64.getEncoder().encodeToString("anna:hemligt".getBytes());
		svara(d -> {
			((start_proxylogin) d).id.setText("anna");
			((start_proxylogin) d).pw.setText("fel");
			ok(d);
		}, d -> ok(d), d -> {
			((start_proxylogin) d).pw.setText("hemligt");
			ok(d);
		});
		// The host marathon.invalid cannot be resolved, so the run succeeds only if every request
		// goes through the local proxy settings.
		kor("", "server=marathon.invalid", "nossl", "system.https.proxyHost=127.0.0.1",
			"system.http.proxyHost=127.0.0.1", "system.http.proxyPort=" + s.http.getAddress().getPort());
		assertEquals(List.of("prov", "Proxy authentication failed", "prov"), dialoger);
		// The expected HEADs are one unauthenticated, one with the wrong password and one with the
		// right password; then comes the GET.
		assertEquals(List.of("HEAD", "HEAD", "HEAD", "GET"), s.fragor);
		assertEquals("anna", las(new FileReader("marathon.conf")).getProperty("proxyuser"));
	}

	@Test
	void lamnarOverTillKorandeKlient() throws Exception {
		// toRealPath makes the path match the folder the child JVM reports as its working folder.
		Path kat = Files.createTempDirectory("kat").toRealPath();
		try (ServerSocket klient = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// accept gives up after 20 s instead of hanging when the launcher never connects.
			klient.setSoTimeout(20000);
			// A running file holding this socket's port stands in for a client already running in
			// that folder.
			Files.writeString(kat.resolve("running"), "" + klient.getLocalPort());
			// A separate JVM is needed because the launcher is expected to hand over and exit, and
			// the exit code must be checked.
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				start.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "marathon.start")
				.directory(kat.toFile()).inheritIO().start();
			try (Socket sk = klient.accept()) {
				// The launcher must send its folder as the first line and then receive OK before
				// it exits with 0.
				assertEquals(kat.toString(), new BufferedReader(new InputStreamReader(sk.getInputStream())).readLine());
				new PrintWriter(sk.getOutputStream(), true).println("OK");
			}
			assertTrue(p.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
		}
	}

	@Test
	void splash() throws Exception {
		String konf = "server=" + s.adress() + "\nnossl=true";
		kor(konf);
		// The first run must copy the splash resource byte for byte into lib.
		assertArrayEquals(start.class.getResourceAsStream("/lib/splash.png").readAllBytes(),
			Files.readAllBytes(Path.of("lib/splash.png")));
		Files.delete(Path.of("lib/splash.png"));
		// noresources must not restore the deleted file.
		kor(konf, "noresources");
		assertFalse(Files.exists(Path.of("lib/splash.png")));
	}
}

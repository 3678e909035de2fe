// Stand-in for the Marathon client (marathon2.jar, served by the Marathon server; not this
// project's): shows which jar the launcher loaded it from, and takes over a later start in the
// same folder (the other end of start.tryconnect).
package marathon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class marathon {
	
	public void init() throws IOException {
		final JFrame frame = new JFrame("Marathon");
		frame.getContentPane().add("Center", new JLabel(" Laddad från " +
			marathon.class.getProtectionDomain().getCodeSource().getLocation() + " "));
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(600, 150);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		
		// porten i filen "running" tar emot senare starter i denna katalog
		final ServerSocket lyssnare = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		File running = new File("running");
		running.deleteOnExit();
		FileWriter w = new FileWriter(running);
		w.write(String.valueOf(lyssnare.getLocalPort()));
		w.close();
		
		Thread t = new Thread() {
			public void run() {
				while (true) {
					try (Socket socket = lyssnare.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						System.out.println("Start i " + in.readLine());
						new PrintWriter(socket.getOutputStream(), true).println("OK");
						frame.toFront();
					} catch (IOException exc) {
						exc.printStackTrace();
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}
	
}

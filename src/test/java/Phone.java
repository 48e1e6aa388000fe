import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Drives the MIDlet in MicroEmulator's Headless mode the way the phone's menus and keys do.
 */
class Phone {

	/** Starts a fresh MobileCameo whose MobileCameo-Server property points at server. */
	static MobileCameo start(String server) throws Exception {
		File jad = File.createTempFile("MobileCameo", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MobileCameo-Server: " + server + "\n");
		out.close();
		// The system class loader gives the MIDlet the same MobileCameo class this test uses,
		// which the cast below and the reads of its fields need.
		Headless.main(new String[] { "--usesystemclassloader", "MobileCameo", "--propertiesjad", jad.getPath() });
		// The current MIDlet is read only once its first screen is up.
		waitFor("Main Menu");
		return (MobileCameo) MIDletBridge.getCurrentMIDlet();
	}

	static String server;

	/** The search server's stand-in, started once on a free loopback port. */
	static String server() throws Exception {
		// Port 0 takes a free port, and this one server then serves every test in this JVM.
		if (server == null)
			server = "http://127.0.0.1:" + SearchServer.start(0, "stubs/cameras.txt").getAddress().getPort();
		return server;
	}

	/** Takes the next request on server, reads it to its end, sends this answer and returns the open socket. */
	static Socket answer(ServerSocket server, String answer) throws Exception {
		Socket socket = server.accept();
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
		// Headers end at the first empty line; if the client closes first, readLine gives null and
		// this throws.
		while (!in.readLine().isEmpty())
			;
		socket.getOutputStream().write(answer.getBytes("ISO-8859-1"));
		return socket;
	}

	/** Chooses a row of the Main Menu. */
	static void menu(MobileCameo app, int row) {
		app.mainMenu.setSelectedIndex(row, true);
		access().commandAction(List.SELECT_COMMAND, app.mainMenu);
	}

	/** Types a place into the search form and chooses Search. */
	static void search(MobileCameo app, String place) throws InterruptedException {
		menu(app, 0);
		waitFor("MobileCameo v1.1");
		app.queryField.setString(place);
		command("Search");
	}

	static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return access().getCurrent();
	}

	/** Chooses the command with this label on the current screen. */
	static void command(String label) {
		Command command = find(label);
		if (command == null)
			throw new AssertionError("no command " + label + " on " + current().getTitle());
		access().commandAction(command, current());
	}

	static Command find(String label) {
		Vector commands = access().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command command = ((CommandUI) commands.elementAt(i)).getCommand();
			if (command.getLabel().equals(label))
				return command;
		}
		return null;
	}

	static Displayable waitFor(String title) throws InterruptedException {
		return waitFor(title, null);
	}

	/** Waits up to ten seconds for a screen with this title other than old; the display switches later. */
	static Displayable waitFor(final String title, final Displayable old) throws InterruptedException {
		// Excluding old lets a caller wait for a new screen with the same title, as with the next
		// results page.
		until(title, () -> current() != null && current() != old && title.equals(current().getTitle()));
		return current();
	}

	/** Waits up to ten seconds until the condition holds. */
	static void until(String what, BooleanSupplier condition) throws InterruptedException {
		// 200 checks 50 ms apart make the ten seconds.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		// Checked once more so that a condition which turns true during the last sleep still
		// passes.
		if (!condition.getAsBoolean())
			throw new AssertionError("waited for " + what + ", saw " + (current() == null ? null : current().getTitle()));
	}
}

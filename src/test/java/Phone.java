import java.io.File;
import java.io.FileWriter;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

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
		out.write("MIDlet-1: MobileCameo,,MobileCameo\nMIDlet-Name: MobileCameo\nMIDlet-Vendor: MobileCameo\n"
				+ "MIDlet-Version: 1.1\nMobileCameo-Server: " + server + "\n");
		out.close();
		Headless.main(new String[] { "--usesystemclassloader", "MobileCameo", "--propertiesjad", jad.getPath() });
		waitFor("Main Menu");
		return (MobileCameo) MIDletBridge.getCurrentMIDlet();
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

	/** Waits up to ten seconds for a screen with this title. */
	static Displayable waitFor(String title) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Displayable shown = current();
			if (shown != null && title.equals(shown.getTitle()))
				return shown;
			Thread.sleep(50);
		}
		throw new AssertionError("waited for " + title + ", saw " + (current() == null ? null : current().getTitle()));
	}
}

/*
 * Each test starts a fresh MIDlet before it runs, then checks the Main Menu's rows, the Options
 * screen's default and its way back, that the search form's field starts empty on each visit, and
 * that Exit ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Start, options, the search form and exit.
 */
public class MenuTest {
	MobileCameo app;

	@Before
	public void start() throws Exception {
		// No test here searches, so nothing ever connects to this address.
		app = Phone.start("http://127.0.0.1:9");
	}

	@Test
	public void startShowsMainMenu() {
		assertEquals("Search", app.mainMenu.getString(0));
		assertEquals("Options", app.mainMenu.getString(1));
		assertEquals(2, app.mainMenu.size());
		assertNotNull(Phone.find("Exit"));
	}

	@Test
	public void optionsStartOnAutoAndBackLeadsToMainMenu() throws Exception {
		Phone.menu(app, 1);
		Phone.waitFor("Options");
		assertEquals("Image Refreshing", app.refreshChoice.getLabel());
		assertEquals("Auto", app.refreshChoice.getString(0));
		assertEquals("Manual", app.refreshChoice.getString(1));
		assertEquals(0, app.refreshChoice.getSelectedIndex());
		Phone.command("Back");
		Phone.waitFor("Main Menu");
	}

	@Test
	public void searchFormIsEmptyOnEveryVisit() throws Exception {
		Phone.menu(app, 0);
		Phone.waitFor("MobileCameo v1.1");
		assertEquals("Enter a place:", app.queryField.getLabel());
		app.queryField.setString("Paris");
		Phone.command("Back");
		Phone.waitFor("Main Menu");
		Phone.menu(app, 0);
		Phone.waitFor("MobileCameo v1.1");
		// Paris was typed before Back, so an empty string shows the field was cleared for the
		// second visit.
		assertEquals("", app.queryField.getString());
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		Phone.command("Exit");
		assertNotSame(app, MIDletBridge.getCurrentMIDlet());
	}
}

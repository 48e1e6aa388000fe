import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * Viewing a camera, a camera that is down, and the advert.
 */
public class CameraTest {
	MobileCameo app;

	void results(String place, String title) throws Exception {
		app = Phone.start(Phone.server());
		Phone.search(app, place);
		Phone.waitFor(title);
	}

	void select(int row) {
		app.resultsList.setSelectedIndex(row, true);
		Phone.command("Select Item");
	}

	/** Is the screen's pixel at these fractions of its width and height more blue than green? */
	static boolean blueAt(Image image, double x, double y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, (int) (x * image.getWidth()), (int) (y * image.getHeight()), 1, 1);
		return (rgb[0] & 0xFF) > (rgb[0] >> 8 & 0xFF);
	}

	@Test
	public void landscapePictureIsTurnedAndScaledAndKey5FetchesItAgainInManual() throws Exception {
		app = Phone.start(Phone.server());
		Phone.menu(app, 1);
		Phone.waitFor("Options");
		app.refreshChoice.setSelectedIndex(1, true);
		Phone.command("Back");
		Phone.waitFor("Main Menu");
		Phone.search(app, "London");
		Phone.waitFor("20 results for \"London\"");
		select(0);
		Phone.until("the canvas", () -> Phone.current() instanceof ImageCanvas);
		final ImageFetcher fetcher = ((ImageCanvas) Phone.current()).worker;
		// The scaled picture is drawn into a new, mutable image; the decoded one is immutable.
		Phone.until("the scaled picture", () -> fetcher.image != null && fetcher.image.isMutable());
		Image picture = fetcher.image;
		assertEquals(Phone.current().getWidth(), picture.getWidth());
		assertEquals(Phone.current().getHeight(), picture.getHeight());
		assertTrue(blueAt(picture, 0.6, 0.5));
		assertFalse(blueAt(picture, 0.25, 0.5));

		// Key 5 pressed before the fetcher waits for it is dropped, so it is pressed until a fetch starts.
		Phone.until("the picture fetched again", () -> {
			if (fetcher.attempts == 1)
				Phone.access().keyPressed(Canvas.KEY_NUM5);
			return fetcher.attempts == 2 && fetcher.image != picture && fetcher.image != null && fetcher.image.isMutable();
		});

		Phone.access().keyPressed(Canvas.KEY_NUM0);
		Phone.waitFor("20 results for \"London\"");
		assertEquals(0, app.resultsList.getSelectedIndex());
		fetcher.join(5000);
		assertFalse(fetcher.isAlive());
	}

	@Test
	public void key0DuringTheFirstDownloadLeavesTheResultsShowing() throws Exception {
		ServerSocket server = new ServerSocket(0);
		String url = "http://127.0.0.1:" + server.getLocalPort();
		app = Phone.start(url);
		Phone.search(app, "Here");
		Phone.answer(server, "HTTP/1.0 200 OK\r\n\r\n1:Here\n" + url + "/cam\0+0\u000160\u0002Cam\n").close();
		Phone.waitFor("1 results for \"Here\"");
		select(0);
		Socket picture = Phone.answer(server, "HTTP/1.0 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789");
		Phone.until("the progress", () -> Phone.current() instanceof ImageCanvas && ((ImageCanvas) Phone.current()).downloading);
		ImageFetcher fetcher = ((ImageCanvas) Phone.current()).worker;
		Phone.access().keyPressed(Canvas.KEY_NUM0);
		Phone.waitFor("1 results for \"Here\"");
		picture.close();
		fetcher.join(5000);
		assertSame(app.resultsList, Phone.current());
		server.close();
	}

	@Test
	public void cameraDownOrNoPictureShowsError4AndCancelReturnsToTheRow() throws Exception {
		results("São Paulo", "5 results for \"São Paulo\"");
		for (int row = 3; row <= 4; row++) {
			select(row);
			Phone.waitFor("Error 4");
			Phone.command("Cancel");
			Phone.waitFor("5 results for \"São Paulo\"");
			assertEquals(row, app.resultsList.getSelectedIndex());
		}
	}

	@Test
	public void advertUrlGoesToThePhone() throws Exception {
		final List<String> messages = new ArrayList<String>();
		Message.addListener((level, title, text, throwable) -> messages.add(text));
		results("London", "20 results for \"London\"");
		select(10);
		Phone.until("the phone's message", () -> messages.contains(
				"MIDlet requests that the device handle the following URL: http://www.example.com/hotels/london"));
	}
}

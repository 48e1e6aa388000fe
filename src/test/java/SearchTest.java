import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Search, next page, cancel and server down.
 */
public class SearchTest {

	@Test
	public void searchListsThePlacesCameras() throws Exception {
		MobileCameo app = Phone.start(Phone.server());
		Phone.search(app, "São Paulo");
		Phone.waitFor("5 results for \"São Paulo\"");
		assertEquals("Avenida Paulista\n(UTC):-3, Refresh:5", app.resultsList.getString(0));
		assertEquals("Estação da Luz\n(UTC):-3, Refresh:60", app.resultsList.getString(4));
		assertEquals(5, app.resultsList.size());
		assertNotNull(Phone.find("Select Item"));
		assertNull(Phone.find("Next Page>"));
		Phone.command("Back");
		assertSame(app.searchForm, Phone.waitFor("MobileCameo v1.1"));
	}

	@Test
	public void nextPageShowsTheRestAndTheLastPageHasNone() throws Exception {
		MobileCameo app = Phone.start(Phone.server());
		Phone.search(app, "london");
		// The title reports 20 matches, and a page holds ten cameras followed by the advert, which
		// gives 11 rows with the advert at index 10.
		List first = (List) Phone.waitFor("20 results for \"london\"");
		assertEquals(11, first.size());
		assertEquals("Hotels in London", first.getString(10));
		Phone.command("Next Page>");
		// Passing first makes the wait skip the old list, which has the same title.
		List second = (List) Phone.waitFor("20 results for \"london\"", first);
		assertEquals("King's Cross\n(UTC):+0, Refresh:60", second.getString(0));
		assertEquals(11, second.size());
		assertNull(Phone.find("Next Page>"));
	}

	@Test
	public void cancelClosesTheConnectionAndShowsTheSearchForm() throws Exception {
		ServerSocket held = new ServerSocket(0);
		MobileCameo app = Phone.start("http://127.0.0.1:" + held.getLocalPort());
		Phone.search(app, "Rock & Roll");
		Socket request = held.accept();
		request.setSoTimeout(5000);
		BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream(), "ISO-8859-1"));
		// Only letters and digits pass UrlEncoder unchanged, so the space, the ampersand, and even
		// the hyphen and dot of the platform name arrive percent-encoded.
		assertEquals("GET /servlet/MobileCameoServ?q=Rock%20%26%20Roll&p=1&s=n&mobile=MicroEmulator%2D2%2E0 HTTP/1.1", in.readLine());
		Phone.waitFor("Searching...");
		Phone.command("Cancel");
		assertSame(app.searchForm, Phone.waitFor("MobileCameo v1.1"));
		// Reading to the end of the stream shows the app closed its side after Cancel; the
		// five-second timeout turns a connection left open into a failure.
		while (in.readLine() != null)
			;
		app.searchThread.join(5000);
		assertSame(app.searchForm, Phone.current());
		held.close();
	}

	@Test
	public void answerBrokenOffShowsNoList() throws Exception {
		ServerSocket server = new ServerSocket(0);
		final MobileCameo app = Phone.start("http://127.0.0.1:" + server.getLocalPort());
		Phone.search(app, "Here");
		Socket answer = Phone.answer(server, "HTTP/1.0 200 OK\r\n\r\n2:Here\nhttp://x");
		Phone.until("the first line read", () -> app.resultsList != null);
		// A zero linger makes close reset the connection, so the app's read fails instead of
		// seeing a normal end.
		answer.setSoLinger(true, 0);
		answer.close();
		app.searchThread.join(5000);
		assertSame(app.searchingForm, Phone.current());
		server.close();
	}

	@Test
	public void unreachableServerShowsMaintenance() throws Exception {
		// Binding and then closing gives a free port on which connections are refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		MobileCameo app = Phone.start("http://127.0.0.1:" + closed.getLocalPort());
		Phone.search(app, "London");
		Phone.waitFor("Server Maintenance");
		Phone.command("Back");
		assertSame(app.searchForm, Phone.waitFor("MobileCameo v1.1"));
	}
}

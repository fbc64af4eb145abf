/*
 * Drives MainActivity through Steps against a local TimeCardServer on a free loopback port, whose
 * address goes in the digitimes.server system property, and checks the screen text after each
 * action. One server serves the whole class. Before each test the saved login files are deleted,
 * the static location fields are zeroed and a new activity is built, so each test begins as a
 * first launch with no position. Logins take the two steps a user would, reading the SMS key from
 * the server.
 */
package johnny.idv.digitimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import timecard.TimeCardServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Shared by every test; each verification issues a new uuid, so tests do not see each other's
	 * entries.
	 */
	private static TimeCardServer server;
	private Steps steps;
	/**
	 * The result line for any failed call, built from the app's own error string.
	 */
	private String error;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// Port 0 lets the system choose a free port, read back through port().
		server = new TimeCardServer(0);
		System.setProperty("digitimes.server", "http://127.0.0.1:" + server.port());
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop();
	}

	@Before
	public void firstStart() throws Exception {
		// Must run before Steps builds the activity, so that its onCreate finds no saved UUID.
		for (String file : new String[]{API.UUID_FILE, API.CNAME_FILE, API.EMPLOYNO_FILE, API.DEPARTNAME_FILE}) {
			Files.deleteIfExists(Path.of(API.DB_PATH, file));
		}
		// Statics outlive the activity, so a position from an earlier test would otherwise still
		// be present.
		MainActivity.lat = 0;
		MainActivity.lot = 0;
		MainActivity.locWifi = null;
		steps = new Steps();
		error = "result: " + steps.activity.getString(R.string.error) + "\n";
	}

	private String login() throws Exception {
		steps.step("userid A100000001");
		steps.step("employno 1001");
		steps.step("login");
		// smsKey returns the key the server made at the login step just above, so login must come
		// first.
		steps.step("key " + server.smsKey("A100000001", "1001"));
		return steps.step("verify");
	}

	private static void assertFinds(String regex, String screen) {
		assertTrue(screen, Pattern.compile(regex).matcher(screen).find());
	}

	@Test
	public void startsWithItsLayout() {
		String screen = steps.screen();
		assertTrue(screen, screen.contains("name: \nuserid: \n"));
		assertTrue(screen, screen.contains("wtype: 上班\n"));
		assertTrue(screen, screen.contains("reason: 事假\n"));
	}

	@Test
	public void replyReachesScreenAndStoppedOrSilentServiceShowsError() throws Exception {
		steps.step("userid A100000001");
		steps.step("employno 1001");
		assertTrue(steps.step("login").contains("result: Key sent by SMS\n"));
		// Closing the server leaves nothing listening on that port, so the connection is refused.
		TimeCardServer stopped = new TimeCardServer(0);
		int port = stopped.port();
		stopped.stop();
		System.setProperty("digitimes.server", "http://127.0.0.1:" + port);
		try {
			assertTrue(steps.step("login").contains(error));
			// a service that takes the connection and never answers: the read timeout ends the wait
			ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			// The 20-second close outlasts the 15-second bound below, so the socket stays open
			// through the call.
			new Thread(() -> { try { Thread.sleep(20000); silent.close(); } catch (Exception e) { } }).start();
			System.setProperty("digitimes.server", "http://127.0.0.1:" + silent.getLocalPort());
			long start = System.currentTimeMillis();
			assertTrue(steps.step("login").contains(error));
			assertTrue(System.currentTimeMillis() - start < 15000);
		} finally {
			// Restored even on failure, since later tests need the shared server.
			System.setProperty("digitimes.server", "http://127.0.0.1:" + server.port());
		}
	}

	@Test
	public void verifiedLoginIsStoredAndShownAtNextStart() throws Exception {
		assertTrue(login().contains("name: 王小明 業務部\n"));
		assertEquals(API.getUUID(), Files.readString(Path.of(API.DB_PATH, API.UUID_FILE)));
		assertEquals("王小明", Files.readString(Path.of(API.DB_PATH, API.CNAME_FILE)));
		assertEquals("1001", Files.readString(Path.of(API.DB_PATH, API.EMPLOYNO_FILE)));
		assertEquals("業務部", Files.readString(Path.of(API.DB_PATH, API.DEPARTNAME_FILE)));
		// Clearing the names held by API shows that the next activity gets them from the files.
		API.setCname("");
		API.setDepartname("");
		assertTrue(new Steps().screen().contains("name: 王小明 業務部\n"));
	}

	@Test
	public void unknownEmployeeAndWrongKeyAreRefused() throws Exception {
		steps.step("userid A100000001");
		// Relies on A100000001/9999 not being a row of the employees file.
		steps.step("employno 9999");
		assertTrue(steps.step("login").contains("result: Unknown employee\n"));
		steps.step("employno 1001");
		steps.step("login");
		steps.step("key wrong");
		String screen = steps.step("verify");
		assertTrue(screen, screen.contains("name: \n") && screen.contains("result: Wrong key\n"));
		// A refused key writes no UUID file, so the next start still asks for a login.
		assertFalse(Files.exists(Path.of(API.DB_PATH, API.UUID_FILE)));
	}

	@Test
	public void punchMakeUpPunchAndLeaveAreRecorded() throws Exception {
		login();
		steps.step("gps 25.04 121.56 8");
		// The two \S+ match the server's date and time for an entry without wtime; gpstime must be
		// 14 digits.
		assertFinds("result: Recorded: \\S+ \\S+ punch wtype=1 Confirm=0 lat=25.04 lng=121.56 gpstime=\\d{14} acy=8.0\n", steps.step("punch"));
		// Position 1 is the second entry, sent as wtype=2 after the +1 in setTime.
		steps.step("wtype 1");
		steps.step("wtime 2026/12/17 18:00");
		assertFinds("result: Recorded: 2026/12/17 18:00 make-up punch wtype=2 Confirm=2 lat=25.04 lng=121.56 gpstime=\\d{14} acy=8.0\n", steps.step("punch"));
		steps.step("reason 1");
		steps.step("notice doctor&dentist=1+1");
		// The notice's &, = and + come back unchanged, so they must survive form encoding both
		// ways.
		assertFinds("result: Recorded: 2026/12/17 18:00 leave wtype=2 Confirm=3 lat=25.04 lng=121.56 gpstime=\\d{14} acy=8.0 reason=1 reasonNotice=doctor&dentist=1\\+1\n", steps.step("leave"));
	}

	@Test
	public void withoutPositionNothingIsSent() throws Exception {
		login();
		assertTrue(steps.step("punch").contains(error));
		steps.step("calendar");
		steps.step("wtime 2026/12/17 18:00");
		assertTrue(steps.step("leave").contains(error));
		steps.step("calendar");
		assertTrue(steps.step("address").contains(error));
		// Messages work without a position, and none are queued because nothing was recorded.
		assertTrue(steps.step("message").contains("result: No messages\n"));
	}

	@Test
	public void locationPrefersFreshMoreAccurateWifi() throws Exception {
		steps.step("gps 25.0 121.0 20");
		// A fresh network position at 5 m beats GPS at 20 m and is shown.
		assertTrue(steps.step("wifi 25.1 121.1 5").contains("location: 25.1, 121.1 ±5.0 m\n"));
		// The same accuracy but 400 seconds old loses to GPS.
		assertTrue(steps.step("wifi 25.2 121.2 5 400").contains("location: 25.0, 121.0 ±20.0 m\n"));
		steps.step("wifi 25.1 121.1 5");
		// At 50 m, worse than GPS's 20 m, GPS is shown again.
		assertTrue(steps.step("wifi 25.3 121.3 50").contains("location: 25.0, 121.0 ±20.0 m\n"));
		// A GPS reading of 0, 0 counts as none, so the 50 m network position is shown.
		assertTrue(steps.step("gps 0 0 10").contains("location: 25.3, 121.3 ±50.0 m\n"));
	}

	@Test
	public void calendarAddressAndMessages() throws Exception {
		login();
		steps.step("gps 25.04 121.56 8");
		steps.step("punch");
		assertFinds("result: \\S+ \\S+ punch wtype=1 Confirm=0 lat=25.04 lng=121.56", steps.step("calendar"));
		// The set position is the last GPS reading, 25.04,121.56.
		assertTrue(steps.step("address").contains("result: Set position: 25.04,121.56\n"));
		// Messages come in queued order, the accepted punch before the position change, and the
		// server clears them once read.
		assertFinds("result: Accepted: \\S+ \\S+ punch .*\nSet position changed to 25.04,121.56\n", steps.step("message"));
	}
}

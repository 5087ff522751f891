/*
 * Runs UpdateService end to end. A launch queues the service, and run() starts it and joins the
 * download thread it spawns. That thread fetches from a separate java process running
 * stubs/UpdateServer.java, reached through the JVM's http proxy properties. The server returns the
 * lowest-numbered update above the version it is sent, so what a run applies depends on the stored
 * version preference. The second test checks only whether a launch starts the service, given the
 * wifi state and the last check time.
 */
package com.melrarex.care;

import static com.melrarex.care.MainActivityTest.launch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The daily update, through the update server's stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Version 3 document: type 0 adds Care Point Janakpuri in New Delhi, and type 1 deletes
	 * Connaught Place by key, the only bundled center there. New Delhi ends with Janakpuri alone.
	 */
	private static final String UPDATE = "<centers><version>3</version><type>0</type><center>"
			+ "<name>Care Point Janakpuri</name><address>C Block, Janakpuri</address><number>01125550000</number>"
			+ "<country>India</country><code>404</code><state>Delhi</state><city>New Delhi</city></center>"
			+ "<type>1</type><center><address>Block A, Connaught Place</address>"
			+ "<country>India</country><code>404</code><state>Delhi</state><city>New Delhi</city></center></centers>";

	private void wifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Replaces the wifi entry the shadow ConnectivityManager reports; both the detailed state
		// and the connected flag follow the argument.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, connected));
	}

	/** Creates and starts the service as the phone would, and waits for the download it starts. */
	private void run(Intent intent) throws Exception {
		// Threads alive before the start are recorded, so only threads the service creates are
		// joined.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Unnamed Java threads are named Thread-N; each new one is joined for up to 30
			// seconds, so the download ends before assertions read the database.
			if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
				thread.join(30000);
			}
		}
	}

	private List<String> newDelhi() {
		List<String> names = new ArrayList<>();
		// Column 1 is the center name, as DBHelperTest also reads it from getCenters.
		Cursor c = new DBHelper(app).getCenters("404", "Delhi", "New Delhi");
		while (c.moveToNext()) {
			names.add(c.getString(1));
		}
		c.close();
		return names;
	}

	@Test
	public void dailyUpdateOverWifiAppliesWhatCameAfterTheStoredVersion() throws Exception {
		File folder = Files.createTempDirectory("updates").toFile();
		Files.writeString(new File(folder, "3.xml").toPath(), UPDATE);
		int port;
		// Binding port 0 and then closing the socket finds a free port for the server process.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Runs the single-file source with the same JDK; the process prints one line once it is
		// listening.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
				String.valueOf(port), folder.getPath()).redirectErrorStream(true).start();
		try {
			// Blocks until the server's first line, so no request is sent before it listens.
			new BufferedReader(new InputStreamReader(server.getInputStream())).readLine(); // started
			// The app's HTTP requests go through this proxy, so they reach the local server
			// whatever host the URL names.
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(port));
			wifi(true);

			launch();
			// The launch over wifi queued UpdateService; the test takes that intent and runs the
			// service itself.
			Intent intent = shadowOf(app).getNextStartedService();
			assertEquals(UpdateService.class.getName(), intent.getComponent().getClassName());
			run(intent);
			// The stored version 2 is sent and 3.xml is the lowest above it, so it applies:
			// Janakpuri remains alone and the stored version rises to 3.
			assertEquals(List.of("Care Point Janakpuri"), newDelhi());
			assertEquals(3, PreferenceUtils.getIntProperty(app, PreferenceUtils.VERSION_KEY));

			// nothing came after version 3: the 404 changes nothing
			Files.writeString(new File(folder, "2.xml").toPath(), UPDATE.replace("Janakpuri</name>", "Old</name>"));
			// Asked with version 3, the server finds neither 2.xml nor 3.xml above it and answers
			// 404.
			run(intent);
			assertEquals(List.of("Care Point Janakpuri"), newDelhi());
			assertEquals(3, PreferenceUtils.getIntProperty(app, PreferenceUtils.VERSION_KEY));
		} finally {
			// Clearing the proxy keeps later tests from sending HTTP to a server that no longer
			// runs.
			server.destroy();
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void noUpdateTwiceADayOrWithoutWifi() throws Exception {
		wifi(true);
		launch();
		assertNotNull(shadowOf(app).getNextStartedService());
		// A second launch on the same day starts nothing.
		launch();
		assertNull(shadowOf(app).getNextStartedService());

		// Resetting the last check time lets the once-a-day rule pass again, so only the
		// disconnected wifi keeps the service from starting.
		PreferenceUtils.setProperty(app, PreferenceUtils.LAST_CHECK_TIME, 0L);
		wifi(false);
		launch();
		assertNull(shadowOf(app).getNextStartedService());
	}
}

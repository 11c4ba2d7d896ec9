/*
 * Drives InstallerActivity end to end under Robolectric: an unmounted-storage click, a failed
 * download, a cancelled download, and a paused then resumed download. A local HttpServer answers
 * every request.
 */
package com.torleRix.installer;

import static com.bitsmithgames.kuep1.R.id.*;
import static android.content.DialogInterface.*;
import static android.content.pm.ActivityInfo.*;
import static android.os.Environment.*;
import static org.junit.Assert.*;

import android.widget.*;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.util.concurrent.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class InstallerActivityTest {

	/**
	 * Gives the download thread time to progress, then runs the callbacks it queued on the main
	 * looper.
	 */
	static void settle() throws Exception {
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void installsGameDataThenStartsGame() throws Exception {
		var controller = Robolectric.buildActivity(InstallerActivity.class).setup();
		var activity = controller.get();
		Button ok = activity.findViewById(btnOk), cancel = activity.findViewById(btnCancel);
		ProgressBar progress = activity.findViewById(progressBar);
		assertTrue(activity.getRequestedOrientation() == SCREEN_ORIENTATION_LANDSCAPE && ok.isShown() && !cancel.isShown() && !progress.isShown());
		System.out.println("Shown: " + ok.getText());
		ok.performClick();
		// Storage is not yet marked mounted here, so the click must raise a dialog and leave OK
		// visible.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing() && ok.isShown());
		var server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		// Routing plain HTTP through this proxy means any URL's path reaches the local server's
		// contexts.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
		ok.performClick();
		settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
		settle();
		File gameData = new File(InstallerActivity.GAME_DATA_LOCAL_PATH), part = new File(gameData + ".part");
		// No context is registered yet, so the server answers 404, the download fails and no part
		// file remains.
		assertTrue(ok.isShown() && !part.exists());
		var gate = new Semaphore(0);
		// Declares 2 bytes but sends only one, then blocks on the gate, so progress stops at 50
		// percent until the gate is released.
		server.createContext("/yourgame/gameData_Generic.apk", exchange -> {
			exchange.sendResponseHeaders(200, 2);
			var body = exchange.getResponseBody();
			body.write(1);
			body.flush();
			gate.acquireUninterruptibly();
			body.write(2);
			body.close();
		});
		ok.performClick();
		settle();
		assertTrue(progress.getProgress() == 50 && cancel.isShown());
		cancel.performClick();
		// Unblocks the handler so the cancelled reader can finish.
		gate.release();
		settle();
		assertTrue(ok.isShown() && !part.exists());
		ok.performClick();
		settle();
		// Pausing before releasing leaves the thread sleeping, so the file is not yet renamed into
		// place.
		controller.pause();
		gate.release();
		settle();
		assertFalse(gameData.exists());
		controller.resume();
		settle();
		assertTrue(gameData.length() == 2 && activity.isFinishing());
		// With the data already present, a new activity finishes at once.
		assertTrue(Robolectric.setupActivity(InstallerActivity.class).isFinishing());
	}
}

package com.torleRix.installer;

import static com.bitsmithgames.kuep1.R.style.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

import android.opengl.GLES20;
import android.os.*;
import android.widget.*;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.Semaphore;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InstallerActivityTest.AdrenoGpu.class)
public class InstallerActivityTest {

	@Implements(GLES20.class)
	public static class AdrenoGpu extends ShadowGLES20 {
		@Implementation
		protected static String glGetString(int name) {
			return "Adreno";
		}
	}

	static void settle() throws Exception {
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void installsGpuGameDataThenStartsGame() throws Exception {
		var controller = Robolectric.buildActivity(InstallerActivity.class).setup();
		var activity = controller.get();
		Button ok = activity.findViewById(NotificationTextShadow), cancel = activity.findViewById(ButtonBackground);
		ProgressBar progress = activity.findViewById(NotificationTitle);
		System.out.println(ok.getText() + " shown: " + ok.isShown() + ", " + cancel.getText() + " shown: " + cancel.isShown() + ", progress shown: " + progress.isShown());
		assertTrue(activity.getRequestedOrientation() == 0 && ok.isShown() && !cancel.isShown() && !progress.isShown());
		ok.performClick();
		assertTrue(getLatestAlertDialog().isShowing() && ok.isShown());

		Semaphore gate = new Semaphore(0);
		HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
		server.createContext("/yourgame/gameData_Snapdragon.apk", exchange -> {
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write(1);
			exchange.getResponseBody().flush();
			gate.acquireUninterruptibly();
			exchange.getResponseBody().write(2);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File gameData = new File(InstallerActivity.GAME_DATA_LOCAL_PATH), part = new File(gameData + ".part");
		ok.performClick();
		settle();
		assertTrue(progress.getProgress() == 50 && cancel.isShown());
		cancel.performClick();
		gate.release();
		settle();
		assertTrue(ok.isShown() && !part.exists());

		ok.performClick();
		settle();
		controller.pause();
		gate.release();
		settle();
		assertFalse(gameData.exists());
		controller.resume();
		settle();
		assertTrue(gameData.length() == 2 && activity.isFinishing() && shadowOf(activity).getNextStartedActivity() != null);
		assertTrue(Robolectric.setupActivity(InstallerActivity.class).isFinishing());

		server.stop(0);
		gameData.delete();
		Button retry = Robolectric.setupActivity(InstallerActivity.class).findViewById(NotificationTextShadow);
		retry.performClick();
		settle();
		getLatestAlertDialog().getButton(-1).performClick();
		settle();
		assertTrue(retry.isShown() && !part.exists());
	}
}

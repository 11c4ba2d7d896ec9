package com.torleRix.installer;

import static com.bitsmithgames.kuep1.R.style.*;
import static com.flk.installer.InstallerBaseActivity.GAME_DATA_LOCAL_PATH;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLES20;
import android.os.*;
import android.widget.*;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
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

	ActivityController<InstallerActivity> controller = Robolectric.buildActivity(InstallerActivity.class).setup();
	InstallerActivity activity = controller.get();
	Semaphore gate = new Semaphore(0);
	String requested;
	int status = 404;

	boolean shown(int id) {
		return activity.findViewById(id).isShown();
	}

	void tapOk() {
		activity.findViewById(NotificationTextShadow).performClick();
	}

	void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void startsOnOkAndAlertsWithoutStorage() {
		for (int id : new int[] { NotificationText, NotificationTitle, NotificationTextShadow, ButtonBackground })
			if (shown(id))
				System.out.println(activity.findViewById(id) instanceof TextView ? ((TextView) activity.findViewById(id)).getText() : "ProgressBar");
		assertEquals(0, activity.getRequestedOrientation());
		assertTrue(shown(NotificationTextShadow) && !shown(ButtonBackground) && !shown(NotificationTitle));
		tapOk();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing() && shown(NotificationTextShadow));
	}

	@Test
	public void downloadsGpuDataThenStartsGame() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			requested = exchange.getRequestURI().getPath();
			exchange.sendResponseHeaders(status, 2);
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
		File gameData = new File(GAME_DATA_LOCAL_PATH), part = new File(GAME_DATA_LOCAL_PATH + ".part");
		tapOk();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick());
		await(() -> shown(NotificationTextShadow) && !part.exists());
		gate.release();

		status = 200;
		tapOk();
		ProgressBar progress = activity.findViewById(NotificationTitle);
		await(() -> progress.getProgress() == 50 && shown(ButtonBackground));
		assertEquals("/yourgame/gameData_Snapdragon.apk", requested);
		activity.findViewById(ButtonBackground).performClick();
		gate.release();
		await(() -> shown(NotificationTextShadow) && !part.exists());

		tapOk();
		await(() -> progress.getProgress() == 50);
		controller.pause();
		gate.release();
		Thread.sleep(200);
		assertFalse(gameData.exists());
		controller.resume();
		await(() -> gameData.length() == 2 && activity.isFinishing());
		assertEquals("com.flk.unityLauncher.CustomUnityPlayerProxyActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		requested = null;
		assertTrue(Robolectric.setupActivity(InstallerActivity.class).isFinishing() && requested == null);
	}
}

/*
 * Detects the GPU family by making a throwaway EGL pbuffer context current and reading the GL
 * renderer string. Subclasses map that GPU code to a data file name and base URL. If the file
 * already exists the game can start at once; otherwise AsyncDownload fetches it on its own thread
 * into a ".part" file, which is renamed into place only on completion. Subclass callbacks run on
 * the UI thread. onPause and onResume toggle the paused flag that the download loop polls.
 */
package com.flk.installer;

import static android.opengl.EGL14.*;

import android.app.Activity;
import android.opengl.*;
import android.os.Bundle;
import java.io.*;
import java.net.*;

public abstract class InstallerBaseActivity extends Activity {

	public static String GAME_DATA_LOCAL_PATH;
	protected AsyncDownload asyncDownload;
	private String gameDataUrl;

	public abstract String getRemoteGameDataApkFilename(int gpuCode);
	public abstract String getGameDataUrl(int gpuCode);
	protected abstract void onInstallerInit(int initStatus);
	protected abstract void onDownloadProgressUpdated(int newProgressValue);
	protected abstract void onDownloadCanceled();
	protected abstract void onDownloadFailed();
	protected abstract void onDownloadPaused();
	protected abstract void onDownloadResumed();
	protected abstract void onGameCanStart();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// glGetString returns a renderer only while a context is current, hence the minimal
		// display, config, surface and context setup.
		var display = eglGetDisplay(EGL_DEFAULT_DISPLAY);
		int[] value = new int[1], none = { EGL_NONE };
		EGLConfig[] config = new EGLConfig[1];
		eglInitialize(display, value, 0, value, 0);
		eglChooseConfig(display, none, 0, config, 0, 1, value, 0);
		var surface = eglCreatePbufferSurface(display, config[0], none, 0);
		eglMakeCurrent(display, surface, surface, eglCreateContext(display, config[0], EGL_NO_CONTEXT, none, 0));
		// Concatenating with an empty string turns a null renderer into "null", which matches no
		// family and so yields code 0.
		var renderer = "" + GLES20.glGetString(GLES20.GL_RENDERER);
		// For example, a renderer of "Adreno (TM) 640" gives 6, "PowerVR Rogue" gives 7, and
		// anything unrecognised gives 0.
		int gpuCode = renderer.matches(".*(Adreno|Qualcomm).*") ? 6 : renderer.contains("PowerVR") ? 7 : renderer.matches(".*(Tegra|NVIDIA).*") ? 8 : 0;
		File gameData = new File(getExternalFilesDir(null), getRemoteGameDataApkFilename(gpuCode));
		GAME_DATA_LOCAL_PATH = gameData.getPath();
		gameDataUrl = getGameDataUrl(gpuCode) + gameData.getName();
		asyncDownload = new AsyncDownload();
		onInstallerInit(gameData.exists() ? 1 : 0);
		if (gameData.exists())
			onGameCanStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		asyncDownload.paused = true;
		if (asyncDownload.isAlive())
			onDownloadPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();
		asyncDownload.paused = false;
		if (asyncDownload.isAlive())
			onDownloadResumed();
	}

	public class AsyncDownload extends Thread {
		private volatile boolean paused, canceled;

		public void startDownload() {
			start();
		}

		public void cancelDownload() {
			canceled = true;
			// A Thread can be started only once, so a fresh instance lets the next startDownload
			// work. The old thread stops at its next read check.
			asyncDownload = new AsyncDownload();
		}

		@Override
		public void run() {
			var part = new File(GAME_DATA_LOCAL_PATH + ".part");
			try {
				var connection = new URL(gameDataUrl).openConnection();
				try (var in = connection.getInputStream(); var out = new FileOutputStream(part)) {
					var buffer = new byte[8192];
					for (int n, done = 0; (n = in.read(buffer)) > 0 && !canceled;) {
						// While paused, the thread sleeps with the connection still open and
						// writes nothing.
						while (paused)
							sleep(100);
						out.write(buffer, 0, n);
						// The long arithmetic keeps 100 * done from overflowing an int. For
						// example, 1 of 2 bytes gives 50.
						int percent = (int) (100L * (done += n) / connection.getContentLength());
						runOnUiThread(() -> onDownloadProgressUpdated(percent));
					}
				}
				// A failed rename falls through to the failure path below.
				if (!canceled && part.renameTo(new File(GAME_DATA_LOCAL_PATH))) {
					runOnUiThread(() -> onGameCanStart());
					return;
				}
			} catch (Exception e) {
			}
			// Cancellation, any exception or a failed rename all discard the partial file.
			part.delete();
			runOnUiThread(canceled ? () -> onDownloadCanceled() : () -> onDownloadFailed());
		}
	}
}

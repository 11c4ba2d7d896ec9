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
		int gpuCode = getGpuCode();
		File gameData = new File(getExternalFilesDir(null), getRemoteGameDataApkFilename(gpuCode));
		GAME_DATA_LOCAL_PATH = gameData.getPath();
		asyncDownload = new AsyncDownload(getGameDataUrl(gpuCode) + gameData.getName());
		onInstallerInit(gameData.exists() ? 1 : 0);
		if (gameData.exists())
			onGameCanStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (asyncDownload.setPaused(true))
			onDownloadPaused();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (asyncDownload.setPaused(false))
			onDownloadResumed();
	}

	private static int getGpuCode() {
		EGLDisplay display = eglGetDisplay(EGL_DEFAULT_DISPLAY);
		int[] value = new int[1], none = { EGL_NONE };
		EGLConfig[] config = new EGLConfig[1];
		eglInitialize(display, value, 0, value, 0);
		eglChooseConfig(display, none, 0, config, 0, 1, value, 0);
		EGLSurface surface = eglCreatePbufferSurface(display, config[0], none, 0);
		eglMakeCurrent(display, surface, surface, eglCreateContext(display, config[0], EGL_NO_CONTEXT, none, 0));
		String renderer = String.valueOf(GLES20.glGetString(GLES20.GL_RENDERER)).toLowerCase();
		return renderer.matches(".*(adreno|qualcomm).*") ? 6 : renderer.contains("powervr") ? 7 : renderer.matches(".*(tegra|nvidia).*") ? 8 : 0;
	}

	protected class AsyncDownload extends Thread {

		private final String url;
		private volatile boolean canceled;
		private boolean paused;

		AsyncDownload(String url) {
			this.url = url;
		}

		public void startDownload() {
			start();
		}

		public synchronized void cancelDownload() {
			canceled = true;
			notifyAll();
			asyncDownload = new AsyncDownload(url);
		}

		synchronized boolean setPaused(boolean paused) {
			boolean changed = isAlive() && this.paused != paused;
			this.paused = paused;
			notifyAll();
			return changed;
		}

		private synchronized boolean mayContinue() throws InterruptedException {
			while (paused && !canceled)
				wait();
			return !canceled;
		}

		@Override
		public void run() {
			File part = new File(GAME_DATA_LOCAL_PATH + ".part");
			boolean whole = false;
			try {
				URLConnection connection = new URL(url).openConnection();
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					byte[] buffer = new byte[8192];
					for (int n, done = 0; (n = in.read(buffer)) > 0 && mayContinue();) {
						out.write(buffer, 0, n);
						int percent = (int) (100L * (done += n) / connection.getContentLength());
						runOnUiThread(() -> onDownloadProgressUpdated(percent));
					}
				}
				whole = mayContinue();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (whole && part.renameTo(new File(GAME_DATA_LOCAL_PATH))) {
				runOnUiThread(() -> onGameCanStart());
			} else {
				part.delete();
				runOnUiThread(canceled ? () -> onDownloadCanceled() : () -> onDownloadFailed());
			}
		}
	}
}

/*
 * Runs an Android installer screen that downloads game data. It picks a data package filename from
 * a numeric GPU code, builds the landscape layout and wires the OK and Cancel buttons. It then
 * reflects download callbacks in the UI. Pressing OK checks external storage, swaps OK for a
 * progress bar and Cancel, and starts asyncDownload; Cancel or the failure dialog reverses that
 * swap. Once the game can start, the activity closes and launches the player activity. The view
 * fields are set only in onInstallerInit, so the click and progress handlers depend on it having
 * run first.
 */
package com.torleRix.installer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bitsmithgames.kuep1.R;
import com.flk.installer.InstallerBaseActivity;
import com.flk.installer.InstallerUtils;
import com.flk.unityLauncher.CustomUnityPlayerProxyActivity;

public class InstallerActivity extends InstallerBaseActivity implements View.OnClickListener {
	
	/**
	 * Holds the filename most recently returned by getRemoteGameDataApkFilename, and keeps its
	 * initial text until that method is first called.
	 */
	private String debugGpu = "Error!!!";
	
	private Button btnOk;
	private Button btnCancel;
	private ProgressBar progressBar;
	private TextView msgTxtView;
	
	@Override
	public String getRemoteGameDataApkFilename(int gpuCode) {
		// Codes 6, 7 and 8 map to vendor-specific packages. Any other code, for example 0, falls
		// to the generic package, and only that branch logs the choice.
		switch (gpuCode) {
		case 7:
			debugGpu = "gameData_PowerVR.apk";
			return debugGpu;
		case 6:
			debugGpu = "gameData_Snapdragon.apk";
			return debugGpu;
		case 8:
			debugGpu = "gameData_Tegra.apk";
			return debugGpu;
		default:
			debugGpu = "gameData_Generic.apk";
			Log.i("Installer", "The Installer picked the game data: " + debugGpu);
			return debugGpu;
		}
	}
	
	@Override
	public String getGameDataUrl(int gpuCode) {
		//TODO: Remember this must be the final root url for the game data
		return "http://yourserver/yourgame/";
	}
	
	@Override
	protected void onInstallerInit(int initStatus) {
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.main);

		Log.d("Installer","onInstallerInit( ) called!");
		
		// Each missing view is logged, but listeners are attached only to the buttons that were
		// actually found.
		btnOk = findViewById(R.id.btnOk);
		if(btnOk == null)
			Log.e("Installer", "Installer layout ERROR! btnOk is NULL");
		
		btnCancel = findViewById(R.id.btnCancel);
		if(btnCancel == null)
			Log.e("Installer", "Installer layout ERROR! btnCancel is NULL");
		
		progressBar = findViewById(R.id.progressBar);
		if(progressBar == null)
			Log.e("Installer", "Installer layout ERROR! progressBar is NULL");
		
		msgTxtView = findViewById(R.id.msgTxtView);
		if(msgTxtView == null)
			Log.e("Installer", "Installer layout ERROR! msgTxtView is NULL");
		
		if(btnOk != null)
			btnOk.setOnClickListener(this);
		if(btnCancel != null)
			btnCancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == btnOk) {
			// Without external storage the download does not start. The dialog's button has an
			// empty handler, so pressing it only dismisses the dialog and leaves OK visible for
			// another try.
			if(!InstallerUtils.isExternalStorageAvailable()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false)
						.setMessage(R.string.text_no_storage)
						.setPositiveButton(R.string.text_button_resume,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										
									}
								});
				builder.show();
			}
			else {
				// Hides OK so the download cannot be started twice while it runs, and resets the
				// bar to 0 before the first progress callback arrives.
				btnOk.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(0);
				btnCancel.setVisibility(View.VISIBLE);

				msgTxtView.setText(getString(R.string.text_verifying_download));
				
				Log.d("Installer","onClick( ) => btnOk => starting download!");
				
				asyncDownload.startDownload();
			}
		} 
		else if(v == btnCancel) {
			cancelDownload();
		}
	}
	
	/**
	 * Shared by the Cancel button and the failure dialog; it stops the download and restores the
	 * idle layout with OK visible and the paused text shown.
	 */
	private void cancelDownload() {
		asyncDownload.cancelDownload();

		btnOk.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		btnCancel.setVisibility(View.GONE);

		msgTxtView.setText(getString(R.string.text_paused));

		Log.d("Installer","onClick( ) => btnCancel");
	}
	
	@Override
	protected void onDownloadProgressUpdated(int newProgressValue) {
		// The value is passed straight through, so its meaning depends on the bar's configured
		// maximum.
		progressBar.setProgress(newProgressValue);
	}
	
	@Override
	protected void onDownloadCanceled() {
		Log.d("Installer","onDownloadCanceled() called!");
	}
	
	@Override
	protected void onDownloadFailed() {
		Log.d("Installer","onDownloadFailed() called!");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to exit?")
				.setCancelable(false)
				.setMessage(R.string.text_download_failed)
				.setPositiveButton(R.string.text_button_resume,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								// Resuming after a failure goes through the cancel path, which
								// returns the screen to idle so the user can press OK again.
								cancelDownload();
							}
						});
		builder.show();
	}
	
	@Override
	protected void onDownloadPaused() {
		Log.d("Installer","onDownloadPaused() called!");
	}
	
	@Override
	protected void onDownloadResumed() {
		Log.d("Installer","onDownloadResumed() called!");
	}
	
	@Override
	protected void onGameCanStart() {
		Log.d("Installer","onGameCanStart() called!");
		
		// finish only marks the activity to close, so the startActivity call below still runs from
		// this instance.
		finish();
		
		Log.d("Installer", "Loading game from: " + GAME_DATA_LOCAL_PATH);
		startActivity(new Intent(getApplicationContext(),
				CustomUnityPlayerProxyActivity.class));
		
		Log.d("Installer", "Closing the Installer activity...");
	}
	
}

/*
 * Shows a settings list for the Google Play Music service with two rows, stream quality and log
 * out, in an activity that also offers search and refresh menu actions. onCreate fetches the
 * manager singleton; onPermissionsDenied then inflates the list and wires its clicks, and
 * onRationaleDeclined builds the rows and binds them through SettingsAdapter. Tapping the first
 * row opens a radio-button dialog; tapping the second asks for confirmation and, when the manager
 * has credentials, finishes with result code 673. Refresh runs SyncTask, which shows a spinner,
 * checks manager readiness off the main thread, hides the spinner through ActivityHandler, and
 * opens an error dialog after a connection timeout.
 */
package com.solrovia.playfi.googleplaymusic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.PlayFiAppCompatActivityWithMasterVolume;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayErrorType;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicException;
import com.solrovia.playfi.sdk.googleplaymusic.GooglePlayMusicManager;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class GooglePlayMusicSettingsFragmentActivity extends PlayFiAppCompatActivityWithMasterVolume
{
	private static String logTag = "com.solrovia.playfi.googlePlayMusic", logPrefix = " GooglePlayMusicSettingsFragmentActivity - ";

	/**
	 * Created in a field initializer, so it binds to the looper of the thread constructing the
	 * activity, normally the main thread, and its messages run there.
	 */
	private ActivityHandler handler = new ActivityHandler(this);
	/**
	 * Created lazily by showProgress and set back to null by dismissProgress, so each refresh
	 * after a dismissal gets a fresh dialog.
	 */
	private ProgressDialog progressDialog;

	private GooglePlayMusicSettingsFragmentActivity.SettingsAdapter adapter;

	/**
	 * Rebuilt on every startSpeakerSearch call; onDestroy dismisses the latest one so no dialog
	 * outlives the activity window.
	 */
	private AlertDialog qualityDialog;
	private RelativeLayout lowQualityLayout, normalQualityLayout, highQualityLayout;
	private RadioButton lowQualityRadio, normalQualityRadio, highQualityRadio;

	private GooglePlayMusicManager manager;
	private SyncTask syncTask;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		manager = GooglePlayMusicManager.getInstance();

		// Must run after the manager is set, because the logout listener built in this chain reads
		// it when the user confirms.
		onPermissionsDenied();
	}

	private void onPermissionsDenied()
	{
		setContentView(R.layout.generic_fragment_list);

		initViews();
		setupActionBar();

		listView = (ListView) findViewById(android.R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Branches on row position, which must match the order rows are added in
				// onRationaleDeclined: 0 is stream quality, 1 is log out.
				switch(position)
				{
					case 0: {
						startSpeakerSearch();
						break;
					}
					case 1: {
						// When the override flag is set, tapping the log out row does nothing.
						if(!ApplicationSingleton.isSolroviaOverride()) {
							showLogoutDialog();
						}
						break;
					}
				}
			}
		});

		onRationaleDeclined();
	}

	private void onRationaleDeclined()
	{
		items = new ArrayList<SettingItem>();

		// Resource id 0 means "no text" to SettingItem, so the log out row below gets a null
		// subtitle and its second text view shows empty.
		SettingItem streamQualityItem = new SettingItem(R.string.Mobile_Networks_Stream_Quality, R.string.Normal);
		items.add(streamQualityItem);

		SettingItem logOutItem = new SettingItem(R.string.Log_Out, 0);
		items.add(logOutItem);

		setItems(items);
	}

	private ListView listView;
	private List<GooglePlayMusicSettingsFragmentActivity.SettingItem> items;
	private void setItems(List<GooglePlayMusicSettingsFragmentActivity.SettingItem> items)
	{
		adapter = new GooglePlayMusicSettingsFragmentActivity.SettingsAdapter(this, R.layout.generic_list_item_text_subtext, items);
		listView.setAdapter(adapter);
	}

	private void setupActionBar()
	{
		getSupportActionBar().show();
		getSupportActionBar().setTitle(""+getString(R.string.Settings));
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	protected void startSpeakerSearch()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(PlayFiController.getInstance().useDefaultDialogTheme()) {
			builder = new AlertDialog.Builder(GooglePlayMusicSettingsFragmentActivity.this);
		} else {
			// The translucent no-title theme wraps only the dialog's context; the activity's own
			// theme is unchanged.
			builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Translucent_NoTitleBar));
		}
		builder.setCancelable(true);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// Search is consumed with no action, back dismisses, and every other key is also
				// consumed, so the dialog reacts to no other keys.
				if(keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				} else if(keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
				}
				return true;
			}
		});

		// Inflated with a null parent because the view is handed to the dialog, which sizes it
		// with zero padding on all sides.
		View quality = getLayoutInflater().inflate(R.layout.googleplaymusic_dialog_streaming_quality, null);
		qualityDialog = builder.create();
		qualityDialog.setView(quality, 0, 0, 0, 0);

		lowQualityRadio = (RadioButton) quality.findViewById(R.id.lowQualityRadioButton);
		normalQualityRadio = (RadioButton) quality.findViewById(R.id.normalQualityRadioButton);
		highQualityRadio = (RadioButton) quality.findViewById(R.id.highQualityRadioButton);

		// One listener serves all three rows and tells them apart by the clicked view's id.
		QualityClickListener listener = new QualityClickListener();

		lowQualityLayout = (RelativeLayout) quality.findViewById(R.id.lowQualityLayout);
		lowQualityLayout.setOnClickListener(listener);
		normalQualityLayout = (RelativeLayout) quality.findViewById(R.id.normalQualityLayout);
		normalQualityLayout.setOnClickListener(listener);
		highQualityLayout = (RelativeLayout) quality.findViewById(R.id.highQualityLayout);
		highQualityLayout.setOnClickListener(listener);

		qualityDialog.show();
	}

	private void showNotImplemented()
	{
		Toast.makeText(GooglePlayMusicSettingsFragmentActivity.this, "Not Implemented Yet", Toast.LENGTH_SHORT).show();
	}

	private void showLogoutDialog()
	{
		ConfirmDialog logoutDialog = new ConfirmDialog();

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which) {
					case AlertDialog.BUTTON_POSITIVE: {
						// Without stored credentials the confirmation just closes and the activity
						// stays open.
						if(manager.hasCredentials()) {
							setResult(673);
							finish();
						}
						break;
					}
				}
			}
		};
		logoutDialog.show(this, getString(R.string.Logout), getString(R.string.Google_Play_Music_Logout_Message), getString(R.string.Logout), getString(R.string.Cancel), listener, true);
	}

	private void showProgress()
	{
		if(progressDialog==null) {
			createProgressDialog();
		}

		progressDialog.show();
	}

	private void createProgressDialog()
	{
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.Please_Wait));
		// Not cancelable, so neither back nor a touch outside closes the spinner; only
		// dismissProgress removes it.
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// Search is consumed; back returns false and falls to default handling, which
				// cannot close a non-cancelable dialog.
				if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
					if(keyCode == KeyEvent.KEYCODE_SEARCH) {
						return true;
					}
				}
				return false;
			}
		});
	}

	private void sendDismissMessage()
	{
		// Dismissal goes through the handler so it runs on the handler's thread and is skipped if
		// the activity has been collected.
		handler.sendEmptyMessage(0);
	}

	private void dismissProgress(Message msg)
	{
		// Acts only on a dialog that is showing; a created but hidden dialog is kept for reuse by
		// showProgress.
		if(progressDialog!=null)
		{
			if(progressDialog.isShowing())
			{
				try
				{
					progressDialog.hide();
					progressDialog.cancel();
					progressDialog.dismiss();
				}
				catch(IllegalArgumentException e)
				{
					// ignored
				}
				// Cleared after dismissal so the next showProgress builds a new dialog instead of
				// reusing a dismissed one.
				progressDialog = null;
			}
		}
	}

	public void onPermissionsGranted()
	{
		// With a null negative label and false final argument, the dialog offers only OK, which
		// leads to returnToMainMenu.
		ConfirmDialog errorDialog = new ConfirmDialog();

		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case AlertDialog.BUTTON_POSITIVE: {
						returnToMainMenu();
						break;
					}
				}
			}
		};
		// There is no negative button. OK returns to the main menu.
		errorDialog.show(this, getString(R.string.Network_Connection_Failure), getString(R.string.Please_Try_Again_Later), getString(R.string.OK), null, positiveListener, false);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu)
	{
		super.onOptionsMenuClosed(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.google_play_music_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;
		switch(item.getItemId())
		{
			case R.id.action_search:
				// Request code 0 starts the search screen; any result comes back through the
				// activity's result callback.
				startActivityForResult(new Intent(this, GooglePlayMusicSearchFragmentActivity.class), 0);
				result = true;
				break;
			case R.id.action_refresh: {
				// Each refresh replaces the stored task, so onDestroy cancels only the most
				// recently started one.
				syncTask = new SyncTask();
				syncTask.execute();
				result = true;
				break;
			}
			default: {
				result = super.onOptionsItemSelected(item);
				break;
			}
		}
		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The shared menu resource includes clear-search and settings actions that this screen
		// hides.
		menu.findItem(R.id.action_clear_search).setVisible(false);
		menu.findItem(R.id.action_settings).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		super.onConfigurationChanged(config);
		onDevicesRefreshed();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDestroy()
	{
		if(qualityDialog!=null) {
			qualityDialog.dismiss();
		}
		if(syncTask!=null) {
			// Passing true lets the running readiness check be interrupted; AsyncTask then calls
			// onCancelled instead of onPostExecute.
			syncTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Holds the activity weakly so queued dismiss messages do not keep a destroyed activity in
	 * memory.
	 */
	static class ActivityHandler extends Handler
	{
		private final WeakReference<GooglePlayMusicSettingsFragmentActivity> activityRef;

		ActivityHandler(GooglePlayMusicSettingsFragmentActivity activity)
		{
			activityRef = new WeakReference<GooglePlayMusicSettingsFragmentActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			GooglePlayMusicSettingsFragmentActivity activity = activityRef.get();
			if(activity!=null) {
				activity.dismissProgress(msg);
			}
		}
	}

	/**
	 * Inner class because it reads the activity's resources; a 0 resource id leaves that field
	 * null.
	 */
	class SettingItem
	{
		private String title;
		private String subtitle;

		public SettingItem(int titleRes, int subtitleRes)
		{
			if(titleRes!=0) {
				this.title = getResources().getString(titleRes);
			}
			if(subtitleRes!=0) {
				this.subtitle = getResources().getString(subtitleRes);
			}
		}

		public String getTitle()
		{
			return title;
		}

		public String getSubtitle()
		{
			return subtitle;
		}
	}

	class SettingsAdapter extends android.widget.BaseAdapter
	{
		private Context context;
		private int layoutResId;
		List<SettingItem> items = null;

		public SettingsAdapter(Context context, int layoutResourceId, List<SettingItem> items)
		{
			this.layoutResId = layoutResourceId;
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Every row reports id 0; click handling uses position, not id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View row = convertView;
			ViewHolder holder = null;

			// Rows are inflated once and then reused, with the holder caching the two text views
			// so findViewById runs only on inflation.
			if(row==null)
			{
				LayoutInflater inflater = ((Activity)context).getLayoutInflater();
				row = inflater.inflate(layoutResId, parent, false);

				holder = new ViewHolder();
				holder.titleView = (TextView)row.findViewById(R.id.text1);
				holder.subtitleView = (TextView)row.findViewById(R.id.text2);

				row.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)row.getTag();
			}

			holder.titleView.setText(items.get(position).getTitle());
			holder.subtitleView.setText(items.get(position).getSubtitle());

			return row;
		}

		class ViewHolder
		{
			TextView titleView;
			TextView subtitleView;
		}
	}

	/**
	 * Clears all three radio buttons, checks the one for the tapped row, shows a toast and closes
	 * the dialog, so exactly one button is checked when it closes.
	 */
	private class QualityClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			clearChecks();
			switch(v.getId()) {
				case R.id.lowQualityLayout: {
					lowQualityRadio.setChecked(true);
					showNotImplemented();
					break;
				}
				case R.id.normalQualityLayout: {
					normalQualityRadio.setChecked(true);
					showNotImplemented();
					break;
				}
				case R.id.highQualityLayout: {
					highQualityRadio.setChecked(true);
					showNotImplemented();
					break;
				}
			}
			qualityDialog.dismiss();
		}

		private void clearChecks()
		{
			if(lowQualityRadio.isChecked()) {
				lowQualityRadio.setChecked(false);
			}
			if(normalQualityRadio.isChecked()) {
				normalQualityRadio.setChecked(false);
			}
			if(highQualityRadio.isChecked()) {
				highQualityRadio.setChecked(false);
			}
		}
	}

	private class SyncTask extends AsyncTask<Void, Boolean, Boolean>
	{
		/**
		 * Set only when isReady throws; stays null on a normal return, so onPostExecute shows no
		 * error dialog then.
		 */
		GooglePlayErrorType errorType;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try {
				// Runs on a background thread; the exception's enum is kept for the main-thread
				// step that follows.
				return manager.isReady();
			} catch(GooglePlayMusicException e) {
				e.printStackTrace();
				errorType = e.getErrorEnum();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			// Hides the spinner first so the timeout dialog below is not covered by it.
			sendDismissMessage();

			super.onPostExecute(success);

			// Only the timeout error leads to a dialog; any other error, or a false result, ends
			// silently once the spinner is gone.
			if(errorType == GooglePlayErrorType.CONNECTION_TIMEOUT) {
				onPermissionsGranted();
			}
		}

		@Override
		protected void onPreExecute()
		{
			// Runs on the main thread before the background check, so the spinner is up while
			// isReady executes.
			showProgress();
			super.onPreExecute();
			ConnectionStateManager.getInstance().setRefreshing(true);
		}

		@Override
		protected void onCancelled()
		{
			// Cancelled tasks skip onPostExecute, so the spinner must also be dismissed here.
			sendDismissMessage();
			super.onCancelled();
		}
	}
}

/*
 * Shows a scrollable column of card modules, one per speaker zone slot plus one per multi-room
 * session, and passes their callbacks on to app state, the player manager and local broadcasts.
 * onCreateView builds zone modules for up to four slots. onResume reconciles the controller's
 * session lists into session modules keyed by session id, and the Playlist2 callbacks keep doing
 * so. The modules map, the module registry, knownSessions and the ignored/pending id lists must
 * change together, with additions going through addModuleAt and removals through removeModule.
 * Saved instance state holds session module info, those lists, the last known zone and which
 * dialog was open.
 */
package com.solrovia.playfi.speaker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.ControllerEvent;
import com.solrovia.playfi.sdk.controller.ControllerListener2;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.MultiRoomSession;
import com.solrovia.playfi.sdk.controller.PlayFiAppCompatActivity;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.Playlist2;
import com.solrovia.playfi.sdk.controller.SessionType;
import com.solrovia.playfi.sdk.controller.SourceType;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.sdk.update.UpdateType;
import com.solrovia.playfi.speaker.musicservice.MusicService;
import com.solrovia.playfi.widget.TooltipHelper;
import com.solrovia.playfi.widget.TooltipListenerAdapter;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import org.apache.commons.lang3.StringUtils;

public class ModuleFragment extends Fragment implements Playlist2, ControllerListener2, ModuleView {

	/**
	 * Tag passed to every AppLog call in this class.
	 */
	private static final String LOG_TAG = "ModularUI";

	/**
	 * Holds moduleHolder; all programmatic scrolling (initial, deferred focus, new card) is done
	 * on this view.
	 */
	protected ScrollView scrollView;

	/**
	 * Parent for the skip-tutorial snackbar.
	 */
	protected CoordinatorLayout coordinatorLayout;

	/**
	 * Non-null only while the skip-tutorial snackbar is up; startTooltips checks it so only one
	 * snackbar is shown.
	 */
	private Snackbar snackbar;

	/**
	 * Card views of all modules, in slot order for zone modules; its hierarchy listener shows
	 * emptyView when the last card is removed and hides it when one is added.
	 */
	protected LinearLayout moduleHolder;
	private View emptyView;

	/**
	 * Module name to module; session modules use the session id as their name. Created in
	 * onCreate, so it outlives each view and can still hold modules when onCreateView runs again.
	 */
	private HashMap<String, AbsModule> modules;

	/**
	 * Names of zone modules that were not expanded when built; showMessage removes entries and
	 * scrolls to focusModuleId once the set is empty.
	 */
	private Set<String> pendingZoneIds;

	/**
	 * Set on first creation when the active zone is not ZONE_0; it defers the scroll to the
	 * focused card until every pending zone module has reported through showMessage.
	 */
	private boolean pendingScroll;

	/**
	 * True between onResume and onPause; delayed work such as startTooltips checks it because it
	 * may run after a pause.
	 */
	private boolean resumed;

	/**
	 * Name of the zone module for the active zone, target of the deferred scroll; cleared once
	 * that scroll is posted.
	 */
	private String focusModuleId;

	/**
	 * Each dialog field keeps the last dialog shown so it can be dismissed before a new one, saved
	 * as showing or not, and dismissed in onDestroy.
	 */
	private AlertDialog musicServiceDialog;
	private AlertDialog maxZonesDialog;
	private AlertDialog openModuleWarningDialog;
	private AlertDialog criticalListeningDialog;
	private AlertDialog internetRadioDialog;
	private AlertDialog tuneInDialog;

	/**
	 * Singletons fetched once in onCreate.
	 */
	private ModuleRegistry moduleStore;
	private ApplicationSingleton appState;
	private PlayFiController playFiManager;
	private PlayerManager playerManager;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Zone that was active before setOnClickListener switched it; setOnScrollListener switches
	 * back to it. Saved and restored with instance state.
	 */
	private SpeakerEnums.ZoneLayout lastKnownZone = SpeakerEnums.ZoneLayout.ZONE_0;

	/**
	 * Survives view re-creation on the same instance, so the initial top scroll and the default
	 * ZONE_0 card happen only on the first view.
	 */
	private boolean hasInitialized;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		AppLog.debug(LOG_TAG, this + " - onAttach() called");

		// Taken in onAttach so broadcasts from menu items and module callbacks work as soon as a
		// view exists.
		broadcastManager = LocalBroadcastManager.getInstance(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppLog.debug(LOG_TAG, this + " - onCreate() called");
		// All four managers are process-wide instances read here and used by every later callback.
		moduleStore = ModuleRegistry.getInstance();
		appState = ApplicationSingleton.getInstance();
		playFiManager = PlayFiController.getInstance();
		playerManager = PlayerManager.getInstance();

		// Created here, not in onCreateView, so modules and pending ids carry over when the view
		// is rebuilt.
		modules = new HashMap<>();
		pendingZoneIds = new HashSet<>();

		// Registered for the fragment's whole life and removed only in onDestroy, unlike the
		// Playlist2 listener, which is active only while resumed.
		playFiManager.addVolumeListener((ControllerListener2) this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLog.debug(LOG_TAG, this + " - onCreateView() called");

		// Inflate the layout for this fragment.
		final View root = inflater.inflate(R.layout.modular_speaker_fragment, container, false);

		scrollView = (ScrollView) root.findViewById(R.id.scrollView);
		coordinatorLayout = (CoordinatorLayout) root.findViewById(R.id.coordinator_layout);

		// Fetch the current active zone state
		final SpeakerEnums.ZoneLayout currentZone = appState.getActiveZone();

		// Reset on every view; only the first creation below can request the deferred scroll.
		pendingScroll = false;

		// Runs only for a brand-new fragment, not after a state restore or a view rebuild on a
		// kept instance.
		if (savedInstanceState == null
				&& !hasInitialized) {

			if (currentZone == SpeakerEnums.ZoneLayout.ZONE_0) {

				// Set ModuleFragment scrolling to top of the scrollview
				scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The listener fires after layout, once the cards have sizes, and then
						// removes itself so the top scroll happens just once.
						scrollView.fullScroll(View.FOCUS_UP);
						scrollView.scrollTo(0, 0);
						scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}
				});
			} else {
				// Another zone is active: the scroll must wait for the unexpanded zone modules to
				// report, because their card heights change the target's position.
				pendingScroll = true;
			}
		}

		// we use the ActionBar to set the brand logo for the speaker product.
		final Activity activity = getActivity();
		if (activity instanceof AppCompatActivity) {
			AppCompatActivity appCompatActivity = (AppCompatActivity) activity;

			ActionBar actionBar = appCompatActivity.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayHomeAsUpEnabled(false);
				actionBar.setHomeButtonEnabled(false);
				actionBar.setIcon(R.drawable.action_bar_speaker_brand_logo);
				// The title is cleared so only the brand icon shows.
				actionBar.setTitle(R.string.Empty_String);
			}
		}

		moduleHolder = (LinearLayout) root.findViewById(R.id.module_holder);
		emptyView = root.findViewById(R.id.empty_view);
		// Keeps emptyView in step with the number of cards; before the first add or remove,
		// emptyView stays as the layout inflated it.
		moduleHolder.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				int count = moduleHolder.getChildCount();
				AppLog.debug(LOG_TAG, "mModuleHolder - onChildViewAdded: " + count);
				if (count > 0) {
					emptyView.setVisibility(View.GONE);
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
				int count = moduleHolder.getChildCount();
				AppLog.debug(LOG_TAG, "mModuleHolder - onChildViewRemoved: " + count);
				if (count == 0) {
					emptyView.setVisibility(View.VISIBLE);
				}
			}
		});

		focusModuleId = null;

		int numberOfActiveZones = 0;

		// Checks the four zone slots; a slot gets a card if the registry remembers its module or
		// the controller reports it paired. For example, if slots 0 and 2 are paired, two cards
		// are built and numberOfActiveZones becomes 2.
		for (int index = 0; index < 4; index++) {
			SpeakerEnums.ZoneLayout zoneLayout = appState.getZoneByIndex(index);

			if ((moduleStore.hasModule("ZoneModule - " + zoneLayout) || playFiManager.isPaired(zoneLayout))
					&& activity != null) {
				AppLog.debug(LOG_TAG, "Adding ZoneModule for Zone: " + zoneLayout);
				// showModule is false, so addModuleAt neither resumes this zone module nor scrolls
				// to it; onResume resumes it later.
				String moduleName = createZoneModule(activity, zoneLayout, false).getModuleName();

				if (!moduleStore.isExpanded(moduleName)) {
					pendingZoneIds.add(moduleName);
				}

				// The active zone's card becomes the target of the deferred scroll.
				if (zoneLayout == currentZone) {
					focusModuleId = moduleName;
				}

				numberOfActiveZones++;
			}
		}

		AppLog.debug(LOG_TAG, "numberOfActiveZones: " + numberOfActiveZones);

		// With no zone at all on first creation, an empty ZONE_0 card is still added so the list
		// is not blank; it is not counted as active.
		if (savedInstanceState == null
				&& !hasInitialized
				&& numberOfActiveZones == 0
				&& activity != null) {

			AppLog.debug(LOG_TAG, "Adding ZONE_0");
			createZoneModule(activity, SpeakerEnums.ZoneLayout.ZONE_0, false);
		}

		hasInitialized = true;

		if (savedInstanceState == null) {
			// A non-empty map on a fresh view means this instance kept its modules from an earlier
			// view, and they must be rebuilt for the new holder.
			if (modules.size() > 0) {
				// Non-editing session modules are dropped from the map. Their color, and a fresh
				// Bundle handed to restoreState, are stashed in savedSessionInfo so
				// createSessionModule can rebuild them with the same look once onResume
				// reconciles. Ignored sessions are skipped.
				for (String sessionId : knownSessions.keySet()) {
					if (!ignoredSessionIds.contains(sessionId)) {

						SessionModule sessionModule = ((SessionModule) modules.get(sessionId));
						if (!sessionModule.isEditing()) {
							modules.remove(sessionId);
							Bundle bundle = new Bundle();
							sessionModule.restoreState(bundle);
							savedSessionInfo.put(sessionId, new ModuleInfo(sessionId, sessionModule.getPrimaryColor(), bundle));
						}
					}
				}

				// Iterates over a copy because addRedistributionModule puts the rebuilt module
				// under the same name, replacing the old entry in the map.
				List<AbsModule> values = new ArrayList<>(modules.values());
				for (AbsModule absModule : values) {

					if (absModule instanceof SessionModule) {
						SessionModule sessionModule = ((SessionModule) absModule);
						if (sessionModule.isEditing()) {
							Bundle bundle = new Bundle();
							absModule.restoreState(bundle);
							addRedistributionModule(sessionModule.getModuleName(), sessionModule.getState(), bundle, sessionModule.getPrimaryColor(), activity);
						}
					}
				}
			}
		} else {
			// After a real restore, RedistModuleInfo entries (editing modules) are rebuilt at once
			// with the bundle saved under their name. Plain ModuleInfo entries wait in
			// savedSessionInfo for the session reconcile, and null entries are skipped.
			ArrayList<ModuleInfo> savedSessionInfoList = savedInstanceState.getParcelableArrayList("session_module_info");
			if (savedSessionInfoList != null) {

				List<RedistModuleInfo> redistModuleInfoList = new ArrayList<>();
				for (ModuleInfo moduleInfo : savedSessionInfoList) {
					if (moduleInfo instanceof RedistModuleInfo) {
						redistModuleInfoList.add(((RedistModuleInfo) moduleInfo));
					} else if (moduleInfo != null) {
						savedSessionInfo.put(moduleInfo.name, moduleInfo);
					}
				}
				for (RedistModuleInfo moduleInfo : redistModuleInfoList) {
					Bundle bundle = savedInstanceState.getBundle(moduleInfo.name);
					addRedistributionModule(moduleInfo.name, moduleInfo.sessionState, bundle, moduleInfo.color, activity);
				}
			}
		}
		// Emptied here; onResume hands it to getSessionLists and then rebuilds it from the lists
		// that call returns.
		knownSessions = new TreeMap<>();

		// Re-layout if necessary before visible
		moduleHolder.invalidate();

		return root;
	}

	@Override
	public void onDestroyView() {
		AppLog.debug(LOG_TAG, this + " - onDestroyView() called");

		super.onDestroyView();

		// Runs again from onDestroy; modules remain in the map until the fragment or map is gone.
		destroyModules();
	}

	private void destroyModules() {
		for (AbsModule absModule : modules.values()) {

			// On a re-creation the activity is not finishing, so session modules skip cleanUp and
			// their stashed state can be reused by the next view; every module is told it is no
			// longer visible.
			if (getActivity().isFinishing() && absModule instanceof SessionModule) {
				((SessionModule) absModule).cleanUp();
			}

			absModule.onModuleVisibility(false);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Let the fragment insert menu items into the action bar
		setHasOptionsMenu(true);

		AppLog.debug(LOG_TAG, this + " - onActivityCreated() called");

		// Called after onCreateView, so the zone modules built there already exist to read their
		// saved state.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		}
	}

	@Override
	public void onResume() {

		// Set before super.onResume so that startTooltips sees the fragment as resumed. onPause
		// clears it again.
		resumed = true;
		super.onResume();

		List<MultiRoomSession> addActiveSessions = new ArrayList<>();
		List<MultiRoomSession> removeActiveSessions = new ArrayList<>();
		List<MultiRoomSession> updateActiveSessions = new ArrayList<>();
		List<MultiRoomSession> pendingSessions = new ArrayList<>();

		// getSessionLists receives the current knownSessions and fills the added, updated, removed
		// and pending lists; they are applied in the order removed, updated, added, pending.
		playFiManager.getSessionLists(knownSessions, addActiveSessions, updateActiveSessions, removeActiveSessions, pendingSessions);

		onSessionsRemoved(removeActiveSessions);

		onSessionsUpdated(updateActiveSessions);

		onSessionsAdded(addActiveSessions);

		onPendingSessionsUpdated(pendingSessions);

		// Local map shadowing the field: it is built only from added, updated and pending
		// sessions, so a session in none of them drops out. It is assigned after the callbacks
		// above because they read and write the field.
		TreeMap<String, MultiRoomSession> knownSessions = new TreeMap<>();

		for (MultiRoomSession currentSession : addActiveSessions) {
			knownSessions.put(currentSession.getSessionId(), currentSession);
		}
		for (MultiRoomSession currentSession : updateActiveSessions) {
			knownSessions.put(currentSession.getSessionId(), currentSession);
		}
		for (MultiRoomSession currentSession : pendingSessions) {
			knownSessions.put(currentSession.getSessionId(), currentSession);
		}

		this.knownSessions = knownSessions;

		// The Playlist2 listener is registered only while resumed; onPause removes it.
		playFiManager.addListener((Playlist2) this);

		AppLog.debug(LOG_TAG, this + " - onResume() called");

		List<AbsModule> values = new ArrayList<>(modules.values());
		for (AbsModule absModule : values) {
			absModule.onResume();
		}

		// Tooltips start only when some zone module is ready with multi-room or a music service
		// enabled; the 200 ms delay lets the action bar item exist, and startTooltips rechecks
		// resumed.
		if (isAnyZoneActive()) {
			scrollView.postDelayed(new Runnable() {
				@Override
				public void run() {
					startTooltips();
				}
			}, 200);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Session modules are saved as ModuleInfo records. Editing ones become RedistModuleInfo
		// and also store their bundle under the module name, which onCreateView reads back with
		// getBundle. Other modules write straight into the outer bundle.
		ArrayList<ModuleInfo> sessionModuleInfo = new ArrayList<>();
		for (AbsModule absModule : modules.values()) {

			if (absModule instanceof SessionModule) {
				SessionModule sessionModule = ((SessionModule) absModule);

				Integer color = sessionModule.getPrimaryColor();
				String name = sessionModule.getModuleName();
				Bundle bundle = new Bundle();
				sessionModule.restoreState(bundle);

				if (sessionModule.isEditing()) {
					sessionModuleInfo.add(new RedistModuleInfo(name, color, sessionModule.getState(), bundle));
					savedInstanceState.putBundle(name, bundle);
				} else {
					sessionModuleInfo.add(new ModuleInfo(name, color, bundle));
				}
			} else {
				absModule.saveState(savedInstanceState);
			}
		}

		// Both lists are saved as-is; restoreState replaces the fields with what is read back.
		savedInstanceState.putStringArrayList("remote_session_ignore_list_key", ignoredSessionIds);
		savedInstanceState.putStringArrayList("remote_session_update_pending_list_key", pendingSessionIds);

		// A dialog flag is written only if that dialog was ever built; a missing key reads back as
		// false, so no dialog reopens.
		if (musicServiceDialog != null) {
			savedInstanceState.putBoolean("music_service_in_use_dialog", musicServiceDialog.isShowing());
		}
		if (maxZonesDialog != null) {
			savedInstanceState.putBoolean("max_zones_dialog", maxZonesDialog.isShowing());
		}
		if (openModuleWarningDialog != null) {
			savedInstanceState.putBoolean("open_module_warning_dialog", openModuleWarningDialog.isShowing());
		}
		if (inputStreamingDialog != null) {
			savedInstanceState.putBoolean("input_streaming_unavailable_dialog", inputStreamingDialog.isShowing());
		}

		if (moreSpeakersDialog != null) {
			savedInstanceState.putBoolean("more_speakers_required_dialog", moreSpeakersDialog.isShowing());
		}
		if (editSessionsDialog != null) {
			savedInstanceState.putBoolean("edit_existing_sessions_dialog", editSessionsDialog.isShowing());
		}
		if (redistWindowDialog != null) {
			savedInstanceState.putBoolean("redist_window_already_open_dialog", redistWindowDialog.isShowing());
		}
		if (sessionClosedDialog != null) {
			savedInstanceState.putBoolean("redistribution_stopped_dialog", sessionClosedDialog.isShowing());
		}

		if (criticalListeningDialog != null) {
			savedInstanceState.putBoolean("critical_listening_active_dialog", criticalListeningDialog.isShowing());
		}
		if (internetRadioDialog != null) {
			savedInstanceState.putBoolean("internet_radio_not_available_dialog", internetRadioDialog.isShowing());
		}
		if (tuneInDialog != null) {
			savedInstanceState.putBoolean("tune_in_not_available_dialog", tuneInDialog.isShowing());
		}

		// The list key is written only when non-empty; onCreateView null-checks the read.
		if (sessionModuleInfo.size() > 0) {
			savedInstanceState.putParcelableArrayList("session_module_info", sessionModuleInfo);
		}

		savedInstanceState.putSerializable("last_known_zone", lastKnownZone);
	}

	/**
	 * Non-session modules read from the same bundle they wrote to; session modules are restored in
	 * onCreateView instead.
	 */
	public void restoreState(Bundle savedInstanceState) {
		for (AbsModule absModule : modules.values()) {
			if (!(absModule instanceof SessionModule)) {
				absModule.restoreState(savedInstanceState);
			}
		}

		ignoredSessionIds = savedInstanceState.getStringArrayList("remote_session_ignore_list_key");
		pendingSessionIds = savedInstanceState.getStringArrayList("remote_session_update_pending_list_key");

		// Restores the zone that setOnScrollListener falls back to.
		lastKnownZone = (SpeakerEnums.ZoneLayout) savedInstanceState.getSerializable("last_known_zone");

		boolean musicServiceInUse = savedInstanceState.getBoolean("music_service_in_use_dialog");
		boolean maxZones = savedInstanceState.getBoolean("max_zones_dialog");
		boolean openModule = savedInstanceState.getBoolean("open_module_warning_dialog");
		boolean inputStreaming = savedInstanceState.getBoolean("input_streaming_unavailable_dialog");

		boolean moreSpeakers = savedInstanceState.getBoolean("more_speakers_required_dialog");
		boolean editSessions = savedInstanceState.getBoolean("edit_existing_sessions_dialog");
		boolean redistWindow = savedInstanceState.getBoolean("redist_window_already_open_dialog");
		boolean sessionClosed = savedInstanceState.getBoolean("redistribution_stopped_dialog");

		boolean criticalListening = savedInstanceState.getBoolean("critical_listening_active_dialog");
		boolean noInternetRadio = savedInstanceState.getBoolean("internet_radio_not_available_dialog");
		boolean noTuneIn = savedInstanceState.getBoolean("tune_in_not_available_dialog");

		// At most one dialog is reopened, the first true flag in this chain; the edit-sessions
		// dialog is checked last even though it is saved earlier.
		if (musicServiceInUse) {
			showMusicServiceDialog();
		} else if (maxZones) {
			showMaxZonesDialog();
		} else if (openModule) {
			showOpenModuleWarningDialog();
		} else if (inputStreaming) {
			showInputStreamingDialog();
		} else if (moreSpeakers) {
			showMoreSpeakersDialog();
		} else if (redistWindow) {
			showRedistWindowDialog();
		} else if (sessionClosed) {
			showSessionClosedDialog();
		} else if (criticalListening) {
			showCriticalListeningDialog();
		} else if (noInternetRadio) {
			showInternetRadioDialog();
		} else if (noTuneIn) {
			showTuneInDialog();
		} else if (editSessions) {
			showEditSessionsDialog();
		}
	}

	@Override
	public void onPause() {

		// Cleared before super.onPause so any delayed startTooltips that runs after this sees the
		// fragment as paused.
		resumed = false;
		super.onPause();

		// Stops session callbacks while paused; onResume reconciles what was missed.
		playFiManager.removeListener((Playlist2) this);

		AppLog.debug(LOG_TAG, this + " - onPause() called");

		for (AbsModule absModule : modules.values()) {
			absModule.onPause();

			AppLog.debug(LOG_TAG, this + " Module [" + absModule + "] paused");
		}

		// Tooltip and snackbar belong to the visible screen; dismissSnackbar also nulls the field
		// so a later resume can show a new one.
		hideTooltips();

		dismissSnackbar();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Paired with the registration in onCreate.
		playFiManager.removeVolumeListener((ControllerListener2) this);

		// Dismisses and nulls every dialog field so none outlives the fragment.
		destroyModules();

		if (musicServiceDialog != null) {
			musicServiceDialog.dismiss();
			musicServiceDialog = null;
		}

		if (criticalListeningDialog != null) {
			criticalListeningDialog.dismiss();
			criticalListeningDialog = null;
		}

		if (internetRadioDialog != null) {
			internetRadioDialog.dismiss();
			internetRadioDialog = null;
		}

		if (tuneInDialog != null) {
			tuneInDialog.dismiss();
			tuneInDialog = null;
		}

		if (maxZonesDialog != null) {
			maxZonesDialog.dismiss();
			maxZonesDialog = null;
		}

		if (openModuleWarningDialog != null) {
			openModuleWarningDialog.dismiss();
			openModuleWarningDialog = null;
		}

		if (inputStreamingDialog != null) {
			inputStreamingDialog.dismiss();
			inputStreamingDialog = null;
		}

		if (redistWindowDialog != null) {
			redistWindowDialog.dismiss();
			redistWindowDialog = null;
		}

		if (moreSpeakersDialog != null) {
			moreSpeakersDialog.dismiss();
			moreSpeakersDialog = null;
		}

		if (editSessionsDialog != null) {
			editSessionsDialog.dismiss();
			editSessionsDialog = null;
		}

		if (sessionClosedDialog != null) {
			sessionClosedDialog.dismiss();
			sessionClosedDialog = null;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		AppLog.debug(LOG_TAG, "onCreateOptionsMenu [" + this + "]");

		inflater.inflate(R.menu.module_fragment_menu, menu);

		MenuItem addItem = menu.findItem(R.id.action_add);
		// The icon is mutated before tinting so the tint does not carry over to other users of the
		// same drawable.
		Drawable actionSave = DrawableCompat.wrap(addItem.getIcon().mutate());

		DrawableCompat.setTint(actionSave, getResources().getColor(R.color.modular_menu_icon_color));
		addItem.setIcon(actionSave);

		final MenuItem setItem = menu.findItem(R.id.action_settings);
		Drawable actionSet = DrawableCompat.wrap(setItem.getIcon().mutate());

		DrawableCompat.setTint(actionSet, getResources().getColor(R.color.modular_menu_icon_color));
		setItem.setIcon(actionSet);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = true;
		// Also used by the popup listener later, so those branches check it for null.
		final Activity activity = getActivity();

		int itemId = item.getItemId();
		switch (itemId) {
			case R.id.action_add: {

				// The popup is anchored to the add item's view in the action bar.
				View anchor = activity.findViewById(R.id.action_add);
				PopupMenu popup = new PopupMenu(activity, anchor);
				popup.inflate(R.menu.module_fragment_add_menu);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(android.view.MenuItem item) {
						int itemId = item.getItemId();

						boolean result = false;
						switch (itemId) {
							// Adding a zone is refused with no Wi-Fi. If any slot already has a
							// module in the registry but is not paired, the warning dialog is
							// shown instead, so only one empty zone card can be open at a time.
							case R.id.action_add_zone: {

								if (isWifiOff()) {
									result = true;
									break;
								}

								boolean openModuleFound = false;

								for (int index = 0; index < 4; index++) {
									SpeakerEnums.ZoneLayout zoneLayout = appState.getZoneByIndex(index);

									// A zone module is open but its zone is not in use yet
									if (moduleStore.hasModule("ZoneModule - " + zoneLayout)
											&& !playFiManager.isPaired(zoneLayout)) {
										openModuleFound = true;
										break;
									}
								}

								if (openModuleFound) {
									showOpenModuleWarningDialog();
								} else {
									addNextZoneModule();
								}

								result = true;
								break;
							}

							case R.id.action_spotify_connect:
								launchSpotify();

								result = true;
								break;
							// Stream audio input is blocked while playing or while a REDIST_TEMP
							// card exists. Otherwise it needs a LINE_IN device that is not already
							// redistributing and more than one device in all. For example, with 2
							// line-in devices of which 1 is redistributing, 1 is not equal to 2,
							// so the flow goes on; with 3 devices overall a temporary card is
							// added.
							case R.id.action_stream_audio_input: {

								if (activity == null) {
									result = true;
									break;
								}

								if (playFiManager.isPlaying() || hasRedistTempModule()) {
									showRedistWindowDialog();
								} else {
									List<Device> inputDevices = playFiManager.getDevicesBySource(SourceType.LINE_IN);
									int totalInputDevices = inputDevices.size();
									if (totalInputDevices > 0) {

										int activeInputDevices = 0;
										for (Device inputDevice : inputDevices) {

											try {
												// A DeviceException counts that device as not
												// redistributing.
												if (playFiManager.isRedistributionInProgress(inputDevice)) {
													activeInputDevices++;
												}
											} catch (Device.DeviceException e) {
												// Ignore
											}
										}

										// All active. Can't start invite flow
										if (activeInputDevices == totalInputDevices) {
											showEditSessionsDialog();
										} else {
											List<Device> activeDevices = playFiManager.getDevices();
											if (activeDevices != null && activeDevices.size() > 1) {
												playFiManager.trackAnalyticsEvent("line-in", "entry", "com.polk.playfi", 0);
												addRedistTempModule(activity);
											} else {
												showMoreSpeakersDialog();
											}
										}
									} else {
										showInputStreamingDialog();
									}
								}

								result = true;
								break;
							}
							// Same checks for TV multiroom, with toasts instead of dialogs; the
							// item is hidden before the popup is shown.
							case R.id.action_stream_tv_multiroom: {

								if (activity == null) {
									result = true;
									break;
								}

								List<Device> tvMultiroomDevices = playFiManager.getDevicesBySource(SourceType.TV_MULTIROOM);
								int totalTvMultiroomDevices = tvMultiroomDevices.size();
								if (totalTvMultiroomDevices > 0) {

									List<Device> activeDevices = playFiManager.getDevices();
									if (activeDevices != null
											&& activeDevices.size() > 1) {
										playFiManager.trackAnalyticsEvent("tv-multiroom", "entry", "com.polk.playfi", 0);
										addTvMultiroomModule(activity);
									} else {
										String message = "More speakers are required";
										Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
										toast.show();
									}
								} else {
									String message = "TV Multiroom speakers are Unavailable";
									Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
									toast.show();
								}

								result = true;
								break;
							}
						}

						return result;
					}
				});

				// Item visibility is set per show, overriding the menu resource.
				popup.getMenu().findItem(R.id.action_spotify_connect).setVisible(true);
				popup.getMenu().findItem(R.id.action_stream_audio_input).setVisible(true);
				popup.getMenu().findItem(R.id.action_stream_tv_multiroom).setVisible(false);

				popup.show();
			}
			break;
			// Settings are refused while isBusy reports work in progress; otherwise a local
			// broadcast asks for the settings screen.
			case R.id.action_settings: {
				if (isBusy()) {
					break;
				}

				Intent optionsIntent = new Intent();
				optionsIntent.setAction("com.solrovia.playfi.speaker.settings_activity");
				broadcastManager.sendBroadcast(optionsIntent);
			}
			break;
			default: {
				result = super.onOptionsItemSelected(item);
			}
			break;
		}

		return result;
	}

	/**
	 * Returns true, after a toast when the activity is attached, if the controller reports no
	 * Wi-Fi.
	 */
	private boolean isWifiOff() {
		boolean result = false;

		if (!playFiManager.isWifiConnected()) {
			final Activity activity = getActivity();
			if(activity != null) {
				Toast.makeText(activity.getApplicationContext(), R.string.WiFi_is_Off, Toast.LENGTH_SHORT).show();
			}
			result = true;
		}

		return result;
	}

	/**
	 * Returns true, after a toast when the activity is attached, while appState has active keys.
	 */
	private boolean isBusy() {
		boolean result = false;

		if (appState.hasActiveKeys()) {
			final Activity activity = getActivity();
			if(activity != null) {
				Toast.makeText(activity.getApplicationContext(), R.string.Please_Wait, Toast.LENGTH_SHORT).show();
			}
			result = true;
		}

		return result;
	}

	/**
	 * Picks the first slot, in order 0 to 3, with no registry entry and shows a new card there,
	 * which resumes it, resets the others and scrolls to it. If all four slots have entries, the
	 * max-zones dialog is shown instead. With no activity nothing is added, but the dialog is
	 * still skipped.
	 */
	private void addNextZoneModule() {
		boolean maxZones = true;

		for (int index = 0; index < 4; index++) {
			SpeakerEnums.ZoneLayout zoneLayout = appState.getZoneByIndex(index);
			if (!moduleStore.hasModule("ZoneModule - " + zoneLayout)) {

				final Activity activity = getActivity();
				if(activity != null) {
					createZoneModule(activity, zoneLayout, true);
				}

				maxZones = false;
				break;
			}
		}

		if (maxZones) {
			showMaxZonesDialog();
		}
	}

	/**
	 * Asks only the first ZoneModule met in the map for its next coach tip. If none shows, tooltip
	 * 102 goes on the add button unless already shown; coachTipShown is then set true even when
	 * the button view was not found. A snackbar offering to skip follows if any tip is up and none
	 * is showing.
	 */
	private void startTooltips() {

		if (resumed) {

			// First check if we need to show any coach tips
			boolean coachTipShown = false;
			for (AbsModule module : modules.values()) {
				if (module instanceof ZoneModule) {
					coachTipShown = ((ZoneModule) module).showNextCoachTip();
					break;
				}
			}

			// 102 is the tooltip for the "add" action
			if (!coachTipShown
					&& !appState.isToolTipShown(102)) {
				final Activity activity = getActivity();
				View view = activity.findViewById(R.id.action_add);
				if (view != null) {
					TooltipHelper.showTooltip(activity,
							view,
							102,
							it.sephiroth.android.library.tooltip.Tooltip.Gravity.BOTTOM,
							getString(R.string.Coach_Point_Module_Holder_Action_Add),
							new TooltipListenerAdapter() {
								@Override
								public void onTooltipClose(it.sephiroth.android.library.tooltip.Tooltip.TooltipView tooltipView, boolean fromUser, boolean containsTouch) {
									super.onTooltipClose(tooltipView, fromUser, containsTouch);

									// Only a close by the user marks tooltip 102 as shown; a
									// programmatic close leaves it to show again.
									if (fromUser) {
										appState.markToolTipShown(102);

										dismissSnackbar();
									}
								}
							});
				}

				coachTipShown = true;
			}

			if (coachTipShown && snackbar == null) {
				showSkipTutorialSnackbar();
			}
		} else {
			AppLog.error(LOG_TAG, "startTooltips() !mbResumed");
		}
	}

	private void hideTooltips() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			TooltipHelper.dismissTooltip(activity);
		}
	}

	/**
	 * A slot counts when its module is in the registry or it is paired, and its ZoneModule from
	 * the map is ready with multi-room or a music service enabled.
	 */
	private boolean isAnyZoneActive() {
		boolean result = false;

		for (int i = 0; i < 4; i++) {
			SpeakerEnums.ZoneLayout zoneLayout = appState.getZoneByIndex(i);
			if (moduleStore.hasModule("ZoneModule - " + zoneLayout) || playFiManager.isPaired(zoneLayout)) {
				ZoneModule zoneModule = ((ZoneModule) modules.get("ZoneModule - " + zoneLayout));
				if (zoneModule.isReadyForMusicService()) {
					if (zoneModule.isMultiRoomEnabled() || zoneModule.isMusicServiceEnabled()) {
						result = true;
					}
				}
			}
		}

		return result;
	}

	private void resetTooltipFlags() {
		// Mark every tooltip (ids 102 to 108) as shown
		for (int i = 102; i <= 108; i++) {
			appState.markToolTipShown(i);
		}
	}

	/**
	 * Indefinite snackbar whose action color comes from a theme attribute resolved to a color
	 * resource. Skip marks every tooltip as shown, hides the current one and clears the field; the
	 * debouncing listener ignores repeated taps within the same frame.
	 */
	private void showSkipTutorialSnackbar() {
		final Activity activity = getActivity();
		if (activity != null) {
			TypedValue typedValue = new TypedValue();
			activity.getTheme().resolveAttribute(R.attr.snackbar_action_text_color, typedValue, true);
			int colorId = typedValue.resourceId;

			snackbar = Snackbar.make(coordinatorLayout, R.string.Skip_Tutorial_Message, Snackbar.LENGTH_INDEFINITE);

			snackbar.setAction(R.string.Skip, new butterknife.internal.DebouncingOnClickListener() {
						@Override
						public void doClick(View view) {
							resetTooltipFlags();
							hideTooltips();
							snackbar = null;
						}
					})
					.setActionTextColor(ContextCompat.getColor(activity, colorId));
			snackbar.show();
		}
	}

	private void dismissSnackbar() {
		if (snackbar != null) {
			snackbar.dismiss();
			snackbar = null;
		}
	}

	@Override
	public void showMessage(String moduleId) {
		AppLog.debug(LOG_TAG, moduleId + " collapsed.");

		if (pendingScroll
				&& focusModuleId != null) {
			AppLog.debug(LOG_TAG, moduleId + " contained? " + pendingZoneIds.contains(moduleId));

			pendingZoneIds.remove(moduleId);
			int count = pendingZoneIds.size();

			AppLog.debug(LOG_TAG, "Removed " + moduleId + ", size of set is now " + count);

			// Remove this module from the list
			// If we have removed all modules, we can scroll to the focus module ID

			if (count == 0) {
				final AbsModule focusModule = modules.get(focusModuleId);

				if (focusModule != null) {
					// Posted so the scroll runs after the current layout pass has placed the card.
					scrollView.post(new Runnable() {
						@Override
						public void run() {
							scrollView.scrollTo(0, focusModule.getCardView().getTop());
						}
					});
				} else {
					AppLog.warn(LOG_TAG, moduleId + ", currentModule was NULL");
				}

				pendingScroll = false;
				focusModuleId = null;
			}
		}
	}

	@Override
	public void showError(String moduleId) {
		AppLog.debug(LOG_TAG, moduleId + " expanded.");

		AbsModule module = modules.get(moduleId);

		if (module != null) {
			module.checkViewsCreated();
		}
	}

	@Override
	public void showWarning(String moduleId) {
		AppLog.debug(LOG_TAG, moduleId + " onFocusModule");

		final AbsModule module = modules.get(moduleId);
		if (module != null) {
			final int topPosition = module.getCardView().getTop();
			final float paddingPixels = getResources().getDimension(R.dimen.modular_padding);

			AppLog.verbose(LOG_TAG, "onFocusModule - topPosition: " + topPosition + ", paddingPixels: " + paddingPixels);
			scrollView.postDelayed(new Runnable() {
				public void run() {
					scrollView.smoothScrollTo(0, (int) (topPosition - paddingPixels));
				}
			}, 200);
		}
	}

	/**
	 * Keeps the app-wide active zone and, for a PlayFiAppCompatActivity, the activity's viewed
	 * zone in agreement.
	 */
	private void setZone(SpeakerEnums.ZoneLayout zoneLayout) {
		appState.setActiveZone(zoneLayout);

		FragmentActivity activity = getActivity();
		if (activity instanceof PlayFiAppCompatActivity) {
			((PlayFiAppCompatActivity) activity).setCurrentlyViewedZone(zoneLayout);
		}
	}

	/**
	 * Calls onNowPlayingReset on every module except the given one, which is compared with equals.
	 */
	private void pauseOtherModules(AbsModule currentModule) {
		for (AbsModule module : modules.values()) {
			if (!module.equals(currentModule)) {
				module.onNowPlayingReset();
			}
		}
	}

	/**
	 * Resets the now-playing state of that zone's module only; null zones and zones without a
	 * module are ignored.
	 */
	public void focusZone(SpeakerEnums.ZoneLayout zoneLayout) {

		if (zoneLayout != null) {

			String activeZone = "ZoneModule - " + zoneLayout;
			AbsModule currentModule = modules.get(activeZone);
			if (currentModule != null) {
				pauseModule(currentModule);
			}
		}
	}

	@Override
	public void setOnRefreshListener(SpeakerEnums.ZoneLayout zoneLayout) {
		for (int index = 0; index < 4; index++) {
			SpeakerEnums.ZoneLayout _zoneLayout = appState.getZoneByIndex(index);
			if (_zoneLayout != null) {
				if (_zoneLayout != zoneLayout) {
					String activeZone = "ZoneModule - " + _zoneLayout;
					AbsModule currentModule = modules.get(activeZone);
					if (currentModule != null) {
						pauseModule(currentModule);
					}
				}
			}
		}
	}

	@Override
	public void refresh() {
		startTooltips();
	}

	@Override
	public void hideLoading() {
		dismissSnackbar();
	}

	@Override
	public void showProgress() {
		AppLog.debug(LOG_TAG, "onClosePandoraActivity()");

		final Intent closeIntent = new Intent();
		closeIntent.setAction("com.solrovia.playfi.action.close_activity");
		closeIntent.putExtra("com.solrovia.playfi.extra.close_activity",
				appState.getActivityClassName(ApplicationSingleton.ServiceType.PANDORA));
		broadcastManager.sendBroadcast(closeIntent);
	}

    @Override
    public void onControllerEvent(ControllerEvent eventId, String playerDeviceId, SpeakerEnums.ZoneLayout zone) {

        switch (eventId) {
            // When a paired zone's module is hidden in the registry, the controller is switched to
            // that zone's switch mode.
            case STATE_PAIRED:
                AppLog.debug(LOG_TAG, "stateChanged - STATE_PAIRED - zone: " + zone);

                String zoneModule = "ZoneModule - " + zone;
                if (moduleStore.hasModule(zoneModule)) {
                    boolean switchMode = moduleStore.isHidden(zoneModule);
                    AppLog.debug(LOG_TAG, "stateChanged - STATE_PAIRED - zone: " + zone + ", switchMode: " + switchMode);

                    if (switchMode) {
                        playFiManager.setZoneSwitchMode(zone);
                    }
                }

                break;
            case COMMUNICATION_LOST:
            case TAKEN_OVER:

                AppLog.debug(LOG_TAG, "stateChanged - " + eventId + " - zone: " + zone);

                // Passes a fixed command code with a token and the zone to the player manager,
                // then clears the zone's player.
                PlayerManager.getInstance().dispatchCommand(391808, new Object[]{"fe23ht2207d99r74oif169a5fwz035h634g65q64", zone});

                PlayerManager.getInstance().clearZone(zone);

                break;
            default:
                break;
        }
    }

	private void pauseModule(final AbsModule currentModule) {
		currentModule.onNowPlayingReset();
	}

	@Override
	public void showUpdate(UpdateType updateType, String deviceId) {
		AppLog.debug(LOG_TAG, deviceId + " - onUpdateDeviceClicked - " + updateType);

		boolean wifiConnected = playFiManager.isWifiConnected();
		if (!wifiConnected) {
			((PlayFiAppCompatActivity) getActivity()).resetToWifiLostDialog();
		} else {
			if (updateType == UpdateType.NO_LONGER_SUPPORTED) {
				final Intent launchIntent = new Intent();
				launchIntent.setAction("com.solrovia.playfi.speaker.ui.update.update_available_fragment");
				broadcastManager.sendBroadcast(launchIntent);
			} else if (updateType != UpdateType.NO_UPDATE) {
				final Intent launchIntent = new Intent();
				launchIntent.setAction("com.solrovia.playfi.speaker.ui.update.update_playfi_device_software_fragment");
				broadcastManager.sendBroadcast(launchIntent);
			}
		}
	}

	@Override
	public void showInfo(String deviceId) {
		AppLog.debug(LOG_TAG, deviceId + " - onUpdateSurroundDeviceClicked");

		boolean wifiConnected = playFiManager.isWifiConnected();
		if (!wifiConnected) {
			((PlayFiAppCompatActivity) getActivity()).resetToWifiLostDialog();
		} else {
			final Intent launchIntent = new Intent();
			launchIntent.setAction("com.solrovia.playfi.speaker.ui.update.update_available_fragment");
			broadcastManager.sendBroadcast(launchIntent);
		}
	}

	@Override
	public void showModuleInfo(MusicService musicService, String moduleName) {
		boolean showDialog = false;
		AbsModule absModule = modules.get(moduleName);
		if (absModule instanceof ZoneModule) {

			switch (musicService.getServiceType()) {
				case SPOTIFY:
					showDialog = true;

					launchSpotify();
					break;
				case VTUNER: {
					SpeakerEnums.ZoneLayout activeZone = ((ZoneModule) absModule).prepareListHeightAnimation();
					Device zoneDevice = playFiManager.getPrimaryDevice(activeZone);
					if (zoneDevice != null) {
						boolean showDialogVTuner = !playerManager.canPlay(zoneDevice, PlayerTypes.MusicService.VTUNER_RADIO, activeZone)
								&& !playerManager.canPlay(zoneDevice, PlayerTypes.MusicService.VTUNER_PODCAST, activeZone);

						if (showDialogVTuner) {
							showInternetRadioDialog();
							showDialog = true;
						}
					}
				}
				break;
				case TUNEIN: {
					SpeakerEnums.ZoneLayout activeZone = ((ZoneModule) absModule).prepareListHeightAnimation();
					Device zoneDevice = playFiManager.getPrimaryDevice(activeZone);
					if (zoneDevice != null) {
						boolean showDialogTuneIn = !playerManager.canPlay(zoneDevice, PlayerTypes.MusicService.TUNEIN_PODCAST, activeZone)
								&& !playerManager.canPlay(zoneDevice, PlayerTypes.MusicService.TUNEIN_STATION, activeZone);

						if (showDialogTuneIn) {
							showTuneInDialog();
							showDialog = true;
						}
					}
				}
				break;
				default:
					break;
			}

			if (!showDialog) {
				final String musicServiceURL = musicService.getUrl();
				final Class musicServiceClass = musicService.getRootActivityClass();

				// True when the URL is null or empty, or when a root activity class exists. For
				// example, a set URL with a null class skips the zone switch but is still
				// launched.
				if(!StringUtils.isNotEmpty(musicServiceURL) || musicServiceClass != null) {
					ZoneModule zoneModule = (ZoneModule) absModule;

					// Switch Zones, if necessary.
					SpeakerEnums.ZoneLayout previousActiveZone = appState.getActiveZone();
					SpeakerEnums.ZoneLayout activeZone = zoneModule.prepareListHeightAnimation();

					setZone(activeZone);

					// A zone is restarted only when the switch actually changed it and its player
					// is active or prepared.
					if (previousActiveZone != activeZone
							&& (playerManager.isActive(activeZone) || playerManager.isPrepared(activeZone))) {
						playerManager.restartZone(activeZone);
					}
				} else {
					AppLog.info(LOG_TAG, "MusicService URL is NOT Empty! musicServiceURL: " + musicServiceURL);
				}

				AppLog.verbose(LOG_TAG, "onMusicServiceClicked - launch task");

				final Intent launchIntent = new Intent();
				launchIntent.setAction("com.solrovia.playfi.speaker.action.launch_music_service_activity");
				launchIntent.putExtra("com.solrovia.playfi.speaker.extra.launch_music_service_activity", musicService);
				broadcastManager.sendBroadcast(launchIntent);
			}
		}
	}

	@Override
	public void showTitle(String moduleName) {
		showMusicServiceDialog();
	}

	/**
	 * Each dialog builder dismisses the previous instance first, so at most one copy per kind is
	 * held and saved. Dialogs are cancelable, and OK simply closes.
	 */
	private void showMusicServiceDialog() {

		if (musicServiceDialog != null) {
			musicServiceDialog.dismiss();
			musicServiceDialog = null;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.Sorry_ellipsis);
		alertDialogBuilder.setMessage(R.string.Each_music_service_on_this_device_can_stream_to_one_set_of_speakers_at_a_time);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				// Consumes the first press of the search key; repeat events and other keys fall
				// through to the default handling.
				if (keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0) {
					return true;
				} else {
					return false;
				}

			}
		});
		alertDialogBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		musicServiceDialog = alertDialogBuilder.create();
		musicServiceDialog.show();
	}

	/**
	 * Same pattern as showMusicServiceDialog; shown when all four zone slots already have modules.
	 */
	private void showMaxZonesDialog() {

		if (maxZonesDialog != null) {
			maxZonesDialog.dismiss();
			maxZonesDialog = null;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.Max_Zones_Dialog_Title);
		alertDialogBuilder.setMessage(R.string.Max_Zones_Dialog_Message);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0) {
					return true;
				} else {
					return false;
				}

			}
		});
		alertDialogBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		maxZonesDialog = alertDialogBuilder.create();
		maxZonesDialog.show();
	}

	/**
	 * Same pattern; shown when a zone card is open but its zone is not paired.
	 */
	private void showOpenModuleWarningDialog() {

		if (openModuleWarningDialog != null) {
			openModuleWarningDialog.dismiss();
			openModuleWarningDialog = null;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.Open_Module_Warning_Dialog_Title);
		alertDialogBuilder.setMessage(R.string.Open_Module_Warning_Dialog_Message);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0) {
					return true;
				} else {
					return false;
				}

			}
		});
		alertDialogBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		openModuleWarningDialog = alertDialogBuilder.create();
		openModuleWarningDialog.show();
	}

	/**
	 * Same pattern; isCriticalListeningActive shows it when a critical-listening zone card exists.
	 */
	private void showCriticalListeningDialog() {

		if (criticalListeningDialog != null) {
			criticalListeningDialog.dismiss();
			criticalListeningDialog = null;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.Mode_Already_Active);
		alertDialogBuilder.setMessage(R.string.Critical_Listening_Only_One_Stream);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0) {
					return true;
				} else {
					return false;
				}

			}
		});
		alertDialogBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		criticalListeningDialog = alertDialogBuilder.create();
		criticalListeningDialog.show();
	}

	/**
	 * Same pattern; shown from showModuleInfo for VTUNER when neither content kind can play.
	 */
	private void showInternetRadioDialog() {

		if (internetRadioDialog != null) {
			internetRadioDialog.dismiss();
			internetRadioDialog = null;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.Internet_Radio_Not_Available);
		alertDialogBuilder.setMessage(R.string.Internet_Radio_Not_Available_Message);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0) {
					return true;
				} else {
					return false;
				}

			}
		});
		alertDialogBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		internetRadioDialog = alertDialogBuilder.create();
		internetRadioDialog.show();
	}

	/**
	 * Same pattern; shown from showModuleInfo for TUNEIN when neither content kind can play.
	 */
	private void showTuneInDialog() {

		if (tuneInDialog != null) {
			tuneInDialog.dismiss();
			tuneInDialog = null;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.TuneIn_Not_Available);
		alertDialogBuilder.setMessage(R.string.TuneIn_Not_Available_Message);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0) {
					return true;
				} else {
					return false;
				}

			}
		});
		alertDialogBuilder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

		tuneInDialog = alertDialogBuilder.create();
		tuneInDialog.show();
	}

	@Override
	public void showSubtitle(String moduleName) {
		AbsModule absModule = modules.get(moduleName);
		if (absModule instanceof ZoneModule) {
			ZoneModule zoneModule = ((ZoneModule) absModule);
			SpeakerEnums.ZoneLayout oldZone = appState.getActiveZone();
			SpeakerEnums.ZoneLayout newZone = zoneModule.prepareListHeightAnimation();

			setZone(newZone);

			if (oldZone != newZone) {
				playerManager.restartZone(newZone);
			}

			PlayerTypes.MusicService livePlayer = null;
			if ((playerManager.isActive(newZone) || playerManager.isPrepared(newZone))) {
				livePlayer = playerManager.getMediaType(newZone);
			} else {
				PlayerTypes.MusicService type = playerManager.getMediaTypeLegacy(newZone);
				if (type != null && type != PlayerTypes.MusicService.NO_MEDIA) {
					livePlayer = type;
				}
			}

			if (livePlayer != null) {
				final Intent launchIntent = new Intent();
				launchIntent.setAction("com.solrovia.playfi.speaker.action.launch_music_service_activity_now_playing");
				launchIntent.putExtra("com.solrovia.playfi.speaker.extra.launch_music_service_activity_now_playing", livePlayer);
				broadcastManager.sendBroadcast(launchIntent);
			}
		}
	}

	@Override
	public void showIcon(String moduleName) {
		AbsModule absModule = modules.get(moduleName);
		if (absModule instanceof ZoneModule) {
			ZoneModule zoneModule = ((ZoneModule) absModule);
			SpeakerEnums.ZoneLayout activeZone = zoneModule.prepareListHeightAnimation();

			ApplicationSingleton.ServiceType musicServiceType = null;
			PlayerTypes.MusicService contentService = playerManager.getMediaType(activeZone);
			if (contentService == null || contentService == PlayerTypes.MusicService.NO_MEDIA) {
				contentService = playerManager.getMediaTypeLegacy(activeZone);
				if (contentService != null) {
					musicServiceType = ApplicationSingleton.getServiceType(contentService);
					if (musicServiceType != null && appState.isServiceEnabled(musicServiceType)) {
						MusicService linkedService = appState.buildServiceInfo(musicServiceType);
						showModuleInfo(linkedService, moduleName);
					}
				}
			} else {
				musicServiceType = ApplicationSingleton.getServiceType(contentService);
				if (musicServiceType != null) {
					MusicService linkedService = appState.buildServiceInfo(musicServiceType);
					showModuleInfo(linkedService, moduleName);
				}
			}
		}
	}

	@Override
	public void showBody(String moduleName) {
		AppLog.debug(LOG_TAG, "onModuleClosed + " + moduleName);

		AbsModule deprecatedModuleView = removeModule(moduleName);
		if (deprecatedModuleView instanceof ZoneModule) {
			ZoneModule zoneModule = (ZoneModule) deprecatedModuleView;
			SpeakerEnums.ZoneLayout activeZone = zoneModule.prepareListHeightAnimation();
			// Clear the zone we closed.
			appState.removeZonePlayingService(activeZone);

			if (moduleStore.countZoneModules() != 0) {

				for (int index = 0; index < 4; index++) {
					SpeakerEnums.ZoneLayout zoneLayout = appState.getZoneByIndex(index);
					if (playerManager.isActive(zoneLayout) || playerManager.isPrepared(zoneLayout)) {

						// Switch Zones, if necessary.
						SpeakerEnums.ZoneLayout previousActiveZone = appState.getActiveZone();

						setZone(zoneLayout);

						if (previousActiveZone != zoneLayout) {
							playerManager.restartZone(zoneLayout);
						}
					}
				}

				// The closed zone's module is already gone, so this resets every remaining zone
				// module.
				setOnRefreshListener(activeZone);
			} else if (getActivity() != null) {
				// The last zone closed: as onCreateView does, an empty ZONE_0 module lists the
				// speakers again (shown, so it is resumed like the modules of a resumed fragment).
				createZoneModule(getActivity(), SpeakerEnums.ZoneLayout.ZONE_0, true);
			}
		} else if (deprecatedModuleView instanceof SessionModule) {
			AppLog.debug(LOG_TAG, "Remove session [" + moduleName + "] from Known sessions list");
			((SessionModule) deprecatedModuleView).cleanUp();
			knownSessions.remove(moduleName);
		}
	}

	@Override
	public void showFooter(String moduleName) {
		AbsModule absModule = modules.get(moduleName);
		if (absModule instanceof ZoneModule) {
			ZoneModule zoneModule = ((ZoneModule) absModule);
			SpeakerEnums.ZoneLayout activeZone = zoneModule.prepareListHeightAnimation();

			final Intent actionIntent = new Intent();
			actionIntent.setAction("com.solrovia.playfi.speaker.action.primary_device_power_off");
			actionIntent.putExtra("com.solrovia.playfi.speaker.extra.primary_device_power_off", activeZone);
			broadcastManager.sendBroadcast(actionIntent);
		}
	}

	@Override
	public void showHeader(String moduleName) {
		AbsModule absModule = modules.get(moduleName);
		if (absModule instanceof ZoneModule) {
			ZoneModule zoneModule = ((ZoneModule) absModule);
			SpeakerEnums.ZoneLayout activeZone = zoneModule.prepareListHeightAnimation();

			final Intent actionIntent = new Intent();
			actionIntent.setAction("com.solrovia.playfi.speaker.action.primary_device_taken_over");
			actionIntent.putExtra("com.solrovia.playfi.speaker.extra.primary_device_taken_over", activeZone);
			broadcastManager.sendBroadcast(actionIntent);
		} else if (absModule instanceof SessionModule) {
			final Intent actionIntent = new Intent();
			actionIntent.setAction("com.solrovia.playfi.speaker.action.primary_device_taken_over");
			actionIntent.putExtra("com.solrovia.playfi.speaker.extra.primary_device_taken_over", SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE);
			broadcastManager.sendBroadcast(actionIntent);
		}
	}

	@Override
	public void showBadge(String moduleName) {
		AbsModule absModule = modules.get(moduleName);
		if (absModule instanceof ZoneModule) {
			ZoneModule zoneModule = ((ZoneModule) absModule);
			SpeakerEnums.ZoneLayout activeZone = zoneModule.prepareListHeightAnimation();

			final Intent actionIntent = new Intent();
			actionIntent.setAction("com.solrovia.playfi.speaker.action.primary_device_remote_closed");
			actionIntent.putExtra("com.solrovia.playfi.speaker.extra.primary_device_remote_closed", activeZone);
			broadcastManager.sendBroadcast(actionIntent);
		}
	}

	@Override
	public void showTag(String moduleName) {
		AbsModule absModule = modules.get(moduleName);
		if (absModule instanceof ZoneModule) {
			ZoneModule zoneModule = ((ZoneModule) absModule);
			SpeakerEnums.ZoneLayout activeZone = zoneModule.prepareListHeightAnimation();

			final Intent actionIntent = new Intent();
			actionIntent.setAction("com.solrovia.playfi.speaker.action.primary_device_source_switch");
			actionIntent.putExtra("com.solrovia.playfi.speaker.extra.primary_device_source_switch", activeZone);
			broadcastManager.sendBroadcast(actionIntent);
		}
	}

	@Override
	public void showLabel(String moduleName) {
		AbsModule absModule = modules.get(moduleName);

		if (absModule instanceof ZoneModule) {
			ZoneModule zoneModule = ((ZoneModule) absModule);
			SpeakerEnums.ZoneLayout activeZone = zoneModule.prepareListHeightAnimation();

			final Intent actionIntent = new Intent();
			actionIntent.setAction("com.solrovia.playfi.speaker.action.communication_lost");
			actionIntent.putExtra("com.solrovia.playfi.speaker.extra.communication_lost", activeZone);
			broadcastManager.sendBroadcast(actionIntent);
		} else if (absModule instanceof SessionModule) {
			final Intent actionIntent = new Intent();
			actionIntent.setAction("com.solrovia.playfi.speaker.action.communication_lost");
			actionIntent.putExtra("com.solrovia.playfi.speaker.extra.communication_lost", SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE);
			broadcastManager.sendBroadcast(actionIntent);
		}
	}

	@Override
	public boolean isCriticalListeningActive() {

		boolean criticalListeningVisible = false;
		for (AbsModule absModule : modules.values()) {
			if (absModule instanceof ZoneModule) {
				if (((ZoneModule) absModule).getZoneType() == ZoneModule.ZoneType.CRITICAL_LISTENING_ZONE) {
					criticalListeningVisible = true;
					break;
				}
			}
		}

		if (criticalListeningVisible) {
			showCriticalListeningDialog();
		}

		return criticalListeningVisible;
	}

	@Override
	public ScrollView getScrollView() {
		return scrollView;
	}

	@Override
	public void showDialog(String oldModuleName, String newModuleName) {
		AbsModule absModule = modules.remove(oldModuleName);

		if (absModule != null) {
			AppLog.warn(LOG_TAG, "Replacing Old Module [" + oldModuleName + "] with New Module [" + newModuleName + "]");
			modules.put(newModuleName, absModule);
			moduleStore.renameModule(oldModuleName, newModuleName);
		}
	}

	@Override
	public void showCaption(String moduleName) {
		if (!ignoredSessionIds.contains(moduleName)) {
			ignoredSessionIds.add(moduleName);
		}
	}

	@Override
	public void showNote(String moduleName) {
		if (ignoredSessionIds.remove(moduleName)) {
			pendingSessionIds.add(moduleName);
		}
	}

	@Override
	public void showHint(String moduleName) {
		showSessionClosedDialog();
	}

	@Override
	public void setOnClickListener(SpeakerEnums.ZoneLayout zoneLayout) {
		lastKnownZone = appState.getActiveZone();
		appState.setActiveZone(zoneLayout);
	}

	@Override
	public void setOnScrollListener(SpeakerEnums.ZoneLayout zoneLayout) {
		if (appState.getActiveZone() == zoneLayout) {
			appState.setActiveZone(lastKnownZone);
		}
	}

	/**
	 * Session id to the last session object seen, for sessions that have or had a module;
	 * reassigned in onCreateView and onResume.
	 */
	private TreeMap<String, MultiRoomSession> knownSessions = new TreeMap<>();

	/**
	 * Inserted at the slot index so cards follow slot order.
	 */
	private ZoneModule createZoneModule(Activity activity, SpeakerEnums.ZoneLayout zoneLayout, boolean showModule) {
		ZoneModule zoneModule = new ZoneModule(activity, moduleHolder, zoneLayout, this);
		addModuleAt(zoneModule, showModule, appState.getZoneIndex(zoneLayout));
		return zoneModule;
	}

	private void addModule(final AbsModule absModule, boolean showModule) {
		addModuleAt(absModule, showModule, -1);
	}

	/**
	 * Registers the name if new, builds the card and puts the module in the map, replacing any
	 * entry with the same name. An index of -1 or past the end appends; for example, with one card
	 * present, slot 2 is appended. Zone modules resume only when shown and all others always
	 * resume. Shown modules also reset the others and are scrolled to after 400 ms.
	 */
	private void addModuleAt(final AbsModule absModule, boolean showModule, int index) {
		if (!moduleStore.hasModule(absModule.getModuleName())) {
			moduleStore.addModule(absModule.getModuleName());
		}

		final ViewGroup cardView = absModule.createModule();

		modules.put(absModule.getModuleName(), absModule);

		if (index == -1 || index >= moduleHolder.getChildCount()) {
			moduleHolder.addView(cardView);
		} else {
			moduleHolder.addView(cardView, index);
		}

		if (absModule instanceof ZoneModule) {
			if (showModule) {
				absModule.onResume();
			}
		} else {
			absModule.onResume();
		}

		if (showModule) {
			pauseOtherModules(absModule);
		}

		if (showModule) {
			scrollView.postDelayed(new Runnable() {
				public void run() {
					scrollView.smoothScrollTo(0, cardView.getTop());
				}
			}, 400);
		}
	}

	/**
	 * Pauses the module, passes true to onModuleVisibility, removes its card and drops it from the
	 * map and the registry. Returns the removed module, or null after a warning.
	 */
	private AbsModule removeModule(String moduleName) {
		AbsModule absModule = modules.get(moduleName);
		if (absModule != null) {
			absModule.onPause();

			absModule.onModuleVisibility(true);

			moduleHolder.removeView(absModule.getCardView());

			modules.remove(moduleName);

			moduleStore.removeModule(moduleName);
		} else {
			AppLog.warn(LOG_TAG, "removeModule - module was null for ID: " + moduleName);
		}

		return absModule;
	}

	@Override
	public void onSessionsAdded(List<MultiRoomSession> sessionsAdded) {
		List<MultiRoomSession> existingSessionList = new ArrayList<>();
		for (MultiRoomSession controllerSession : sessionsAdded) {
			String sessionId = controllerSession.getSessionId();

			if (!ignoredSessionIds.contains(sessionId)) {

				if (!modules.containsKey(sessionId)) {
					final Activity activity = getActivity();
					if (activity != null) {
						createSessionModule(controllerSession, activity);
					}
				} else {
					if (!knownSessions.containsKey(sessionId)) {
						knownSessions.put(sessionId, controllerSession);
					}

					existingSessionList.add(controllerSession);
				}
			}
		}

		onSessionsUpdated(existingSessionList);
	}

	@Override
	public void onSessionsUpdated(List<MultiRoomSession> sessionsUpdated) {
		List<MultiRoomSession> addSessions = new ArrayList<>();
		for (MultiRoomSession controllerSession : sessionsUpdated) {

			String sessionId = controllerSession.getSessionId();
			if (ignoredSessionIds.contains(sessionId)) {
				MultiRoomSession existingInfo = knownSessions.get(sessionId);

				if (existingInfo != null && !existingInfo.equals(controllerSession)) {
					SessionModule sessionModule = (SessionModule) modules.get(sessionId);

					if (sessionModule != null && !sessionModule.isEditing()) {
						endSessionModule(existingInfo);
					}
				}
			} else if (knownSessions.get(sessionId) == null || modules.get(sessionId) == null) {
				addSessions.add(controllerSession);
			} else {
				updateSessionModule(controllerSession);
			}
		}

		if (addSessions.size() > 0) {
			onSessionsAdded(addSessions);
		}
	}

	@Override
	public void onSessionsRemoved(List<MultiRoomSession> sessionsRemoved) {

		for (MultiRoomSession controllerSession : sessionsRemoved) {
			String sessionId = controllerSession.getSessionId();

			if (knownSessions.get(sessionId) != null) {

				if (!ignoredSessionIds.contains(sessionId)) {

					boolean sessionExists = true;

					switch (controllerSession.getSessionType()) {
						case PLAYFI_REDISTRIBUTION_SESSION:
						case PLAYFI_TV_MULTIROOM_SESSION: {
							SessionModule sessionModule = (SessionModule) modules.get(sessionId);
							if (sessionModule != null) {

								// Don't let session known as editing to be removed
								if (!sessionModule.isEditing()) {
									sessionExists = false;
								}
								AppLog.debug(LOG_TAG, "Ignore Session Destroy [" + controllerSession + "] as it is being edited");
							}
						}
						break;
						default:
							sessionExists = false;
					}

					if (!sessionExists) {
						endSessionModule(controllerSession);
					}
				}
			}
		}
	}

	/**
	 * Expects a SessionModule for the id; cleans it up, removes it and its known entry, and
	 * forgets its stashed color and state.
	 */
	private void endSessionModule(MultiRoomSession existingInfo) {
		((SessionModule) modules.get(existingInfo.getSessionId())).cleanUp();
		removeSessionModule(existingInfo);
		savedSessionInfo.remove(existingInfo.getSessionId());
	}

	@Override
	public void onPendingSessionsUpdated(List<MultiRoomSession> sessionsUpdated) {

		if (!pendingSessionIds.isEmpty()) {
			for (MultiRoomSession controllerSession : sessionsUpdated) {
				String sessionId = controllerSession.getSessionId();

				if (!ignoredSessionIds.contains(sessionId)) {

					if (pendingSessionIds.contains(sessionId)
							&& modules.get(sessionId) != null) {
						pendingSessionIds.remove(sessionId);

						updateSessionModule(controllerSession);

						if (pendingSessionIds.isEmpty()) {
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Session id to the color and state stashed when a view was rebuilt or restored;
	 * createSessionModule reads it and endSessionModule deletes it.
	 */
	private final TreeMap<String, ModuleInfo> savedSessionInfo = new TreeMap<>();

	/**
	 * Stashed info wins; otherwise a new color is taken, except for PLAYFI_SPOTIFY_SESSION
	 * sessions, which get none. The stashed entry is read but kept.
	 */
	private SessionModule createSessionModule(MultiRoomSession session, Activity activity) {
		Bundle savedState = null;
		Integer color = null;

		ModuleInfo savedSessionInfo = this.savedSessionInfo.get(session.getSessionId());
		if (savedSessionInfo != null) {
			color = savedSessionInfo.color;
			savedState = savedSessionInfo.state;
		} else if (session.getSessionType() != SessionType.PLAYFI_SPOTIFY_SESSION) {
			color = SessionModule.nextColor(getActivity());
		}

		return addSessionModule(session, color, activity, savedState);
	}

	/**
	 * Added without showing, so there is no scroll or reset of other modules, but as a non-zone
	 * module it is still resumed; the session is recorded as known.
	 */
	private SessionModule addSessionModule(MultiRoomSession session, Integer savedColor, Activity activity, Bundle bundle) {
		SessionModule sessionModule = new SessionModule(activity, moduleHolder, this, session, savedColor, bundle);
		addModule(sessionModule, false);
		knownSessions.put(session.getSessionId(), session);

		AppLog.debug(LOG_TAG, "Session Module added for [" + sessionModule.getModuleName() + "], info [" + session + "]");

		return sessionModule;
	}

	/**
	 * Added as shown, so it resumes, resets the other modules and is scrolled to; it is not
	 * entered in knownSessions.
	 */
	private SessionModule addRedistributionModule(String moduleName,
												 SessionModule.SessionState sessionState,
												 Bundle savedState,
												 Integer savedColor,
												 Activity activity) {
		SessionModule sessionModule = new SessionModule(activity, moduleHolder, this, moduleName, sessionState, savedState, savedColor);
		addModule(sessionModule, true);

		AppLog.debug(LOG_TAG, "Session Module added for redistribution zone [" + sessionModule.getModuleName() + "]");

		return sessionModule;
	}

	/**
	 * Static and never reset, so temporary names stay distinct across fragment instances in the
	 * process, for example REDIST_TEMP_ID_0 and then TV_MULTIROOM_TEMP_ID_1.
	 */
	private static int tempIdCounter = 0;

	private SessionModule addRedistributionModuleNoBundle(String moduleName,
											   SessionModule.SessionState sessionState,
											   Integer savedColor,
											   Activity activity) {

		return addRedistributionModule(moduleName, sessionState, null, savedColor, activity);
	}


	private SessionModule addPrimarySessionModule(String moduleName,
												  Activity activity) {

		return addRedistributionModuleNoBundle(moduleName, SessionModule.SessionState.PRIMARY_SPEAKER_SELECTION_STATE, null, activity);
	}

	private SessionModule addSourceSessionModule(String moduleName,
												 Activity activity) {

		return addRedistributionModuleNoBundle(moduleName, SessionModule.SessionState.SOURCE_SPEAKER_SELECTION_STATE, null, activity);
	}

	private SessionModule addRedistTempModule(Activity activity) {
		return addPrimarySessionModule("REDIST_TEMP_ID_"+(tempIdCounter++), activity);
	}

	private SessionModule addTvMultiroomModule(Activity activity) {
		return addSourceSessionModule("TV_MULTIROOM_TEMP_ID_"+(tempIdCounter++), activity);
	}

	/**
	 * True when any module name starts with the REDIST_TEMP_ID_ prefix used by
	 * addRedistTempModule.
	 */
	private boolean hasRedistTempModule() {

		boolean rc = false;
		Set<String> mapKeys = modules.keySet();
		for(String key : mapKeys) {
			if(key.startsWith("REDIST_TEMP_ID_"))
				return true;
		}

		return rc;
	}

	/**
	 * Removes the card and forgets the session; stashed info in savedSessionInfo is left.
	 */
	private void removeSessionModule(MultiRoomSession session) {

		AppLog.debug(LOG_TAG, "Session Module removed for [" + session.getSessionId() + "], info [" + session + "]");

		removeModule(session.getSessionId());
		knownSessions.remove(session.getSessionId());
	}

	/**
	 * Expects a module under the session id and forwards the new session data to it.
	 */
	private void updateSessionModule(MultiRoomSession session) {
		SessionModule sessionModule = (SessionModule) modules.get(session.getSessionId());
		AppLog.debug(LOG_TAG, "Session Module updated for [" + session.getSessionId() + "], info [" + session + "]");

		sessionModule.updateSession(session);
	}

	/**
	 * ArrayLists so they can be stored directly with putStringArrayList.
	 */
	private ArrayList<String> ignoredSessionIds = new ArrayList<>();
	private ArrayList<String> pendingSessionIds = new ArrayList<>();

	/**
	 * Parcelable record of a session module's name, color and state bundle, written and read in
	 * that order; the color is written as a primitive int.
	 */
	private static class ModuleInfo implements Parcelable {

		final String name;
		final Integer color;
		final Bundle state;

		ModuleInfo(String name, Integer color, Bundle state) {
			this.name = name;
			this.color = color;
			this.state = state;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(name);
			dest.writeInt(color);
			dest.writeBundle(state);
		}

		public static final Creator<ModuleInfo> CREATOR = new Creator<ModuleInfo>() {

			@Override
			public ModuleInfo createFromParcel(Parcel source) {
				return readFromParcel(source);
			}

			public ModuleInfo readFromParcel(Parcel source) {
				String name = source.readString();
				Integer color = source.readInt();
				Bundle bundle = source.readBundle();
				return new ModuleInfo(name, color, bundle);
			}

			@Override
			public ModuleInfo[] newArray(int size) {
				return new ModuleInfo[size];
			}
		};
	}

	/**
	 * Adds the session state after the base fields. Because a parcelable list stores each
	 * element's class, this type comes back as RedistModuleInfo, which is what lets onCreateView
	 * split the list with instanceof.
	 */
	private static class RedistModuleInfo extends ModuleInfo implements Parcelable {

		final SessionModule.SessionState sessionState;

		RedistModuleInfo(String name, Integer color, SessionModule.SessionState sessionState, Bundle state) {
			super(name, color, state);
			this.sessionState = sessionState;
		}


		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeSerializable(sessionState);
		}

		public static final Creator<RedistModuleInfo> CREATOR = new Creator<RedistModuleInfo>() {

			@Override
			public RedistModuleInfo createFromParcel(Parcel source) {
				return readFromParcel(source);
			}

			public RedistModuleInfo readFromParcel(Parcel source) {
				String name = source.readString();
				Integer color = source.readInt();
				Bundle bundle = source.readBundle();
				SessionModule.SessionState sessionState = (SessionModule.SessionState) source.readSerializable();
				return new RedistModuleInfo(name, color, sessionState, bundle);
			}

			@Override
			public RedistModuleInfo[] newArray(int size) {
				return new RedistModuleInfo[size];
			}
		};
	}

	/**
	 * Dialog fields used by the line-in and session flows, handled like those declared above.
	 */
	private AlertDialog inputStreamingDialog;
	private AlertDialog redistWindowDialog;
	private AlertDialog moreSpeakersDialog;
	private AlertDialog editSessionsDialog;
	private AlertDialog sessionClosedDialog;

	/**
	 * Same pattern; shown when no LINE_IN device is found. A null OK listener still closes the
	 * dialog.
	 */
	private void showInputStreamingDialog() {

		if (inputStreamingDialog != null) {
			inputStreamingDialog.dismiss();
			inputStreamingDialog = null;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.Input_Streaming_Unavailable);
		alertDialogBuilder.setMessage(R.string.Speakers_On_This_Network_Not_Enabled_Input_Streaming);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0) {
					return true;
				} else {
					return false;
				}

			}
		});
		alertDialogBuilder.setPositiveButton(android.R.string.ok, null);

		inputStreamingDialog = alertDialogBuilder.create();
		inputStreamingDialog.show();
	}

	/**
	 * Same pattern; shown when playback is running or a temporary redistribution card is already
	 * open.
	 */
	private void showRedistWindowDialog() {

		if (redistWindowDialog != null) {
			redistWindowDialog.dismiss();
			redistWindowDialog = null;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.Open_Module_Warning_Dialog_Title);
		alertDialogBuilder.setMessage(R.string.Please_Finish_Already_Open_Stream_Audio_Input_Window);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0) {
					return true;
				} else {
					return false;
				}

			}
		});
		alertDialogBuilder.setPositiveButton(android.R.string.ok, null);

		redistWindowDialog = alertDialogBuilder.create();
		redistWindowDialog.show();
	}

	/**
	 * Same pattern; shown when every line-in device is already redistributing.
	 */
	private void showEditSessionsDialog() {

		if (editSessionsDialog != null) {
			editSessionsDialog.dismiss();
			editSessionsDialog = null;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.Edit_Existing_Session);
		alertDialogBuilder.setMessage(R.string.All_Line_In_Enabled_Devices_Are_Actively_Streaming);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0) {
					return true;
				} else {
					return false;
				}

			}
		});
		alertDialogBuilder.setPositiveButton(android.R.string.ok, null);

		editSessionsDialog = alertDialogBuilder.create();
		editSessionsDialog.show();
	}

	/**
	 * Same pattern; shown when line-in streaming has fewer than two devices.
	 */
	private void showMoreSpeakersDialog() {

		if (moreSpeakersDialog != null) {
			moreSpeakersDialog.dismiss();
			moreSpeakersDialog = null;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.More_Speakers_Required);
		alertDialogBuilder.setMessage(R.string.More_Than_One_Speaker_Needed_Line_In);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0) {
					return true;
				} else {
					return false;
				}

			}
		});
		alertDialogBuilder.setPositiveButton(android.R.string.ok, null);

		moreSpeakersDialog = alertDialogBuilder.create();
		moreSpeakersDialog.show();
	}

	/**
	 * Same pattern; shown through showHint.
	 */
	private void showSessionClosedDialog() {

		if (sessionClosedDialog != null) {
			sessionClosedDialog.dismiss();
			sessionClosedDialog = null;
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setTitle(R.string.Session_Closed);
		alertDialogBuilder.setMessage(R.string.Session_Has_Been_Closed_By_Another_User);
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_SEARCH
						&& event.getRepeatCount() == 0) {
					return true;
				} else {
					return false;
				}

			}
		});
		alertDialogBuilder.setPositiveButton(android.R.string.ok, null);

		sessionClosedDialog = alertDialogBuilder.create();
		sessionClosedDialog.show();
	}

	/**
	 * Asks, by local broadcast, for the Spotify screen with the groups flag set to false.
	 */
	private void launchSpotify() {

		final Intent launchIntent = new Intent();
		launchIntent.setAction("com.solrovia.playfi.speaker.spotify_activity");

		launchIntent.putExtra("com.solrovia.playfi.spotify.extra.launch_spotify_groups_boolean", false);

		broadcastManager.sendBroadcast(launchIntent);
	}

}

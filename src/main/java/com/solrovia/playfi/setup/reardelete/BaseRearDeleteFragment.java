/*
 * Drives removal of a rear-channel speaker setup, showing progress and then a timeout or success
 * screen. onCreate starts PairingCounterTask, which adds the setup and polls for up to 25 seconds
 * for a paired rear zone. It also arms stateRunnable to switch to troubleshooting after 150
 * seconds. Controller events then take over: pairing starts the delete, and success, failure, loss
 * or restored devices end it through onDeleteResult or onDeleteFailed, which release the zone and
 * stop the timers. State is drawn only while resumed; otherwise work waits in pendingActions or is
 * redrawn in onResume.
 */
package com.solrovia.playfi.setup.reardelete;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.rearchannel.SpeakerHelper;
import com.solrovia.playfi.rearchannel.SpeakerType;
import com.solrovia.playfi.sdk.controller.ChannelSetting;
import com.solrovia.playfi.sdk.controller.ControllerEvent;
import com.solrovia.playfi.sdk.controller.ControllerListener2;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.RearInfo;
import com.solrovia.playfi.sdk.controller.SourceType;
import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.solrovia.playfi.sdk.update.UpdateManager;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.Readiness;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseRearDeleteFragment extends Fragment implements ControllerListener2, Readiness {

    /**
     * Shared controller singleton; this fragment registers as its listener in onCreate and
     * unregisters in onDestroy or when cancelDelete(false) tears the delete down.
     */
    private PlayFiController zoneController;
    /**
     * Themed wrapper built in onCreateView and used for toasts and drawables, so it stays null
     * until the view is first created.
     */
    private Context context;
    /**
     * Filled by calling the abstract getLogTag during this class's field initialisation, before
     * subclass constructors run, so overrides must return a value without touching their own
     * fields.
     */
    private final String logTag = getLogTag();
    /**
     * Obtained in onAttach; popToTag needs it, so navigation works only once the fragment has been
     * attached.
     */
    private LocalBroadcastManager broadcastManager;
    private ActionBar actionBar;

    private ImageView setupImage;
    private TextView setupText;
    private View doneCheckMark;
    private Button doneButton;
    private View checkContainer;

    /**
     * The one running pairing poll, or null; startPairing and cancelPairing keep at most one
     * alive.
     */
    private PairingCounterTask pairingTask;

    /**
     * Speaker types from the subclass, read once in onCreate; they key speakerDrawables and size
     * the image layers.
     */
    private List<SpeakerType> speakers;

    /**
     * PROGRESS is the starting state; the timer can only move it to TROUBLESHOOT, while
     * onDeleteResult sets COMPLETE or TROUBLESHOOT directly.
     */
    private enum DeleteState {
        DELETE_PROGRESS_STATE,
        DELETE_TROUBLESHOOT_STATE,
        DELETE_COMPLETE_STATE
    }

    /**
     * Read by the Done button handler and redrawn in onResume; changed by the timer,
     * onDeleteResult and startProgress.
     */
    private DeleteState state = DeleteState.DELETE_PROGRESS_STATE;

    // Seconds a state lasts before it times out into its next state
    private static final Map<DeleteState, Integer> stateDelays;
    /**
     * Only PROGRESS has a successor, so the timer fires at most once per startProgress and the -1
     * delays of the other states are never read.
     */
    private static final Map<DeleteState, DeleteState> nextStates;
    /**
     * One pulse transition per speaker type, rebuilt each time the progress state is shown and
     * driven by animationRunnable.
     */
    private Map<SpeakerType, Drawable> speakerDrawables = new HashMap<>();

    static {
        stateDelays = new HashMap<>();
        stateDelays.put(DeleteState.DELETE_PROGRESS_STATE, 150);
        stateDelays.put(DeleteState.DELETE_TROUBLESHOOT_STATE, -1);
        stateDelays.put(DeleteState.DELETE_COMPLETE_STATE, -1);

        nextStates = new HashMap<>();
        nextStates.put(DeleteState.DELETE_PROGRESS_STATE, DeleteState.DELETE_TROUBLESHOOT_STATE);
    }

    /**
     * Bound to the main looper, so stateRunnable runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * UI work that arrived while the fragment was not resumed; onResume runs it and clears the
     * list.
     */
    private List<Runnable> pendingActions = new ArrayList<>();

    /**
     * Timer step: enters the successor of the current state, shows it if resumed, and reschedules
     * only when that successor has a successor of its own. Example: 150 seconds after
     * startProgress, next is TROUBLESHOOT, onStateEntered tears the delete down, and since
     * nextStates has no entry for TROUBLESHOOT nothing is reposted.
     */
    private final Runnable stateRunnable = new Runnable() {
        @Override
        public void run() {
            DeleteState next = nextStates.get(state);
            AppLog.log(logTag, "State Transition [" + state + "] Next State [" + next + "]");
            // onStateEntered returns false in every case, so the state is always shown when the
            // fragment is resumed.
            boolean handled = onStateEntered(next);

            if (isResumed() && !handled) {
                showState(next);
            }

            // Stored even when not resumed, so onResume draws the new state later.
            state = next;

            DeleteState nextNext = nextStates.get(next);

            if (nextNext != null) {
                // Seconds to milliseconds, e.g. 150 becomes 150000.
                int timeout = stateDelays.get(next);
                long delay = timeout * 1000;
                handler.postDelayed(this, delay);
            }
        }
    };


    /**
     * Pulses every speaker overlay once a second, alternating forward and reverse 1000 ms
     * transitions, with a Boolean tag on setupImage as the direction flag. It reposts itself until
     * onPause or cancelDelete removes it.
     */
    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            // The tag must already hold a Boolean; showState and onPause set it to false before
            // the loop can start.
            boolean reverse = (Boolean) setupImage.getTag();

            if (reverse) {
                for (SpeakerType type : speakers) {
                    Drawable drawable = speakerDrawables.get(type);

                    if (drawable instanceof TransitionDrawable) {
                        ((TransitionDrawable) drawable).reverseTransition(1000);
                    }
                }
            } else {
                for (SpeakerType type : speakers) {
                    Drawable drawable = speakerDrawables.get(type);

                    if (drawable instanceof TransitionDrawable) {
                        ((TransitionDrawable) drawable).startTransition(1000);
                    }
                }
            }

            // Flipping the direction makes the next run undo this transition, so each overlay
            // fades in and then out.
            setupImage.setTag(!reverse);
            setupImage.postDelayed(this, 1000);
        }
    };

    /**
     * Return -1 for a type with no image; showState then throws IllegalStateException.
     */
    protected abstract int getSpeakerResource(SpeakerType type);
    protected abstract RearInfo getSetup();
    /**
     * Called from onCreate with the saved-state bundle, before getSpeakers and startProgress.
     */
    protected abstract void readArguments(Bundle args);
    /**
     * Called during field initialisation of this base class; see logTag.
     */
    protected abstract String getLogTag();
    protected abstract int getProgressMessage();
    protected abstract int getTimeoutMessage();
    protected abstract int getSuccessMessage();
    protected abstract int getAnimationResource();
    /**
     * Read once in onCreate; layer order comes from speakerDrawables' iteration order, not from
     * this list.
     */
    protected abstract List<SpeakerType> getSpeakers();
    /**
     * When true and no update is available, Done returns to ModuleFragment; otherwise it returns
     * to the surround list.
     */
    protected abstract boolean isUpdateEntry();

    /**
     * Being final, the startup order is fixed: arguments, listener registration, speaker list,
     * then the pairing task and timer. setRetainInstance keeps this instance, its task and its
     * timer across activity recreation, so this runs once per delete.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        AppLog.log(logTag, "onCreate [" + this + "]");
        super.onCreate(savedInstanceState);

        readArguments(savedInstanceState);

        setRetainInstance(true);

        zoneController = PlayFiController.getInstance();
        zoneController.addVolumeListener(this);

        speakers = getSpeakers();

        startProgress();
    }


    @Override
    public void onAttach(Context context) {
        AppLog.log(logTag, "onAttach [" + this + "]");
        broadcastManager = LocalBroadcastManager.getInstance(context);
        super.onAttach(context);
    }


    /**
     * Queued actions run first, so a deferred failure toast and pop happen before the current
     * state is redrawn.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppLog.log(logTag, "onResume [" + this + "]");

        for (Runnable runnable : pendingActions) {
            runnable.run();
        }

        pendingActions.clear();

        // For PROGRESS this rebuilds the speaker drawables and restarts the pulse, which onPause
        // stopped.
        showState(state);
    }

    /**
     * Stops the pulse and rewinds every transition, so the next showState restarts from the first
     * frame with the tag at false.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppLog.log(logTag, "onPause [" + this + "]");

        setupImage.removeCallbacks(animationRunnable);
        setupImage.setTag(false);

        for (SpeakerType type : speakers) {
            Drawable drawable = speakerDrawables.get(type);

            if (drawable instanceof TransitionDrawable) {
                ((TransitionDrawable) drawable).resetTransition();
            }
        }
    }

    /**
     * Treats the back action as ready to leave; passing true only stops the timer and pulse,
     * leaving the zone, listener and pairing task as they are.
     */
    @Override
    public final boolean isReady() {
        AppLog.log(logTag, "onBackPressed [" + this + "]");
        cancelDelete(true);
        return true;
    }


    /**
     * The pairing poll ends with the view, and cancelPairing also stores its count through
     * SpeakerHelper.setDeviceIndex.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AppLog.log(logTag, "onDestroyView [" + this + "]");
        cancelPairing();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.log(logTag, "onDestroy [" + this + "]");

        zoneController.removeVolumeListener(this);
    }

    /**
     * Inflates through a ContextThemeWrapper so the layout takes Theme_RearChannel, keeps the
     * views that showState updates, and requires a support ActionBar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.log(logTag, "onCreateView [" + this + "]");

        context =  new ContextThemeWrapper(inflater.getContext(), R.style.Theme_RearChannel);
        LayoutInflater themeInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View root = themeInflater.inflate(R.layout.rearchannel_surround_delete_layout, container, false);

        setupImage = (ImageView) root.findViewById(R.id.setup_image);
        setupText = (TextView) root.findViewById(R.id.setup_text);
        doneButton = (Button) root.findViewById(R.id.done_button);
        checkContainer = root.findViewById(R.id.button_check_container);
        doneCheckMark = root.findViewById(R.id.done_check_mark);

        FragmentActivity activity = getActivity();

        if (activity instanceof AppCompatActivity) {
            actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        }

        // showState sets the title and up indicator on every call, so a host without a support
        // ActionBar is refused here.
        if (actionBar == null) {
            throw new UnsupportedOperationException("Fragment not supported without ActionBar");
        }

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PROGRESS has no case here; showState hides its button container.
                switch (state) {
                    case DELETE_COMPLETE_STATE:
                        AppLog.log(logTag, "Delete Finished");
                        boolean isUpdateEntry = isUpdateEntry();
                        // Outside an update entry the update check is skipped. Example:
                        // isUpdateEntry true with no update available leads to ModuleFragment;
                        // every other combination leads to the surround list.
                        boolean updateAvailable = isUpdateEntry ? UpdateManager.getInstance().isAvailable() : false;

                        if (isUpdateEntry && !updateAvailable) {
                            returnToModules();
                        } else {
                            returnToSurroundList();
                        }

                        break;
                    case DELETE_TROUBLESHOOT_STATE:
                        AppLog.log(logTag, "Delete Failed, Launch Troubleshoot website");
                        Uri uri = Uri.parse("https://www.vendor.example/support/trouble_shooting.html");
                        ApplicationSingleton.openUri(v.getContext(), uri);
                        break;
                }
            }
        });

        return root;
    }


    /**
     * Resets to PROGRESS, starts pairing with the subclass setup, and arms the 150-second timeout
     * (150 × 1000 ms) that moves to TROUBLESHOOT.
     */
    private void startProgress() {
        state = DeleteState.DELETE_PROGRESS_STATE;
        RearInfo setup = getSetup();
        startPairing(setup);

        int timeout = stateDelays.get(DeleteState.DELETE_PROGRESS_STATE);
        long delay = timeout * 1000;
        handler.postDelayed(stateRunnable, delay);
    }


    /**
     * Any running task is cancelled first, so only one poll runs; a new AsyncTask is created
     * because an instance can execute only once.
     */
    private void startPairing(RearInfo setup) {
        cancelPairing();

        pairingTask = new PairingCounterTask(setup);
        pairingTask.execute();
    }


    /**
     * cancel(true) interrupts the sleeping background thread, and the count reached so far goes to
     * SpeakerHelper before the reference is dropped; with no task this does nothing.
     */
    private void cancelPairing() {
        if (pairingTask != null) {
            pairingTask.cancel(true);
            SpeakerHelper.setDeviceIndex(pairingTask.getCounter());
            pairingTask = null;
        }
    }


    /**
     * Adds the setup to the controller on the UI thread, then polls once a second for a paired
     * rear zone. Pairing cancels the task, so AsyncTask skips onPostExecute; only running out of
     * polls reaches onPostExecute, which treats it as a pairing failure.
     */
    private class PairingCounterTask extends DefaultPriorityAsyncTask<Void, Void, Void> {

        /**
         * Number of completed polls, from 0 to 25.
         */
        private int counter = 0;
        private RearInfo setup;

        PairingCounterTask(RearInfo setup) {
            counter = 0;
            this.setup = setup;
        }

        @Override
        protected void onPreExecute() {
            try {
                // A DeviceException is dropped; the poll then times out if pairing never happens.
                zoneController.addDevice(setup, SourceType.REAR_CHANNEL);
            } catch (Device.DeviceException ignored) {}

            setSetupState(SpeakerHelper.SetupState.PAIRING_IN_PROGRESS_STATE);
        }


        @Override
        protected Void doInBackground(Void... params) {
            while (!isCancelled()) {
                // At 25 the loop breaks without cancelling, so onPostExecute runs.
                if (counter < 25) {
                    // An interrupt from cancel(true) cuts the sleep short; the paired check and
                    // increment still run before isCancelled ends the loop.
                    try {
                        AppLog.logDebug(logTag, "PairingCounterTask - Counter [" + counter + "]");
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                    }
                } else {
                    break;
                }

                if (zoneController.isPaired(SpeakerEnums.ZoneLayout.REAR_CHANNEL_ZONE)) {
                    AppLog.log(logTag, "Paired to device [" + setup + "], Cancel PairingCounterTask");
                    cancel(true);
                }

                counter += 1;
            }

            return null;
        }


        int getCounter() {
            return counter;
        }


        /**
         * Runs on the UI thread only after 25 polls without pairing: shows a toast, tears down the
         * zone and listener, and pops back to the surround list.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            AppLog.log(logTag, "Pairing failed [" + this + "]");
            Toast.makeText(context, R.string.Pairing_Failed, Toast.LENGTH_SHORT).show();
            counter = 0;
            // counter was reset just before, so the index that cancelPairing stores here is 0;
            // pairingTask is then null, so the later cancelPairing calls do nothing.
            releaseRearZone();
            cancelDelete(false);
            cancelPairing();
            returnToSurroundList();
        }
    }

    /**
     * With success false this fully tears down: it releases the zone, returns SpeakerHelper to
     * IDLE, stops listening to the controller and clears the speaker controller. In both cases the
     * timer and pulse stop, which needs setupImage, so the view must already exist.
     */
    private void cancelDelete(boolean success) {
        if (!success) {
            releaseRearZone();
            setSetupState(SpeakerHelper.SetupState.IDLE_STATE);
            zoneController.removeVolumeListener(this);
            SpeakerHelper.setSpeakerController(null);
        }

        handler.removeCallbacks(stateRunnable);
        setupImage.removeCallbacks(animationRunnable);
    }


    private void returnToSurroundList() {
        popToTag("SurroundSoundListFragment");
    }


    private void returnToModules() {
        popToTag("ModuleFragment");
    }


    /**
     * Navigation is requested by a local broadcast carrying the target fragment tag, sent through
     * the manager from onAttach.
     */
    private void popToTag(String tag) {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.spotify.pop_to_specified_tag");
        intent.putExtra("com.solrovia.playfi.spotify.pop_tag_arg", tag);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Resets the rear zone and stops pairing; when no paired zone remains, the controller's whole
     * zone is reset as well.
     */
    private void releaseRearZone() {
        zoneController.resetZone(SpeakerEnums.ZoneLayout.REAR_CHANNEL_ZONE);
        cancelPairing();

        if (zoneController.numberOfPairedZones() == 0) {
            zoneController.resetZone();
        }
    }


    /**
     * Teardown happens at once, but while not resumed the toast and pop go into pendingActions and
     * run in the next onResume.
     */
    private void onDeleteFailed() {
        cancelDelete(false);

        if (isResumed()) {
            Toast.makeText(context, "Rear Channel Delete Failed", Toast.LENGTH_SHORT).show();
            returnToSurroundList();
        } else {
            pendingActions.add(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "Rear Channel Delete Failed", Toast.LENGTH_SHORT).show();
                    returnToSurroundList();
                }
            });
        }
    }


    /**
     * Gathers the names of all PLAY_FI devices the controller reports. If every non-master device
     * of the setup is among them, the delete is reported as successful, and the method returns
     * whether that happened.
     */
    private boolean checkRestoredDevices() {

        boolean restoredDevices = false;

        List<String> deviceNames = new ArrayList<>();
        List<Device> devices = zoneController.getDevicesBySource(SourceType.PLAY_FI);

        for (Device device : devices) {
            deviceNames.add(device.getName());
        }

        if (hasAllSetupDevices(deviceNames)) {
            AppLog.log(logTag, "checkForRestoredRearDevices - Rear devices have been restored");
            onDeleteResult(true);
            restoredDevices = true;
        }

        return restoredDevices;
    }


    /**
     * True only when the setup list is non-empty and every entry is found. Example: setup [A, B]
     * against found [B, C, A] gives 2 matches of 2, so true; against [A] it gives 1 of 2, so
     * false; an empty setup list gives 0 matches, so false.
     */
    private boolean hasAllSetupDevices(List<String> deviceNames) {

        boolean hasAllNames = false;
        List<String> setupDeviceNames = getSetupDeviceNames();
        int matches = 0;

        for (String name : setupDeviceNames) {
            if (deviceNames.contains(name)) {
                matches += 1;
            }
        }

        if (matches > 0 && matches == setupDeviceNames.size()) {
            hasAllNames = true;
        }

        return hasAllNames;
    }


    /**
     * Collects getBaseId of each setup channel except MASTER_CHANNEL; hasAllSetupDevices compares
     * these with device names.
     */
    private List<String> getSetupDeviceNames() {

        List<String> deviceNames = new ArrayList<>();
        RearInfo setup = getSetup();

        for (ChannelSetting setting : setup.getDevices()) {
            if (setting.getChannelType() != ChannelSetting.ChannelType.MASTER_CHANNEL) {
                deviceNames.add(setting.getBaseId());
            }
        }

        return deviceNames;
    }


    private void setSetupState(SpeakerHelper.SetupState state) {
        SpeakerHelper.setState(state);
    }


    /**
     * Timer hook: TROUBLESHOOT and COMPLETE tear the delete down before being shown, and returning
     * false lets stateRunnable draw the state itself.
     */
    private boolean onStateEntered(DeleteState state) {
        switch (state) {
            case DELETE_TROUBLESHOOT_STATE:
            case DELETE_COMPLETE_STATE:
                cancelDelete(false);
                break;
        }

        return false;
    }


    /**
     * Sets the final state from the result, tears everything down, and marks SpeakerHelper as
     * delete-complete for both outcomes; if not resumed, onResume draws the saved state later.
     */
    private void onDeleteResult(boolean successful) {

        if (successful) {
            state = DeleteState.DELETE_COMPLETE_STATE;
        } else {
            state = DeleteState.DELETE_TROUBLESHOOT_STATE;
        }

        releaseRearZone();
        cancelDelete(false);
        setSetupState(SpeakerHelper.SetupState.REAR_CHANNEL_DELETE_COMPLETE_STATE);

        if (isResumed()) {
            showState(state);
        }
    }

    /**
     * Maps a state to a message, image, title and button. The two end states tear down and show
     * the static base image; PROGRESS builds a LayerDrawable with the base image at index 0 and
     * one pulse layer per speaker, then starts the pulse after one second.
     */
    private void showState(DeleteState state) {
        int displayMessage;
        int buttonTextRes = -1;
        int actionBarText = -1;
        boolean showDoneImage = false;
        boolean showButtonContainer = false;

        switch (state) {
            case DELETE_COMPLETE_STATE:
                // Tearing down again means that showing an end state from onResume or the timer
                // also stops the timer and the pulse.
                cancelDelete(false);
                displayMessage = getSuccessMessage();
                buttonTextRes = R.string.Done;
                setupImage.setImageResource(getAnimationResource());
                showDoneImage = true;
                showButtonContainer = true;
                actionBarText = R.string.Done;
                break;

            case DELETE_TROUBLESHOOT_STATE:
                cancelDelete(false);
                displayMessage = getTimeoutMessage();
                buttonTextRes = R.string.Troubleshooting;
                setupImage.setImageResource(getAnimationResource());
                showButtonContainer = true;
                actionBarText = R.string.Rears_Not_Found;
                break;

            case DELETE_PROGRESS_STATE:
                displayMessage = getProgressMessage();

                for (SpeakerType type : speakers) {
                    int resourceId = getSpeakerResource(type);

                    // -1 from getSpeakerResource means the subclass has no image for a listed
                    // type.
                    if (resourceId == -1) {
                        throw new IllegalStateException("Speaker Resource Needed for [" + type + "]");
                    } else {
                        TransitionDrawable drawable = SpeakerHelper.createPulseTransition(context, resourceId);
                        speakerDrawables.put(type, drawable);
                    }
                }

                // One slot for the base image plus one per speaker. Example: two speakers give
                // three layers, at indices 0 to 2.
                Drawable[] layers = new Drawable[speakers.size() + 1];
                layers[0] = ContextCompat.getDrawable(context, getAnimationResource());

                int i = 1;

                // Layer order follows the HashMap's iteration order, not the speakers list.
                for (Drawable drawable : speakerDrawables.values()) {
                    layers[i] = drawable;
                    i = i + 1;
                }

                setupImage.setImageDrawable(new LayerDrawable(layers));

                // animationRunnable reads this tag, so it is reset before the first run one second
                // later.
                setupImage.setTag(false);

                setupImage.postDelayed(animationRunnable, 1000);

                actionBarText = R.string.Resetting_Rear_Speakers_Ellipsis;
                break;

            default:
                displayMessage = -1;
        }

        // Every state gets the same tinted back arrow combined with the surround icon.
        Drawable backArrow = ApplicationSingleton.getInstance().combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.modular_icon_surround_sound);
        // mutate keeps the tint from reaching other users of the same drawable resource.
        Drawable wrapped = DrawableCompat.wrap(backArrow.mutate());
        DrawableCompat.setTint(wrapped, getResources().getColor(R.color.modular_menu_icon_color));
        actionBar.setHomeAsUpIndicator(wrapped);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(actionBarText);

        setupText.setText(displayMessage);

        checkContainer.setVisibility(showButtonContainer ? View.VISIBLE : View.GONE);
        doneCheckMark.setVisibility(showDoneImage ? View.VISIBLE : View.GONE);

        // Only the end states set button text; PROGRESS keeps whatever text the button had, with
        // its container hidden.
        if (buttonTextRes != -1) {
            doneButton.setText(buttonTextRes);
        }
    }

    /**
     * Rear-zone events drive the delete: pairing starts it, success or failure ends it, power off
     * or takeover fails it, and unpairing or lost communication checks whether the devices came
     * back. For other zones, discovery or a network change while still in progress and unpaired
     * also checks for restored devices.
     */
    @Override
    public void onControllerEvent(ControllerEvent event, String zoneID, SpeakerEnums.ZoneLayout changed) {
        switch (changed) {
            case REAR_CHANNEL_ZONE:
                switch (event) {
                    case STATE_PAIRED:
                        AppLog.log(logTag, "Pairing successfully, Setup [" + getSetup() + "]");
                        // Pairing has happened, so the poll is stopped before it can time out and
                        // report failure.
                        cancelPairing();
                        setSetupState(SpeakerHelper.SetupState.REAR_CHANNEL_DELETE_IN_PROGRESS_STATE);
                        zoneController.startRearChannelDelete();
                        break;

                    case STATE_UNPAIRED:
                    case COMMUNICATION_LOST:
                        AppLog.log(logTag, "Communication Lost [" + event + "], Setup [" + getSetup() + "] in State [" + state + "]");

                        // The result is ignored; if not all devices are present the state stays as
                        // it is, and the timeout or a later event decides the outcome.
                        checkRestoredDevices();
                        break;

                    case POWER_OFF:
                        AppLog.log(logTag, "Device Connection Lost [" + event + "], Setup [" + getSetup() + "]");
                        onDeleteFailed();
                        break;

                    case TAKEN_OVER:
                        AppLog.log(logTag, "Master Taken Over [" + event + "], Setup [" + getSetup() + "]");
                        onDeleteFailed();
                        break;

                    case TAKEN_OVER_MCU:
                        AppLog.log(logTag, "MCU Take Over [" + event + "], Setup [" + getSetup() + "]");
                        // A source switch is only logged, and the delete continues.
                        AppLog.logUntagged("Source switch during delete");
                        break;

                    case STATE_REAR_CHANNEL_DELETE_SUCCEED:
                        AppLog.log(logTag, "RCN Delete Successful, Setup [" + getSetup() + "]");
                        onDeleteResult(true);
                        break;

                    case STATE_REAR_CHANNEL_DELETE_FAILED:
                        AppLog.log(logTag, "RCN Delete Failed, Setup [" + getSetup() + "]");
                        onDeleteResult(false);
                        break;
                }

                break;

            default:
                switch (event) {
                    case FOUND_DEVICES:
                    case NETWORK_HAS_CHANGED:
                        if (!zoneController.isPaired(SpeakerEnums.ZoneLayout.REAR_CHANNEL_ZONE)
                                && state == DeleteState.DELETE_PROGRESS_STATE) {
                            checkRestoredDevices();
                        }

                        break;
                }
        }
    }
}

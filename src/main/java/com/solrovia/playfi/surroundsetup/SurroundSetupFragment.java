package com.solrovia.playfi.surroundsetup;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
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
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.rearchannel.SpeakerHelper;
import com.solrovia.playfi.rearchannel.SpeakerType;
import com.solrovia.playfi.sdk.controller.ChannelSetting;
import com.solrovia.playfi.sdk.controller.ControllerEvent;
import com.solrovia.playfi.sdk.controller.ControllerListener2;
import com.solrovia.playfi.sdk.controller.DeviceListener;
import com.solrovia.playfi.sdk.controller.MediaItem;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.RearInfo;
import com.solrovia.playfi.sdk.controller.SourceType;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.sdk.player.ErrorListener;
import com.solrovia.playfi.sdk.player.EventListener;
import com.solrovia.playfi.sdk.player.PlaybackConstants;
import com.solrovia.playfi.sdk.player.PlayerManager;
import com.solrovia.playfi.sdk.player.PlayerTypes;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.Readiness;
import com.polk.playfi.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract base class that sets up all rear speakers.
 */
public abstract class SurroundSetupFragment extends Fragment implements ControllerListener2, DeviceListener, ErrorListener, EventListener, Readiness{

    private static final String REAR_CHANNEL_SETUP_PROGRESS_PLAY_ANIMATION_KEY = "RearChannelSetupProgressPlayAnimationKey";
    private static final String REAR_CHANNEL_SETUP_PROGRESS_BAR_KEY = "RearChannelSetupProgressBarKey";
    private static final String REAR_CHANNEL_SETUP_PENDING_DURATION_ANIMATION_KEY = "RearChannelSetupPendingDurationAnimationKey";
    private static final String ACTIVE_DIALOG_KEY = "ActiveDialog";
    private static final String DIALOG_TYPE_KEY = "DialogType";
    /**
     * Full progress animation length in milliseconds. It equals the 60 second duration of the 0-90
     * states, so the bar reaches 900 about when the timer advances.
     */
    private static final long ANIMATION_TIME = 60000L;
    private static final String TROUBLE_SHOOT_URL = "https://support.example/support/trouble_shooting.html";
    private static final String POP_TO_SPECIFIED_TAG_ACTION = "com.solrovia.playfi.spotify.pop_to_specified_tag";
    private static final String POP_TAG_ARG = "com.solrovia.playfi.spotify.pop_tag_arg";
    private static final String SURROUND_SOUND_LIST_TAG = "SurroundSoundListFragment";

    /**
     * Seconds each timed state lasts before advanceStateRunnable moves on. -1 marks a state the
     * timer never leaves. It is never used as a delay because those states have no entry in
     * nextStates.
     */
    private static final Map<SetupState, Integer> stateDurations = new HashMap<>();
    /**
     * Linear chain of timed states; a state missing here is terminal. SETUP_COMPLETE_STATE and
     * SETUP_FAIL_ABORT_RETRY_STATE are entered only from events, never by the timer.
     */
    private static final Map<SetupState, SetupState> nextStates = new HashMap<>();

    static {
        //Durations in seconds before moving to the next state
        stateDurations.put(SetupState.SETUP_INITIAL_0_90_PROGRESS_STATE, 60);
        stateDurations.put(SetupState.SETUP_INITIAL_90_PROGRESS_STATE, 15);
        stateDurations.put(SetupState.SETUP_CONGESTED_STATE, 15);
        stateDurations.put(SetupState.SETUP_RETRY_STATE_0_90_STATE, 60);
        stateDurations.put(SetupState.SETUP_FAIL_REAR_RESET_STATE, 60);
        stateDurations.put(SetupState.SETUP_COMPLETE_STATE, -1); //Final state, do not block
        stateDurations.put(SetupState.SETUP_FAIL_ABORT_RETRY_STATE, -1); //Final state, do not block
        stateDurations.put(SetupState.SETUP_TROUBLESHOOT_STATE, -1); //Final state, do not block

        nextStates.put(SetupState.SETUP_INITIAL_0_90_PROGRESS_STATE, SetupState.SETUP_INITIAL_90_PROGRESS_STATE);
        nextStates.put(SetupState.SETUP_INITIAL_90_PROGRESS_STATE, SetupState.SETUP_CONGESTED_STATE);
        nextStates.put(SetupState.SETUP_CONGESTED_STATE, SetupState.SETUP_RETRY_STATE_0_90_STATE);
        nextStates.put(SetupState.SETUP_RETRY_STATE_0_90_STATE, SetupState.SETUP_FAIL_REAR_RESET_STATE);
        nextStates.put(SetupState.SETUP_FAIL_REAR_RESET_STATE, SetupState.SETUP_TROUBLESHOOT_STATE);
    }

    /**
     * Pulse animation overlaid on the trouble image. Frames 0 to 29 loop, and each name is the
     * prefix plus a two digit number (prefix + "07", prefix + "29"). One frame every 33 ms gives
     * 30 frames in about 990 ms, close to one cycle a second. It reposts itself until its
     * callbacks are removed from setupImage.
     */
    private final Runnable pulseRunnable = new Runnable() {
        private int frame = 0;

        @Override
        public void run() {
            if(frame == 30){
                frame = 0;
            }
            String path = getResourcePrefix();
            if(frame < 10){
                path += "0";
            }
            path += frame;
            int res = themedContext.getResources().getIdentifier(path, "drawable", themedContext.getPackageName());
            // getIdentifier returns 0 when no resource matches, so a gap in the frame sequence
            // fails loudly instead of drawing nothing.
            if(res == 0){
                throw new IllegalStateException("Resource [" + path + "] not found");
            }
            // mutate keeps the tint on this drawable instead of the state shared with other
            // drawables of the same resource.
            Drawable pulse = DrawableCompat.wrap(loadBitmapDrawable(res).mutate());
            DrawableCompat.setTint(pulse, pulseColor);
            // layers[0] holds the trouble image set in onCreateView; only the overlay slot is
            // replaced per frame.
            layers[1] = pulse;
            setupImage.setImageDrawable(new LayerDrawable(layers));
            frame++;
            setupImage.postDelayed(this, 33L);
        }
    };

    /**
     * Fades every speaker drawable forward or back each second. The tag of setupImage holds the
     * direction as a Boolean and must be set before the first run, which updateUi does for the
     * reset state. A missing tag would fail on unboxing.
     */
    private final Runnable transitionRunnable = new Runnable() {
        @Override
        public void run() {
            final Boolean inProgress = (Boolean) setupImage.getTag();
            if(inProgress){
                for(SpeakerType speaker : speakers){
                    Drawable d = speakerDrawables.get(speaker);
                    if(d instanceof TransitionDrawable){
                        ((TransitionDrawable) d).reverseTransition(1000);
                    }
                }
            }else{
                for(SpeakerType speaker : speakers){
                    Drawable d = speakerDrawables.get(speaker);
                    if(d instanceof TransitionDrawable){
                        ((TransitionDrawable) d).startTransition(1000);
                    }
                }
            }
            // With 1000 ms transitions posted every 1000 ms, each speaker fades in over one second
            // and back over the next, a two second cycle.
            setupImage.setTag(!inProgress);
            setupImage.postDelayed(this, 1000);
        }
    };

    /**
     * Timer-driven step of the state machine. Each run moves to the next state in nextStates and,
     * unless the speakers are found restored there, reschedules itself after that state's duration
     * if that state has a successor. With no rear channel events the chain runs
     * 60 + 15 + 15 + 60 + 60 = 210 seconds from the start to the troubleshoot state.
     */
    private final Runnable advanceStateRunnable = new Runnable() {
        @Override
        public void run() {
            final SetupState nextState = nextStates.get(state);
            AppLog.log(logTag, "State Transition [" + state + "] Next State [" + nextState + "]");
            // enterState returns true when the speakers were found restored and the UI was already
            // redrawn, so the run ends here. While paused nothing is drawn, and
            // onResume redraws from state.
            if(enterState(nextState)){
                return;//handleRcnConnect already set the state and stopped the timer
            }else if(isResumed()){
                updateUi(nextState, -1, false);
            }
            state = nextState;
            // Only states with a successor block. The duration looked up is that of the state just
            // entered, so every key in nextStates needs an entry in stateDurations or the unboxing
            // below fails.
            if(nextStates.get(state) != null){//Check to see if we block in this state
                int time = stateDurations.get(nextState);
                handler.postDelayed(this, 1000 * time);//Convert seconds to milliseconds
            }// else no more blocking
        }
    };

    private final String logTag = getLogTag();
    private List<Runnable> pendingActions = new ArrayList<>();
    private Handler handler = new Handler(Looper.getMainLooper());
    private Map<SpeakerType, Drawable> speakerDrawables = new HashMap<>();
    private SetupState state = SetupState.SETUP_INITIAL_0_90_PROGRESS_STATE;//start with first progress
    private PairingTask pairingTask;
    private boolean pairingInProgress;

    /**
     * Last decoded frame, reused for decoding the next pulse frame
     */
    private SoftReference<Bitmap> cachedBitmap = new SoftReference<>(null);

    /**
     * Controller used to communicate with the rear channels
     */
    private PlayFiController controller;
    /**
     * PlayerManger used for playback as an indication that the speakers are setup
     */
    private PlayerManager audioPlayer;
    /**
     * Context that is used to inflate layout
     */
    private Context themedContext;
    /**
     * ActionBar for building the foreground of the ActionBar
     */
    private ActionBar actionBar;
    /**
     * Dialog reference to be cleaned up if necessary
     */
    private AlertDialog dialog;
    /**
     * Type of Dialog being displayed to the user
     */
    private SpeakerHelper.DialogType dialogType;
    /**
     * List of speakers configured for the current setup flow (used to configure animations)
     */
    private List<SpeakerType> speakers;
    /**
     * ImageView used as a background for the setup fragment
     */
    private ImageView setupImage;
    /**
     * Top text of the setup flow
     */
    private TextView setupText;
    /**
     * Bottom text of the setup flow (will not always be visible)
     */
    private TextView bottomText;
    /**
     * Progress bar showing the setup progress
     */
    private ProgressBar progressBar;
    /**
     * Layout container view for button or progress bar
     */
    private View progressBarContainer;
    /**
     * Button used for prompting the user for the next state
     */
    private Button doneButton;
    /**
     * Checkmark for when setup is complete
     */
    private View doneCheckMark;
    /**
     * Layout container for the checkmark and button
     */
    private View buttonContainer;
    /**
     * Animator for progress bar animation
     */
    private ObjectAnimator progressAnimator;
    /**
     * Time the animation should stop at since the animator doesn't have a pause so we'll start from there when we resume
     */
    private long playAnimationTime;
    /**
     * If we pause early, we'll re-initialize the animation from the current value
     */
    private int savedProgress;
    /**
     * If we pause the animator we'll resume with the original values
     */
    private long pendingDuration;

    /**
     * Used to create an overlay of the pulse over the trouble-shoot image
     */
    private Drawable layers[] = new Drawable[2];
    /**
     * The color that the pulse should take on
     */
    private int pulseColor;
    /**
     * Broadcast manager used to send PopTarget messages
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Whether a source switch happened while setting up
     */
    private boolean sourceSwitched;

    /**
     * Safety check for not warning more than once in a setup cycle
     */
    private boolean warningShown;
    @Override
    public void onAttach(Activity activity) {
        AppLog.log(logTag, "onAttach [" + this + "]");
        // broadcastManager is set on attach, so popToSurroundList works even for callbacks
        // arriving before onCreateView.
        broadcastManager = LocalBroadcastManager.getInstance(activity);
        super.onAttach(activity);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        AppLog.log(logTag, "onCreate [" + this + "]");
        super.onCreate(savedInstanceState);
        readArguments(savedInstanceState);
        // Keeps the fragment, its state machine and its pairing task across configuration changes;
        // only the view is rebuilt.
        setRetainInstance(true);
        audioPlayer = PlayerManager.getInstance();
        controller = PlayFiController.getInstance();
        controller.addVolumeListener((ControllerListener2)this);
        speakers = getSpeakerList();
        startInitialSetup();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        AppLog.log(logTag, "onSaveInstanceState [" + this + "]");
        // -1 means the animator was not running. onCreateView reads these values back only when
        // the instance was actually recreated.
        long currentPlayTime = -1;
        if(progressAnimator != null && progressAnimator.isRunning()){
            currentPlayTime = progressAnimator.getCurrentPlayTime();
        }
        outState.putLong(REAR_CHANNEL_SETUP_PROGRESS_PLAY_ANIMATION_KEY, currentPlayTime);
        outState.putInt(REAR_CHANNEL_SETUP_PROGRESS_BAR_KEY, progressBar.getProgress());
        outState.putLong(REAR_CHANNEL_SETUP_PENDING_DURATION_ANIMATION_KEY, pendingDuration);
        // Dialog visibility and type are saved so onViewStateRestored can rebuild the same dialog.
        if(dialog != null) {
            outState.putBoolean(ACTIVE_DIALOG_KEY, dialog.isShowing());
            outState.putSerializable(DIALOG_TYPE_KEY, dialogType);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        AppLog.log(logTag, "onViewStateRestored [" + this + "]");
        if(savedInstanceState != null){
            if(savedInstanceState.getBoolean(ACTIVE_DIALOG_KEY, false)){
                dialogType = (SpeakerHelper.DialogType)savedInstanceState.getSerializable(DIALOG_TYPE_KEY);
                showDialog(dialogType);
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.log(logTag, "onCreateView [" + this + "]");
        // Defaults for a fresh view: no saved play time, progress from 0 and the full 60000 ms
        // duration.
        playAnimationTime = -1;
        savedProgress = 0;
        pendingDuration = ANIMATION_TIME;
        if(savedInstanceState != null) {//Typically null since we retain instance, but a config change could force us to restore instance
            playAnimationTime = savedInstanceState.getLong(REAR_CHANNEL_SETUP_PROGRESS_PLAY_ANIMATION_KEY);
            savedProgress = savedInstanceState.getInt(REAR_CHANNEL_SETUP_PROGRESS_BAR_KEY);
            pendingDuration = savedInstanceState.getLong(REAR_CHANNEL_SETUP_PENDING_DURATION_ANIMATION_KEY);
        }

        // Views and drawables come from this themed context so Theme_RearChannel attributes such
        // as pulse_color resolve.
        themedContext = new ContextThemeWrapper(inflater.getContext(), R.style.Theme_RearChannel);

        final View root = ((LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.rearchannel_surround_setup_progress_layout, container, false);
        setupImage = (ImageView) root.findViewById(R.id.setup_image);
        setupText = (TextView)root.findViewById(R.id.setup_text);
        bottomText = (TextView)root.findViewById(R.id.setup_bottom_text);
        progressBarContainer = root.findViewById(R.id.progress_bar_container);
        progressBar = (ProgressBar) root.findViewById(R.id.setup_progress_bar);
        doneButton = (Button)root.findViewById(R.id.done_button);
        buttonContainer = root.findViewById(R.id.button_check_container);
        doneCheckMark = root.findViewById(R.id.done_check_mark);

        //Get our themed color
        final TypedValue pulseColorValue = new TypedValue();
        themedContext.getTheme().resolveAttribute(R.attr.pulse_color, pulseColorValue, true);
        pulseColor = getResources().getColor(pulseColorValue.resourceId);

        layers[0] = ContextCompat.getDrawable(themedContext, getTroubleImageRes());

        //Configure ActionBar
        final FragmentActivity activity = getActivity();
        if(activity instanceof AppCompatActivity){
            actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        }
        // updateUi sets the title and the indicator in every state, so the fragment cannot run
        // without a support ActionBar.
        if(actionBar == null){
            throw new UnsupportedOperationException("Fragment not supported without ActionBar");
        }

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is visible only in the three final states.
                switch(state){
                    case SETUP_COMPLETE_STATE://Go back home to the surround sound list
                        AppLog.log(logTag, "Setup Complete, Launch list Fragment");
                        popToSurroundList();
                        break;
                    case SETUP_TROUBLESHOOT_STATE://Go to trouble-shooting site
                        AppLog.log(logTag, "Setup Failed, Launch Troubleshoot website");
                        Uri uri = Uri.parse(TROUBLE_SHOOT_URL);
                        ApplicationSingleton.openUri(v.getContext(), uri);
                        break;
                    case SETUP_FAIL_ABORT_RETRY_STATE://try again
                        AppLog.log(logTag, "Setup Failed & Restored, Try again");
                        // Try again resets progress and restarts the same flow from the first
                        // state, with a new rear pairing of 25 attempts.
                        resetProgress();
                        startInitialSetup();
                        updateUi(state, -1, true);
                        break;
                    default:
                        throw new IllegalStateException("Button shouldn't be seen in state [" + state + "], Button [" +
                                doneButton.getText() + "] Visibility [" + doneButton.getVisibility() + "]");
                }
            }
        });
        return root;
    }

    @Override
    public void onPause(){
        super.onPause();
        AppLog.log(logTag, "onPause [" + this + "]");
        // Only animations posted to the view stop here. The state timer on handler and the pairing
        // task keep running while paused, which is why callers check isResumed and queue work in
        // pendingActions.
        setupImage.removeCallbacks(pulseRunnable);
        setupImage.removeCallbacks(transitionRunnable);
    }

    @Override
    public void onResume(){
        super.onResume();
        AppLog.log(logTag, "onResume [" + this + "]");
        // Work deferred while paused runs before the redraw, so a queued pop or dialog is in place
        // before the UI is rebuilt from state.
        for(Runnable action : pendingActions){
            action.run();
        }
        pendingActions.clear();
        updateUi(state, playAnimationTime, true);
        playAnimationTime = -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isReady() {
        // Returning false keeps the user on this screen. While pairing, the back press is refused;
        // in the retry state a confirmation dialog decides; otherwise the list is popped through
        // the broadcast and true is returned.
        boolean ready = true;
        AppLog.log(logTag, "onBackPressed [" + this + "]");
        if(pairingInProgress){//Not allowed to go back while pairing
            Toast.makeText(themedContext, R.string.Setup_In_Progress, Toast.LENGTH_SHORT).show();
            ready = false;
        }else if(state == SetupState.SETUP_FAIL_ABORT_RETRY_STATE){
            ready = false;
            showDialog(SpeakerHelper.DialogType.LEAVE_SETUP_DIALOG);
        }else{
            popToSurroundList();
        }
        return ready;
    }

    @Override
    public void onDestroyView(){
        AppLog.log(logTag, "onDestroyView [" + this + "]");
        //Stop animations before detaching
        if(progressAnimator != null && progressAnimator.isRunning()){
            progressAnimator.cancel();
            progressAnimator = null;
        }
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy(){
        AppLog.log(logTag, "onDestroy [" + this + "]");
        super.onDestroy();
        handler.removeCallbacks(advanceStateRunnable);
        cancelPairing();
        // Listeners are removed here rather than in onDestroyView, since the retained instance
        // keeps receiving controller and player events while it has no view.
        controller.removeVolumeListener((ControllerListener2)this);
        controller.removeListener((DeviceListener) this);
        audioPlayer.removeListener(this, ZoneLayout.ZONE_3);
        audioPlayer.removeCallback(this, ZoneLayout.ZONE_3);
    }

    @Override
    public void onControllerEvent(ControllerEvent controllerEvent, String message, ZoneLayout layout) {
        // Events are routed by zone. REAR_CHANNEL_ZONE drives pairing to the rear set, ZONE_3
        // carries the completion sound, and other zones matter only for noticing restored
        // speakers.
        switch (layout) {
            case REAR_CHANNEL_ZONE:
                switch (controllerEvent) {
                    case COMMUNICATION_LOST:
                    case STATE_UNPAIRED:
                        onRearChannelStateChanged(controllerEvent);
                        break;
                    case TAKEN_OVER_MCU:
                        AppLog.logUntagged("Source switch during setup");
                        onRearChannelStateChanged(controllerEvent);
                        break;
                    case TAKEN_OVER:
                        AppLog.log(logTag, "Device Taken Over, Caprica Version ["
                                + getSelectedDevice().getFirstFirmwareVersion() + "]");
                        // Setup cannot go on with the master taken over, as with it powered off.
                        handlePowerOff();
                        break;
                    case POWER_OFF:
                        AppLog.log(logTag, "Device Powered Off");
                        Toast.makeText(themedContext, R.string.Speaker_Powered_Off, Toast.LENGTH_SHORT).show();
                        handlePowerOff();
                        break;
                    case STATE_PAIRED:
                        AppLog.log(logTag, "Device Paired");
                        // Pairing was confirmed by the event, so the wait task is no longer
                        // needed.
                        cancelPairing();
                        onControllerReady(controller);
                        break;
                    case STATE_REAR_CHANNEL_CONNECT_SUCCEED:
                    case STATE_REAR_CHANNEL_CONNECT_FAILED:
                    case STATE_REAR_CHANNEL_CONNECT_REAR_RESTORED:
                        AppLog.log(logTag, "RCN Connect Status [" + controllerEvent + "]");
                        handleRcnConnect(controllerEvent);
                        break;
                    default:
                        break;
                }
                break;
            case ZONE_3:
                switch (controllerEvent) {
                    case COMMUNICATION_LOST:
                    case STATE_UNPAIRED:
                    case TAKEN_OVER_MCU:
                    case TAKEN_OVER:
                    case POWER_OFF:
                        // Any loss of ZONE_3 ends setup as complete; the play step only confirms
                        // setup audibly.
                        AppLog.log(logTag, "Zone3 - Connection lost [" + controllerEvent + "]");
                        onSetupComplete();
                        break;
                    case STATE_PAIRED:
                        AppLog.log(logTag, "Zone3 - Pair Successful, Start Audio Playback");
                        startPlayback();
                        break;
                    default:
                        break;
                }
                break;
            default:
                switch(controllerEvent){
                    case NETWORK_HAS_CHANGED:
                    case FOUND_DEVICES:
                        // Restored speakers are looked for only while the rear channel is unpaired
                        // and the flow is waiting in the reset state.
                        if(!controller.isPaired(ZoneLayout.REAR_CHANNEL_ZONE)){
                            switch(state){
                                case SETUP_FAIL_REAR_RESET_STATE:
                                    checkSpeakersRestored();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public void onSetupsAdded(List<RearInfo> zoneDevicesList) {
        //No-op
    }

    @Override
    public void onSetupsUpdated(List<RearInfo> zoneDevicesList) {
        handleZoneDevices(zoneDevicesList);
    }

    @Override
    public void onSetupsRemoved(List<RearInfo> zoneDevicesList) {
        //No-op
    }

    @Override
    public void onSetupsChanged(List<RearInfo> list) {
        //No-op
    }

    /**
     * @return get the log tag for logging purposes
     */
    protected abstract String getLogTag();

    /**
     * Read arguments from saved instance state or arguments param passed into fragment
     * @param savedInstanceState saved instance that may contain arguments as extras
     */
    protected abstract void readArguments(Bundle savedInstanceState);

    /**
     * Retrieve Speaker Resource for the specified SpeakerType
     *
     * @param type of speaker
     * @return the resource id for that type, -1 if there is none
     */
    protected abstract int getSpeakerResId(SpeakerType type);

    /**
     * Configure the specified controller once the master device is paired to the rear channel zone.
     *
     * @param controller object to be configured
     */
    protected abstract void onControllerReady(PlayFiController controller);

    /**
     * @return {@link PlayFiDevice} of the master speaker
     */
    protected abstract Device getSelectedDevice();

    /**
     * @return {@link List<String>} of device names that should be present during rear-channel device verification
     */
    protected abstract List<String> getRequiredDeviceNames();

    /**
     * Abstract method for retrieving the prefix of the pulse frame resources.
     *
     * Frames are looked up sequentially from the prefix, with a zero before any number less than 10,
     * so that the animation is stitched together correctly every pulse animation cycle.
     *
     * @return the prefix of the pulse resource before the numerical extension
     */
    protected abstract String getResourcePrefix();

    /**
     * @return the resource id to be displayed at the finale of the setup flow
     */
    protected abstract int getCompleteImageRes();

    /**
     * @return the resource id to be displayed if setup is failed
     */
    protected abstract int getTroubleImageRes();

    /**
     * @return the resource id to be used as the text displayed to the user.
     */
    protected abstract int getTroubleTextRes();

    /**
     * @return resource id for the text to be displayed in conjunction with a try again button
     */
    protected abstract int getRetryTextRes();

    /**
     * Builds a list of speakers to influence the next setup screens
     * @return assembled list
     */
    protected abstract List<SpeakerType> getSpeakerList();

    /**
     * Request pairing to a device and wait for it on a background task so that it can be canceled if necessary.
     *
     * @param device   to pair with
     * @param source   device is being paired to
     * @param attempts number of times to loop before failing
     */
    private void startPairing(Device device, SourceType source, int attempts) {
        // Only one pairing task exists at a time; starting a new one cancels the old one.
        cancelPairing();//Make sure we aren't currently pairing
        pairingTask = new PairingTask(device, source, attempts);
        pairingTask.execute(new Void[0]);
    }

    /**
     * Cancel asynchronous task if in progress
     */
    private void cancelPairing(){
        if(pairingTask != null){
            pairingTask.cancel(true);
            pairingTask = null;
        }
    }

    /**
     * Task that requests pairing and then waits, one second per attempt, until the pairing succeeds or the
     * attempts run out.
     */
    private class PairingTask extends DefaultPriorityAsyncTask {
        private Device device;
        private int attempts = 0;
        private final int maxAttempts;
        private final SourceType source;

        PairingTask(Device device, SourceType source, int maxAttempts) {
            attempts = 0;
            this.device = device;
            this.source = source;
            this.maxAttempts = maxAttempts;
        }

        /**
         * Run on main thread method, sends the pair request to the device
         */
        @Override
        protected void onPreExecute(){
            // Set on the main thread before the request. It stays true until stopAnimations clears
            // it, and while true it blocks back navigation in isReady.
            pairingInProgress = true;
            AppLog.logInfo(logTag, "Pair request for Source [" + source + "], Device [" + device.getName() + "]");
            try{
                switch(source){
                    case REAR_CHANNEL:
                        controller.addDevice(device, SourceType.REAR_CHANNEL);
                        break;
                    case PLAY_FI:
                        controller.addDevice(device, ZoneLayout.ZONE_3, SourceType.PLAY_FI);
                       break;
                    default:
                        throw new UnsupportedOperationException("Source [" + source + "not supported");
                }
            }catch(Device.DeviceException e){
                //Ignored, the wait loop reports the failure
            }
        }

        /**
         * Background entry point, waits for the pairing
         * @param params unused
         * @return the null value of the wait task
         */
        @Override
        protected Object doInBackground(Object[] params){
            return waitForPairing((Void[])params);
        }
        /**
         * Simple sleep task that will sleep until we exceed our timeout or we get success
         */
        protected Void waitForPairing(Void... params) {
            // Each pass sleeps one second and then polls, so maxAttempts is the timeout in
            // seconds: 25 for the rear channel, 6 for the PLAY_FI step.
            while (!isCancelled() && attempts < maxAttempts) {
                try {
                    AppLog.log(logTag, "PairingCounterTask - Source [" + source + "] Counter [" + attempts + "]");
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    //Already cancelled, just iterate
                }
                boolean connected = false;
                switch(source){
                    case REAR_CHANNEL:
                        connected = controller.isPaired(ZoneLayout.REAR_CHANNEL_ZONE);
                        break;
                    case PLAY_FI:
                        connected = controller.isPaired(ZoneLayout.ZONE_3);
                        break;
                    default:
                        break;
                }

                if (connected) {
                    AppLog.log(logTag, "Paired to device [" + device + "] Source [" + source + "] Cancel PairingCounterTask");
                    // Cancelling marks success; the loop exits at its next check.
                    cancel(true);
                }
                attempts++;
            }
            return null;
        }

        /**
         * This is called when the task is complete and we didn't cancel it, times out
         */
        protected void onPairingFailed(Void arg) {
            AppLog.log(logTag, "Pairing failed [" + PairingTask.this + "]");
            attempts = 0;
            // Clears pairingTask so later cancelPairing calls do not act on this finished task.
            cancelPairing();
            switch(source){
                // Failing to pair the rear channel abandons setup, while a failed play step still
                // ends on the complete screen.
                case REAR_CHANNEL:
                    Toast.makeText(themedContext, R.string.Pairing_Failed, Toast.LENGTH_SHORT).show();
                    unpairZone(ZoneLayout.REAR_CHANNEL_ZONE);
                    popToSurroundList();
                    stopAnimations();
                    break;
                case PLAY_FI:
                    AppLog.log(logTag, "Pair to Play failed, move to final state");
                    onSetupComplete();
                    break;
                default:
                    break;
            }
        }

        @Override
        protected void onPostExecute(Object result){
            onPairingFailed((Void)result);
        }
    }

    /**
     * Setup cannot go on with the master off. The rear channel zone is released, the timer
     * stopped, and the list popped now or on the next onResume.
     */
    private void handlePowerOff() {
        unpairZone(ZoneLayout.REAR_CHANNEL_ZONE);
        stopAnimations();
        if (isResumed()) {
            popToSurroundList();
        } else {
            pendingActions.add(new Runnable() {
                @Override
                public void run() {
                    popToSurroundList();
                }
            });
        }
    }

    /**
     * Update UI and change state based off of the current state and state change event
     */
    private void onRearChannelStateChanged(ControllerEvent newState) {
        AppLog.log(logTag, "State change to [" + newState + "] during [" + state + "] ");
        // If the controller's rear info already shows the full set, that wins and the event is
        // handled as a connect success.
        if(!handleZoneDevices(controller.getRearChannels())){
            boolean rearPending = newState == ControllerEvent.TAKEN_OVER_MCU;
            switch(state){
                case SETUP_TROUBLESHOOT_STATE:
                case SETUP_FAIL_ABORT_RETRY_STATE:
                case SETUP_FAIL_REAR_RESET_STATE:
                    // warningShown limits the source switch warning to a single showing; it is set
                    // when the dialog is built.
                    if(!warningShown && rearPending){
                        if(isResumed()) {
                            showDialog(SpeakerHelper.DialogType.SOURCE_SWITCH_WARNING_DIALOG);
                        }else{
                            pendingActions.add(new Runnable() {
                                @Override
                                public void run() {
                                    showDialog(SpeakerHelper.DialogType.SOURCE_SWITCH_WARNING_DIALOG);
                                }
                            });
                        }
                    }
                    //checkSpeakersRestored is a no-op if the speakers are not found
                    checkSpeakersRestored();
                    break;
                case SETUP_INITIAL_0_90_PROGRESS_STATE:
                case SETUP_INITIAL_90_PROGRESS_STATE:
                case SETUP_CONGESTED_STATE:
                case SETUP_RETRY_STATE_0_90_STATE:
                    if(rearPending){
                        sourceSwitched = true;//Show our dialog in the fail state due to source switch
                    }
                    // In the timed states the fragment starts listening for zone device updates,
                    // so onSetupsUpdated can catch the rear set once it forms.
                    controller.addListener((DeviceListener) this);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Force a check on the restored speakers, typically for coming out of setup.
     * @return true if the speakers are restored as a Rear Channel Set
     */
    private boolean checkSpeakersRestored(){
        boolean restored = false;
        // Speakers count as restored when every required entry is among the ids of the PLAY_FI
        // devices now visible.
        final List<Device> rearDevices = controller.getDevicesBySource(SourceType.PLAY_FI);
        final List<String> deviceIps = new ArrayList<>();
        for(Device device : rearDevices){
            deviceIps.add(device.getId());
        }
        if(containsAllSpeakers(deviceIps)){
            restored = true;
            //Speakers restored, call resume
            handleRcnConnect(ControllerEvent.STATE_REAR_CHANNEL_CONNECT_REAR_RESTORED);
        }
        return restored;
    }

    /**
     * Check the status of the rear channel set provided in the list.
     * @param rearSets to look through for set being configured
     * @return whether or not handling was completed
     */
    private boolean handleZoneDevices(List<RearInfo> rearSets){
        boolean handled = false;
        for(RearInfo set : rearSets){
            // Only the set led by the selected master is checked; the loop stops at it whether or
            // not it is complete.
            if(set.getMasterId().equals(getSelectedDevice().getId())) {
                final List<String> rearDevices = new ArrayList<>();
                for (ChannelSetting device : set.getDevices()) {
                    rearDevices.add(device.getKey());
                }
                if(containsAllSpeakers(rearDevices)) {
                    // The set is complete, so further zone updates are not needed.
                    controller.removeListener((DeviceListener) this);//Unregister listener
                    handled = true;
                    //Handle RCN connection (will trigger pair to Play afterwards)
                    handleRcnConnect(ControllerEvent.STATE_REAR_CHANNEL_CONNECT_SUCCEED);
                }
                break;
            }
        }
        return handled;
    }

    /**
     * Scan through the list of devices to determine if the namesList param contains all of the speakers
     * @param namesList devices found
     * @return true if contains all speakers required, false otherwise
     */
    private boolean containsAllSpeakers(List<String> namesList){
        // Example: required [A, B] with found [B, A, C] gives true, and found [A] gives false.
        // Extra entries are ignored, and an empty required list always gives false.
        boolean containsAll = false;
        final List<String> requiredDevices = getRequiredDeviceNames();
        int containCount = 0;
        for(String device : requiredDevices){
            if(namesList.contains(device)){
                containCount++;
            }
        }
        if(containCount > 0 && containCount == requiredDevices.size()){
            containsAll = true;
        }//else not all the devices found in the set
        return containsAll;
    }

    /**
     * Handle the various rear channel states for RCN connections
     *
     * @param newState the state that the rear channel switched to in response to attempting to pair
     */
    private void handleRcnConnect(ControllerEvent newState) {
        boolean unpair = false;
        switch (newState) {
            case STATE_REAR_CHANNEL_CONNECT_SUCCEED:
                AppLog.log(logTag, "RCN Connect Successful");
                // Success stops the timed chain, then the master is paired to ZONE_3 to play the
                // setup done sound. Unpairing passes false so no device search starts between the
                // two pairings.
                handler.removeCallbacks(advanceStateRunnable);
                AppLog.log(logTag, "Unpair from rear channel zone");//Don't restart the device search
                unpairZone(ZoneLayout.REAR_CHANNEL_ZONE, false);
                AppLog.log(logTag, "Attempt to pair & play setup done");
                startPairing(getSelectedDevice(), SourceType.PLAY_FI, 6);
                break;
            case STATE_REAR_CHANNEL_CONNECT_FAILED:
                AppLog.log(logTag, "RCN Connect Failed in State [" + state + "]");
                // A failure in the retry state skips the rest of its 60 seconds and advances at
                // once to the reset state. In earlier states the timer keeps running.
                if(state == SetupState.SETUP_RETRY_STATE_0_90_STATE){
                    handler.removeCallbacks(advanceStateRunnable);//Stop block to advance through UI faster
                    handler.post(advanceStateRunnable);//Advance to next UI state
                }
                break;
            case STATE_REAR_CHANNEL_CONNECT_REAR_RESTORED:
                AppLog.log(logTag, "RCN Connect Restored in State [" + state + "]");
                handler.removeCallbacks(advanceStateRunnable);
                // Restored speakers end the flow in the retry offer. The timer is stopped first so
                // it does not move the state on.
                state = SetupState.SETUP_FAIL_ABORT_RETRY_STATE;
                if(isResumed()){
                    updateUi(state, -1, false);
                }
                unpair = true;
                break;
            default:
                break;
        }
        if (unpair) {
            unpairZone(ZoneLayout.REAR_CHANNEL_ZONE);
            stopAnimations();
        }
    }

    /**
     * Perform the work needed when entering a new state
     * @param newState state being entered
     * @return true if the speakers were found restored, which already updated the UI
     */
    private boolean enterState(SetupState newState){
        boolean restored = false;
        switch(newState){
            case SETUP_TROUBLESHOOT_STATE:
            case SETUP_FAIL_ABORT_RETRY_STATE:
                unpairZone(ZoneLayout.REAR_CHANNEL_ZONE);
                stopAnimations();
                break;
            case SETUP_RETRY_STATE_0_90_STATE:
                // end jumps the old animator to its final value before it is dropped, so the retry
                // state starts a fresh animation from 0.
                if(progressAnimator != null){
                    progressAnimator.end();
                }
                resetProgress();
                break;
            case SETUP_FAIL_REAR_RESET_STATE:
                // From this state on, zone updates are no longer tracked; restoration is checked
                // through device lists instead.
                controller.removeListener((DeviceListener) this);
                if(!controller.isPaired(ZoneLayout.REAR_CHANNEL_ZONE)){
                    restored = checkSpeakersRestored();
                    // A source switch seen during the timed states is reported here, and the flag
                    // is cleared once handled.
                    if(sourceSwitched && !warningShown){
                        if(isResumed()) {
                            showDialog(SpeakerHelper.DialogType.SOURCE_SWITCH_WARNING_DIALOG);
                        }else{
                            pendingActions.add(new Runnable() {
                                @Override
                                public void run() {
                                    showDialog(SpeakerHelper.DialogType.SOURCE_SWITCH_WARNING_DIALOG);
                                }
                            });
                        }
                        sourceSwitched = false;
                    }
                }
                break;
            default:
                break;
        }
        return restored;
    }

    /**
     * Stops the pulse animation and the state machine
     */
    private void stopAnimations(){
        // Clearing pairingInProgress lets isReady allow back navigation again.
        pairingInProgress = false;
        setupImage.removeCallbacks(pulseRunnable);
        handler.removeCallbacks(advanceStateRunnable);
    }

    /**
     * Decode a frame, reusing the previous bitmap where possible
     * @param prefix resource id of the frame to decode
     * @return {@link BitmapDrawable} from the loaded resource
     */
    private BitmapDrawable loadBitmapDrawable(int prefix) {
        // Decoding into the previous frame's bitmap avoids allocating a new bitmap for every frame
        // at 30 frames a second. inBitmap needs a mutable target, so every decoded frame is made
        // mutable for reuse by the next decode.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inBitmap = cachedBitmap.get();
        options.inMutable = true;
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeResource(getResources(), prefix, options);
        } catch (IllegalArgumentException e) {//rebuild since bitmap reuse isn't working
            options.inBitmap = null;
            options.inMutable = true;
            bitmap = BitmapFactory.decodeResource(getResources(), prefix, options);
        }
        // A SoftReference lets the cached frame be reclaimed under memory pressure. get() then
        // returns null and the next decode allocates a fresh bitmap.
        cachedBitmap = new SoftReference<>(bitmap);
        return new BitmapDrawable(bitmap);
    }

    /**
     * Handle the initial pairing of the configuration, first RCN connect to the master then pairing after
     */
    private void startInitialSetup() {
        // The flow always starts in the first state. The rear pairing waits up to 25 seconds,
        // while the state timer moves on after 60.
        state = SetupState.SETUP_INITIAL_0_90_PROGRESS_STATE;
        startPairing(getSelectedDevice(), SourceType.REAR_CHANNEL, 25);
        int delay = stateDurations.get(SetupState.SETUP_INITIAL_0_90_PROGRESS_STATE);
        handler.postDelayed(advanceStateRunnable, delay * 1000);
    }

    /**
     * Reset our progress
     */
    private void resetProgress() {
        // Dropping the animator makes updateUi create a new one from 0 over the full 60000 ms.
        progressAnimator = null;
        progressBar.setProgress(0);
        savedProgress = 0;
        playAnimationTime = -1;
        pendingDuration = ANIMATION_TIME;
    }

    /**
     * Return to the surround sound list
     */
    private void popToSurroundList(){
        // Navigation goes through a local broadcast; the extra names the tag of the fragment to
        // return to.
        final Intent intent = new Intent();
        intent.setAction(POP_TO_SPECIFIED_TAG_ACTION);
        intent.putExtra(POP_TAG_ARG, SURROUND_SOUND_LIST_TAG);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Disconnect from the Rear channel/paired zone
     */
    private void unpairZone(ZoneLayout layout) {
        unpairZone(layout, true);
    }

    /**
     * Disconnect from the Rear channel/paired zone
     * @param restart to initiate a device search
     */
    private void unpairZone(ZoneLayout layout, boolean restart) {
        controller.resetZone(layout);
        cancelPairing();
        // A device search starts only when restart is true and no zone remains paired.
        if(restart && controller.numberOfPairedZones() == 0){
            AppLog.log(logTag, "Unpair request for [" + layout + "] startSearchingForPlayFiDevices");
            controller.startSearchingForPlayFiDevices();
        }
    }

    /**
     * Show the dialog of the given type.
     * @param warning type of dialog to show
     */
    protected final void showDialog(final SpeakerHelper.DialogType warning){

        int title = -1, positive = -1, negative = -1;
        String message = null;
        DialogInterface.OnClickListener positiveListener = null;

        switch(warning){
            case LEAVE_SETUP_DIALOG:
                title = R.string.Leave_Setup;
                message = getString(R.string.Leaving_This_Page_Will_Delete_Any_Speaker_Selection);
                negative = R.string.No;
                positive = R.string.Yes;
                positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        popToSurroundList();
                        dialog.dismiss();
                    }
                };
                break;
            case SOURCE_SWITCH_WARNING_DIALOG:
                title = R.string.Surround_Setup;
                message = getString(R.string.Leaving_This_Page_Will_Delete_Any_Speaker_Selection);
                positive = R.string.OK;
                positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
                warningShown = true;
                break;
            default:
                break;
        }
        // title stays -1 for dialog types without a case here, so nothing is shown.
        if(title != -1) {
            buildDialog(warning, title, message, positive, positiveListener, negative, null);
        }
    }

    /**
     * Build a designated dialog
     * @param type of dialog to be present
     * @param title text resource
     * @param message text
     * @param positive button text resource
     * @param positiveListener to handle action
     * @param negative button text resource
     * @param negativeListener to handle action
     */
    private void buildDialog(final SpeakerHelper.DialogType type, int title, CharSequence message, int positive, DialogInterface.OnClickListener positiveListener,
                          int negative, DialogInterface.OnClickListener negativeListener){
        final FragmentActivity activity = getActivity();
        final AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCancelable(true);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The first press of the search key is consumed so it cannot act on the dialog;
                // repeats and other keys fall through.
                if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0){
                    return true;
                }
                return false;
            }
        });
        if(positive != -1){
            dialog.setPositiveButton(positive, positiveListener);
        }
        if(negative != -1){
            dialog.setNegativeButton(negative, negativeListener);
        }
        // Only one dialog is tracked, so the previous one is dismissed rather than left showing
        // without a reference.
        if(this.dialog != null){//Cleanup old reference
            this.dialog.dismiss();
        }
        // Stored so onSaveInstanceState can record which dialog to rebuild.
        dialogType = type;
        this.dialog = dialog.create();
        this.dialog.show();
    }

    /**
     * Used both after the setup sound ends and when the play step fails, so the final screen is
     * the same either way. Player callbacks are removed before ZONE_3 is unpaired.
     */
    private void onSetupComplete(){
        state = SetupState.SETUP_COMPLETE_STATE;
        if(isResumed()) {
            updateUi(state, -1, false);
        }//else let onResume handle it
        audioPlayer.removeCallback(this, ZoneLayout.ZONE_3);
        audioPlayer.removeListener(this, ZoneLayout.ZONE_3);
        unpairZone(ZoneLayout.ZONE_3);
        stopAnimations();
    }

    @Override
    public void onEvent(ZoneLayout zoneLayout, PlayerTypes.MusicService musicService, PlaybackConstants.PlaybackEvent event) {
        switch(zoneLayout){
            case ZONE_3:
                AppLog.log(logTag, "onSystemStateChanged [" + event + "]");
                switch(event){
                    case END_OF_TRACK:
                        AppLog.log(logTag, "Playback finished");
                        onSetupComplete();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(ZoneLayout zoneLayout, PlayerTypes.MusicService musicService, PlaybackConstants.MediaError mediaError) {
        switch(zoneLayout){
            case ZONE_3:
                //Fail state, move to final state
                AppLog.logError(logTag, "Playback failed due to [" + mediaError + "]");
                onSetupComplete();
                break;
            default:
                break;
        }
    }

    /**
     * Starts playback of setup done sound.
     */
    private void startPlayback(){
        // The zone is cleared before registering and loading, so END_OF_TRACK comes from this
        // sound; any load error ends setup at once.
        audioPlayer.clearZone(ZoneLayout.ZONE_3);
        audioPlayer.addCallback(this, ZoneLayout.ZONE_3);
        audioPlayer.addListener(this, ZoneLayout.ZONE_3);
        String setupTitle = getString(R.string.Surround_Setup);
        MediaItem item = new MediaItem(setupTitle, null, "", null, "", null, null, 1L, setupTitle, ApplicationSingleton.getInstance().getSetupDoneSoundPath());
        PlayerTypes.PlayerError error = audioPlayer.loadExternalStream(item, ZoneLayout.ZONE_3);
        if (error != PlayerTypes.PlayerError.NO_ERROR) {
            AppLog.logError(logTag, "Playback failed due to [" + error + "]");
            onSetupComplete();
        }
    }

    /**
     * Logic necessary to handle all UI updates based on the provided {@link SetupState}.
     *
     * @param state    state to show
     * @param playTime time already played of the progress animation, -1 if none
     * @param onResume whether the UI is being rebuilt on resume
     */
    private void updateUi(SetupState state, long playTime, boolean onResume) {
        // -1 means unset for every resource here. imageRes -1 keeps the current image, and
        // buttonRes -1 shows the progress container.
        int animationRes = -1;//action bar title resource
        boolean showProgress = false;//show the progress bar
        boolean animateProgress = false;//animate to 90%
        Runnable runAnimation = null;
        int delay = 0;//delay after posting runnable
        int textRes = -1;//default (will be set in switch cases)
        int buttonRes = -1;//no button
        int imageRes = -1;//keep the current image
        int subtextRes = -1;//text to go in the bottom panel (hides the progress bar)
        boolean showCheck = false;//show check mark and completed text
        boolean showHomeAsUp = false;

        switch (state){
            case SETUP_INITIAL_0_90_PROGRESS_STATE:
                //Run animation and animate progress to 90%
                animateProgress = true;
                showProgress = true;
                runAnimation = pulseRunnable;
                textRes = R.string.Please_Wait_While_We_Setup_Your_Surround_Sound;
                animationRes = R.string.Setting_Up;
                break;
            case SETUP_INITIAL_90_PROGRESS_STATE:
                // The pulse started in the initial state keeps reposting itself through these
                // timed states. It is posted again only on resume, after onPause removed it, so
                // two frame loops never run at once.
                if(onResume){
                    runAnimation = pulseRunnable;
                }
                showProgress = true;
                textRes = R.string.Please_Wait_While_We_Setup_Your_Surround_Sound;
                animationRes = R.string.Setting_Up;
                break;
            case SETUP_CONGESTED_STATE:
                //Run animation and hide the progress bar
                animationRes = R.string.Setting_Up;
                textRes = R.string.Setup_Is_Taking_Longer_Than_Expected;
                if(onResume){
                    runAnimation = pulseRunnable;
                }
                break;
            case SETUP_RETRY_STATE_0_90_STATE:
                //Update UI to retry progress
                animateProgress = true;
                showProgress = true;
                if(onResume){
                    runAnimation = pulseRunnable;
                }
                textRes = R.string.We_Are_Trying_Something_Else_Please_Wait;
                animationRes = R.string.Setting_Up;
                break;
            case SETUP_FAIL_REAR_RESET_STATE:
                //Show the rear speakers pulsing while waiting for them to reset
                setupImage.removeCallbacks(pulseRunnable);
                runAnimation = transitionRunnable;
                for(SpeakerType type : speakers) {//Add the all of our speakers to be shown as a pulse
                    final int resId = getSpeakerResId(type);
                    // Every configured speaker needs an image here; -1 from getSpeakerResId is
                    // treated as a setup error.
                    if(resId == -1){
                        throw new IllegalStateException("Speaker Resource Needed for [" + type + "]");
                    }
                    TransitionDrawable pulse = SpeakerHelper.createPulseTransition(themedContext, resId);
                    speakerDrawables.put(type, pulse);
                }

                // Layer 0 is the trouble image, and layers 1 to n hold one transition drawable per
                // speaker, in the map's iteration order.
                Drawable[] drawables = new Drawable[speakers.size() + 1];
                drawables[0] = ContextCompat.getDrawable(themedContext, getTroubleImageRes());

                int index = 1;
                for(Drawable drawable : speakerDrawables.values()){//Fill out the rest of the drawables
                    drawables[index] = drawable;
                    index++;
                }
                // Start direction for transitionRunnable. The 1000 ms delay below lets the new
                // layers show before the first fade.
                setupImage.setTag(false);
                setupImage.setImageDrawable(new LayerDrawable(drawables));

                //Reset text as bottom section
                animationRes = R.string.Resetting_Rear_Speakers_Ellipsis;
                delay = 1000;
                textRes = R.string.Setup_Failed_This_Time;
                subtextRes = R.string.Once_The_Rear_Speakers_Reconnect_To_Your_WiFi_Network_We_Can_Try;
                break;
            case SETUP_TROUBLESHOOT_STATE:
                //Offer the trouble-shooting button
                setupImage.removeCallbacks(transitionRunnable);
                showHomeAsUp = true;
                buttonRes = R.string.Troubleshooting;
                textRes = getTroubleTextRes();
                imageRes = getTroubleImageRes();
                animationRes = R.string.Surround_Setup;
                break;
            case SETUP_FAIL_ABORT_RETRY_STATE:
                //Offer the try again button
                setupImage.removeCallbacks(transitionRunnable);
                showHomeAsUp = true;
                buttonRes = R.string.Try_Again;
                textRes = getRetryTextRes();
                imageRes = getTroubleImageRes();
                animationRes = R.string.Surround_Setup;
                break;
            case SETUP_COMPLETE_STATE:
                setupImage.removeCallbacks(pulseRunnable);
                showHomeAsUp = true;
                buttonRes = R.string.Done;
                showCheck = true;
                imageRes = getCompleteImageRes();
                textRes = R.string.You_Can_Now_Listen_To_Your_Surround_Speakers;
                animationRes = R.string.Setup_Complete;
                break;
            default:
                break;
        }

        if(imageRes != -1){
            setupImage.setImageResource(imageRes);
        }

        if(runAnimation != null){
            setupImage.postDelayed(runAnimation, delay);
        }

        setupText.setText(textRes);
        actionBar.setTitle(animationRes);
        actionBar.setDisplayHomeAsUpEnabled(true);
        Drawable homeUpIndicator;
        if(showHomeAsUp){
            homeUpIndicator = ApplicationSingleton.getInstance().combineImages(getResources(),
                    R.drawable.generic_noskin_ic_arrow_back_small,
                    R.drawable.modular_icon_surround_sound);
        }else{
            homeUpIndicator = ContextCompat.getDrawable(themedContext, R.drawable.modular_icon_surround_sound);
        }
        // mutate keeps the tint on this instance only.
        homeUpIndicator = DrawableCompat.wrap(homeUpIndicator.mutate());
        DrawableCompat.setTint(homeUpIndicator, getResources().getColor(R.color.modular_menu_icon_color));
        actionBar.setHomeAsUpIndicator(homeUpIndicator);

        // With no button, the progress container is shown and either the bar or the bottom text
        // fills it.
        if(buttonRes != -1){
            progressBarContainer.setVisibility(View.GONE);
            buttonContainer.setVisibility(View.VISIBLE);
            doneButton.setText(buttonRes);
            doneCheckMark.setVisibility(showCheck ? View.VISIBLE : View.GONE);
            // Button states end the progress animation, so the bar jumps to its final value
            // instead of running on behind the hidden container.
            if(progressAnimator != null && progressAnimator.isRunning()){
                progressAnimator.end();//Force the progress animation to finish
            }
        }else{
            progressBarContainer.setVisibility(View.VISIBLE);
            buttonContainer.setVisibility(View.GONE);
            // Bottom text and progress bar share the container; a subtext hides the bar.
            if(subtextRes == -1){
                //Show the progress bar
                progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
                bottomText.setVisibility(View.GONE);
                if(animateProgress){
                    if(progressAnimator == null){//Create a new instance of the animation if the old one has ended
                        // Starts from savedProgress, not 0, so a restored animation continues
                        // where it stopped. Example: paused 20000 ms into 60000 with progress near
                        // 300, the new animator runs from 300 to 900 over the remaining 40000 ms,
                        // keeping the rate of 15 per second.
                        progressAnimator = ObjectAnimator.ofInt(progressBar, "progress", savedProgress, 900);
                        // playTime is the position saved in onSaveInstanceState. onResume passes
                        // it once and then resets it to -1, so it is subtracted only once.
                        if(playTime != -1){
                            pendingDuration -=  playTime;
                        }
                        progressAnimator.setDuration(pendingDuration);
                        progressAnimator.setInterpolator(new LinearInterpolator());
                    }
                    // Only an animator not yet started is started, so a running one is left alone
                    // when the UI is redrawn on resume.
                    if(!progressAnimator.isStarted()) {//Only start an animation that is stopped
                        progressAnimator.start();
                    }
                }
            }else{
                bottomText.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                bottomText.setText(subtextRes);
            }
        }
    }

    /**
     * State machine for rear channel setup, advanced by timers and rear channel events
     */
    private enum SetupState{
        /**
         * Timed states come first, in chain order; the last three are final states.
         */
        SETUP_INITIAL_0_90_PROGRESS_STATE,
        SETUP_INITIAL_90_PROGRESS_STATE,
        SETUP_CONGESTED_STATE,
        SETUP_RETRY_STATE_0_90_STATE,
        SETUP_FAIL_REAR_RESET_STATE,
        SETUP_TROUBLESHOOT_STATE,
        SETUP_COMPLETE_STATE,
        SETUP_FAIL_ABORT_RETRY_STATE
    }

}

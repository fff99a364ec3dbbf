/*
 * Shows one modal alert dialog whose content is picked from the fragment arguments: either an
 * error message keyed by an error code, or one of several prompts (logout confirmation,
 * pause-point warning, favorites menu, remove-favorite confirmation, buffer and filter warnings).
 * onAttach captures activity-bound services, onCreate loads the toast format strings and reads the
 * arguments into fields, and onCreateDialog builds the dialog from those fields. Button handlers
 * then send local broadcasts, start playback tasks, or start background tasks that add or remove
 * favorites and report the outcome in a toast. The nested tasks read the fragment's fields
 * (channelMetadata, showEpisodeInfo, isOnDemandEpisode), so those must be filled in onCreate
 * before any button can run.
 */
package com.solrovia.playfi.siriusxm.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.sdk.siriusxm.Channel;
import com.solrovia.playfi.sdk.siriusxm.Show;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmErrorCode;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmEpisode;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmException;
import com.solrovia.playfi.sdk.siriusxm.SiriusXmService;
import com.solrovia.playfi.siriusxm.SiriusXMSessionState;
import com.solrovia.playfi.siriusxm.base.ShowEpisodeInfo;
import com.solrovia.playfi.siriusxm.tasks.PlayChannelTask;
import com.solrovia.playfi.siriusxm.tasks.PlayEpisodeTask;
import com.solrovia.playfi.siriusxm.tasks.PlaybackCallback;
import com.solrovia.playfi.widget.PriorityAsyncTask;
import com.polk.playfi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements PlaybackCallback so that the play tasks started from the pause-point dialog can call
 * onPlaybackFinished, which clears the task fields and lets Continue start playback again.
 */
public class SiriusXmDialogFragment extends DialogFragment implements PlaybackCallback {
    private SiriusXmErrorCode errorCode; // if error code is not null, an error dialog will be shown.

    /**
     * Held weakly and used only to show toasts from click handlers and task callbacks; the task
     * callbacks check it for null before showing a toast.
     */
    private WeakReference<Context> contextRef;
    /**
     * Session-state singleton; the pause-point dialog writes the "don't show again" choice into it
     * through setActive.
     */
    private SiriusXMSessionState settings;
    private LocalBroadcastManager localBroadcastManager;
    private InputMethodManager inputMethodManager;
    /**
     * Service singleton used to check, add and remove favorites, both while building the favorites
     * menu and inside the background tasks.
     */
    private SiriusXmService sxmManager;

    /**
     * These four format strings each take the item name as their only String.format argument, as
     * in the task callbacks and the show button's blank-guid toast.
     */
    private String savedToFavoritesMessage;
    private String removedFromFavoritesMessage;
    private String unableToRemoveMessage;
    private String unableToAddMessage;

    /**
     * Kept after creation because hideKeyboard searches this dialog's views.
     */
    private AlertDialog dialog;

    /**
     * Decoded in onCreate from an int argument by enum ordinal.
     */
    private DialogType dialogType;
    /**
     * Set only for CHANNEL_FAVORITE, PAUSE_POINT_LOST and REMOVE_FROM_FAVORITE; it decides whether
     * the favorites menu and tasks use the episode in showEpisodeInfo or the live channelMetadata.
     */
    private boolean isOnDemandEpisode;
    private Channel channelMetadata;
    /**
     * Non-null while a playback started from this dialog is in flight; the Continue handler skips
     * starting another task until onPlaybackFinished clears it.
     */
    private PlayChannelTask channelFavoriteTask;
    private PlayEpisodeTask showFavoriteTask;
    private ShowEpisodeInfo showEpisodeInfo;

    /**
     * onCreate turns the stored int into a constant by position, so the declaration order is part
     * of the argument format: 0 is LOGOUT, 2 is CHANNEL_FAVORITE, and reordering or inserting
     * constants changes which dialog a caller gets.
     */
    public enum DialogType {
        LOGOUT,
        PAUSE_POINT_LOST,
        CHANNEL_FAVORITE,
        REMOVE_FROM_FAVORITE,
        INVALID_FILTERS,
        BUFFER_ALMOST_FULL,
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Captured here because hideKeyboard runs from dialog listeners after the dialog exists.
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        localBroadcastManager = LocalBroadcastManager.getInstance(activity);

        settings = SiriusXMSessionState.getInstance();

        // The activity is kept weakly so task callbacks that finish after the dialog has closed do
        // not hold the activity.
        contextRef = new WeakReference<>((Context)activity);
    }

    @SuppressWarnings("ResourceType")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sxmManager = SiriusXmService.getInstance();

        Resources resources = getResources();

        savedToFavoritesMessage = resources.getString(R.string.Has_Been_Saved_To_Favorites);
        removedFromFavoritesMessage = resources.getString(R.string.Has_Been_Removed_From_Favorites);
        unableToRemoveMessage = resources.getString(R.string.Unable_To_Remove);
        unableToAddMessage = resources.getString(R.string.Unable_To_Add);

        // Without arguments, errorCode and dialogType both stay null.
        Bundle arguments = getArguments();

        if(arguments != null) {
            // Bundle.getInt returns 0 for a missing key, which the values() lookup maps to LOGOUT.
            int dialogTypeInt = getArguments().getInt("com.solrovia.playfi.siriusxm.dialog_type");
            // getSerializable returns null when no error code was passed, which sends
            // onCreateDialog to the prompt branch instead of the error branch.
            errorCode = (SiriusXmErrorCode) getArguments().getSerializable("error_code_enum");
            dialogType = DialogType.values()[dialogTypeInt];
            // Only these three types carry a channel, show or episode; for the other types the
            // content fields keep their defaults (false and null).
            if(dialogType != null && (dialogType == DialogType.CHANNEL_FAVORITE || dialogType == DialogType.PAUSE_POINT_LOST || dialogType == DialogType.REMOVE_FROM_FAVORITE)) {
                isOnDemandEpisode = getArguments().getBoolean("is_on_demand_episode");
                showEpisodeInfo = (ShowEpisodeInfo) getArguments().getSerializable("com.solrovia.playfi.siriusxm.show_episode_info");
                channelMetadata = (Channel) getArguments().getSerializable("com.solrovia.playfi.siriusxm.channel_metadata");
            }
        }
    }

    @SuppressWarnings("ResourceType")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.SiriusXM_AlertDialogStyle);
        // -1 means "leave unset"; the title and message are applied after the switch only when
        // they differ from -1.
        int message = -1;
        // Default title, so error codes that set only a message (INVALID_SESSION, SERVER_ERROR,
        // the bypass codes) still show the generic playback-error title.
        int title = R.string.SiriusXm_Playback_Error;

        // Used as the OK button for every error code: it first sends the navigation broadcast
        // picked by sendErrorBroadcast, then cancels, which fires the cancel listener that hides
        // the keyboard.
        DialogInterface.OnClickListener dismissOnClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                sendErrorBroadcast(errorCode);
                dialog.cancel();
            }
        };

        // A non-null error code wins over dialogType, so an error dialog is shown even when a
        // dialog type was also passed.
        if(errorCode != null) {
            switch (errorCode) {
                case CONNECTION_FAILED:
                case SOCKET_TIMEOUT:
                case SSL_PEER_UNVERIFIED:
                case SSL_PROTOCOL_EXCEPTOION:
                case INTERNAL_ERROR:
                case UNKNOWN_HOST:
                case UNKNOWN_NETWORK_EXCEPTION:
                case HOST_IS_UNIDENTIFIED:
                case CONNECTION_TIMEOUT:
                case CONTENT_UNAVAILABLE:
                    // Every network and transport failure listed above shares this one title and
                    // message.
                    title = R.string.Network_Connection_Failure;
                    message = R.string.Please_Try_Again_Later;
                    break;
                case UNSUPPORTED_PARTNER:
                    message = R.string.Unsupported_Partner_SiriusXm;
                    // Clearing the title leaves this dialog with a message only.
                    title = -1;
                    break;
                case LOGGED_SOMEWHERE_ELSE:
                    title = R.string.Logged_SomeWhere_Else;
                    message = R.string.Invalid_Session_Please_Login_Again;
                    break;
                case INVALID_SESSION:
                    message = R.string.INVALID_LOGIN;
                    break;
                case INVALID_ACCOUNT:
                case INVALID_USERNAME:
                case INVALID_PASSWORD:
                    title = R.string.INVALID_LOGIN;
                    message = R.string.Invalid_Session_Please_Login_Again;
                    break;
                case SERVER_ERROR:
                    message = R.string.Server_Error_Please_Try_Again_Later;
                    break;
                case SWITCH_BETWEEN_BYPASS_MODE:
                case BYPASS_MODE:
                    message = R.string.Server_In_Bypass_Mode;
                    break;
                case EPISODE_EXPIRED:
                    title = R.string.Episode_Has_Expired;
                    message = R.string.SiriusXm_Playback_Error_Message;
                    break;
                // Codes not listed get neither title nor message, so the dialog shows only the
                // icon and the OK button.
                default:
                    message = -1;
                    title = -1;
                    break;
            }

            // Applied after the switch, so every error code, the default case included, gets the
            // warning icon and the OK button.
            builder.setIcon(R.drawable.warning_icon_yellow);
            builder.setPositiveButton(android.R.string.ok, dismissOnClickListener);
        }
        else {
            switch (dialogType) {
                case LOGOUT:
                    title = R.string.Siriusxm_Log_Out;
                    // The region is inserted into the confirmation text by String.format, so
                    // message is set to -1 below to keep the builder from overwriting it with a
                    // resource.
                    String regionName = SiriusXmService.getInstance().getRegion();

                    message = -1;
                    builder.setMessage(String.format(getResources().getString(R.string.Siriusxm_Log_Out_Confirmation_Message), regionName));

                    // Cancel sits on the positive slot and Confirm on the negative slot, so the
                    // label on each button comes from this pairing and not from the slot.
                    builder.setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    builder.setNegativeButton(R.string.Confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Logout is requested by a local broadcast; the fragment itself only
                            // dismisses afterwards.
                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.playfi.siriusxm.log_out");
                            localBroadcastManager.sendBroadcast(intent);

                            dismiss();
                        }
                    });
                    break;
                case CHANNEL_FAVORITE:
                    // The favorites menu supplies its own header and description in a custom view,
                    // so title and message are both cleared.
                    configureFavoritePopup(builder);
                    message = -1;
                    title = -1;
                    break;
                case PAUSE_POINT_LOST:
                    message = R.string.SiriusXm_Pause_Point_Message;
                    title = R.string.SiriusXm_Pause_Point_Title;

                    // This case keeps its title and message and adds a checkbox view and two
                    // buttons beneath them.
                    configurePausePointDialog(builder);
                    break;
                case BUFFER_ALMOST_FULL:
                    title = R.string.Buffer_Almost_Full;
                    message = R.string.Buffer_Almost_Full_Description;

                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    break;
                case INVALID_FILTERS:
                    title = R.string.Filter_Warning;
                    message = R.string.Filter_All_Content_Is_Not_Allowed;

                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    break;
                case REMOVE_FROM_FAVORITE:
                    title = R.string.Remove_Favorite;
                    // The name falls back from channel to show to episode, and stays empty when
                    // none is present; the Confirm handler below uses the same order to choose the
                    // task, so the name shown matches what gets removed, e.g. with both a channel
                    // and a show set, the channel is named and removed.
                    String favoriteName = "";
                    if (channelMetadata != null) {
                        favoriteName = channelMetadata.getName();
                    } else if (showEpisodeInfo != null && showEpisodeInfo.getShow() != null) {
                        favoriteName = showEpisodeInfo.getShow().getName();
                    } else if (showEpisodeInfo != null && showEpisodeInfo.getEpisode() != null) {
                        favoriteName = showEpisodeInfo.getEpisode().getName();
                    }

                    message = -1;
                    builder.setMessage(String.format(getResources().getString(R.string.Siriusxm_Remove_From_Favorites_Confirmation_Message), favoriteName));

                    builder.setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    builder.setNegativeButton(R.string.Confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RemoveFavoriteTask removeFavoriteTask = null;

                            if (channelMetadata != null) {
                                removeFavoriteTask = new RemoveFavoriteTask(FavoriteType.CHANNEL);
                            } else if (showEpisodeInfo != null && showEpisodeInfo.getShow() != null) {
                                removeFavoriteTask = new RemoveFavoriteTask(FavoriteType.SHOW);
                            } else if (showEpisodeInfo != null && showEpisodeInfo.getEpisode() != null) {
                                removeFavoriteTask = new RemoveFavoriteTask(FavoriteType.EPISODE);
                            }

                            // When no content was passed, no task is created but the dialog still
                            // closes.
                            if (removeFavoriteTask != null) {
                                removeFavoriteTask.execute();
                            }

                            // The dialog closes at once; the outcome arrives later as a toast from
                            // RemoveFavoriteTask.
                            dismiss();
                        }
                    });
                    break;
                default:
                    message = -1;
                    title = -1;
                    break;
            }
        }

        if(title != -1) {
            builder.setTitle(title);
        }

        if(message != -1) {
            builder.setMessage(message);
        }

        // The search key is consumed on its first press (repeat count 0) after hiding the
        // keyboard; back acts on its non-down event, closing the dialog; every other key returns
        // false so default handling applies.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    hideKeyboard();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() != KeyEvent.ACTION_DOWN) {
                    hideKeyboard();
                    dialog.dismiss();
                    return true;
                }

                return false;
            }
        });

        dialog = builder.create();
        // Only the buttons and the back key can close the dialog.
        dialog.setCanceledOnTouchOutside(false);

        // Both dismissal and cancellation hide the keyboard, since buttons here close the dialog
        // by either path.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                hideKeyboard();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                hideKeyboard();
            }
        });

        return dialog;
    }

    /**
     * The checkbox is read only when a button is pressed: Cancel stores false and Continue stores
     * true, and an unchecked box leaves the stored setting untouched. Continue prefers the channel
     * over the show episode when both are present and plays through a task that reports back to
     * this fragment.
     */
    private void configurePausePointDialog(AlertDialog.Builder builder) {
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with no parent because the dialog supplies the container once setView is
        // called.
        View playbackMessageLayout = inflater.inflate(R.layout.siriusxm_dont_show_again_layout, null);
        builder.setView(playbackMessageLayout);

        // Declared final so both button handlers can read the same checkbox.
        final CheckBox dontShowAgainCheckBox = (CheckBox) playbackMessageLayout.findViewById(R.id.dontShowAgainCheckBox);

        builder.setPositiveButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dontShowAgainCheckBox.isChecked()) {
                    settings.setActive(false);
                }
                dismiss();
            }
        });

        builder.setNegativeButton(R.string.Continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dontShowAgainCheckBox.isChecked()) {
                    settings.setActive(true);
                }
                if(channelMetadata != null) {
                    // The null check stops a second channel task while one started from this
                    // dialog is still running; onPlaybackFinished resets it.
                    if (channelFavoriteTask == null) {
                        // Play as channel
                        channelFavoriteTask = new PlayChannelTask(channelMetadata, localBroadcastManager, SiriusXmDialogFragment.this);
                        channelFavoriteTask.execute();
                    }
                }
                else if(showEpisodeInfo != null) {
                    if(showFavoriteTask == null) {
                        showFavoriteTask = new PlayEpisodeTask(showEpisodeInfo, localBroadcastManager, SiriusXmDialogFragment.this);
                        showFavoriteTask.execute();
                    }
                }
                dismiss();
            }
        });
    }

    /**
     * Builds the favorites menu with one button per kind of item; the episode button appears only
     * for on-demand content. Each button label switches to its "remove" wording when the item is
     * already a favorite, and each click starts a ToggleFavoriteTask that checks the state again
     * in the background before adding or removing, then closes the menu.
     */
    private void configureFavoritePopup(AlertDialog.Builder builder) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.siriusxm_favorit_popup_menu, null);

        TextView headerText = (TextView) view.findViewById(R.id.txtSiriusPopUpHeader);
        TextView description = (TextView) view.findViewById(R.id.description);

        Button addEpisodeButton = (Button) view.findViewById(R.id.addEpisodeToFavorite);
        Button addChannelButton = (Button) view.findViewById(R.id.addChannelToFavorite);
        Button addShowButton = (Button) view.findViewById(R.id.addShowToFavorite);
        Button cancelButton = (Button) view.findViewById(R.id.cancel);

        builder.setView(view);

        String headerString;
        String descriptionString;

        addEpisodeButton.setVisibility(isOnDemandEpisode ? View.VISIBLE : View.GONE);

        SiriusXmEpisode episode = null;
        Show show;
        Channel channel;
        // Lets a long description scroll inside its TextView.
        description.setMovementMethod(new ScrollingMovementMethod());
        if(isOnDemandEpisode && showEpisodeInfo != null) {
            episode = showEpisodeInfo.getEpisode();
            show = showEpisodeInfo.getShow();
            channel = buildChannelFromShow();
            headerString = episode.getName();
            descriptionString = episode.getDescription();

        } else {
            channel = channelMetadata;
            headerString = channel.getName();
            descriptionString = channel.getCurrentEvent().getEpisode().getShow().getImage().getDescription();
            // Built without episodes because here it only feeds the isFavorite check; the
            // background task builds the full show with one episode.
            show = buildFavoriteShow(true);
        }
        headerText.setText(headerString);
        description.setText(descriptionString);

        if(sxmManager.isFavorite(channel)) {
            addChannelButton.setText(getResources().getString(R.string.Remove_Channel_From_Favorites));
        }

        if(sxmManager.isFavorite(show)) {
            addShowButton.setText(getResources().getString(R.string.Remove_Show_From_Favorites));
        }

        // The episode label is checked only for on-demand content, where episode was taken from
        // showEpisodeInfo.
        if(isOnDemandEpisode) {
            if(episode != null && sxmManager.isFavorite(episode)) {
                addEpisodeButton.setText(getResources().getString(R.string.Remove_Episode_From_Favorites));
            }
        }

        // Final copy so the show button's listener can read it.
        final Show selectedShow = show;


        addChannelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ToggleFavoriteTask(FavoriteType.CHANNEL).execute();
                dismiss();
            }
        });

        addShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A show with a blank guid, for example the empty one built when the channel has
                // no current event, cannot be added, so a failure toast naming the channel
                // replaces the task.
                if(selectedShow != null && StringUtils.isBlank(selectedShow.getGuid())) {
                    Toast.makeText(contextRef.get(), String.format(unableToAddMessage, selectedShow.getChannelName()), Toast.LENGTH_SHORT).show();
                } else {
                    new ToggleFavoriteTask(FavoriteType.SHOW).execute();
                }
                dismiss();
            }
        });

        addEpisodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ToggleFavoriteTask(FavoriteType.EPISODE).execute();
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Copies the live channel's current show into a new Show. With no current event it returns an
     * empty Show with no guid, which the show button treats as blank. With removeEpisodes false
     * the show gets one episode built from the current event, marked live-derived and not expired,
     * with empty aired date and subtitle.
     */
    private Show buildFavoriteShow(boolean removeEpisodes) {
        Show show = new Show();

        if(channelMetadata.getCurrentEvent() != null) {
            // intern() returns the canonical instance of each string; the values themselves are
            // unchanged.
            show.setGuid(channelMetadata.getCurrentEvent().getEpisode().getShow().getGuid().intern());
            show.setName(channelMetadata.getCurrentEvent().getEpisode().getShow().getTitle().intern());
            show.setType("1");
            show.setId(channelMetadata.getCurrentEvent().getEpisode().getShow().getId().intern());
            show.setChannelName(channelMetadata.getTitle());
            show.setChannelName(channelMetadata.getName());

            if(!removeEpisodes) {
                List<SiriusXmEpisode> episodes = new ArrayList<>();
                SiriusXmEpisode episode = new SiriusXmEpisode();
                episode.setId(channelMetadata.getCurrentEvent().getSong().getName().intern());
                episode.setGuid(channelMetadata.getCurrentEvent().getEpisode().getShow().getImage().getName().intern());
                episode.setDescription(channelMetadata.getCurrentEvent().getEpisode().getShow().getImage().getDescription().intern());
                episode.setName(channelMetadata.getTitle().intern());
                episode.setAiredDate("");
                episode.setSubtitle("");
                episode.setDuration(channelMetadata.getCurrentEvent().getEpisode().getShow().getImage().getDuration());
                episode.setChannelId(channelMetadata.getChannelKey().intern());
                // The first literal "test." is cut out. A null media id becomes the empty string.
                String mediaId =  channelMetadata.getCurrentEvent().getImageUrl() != null ? channelMetadata.getCurrentEvent().getImageUrl().replaceFirst(Pattern.quote("test."), "") : "";
                episode.setArtBaseUrl(mediaId.intern());
                episode.setExpired(false);
                // Marks the episode as derived from the live stream rather than loaded as
                // on-demand content.
                episode.setLiveDerived(true);

                episodes.add(episode);

                show.setEpisodes(episodes);
            }
        }

        return show;
    }

    /**
     * Adds the item when it is not yet a favorite and removes it when it is, remembering which
     * branch ran in wasFavorite so onPostExecute can word the toast. The result starts as
     * UNSUCCESSFUL_REQUEST and becomes SUCCESS only when the add or remove call returns true; a
     * thrown service exception replaces it with that exception's code.
     */
    private class ToggleFavoriteTask extends PriorityAsyncTask<Void, String, SiriusXmErrorCode> {
        private final FavoriteType favoriteType;
        private boolean wasFavorite;

        public ToggleFavoriteTask(FavoriteType favoriteType) {
            this.favoriteType = favoriteType;
        }

        @Override
        protected int getPriority() {
            // Same value as RemoveFavoriteTask, passed to PriorityAsyncTask.
            return 3;
        }

        @Override
        protected SiriusXmErrorCode doInBackground(Void... params) {
            SiriusXmErrorCode returnCode = SiriusXmErrorCode.UNSUCCESSFUL_REQUEST;

            try {

                switch (favoriteType) {
                    case CHANNEL:
                        Channel favoriteChannel = null;
                        // Live content uses channelMetadata directly; on-demand content, or a
                        // missing channel, uses a channel built from the episode's name and
                        // channel id.
                        if (!isOnDemandEpisode && channelMetadata != null) {
                            favoriteChannel = channelMetadata;
                        } else {
                            favoriteChannel = buildChannelFromShow();
                        }

                        if (sxmManager.isFavorite(favoriteChannel)) {
                            wasFavorite = true;

                            if (sxmManager.removeFavorite(favoriteChannel)) {
                                returnCode = SiriusXmErrorCode.SUCCESS;
                            }
                        } else {
                            wasFavorite = false;

                            if (sxmManager.setFavorite(favoriteChannel)) {
                                returnCode = SiriusXmErrorCode.SUCCESS;
                            }
                        }
                        break;
                    case SHOW:
                        Show favoriteShow = null;
                        // On-demand uses the show from showEpisodeInfo; live builds a show that
                        // carries one synthetic episode from the current event.
                        if(isOnDemandEpisode) {
                            favoriteShow = showEpisodeInfo.getShow();
                        } else {
                            favoriteShow = buildFavoriteShow(false);
                        }

                        if(sxmManager.isFavorite(favoriteShow)) {
                            wasFavorite = true;

                            if(sxmManager.removeFavorite(favoriteShow)) {
                                returnCode = SiriusXmErrorCode.SUCCESS;
                            }
                        } else {
                            wasFavorite = false;

                            if(sxmManager.setFavorite(favoriteShow)) {
                                returnCode = SiriusXmErrorCode.SUCCESS;
                            }
                        }
                        break;
                    case EPISODE:
                        // Without showEpisodeInfo nothing runs, so the result stays
                        // UNSUCCESSFUL_REQUEST and wasFavorite stays false, giving the "unable to
                        // add" toast.
                        if(showEpisodeInfo != null) {
                            SiriusXmEpisode favoriteEpisode = showEpisodeInfo.getEpisode();

                            if(sxmManager.isFavorite(favoriteEpisode)) {
                                wasFavorite = true;

                                if(sxmManager.removeFavorite(favoriteEpisode)) {
                                    returnCode = SiriusXmErrorCode.SUCCESS;
                                }
                            } else {
                                wasFavorite = false;

                                if(sxmManager.setFavorite(favoriteEpisode)) {
                                    returnCode = SiriusXmErrorCode.SUCCESS;
                                }
                            }
                        }
                        break;
                }

            } catch (SiriusXmException e) {
                e.printStackTrace();
                returnCode = e.getErrorCode();
            }

            return returnCode;
        }

        @Override
        protected void onPostExecute(SiriusXmErrorCode errorCode) {
            String message;
            String name = "";

            // For on-demand content with showEpisodeInfo every type is named by the episode
            // title, including CHANNEL. Other show and episode favorites use the show name from
            // the marker.
            switch (favoriteType) {
                case CHANNEL:
                    if(isOnDemandEpisode) {
                        name = showEpisodeInfo.getEpisode().getName();
                    } else {
                        name = channelMetadata.getName();
                    }
                    break;
                case SHOW:
                case EPISODE:
                    if(isOnDemandEpisode && showEpisodeInfo != null) {
                        name = showEpisodeInfo.getEpisode().getName();
                    } else {
                        name = channelMetadata.getCurrentEvent().getEpisode().getShow().getTitle();
                    }
                    break;
            }

            // Any code other than SUCCESS, including one taken from an exception, counts as a
            // failure.
            if(errorCode == SiriusXmErrorCode.SUCCESS) {
                if(wasFavorite){
                    message = String.format(removedFromFavoritesMessage, name);
                }
                else {
                    message = String.format(savedToFavoritesMessage, name);
                }
            }
            else {
                if(wasFavorite){
                    message = String.format(unableToRemoveMessage, name);
                }
                else {
                    message = String.format(unableToAddMessage, name);
                }
            }

            // The activity may be gone by the time the task finishes; the toast is then skipped.
            Context context = contextRef.get();
            if(context != null) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Removes one favorite without checking whether it is one, for the remove-confirmation dialog.
     * On success it sends a local broadcast whose action depends on the type, and in every case it
     * shows a toast when the activity is still reachable.
     */
    private class RemoveFavoriteTask extends PriorityAsyncTask<Void, String, SiriusXmErrorCode> {
        private final FavoriteType favoriteType;

        public RemoveFavoriteTask(FavoriteType favoriteType) {
            this.favoriteType = favoriteType;
        }

        @Override
        protected int getPriority() {
            return 3;
        }

        @Override
        protected SiriusXmErrorCode doInBackground(Void... params) {
            SiriusXmErrorCode returnCode = SiriusXmErrorCode.UNSUCCESSFUL_REQUEST;

            try {

                switch (favoriteType) {
                    case CHANNEL:
                        if(sxmManager.removeFavorite(channelMetadata)) {
                            returnCode = SiriusXmErrorCode.SUCCESS;
                        }
                        break;
                    case SHOW:
                        // showEpisodeInfo is not checked here because the Confirm handler creates
                        // a SHOW task only when showEpisodeInfo and its show are both non-null.
                        if(sxmManager.removeFavorite(showEpisodeInfo.getShow())) {
                            returnCode = SiriusXmErrorCode.SUCCESS;
                        }
                        break;
                    case EPISODE:
                        if(showEpisodeInfo != null) {
                            SiriusXmEpisode favoriteEpisode = showEpisodeInfo.getEpisode();
                            if (sxmManager.removeFavorite(favoriteEpisode)) {
                                returnCode = SiriusXmErrorCode.SUCCESS;
                            }
                        }
                        break;
                }

            } catch (SiriusXmException e) {
                e.printStackTrace();
                returnCode = e.getErrorCode();
            }

            return returnCode;
        }

        @Override
        protected void onPostExecute(SiriusXmErrorCode errorCode) {
            String message;

            String name = "";

            switch (favoriteType) {
                case CHANNEL:
                    // The same fields the Confirm handler checked before choosing this type, so
                    // the name matches the item that was removed.
                    name = channelMetadata.getName();
                    break;
                case SHOW:
                    name = showEpisodeInfo.getShow().getName();
                    break;
                case EPISODE:
                    name = showEpisodeInfo.getEpisode().getName();
                    break;
            }

            if(errorCode == SiriusXmErrorCode.SUCCESS) {
                message = String.format(removedFromFavoritesMessage, name);

                Intent intent = new Intent();
                // Show and episode removals share one action; channel removals have their own.
                if (favoriteType == FavoriteType.SHOW || favoriteType == FavoriteType.EPISODE) {
                    intent.setAction("com.solrovia.playfi.siriusxm.remove_favorite_show_success");
                } else if (favoriteType == FavoriteType.CHANNEL) {
                    intent.setAction("com.solrovia.playfi.siriusxm.remove_favorite_channel_success");
                }
                localBroadcastManager.sendBroadcast(intent);

            }
            else {
                // No broadcast is sent on failure, only the toast.
                message = String.format(unableToRemoveMessage, name);
            }

            Context context = contextRef.get();
            if(context != null) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Names which item a favorites task acts on; both task classes switch on it in doInBackground
     * and onPostExecute.
     */
    private enum FavoriteType {

        CHANNEL, SHOW, EPISODE

    }

    /**
     * Maps the error code to a navigation broadcast: login and session errors to the login action,
     * SERVER_ERROR and the bypass codes to their own pop actions, and every other code, the
     * network failures included, to returning to the main menu, e.g. SOCKET_TIMEOUT gives
     * navigate_back_to_main_menu. Called only from the error dialog's OK button.
     */
    private void sendErrorBroadcast(SiriusXmErrorCode errorCode) {

        String action = "";
        Intent intent = new Intent();

        switch (errorCode) {
            case LOGGED_SOMEWHERE_ELSE:
            case INVALID_SESSION:
            case INVALID_ACCOUNT:
            case INVALID_USERNAME:
            case INVALID_PASSWORD:
                action = "com.solrovia.playfi.siriusxm.login_fragment";
                break;
            case SERVER_ERROR:
                action = "com.solrovia.playfi.siriusxm.pop_now_playing_on_error";
                break;
            case SWITCH_BETWEEN_BYPASS_MODE:
            case BYPASS_MODE:
                action = "com.solrovia.playfi.siriusxm.pop_now_playing_episode_fragment";
                break;
            default:
                action = "com.solrovia.playfi.siriusxm.navigate_back_to_main_menu";
        }

        intent.setAction(action);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void hideKeyboard() {
        // The dialog field is set in onCreateDialog before any listener that calls this method can
        // fire; when the dialog has no view with this id, nothing happens.
        EditText edit = (EditText) dialog.findViewById(R.id.edittext);

        if (edit != null) {
            // Hides the soft keyboard only while the input method manager reports it is active.
            if(inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(edit.getWindowToken(), 0);
            }
        }
    }

    /**
     * Builds a minimal channel holding only the episode's name as title and its channel id as key;
     * showEpisodeInfo and its episode must be non-null.
     */
    private Channel buildChannelFromShow() {
        Channel channel = new Channel();
        channel.setTitle(showEpisodeInfo.getEpisode().getName());
        channel.setChannelKey(showEpisodeInfo.getEpisode().getChannelId());
        return channel;
    }

    /**
     * Called by the play tasks; clearing both fields lets the Continue button start a new playback
     * from this fragment.
     */
    @Override
    public void onPlaybackFinished() {
        //Clean Up
        if(channelFavoriteTask != null) {
            channelFavoriteTask = null;
        }
        if(showFavoriteTask != null) {
            showFavoriteTask = null;
        }
    }
}

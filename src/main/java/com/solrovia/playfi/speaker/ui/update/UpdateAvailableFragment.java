/*
 * Shows the firmware-update prompt and lets the user update, skip, or jump to surround settings.
 * onCreateView reads the update status once from UpdateManager. That status picks the texts,
 * chooses one of three update-button behaviours and decides whether the skip button is hidden.
 * Every navigation goes out as a local broadcast through the manager obtained in onAttach. The
 * default update action reads the status again at click time and can stop at a dialog for missing
 * expansion files or for no update. In debuggable builds, ten taps on the icon enable a long press
 * that reveals the skip button.
 */
package com.solrovia.playfi.speaker.ui.update;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.update.UpdateManager;
import com.solrovia.playfi.sdk.update.UpdateType;
import com.solrovia.playfi.update.ExpansionFileChecker;
import com.polk.playfi.R;

/**
 * Never performs fragment transactions itself; it only sends broadcast actions for whichever host
 * listens for them.
 */
public class UpdateAvailableFragment extends Fragment {

    /* ****************************************************************************************************************/
    // region Private Constants

    private static String LOG_TAG = "UpdateAvailableFragment";

    // endregion Private Constants

    /* ****************************************************************************************************************/
    // region Private Members

    /* Bindable container views */
    @BindView(R.id.image)
    ImageView mDownloadIconView;

    @BindView(R.id.text)
    TextView mTitleView;

    @BindView(R.id.text1)
    TextView mDescriptionView;

    @BindView(R.id.button1)
    Button mUpdateButton;

    @BindView(R.id.button2)
    Button mSkipButton;

    /**
     * Set in onCreateView and used once in onDestroyView, where unbinding sets the five bound
     * views to null.
     */
    private Unbinder mUnbinder;

    /**
     * Both come from onAttach, which runs before onCreateView, so the click handlers set up there
     * can use them directly.
     */
    private PlayFiController mController;
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Taps on the download icon since this view was built; only debuggable builds register the
     * listener that counts them.
     */
    private int mClickCount;

    // endregion Private Members

    /* ****************************************************************************************************************/
    // region Lifecycle

    @Override
    public void onAttach(Context context) {
        AppLog.debug(LOG_TAG, "onAttach called");
        super.onAttach(context);
        mController = PlayFiController.getInstance();
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.debug(LOG_TAG, "onCreateView called");
        View view = inflater.inflate(R.layout.update_fragment_download, container, false);

        // Bind to the views.
        mUnbinder = ButterKnife.bind(this, view);

        // Reset for each new view, so a recreated view needs ten new taps before the skip shortcut
        // appears.
        mClickCount = 0;

        final UpdateManager updateManager = UpdateManager.getInstance();
        // Read once here, and the texts, skip visibility and action bar title all follow this one
        // value; the default update click reads it again.
        UpdateType updateStatus = updateManager.getUpdateStatusFor(null);
        // Recovery updates are treated like mandatory ones: the skip button is hidden and the
        // title becomes Update Required.
        boolean bMandatoryUpdate = updateStatus == UpdateType.MANDATORY_UPDATE || updateStatus == UpdateType.RECOVERY_UPDATE;
        boolean bObsoleteUpdate = updateStatus == UpdateType.NO_LONGER_SUPPORTED;
        // Comes from UpdateManager.isAvailable(), not from the status, and wins over both status
        // flags when texts and the button action are chosen.
        boolean bSurroundUpdate = this.hasSurroundUpdate();

        AppLog.info(LOG_TAG, "updateType: " + updateStatus + ", bMandatoryUpdate: " + bMandatoryUpdate + ", bObsoleteUpdate: " + bObsoleteUpdate + ", bSurroundUpdate: " + bSurroundUpdate);

        // If surround update is available then do surround update
        if (bSurroundUpdate) {
            mTitleView.setText(R.string.Surround_Update);
	        mTitleView.setVisibility(View.VISIBLE);
	        mDescriptionView.setText(R.string.Surround_Sound_Disband_Explain);
        } else if (bObsoleteUpdate) {
            // No download is offered for an unsupported device, so the icon is removed and the
            // button below opens instructions instead.
            mDownloadIconView.setVisibility(View.GONE);
            mDescriptionView.setText(getResources().getString(R.string.Update_PlayFi_Obsolete_Message));
        } else if (bMandatoryUpdate) {
            mDescriptionView.setText(getResources().getString(R.string.Update_PlayFi_Required_Verbose));
        }

        if (bSurroundUpdate) {
            mUpdateButton.setText(R.string.Surround_Settings);
            // The debouncing listener drops a rapid second tap, so the pair of broadcasts below is
            // not sent twice.
            mUpdateButton.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    // Pop back to the ModuleFragment.
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.playfi.spotify.pop_to_specified_tag");
                    intent.putExtra("com.solrovia.playfi.spotify.pop_tag_arg", "ModuleFragment");
                    mBroadcastManager.sendBroadcast(intent);

                    // Go to Surround Sound.
                    intent = new Intent();
                    intent.setAction("com.solrovia.playfi.surround_sound.list_fragment");
                    intent.putExtra("UpdateEntry", true);
                    mBroadcastManager.sendBroadcast(intent);
                }
            });
        } else if (bObsoleteUpdate) {
            mUpdateButton.setText(getResources().getString(R.string.Update_Instructions));
            mUpdateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ApplicationSingleton.getInstance().openUri(getActivity(), Uri.parse("https://speakers.example/update-991"));
                }
            });
        } else {
            mUpdateButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Without Wi-Fi no update can start, so this path only pops back to the module
                    // screen.
                    if(!mController.isWifiConnected()){
                        // Pop back to the ModuleFragment if no longer connected.
                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.playfi.spotify.pop_to_specified_tag");
                        intent.putExtra("com.solrovia.playfi.spotify.pop_tag_arg", "ModuleFragment");

                        if (mBroadcastManager != null) {
                            mBroadcastManager.sendBroadcast(intent);
                        }
                    }
                    else{

                        // If the expansion files were delivered onto a user's device but not integrated into
                        // a release binary then they are currently missing. Pop up a message dialog
                        // notifying the user that they are missing and stop if they are missing. Do not show
                        // if the app is not supposed to use expansion files.
                        boolean bIsUsingExpansionFile = getResources().getBoolean(R.bool.isPlayFiUsingExpansion);
                        AppLog.debug(LOG_TAG, "bIsUsingExpansionFile: " + bIsUsingExpansionFile);
                        // The resource flag lets builds that ship no expansion files skip the
                        // on-disk check entirely.
                        if (bIsUsingExpansionFile) {
                            boolean expansionFilesDelivered = ExpansionFileChecker.areExpansionFilesDelivered(getActivity());
                            AppLog.debug(LOG_TAG, "expansionFilesDelivered: " + expansionFilesDelivered);
                            if (!expansionFilesDelivered) {
                                // There are no expansion files on disk
                                // Give the user an explanation and cancel the update
                                showExpansionFileMissingDialog();
                                // Returning here leaves the update unstarted; the dialog's OK
                                // button does the navigation.
                                return;
                            }
                        }

                        // Status is read again at click time, so a status that dropped to
                        // NO_UPDATE after the view was built leads to the warning dialog instead
                        // of the update screen.
                        if (updateManager.getUpdateStatusFor(null) != UpdateType.NO_UPDATE) {
                        /* Check if there is a firmware update available */
                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.playfi.speaker.ui.update.update_playfi_device_software_fragment");
                            mBroadcastManager.sendBroadcast(intent);
                        } else {

                        /* If we get here then there was no update available */
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setIcon(R.drawable.warning_icon_yellow);
                            builder.setTitle(R.string.No_Devices_Detected);
                            builder.setMessage(R.string.The_device_needing_an_update_no_longer_on_network);
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
	                                // Pop back to the ModuleFragment
	                                Intent intent = new Intent();
	                                intent.setAction("com.solrovia.playfi.spotify.pop_to_specified_tag");
	                                intent.putExtra("com.solrovia.playfi.spotify.pop_tag_arg", "ModuleFragment");
	                                mBroadcastManager.sendBroadcast(intent);
                                }
                            });
                            // Only OK pops back to the module screen; dismissing the dialog
                            // another way leaves this prompt showing.
                            builder.show();
                        }
                    }
                }
            });
        }

        // Wired for every status, but visible only when none of the three flags is set or after
        // the debug shortcut reveals it.
        mSkipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pop back to the ModuleFragment
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.spotify.pop_to_specified_tag");
                intent.putExtra("com.solrovia.playfi.spotify.pop_tag_arg", "ModuleFragment");
                mBroadcastManager.sendBroadcast(intent);
            }
        });

        /* If this is a mandatory update, do not allow the user to skip until they update */
        /* Hide the skip button for obsolete and surround updates as well. */
        if (bMandatoryUpdate || bObsoleteUpdate || bSurroundUpdate) {
            // The listener is already in place, so revealing the button through the debug shortcut
            // needs no more wiring.
            mSkipButton.setVisibility(View.GONE);
        }

        /* Allow the user to skip the update for debug build. */
        try {
            // getApplicationInfo declares a checked exception, hence the try; any non-zero result
            // of masking with FLAG_DEBUGGABLE counts as debuggable.
            boolean isDebuggable = (0 != (getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), 0).flags &= ApplicationInfo.FLAG_DEBUGGABLE));
            if (isDebuggable) {
                mDownloadIconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLog.info(LOG_TAG, "mClickCounter: " + mClickCount);
                        // Counted before the test, so the tenth tap itself installs the long-press
                        // listener, and each later tap installs an equivalent one again.
                        mClickCount++;

                        // Enable the skip shortcut from the 10th click on.
                        if (mClickCount >= 10) {
                            mUpdateButton.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    // Allow the second button to skip the update.
                                    mSkipButton.setVisibility(View.VISIBLE);
                                    return true;
                                }
                            });
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Any failure here just leaves the shortcut off, and the rest of the view setup below
            // still runs.
            AppLog.error(LOG_TAG, "Error: " + e);
        }

        FragmentActivity fragmentActivity = getActivity();
        // Title and up-navigation are set only when the host is an AppCompatActivity that has an
        // action bar.
        if (fragmentActivity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();
            // The title follows the skip rule: any of the three flags gives Update Required,
            // otherwise Update Available.
            if (actionBar != null) {
                // Change the Activity title
                if (bMandatoryUpdate || bObsoleteUpdate || bSurroundUpdate)
                    actionBar.setTitle(R.string.Update_Required);
                else
                    actionBar.setTitle(R.string.Update_Available);

                // Hide the icon in the ActionBar.
                actionBar.setIcon(new ColorDrawable(ContextCompat.getColor(getActivity(), android.R.color.transparent)));

                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields; unbinding twice throws, so each onCreateView must be
        // matched by exactly one call here.
        mUnbinder.unbind();
    }

    // endregion Lifecycle

    /* ****************************************************************************************************************/
    // region Private Methods

    /**
     * <h1>showExpansionFileMissingDialog</h1>
     *
     * <p>This method shows an expansion file missing dialog to the user.</p>
     */
    private void showExpansionFileMissingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.warning_icon_yellow);
        builder.setTitle(R.string.Expansion_File_Missing);
        builder.setMessage(R.string.Expansion_File_Missing_Verbose);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Pop back to the ModuleFragment
                ApplicationSingleton.getInstance().setWifiSetupSuppressed(false);
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.spotify.pop_to_specified_tag");
                intent.putExtra("com.solrovia.playfi.spotify.pop_tag_arg", "ModuleFragment");
                mBroadcastManager.sendBroadcast(intent);
            }
        });

        builder.show();
    }

    /**
     * <h1>hasSurroundUpdate</h1>
     *
     * Used check if there is a surround update available.
     *
     * @return {@code true} if a surround update is available {@code false} otherwise.
     */
    private boolean hasSurroundUpdate() {
        // Delegates wholly to UpdateManager.isAvailable(); onCreateView calls it once for each
        // view it builds.
        return UpdateManager.getInstance().isAvailable();
    }

    // endregion Private Methods
}

/*
 * Builds a TuneIn styled dialog from fragment arguments and turns button presses into actions.
 * onCreate copies the title, texts, image url, button labels, Child and AlertType out of the
 * arguments. onCreateDialog then uses a custom details layout for ITEM_DETAILS or a plain title
 * and message otherwise. The positive button removes a favorite through FavoritesManager or
 * broadcasts a general error, and the negative button broadcasts a cancel for the settings dialog.
 * For SETTINGS_DIALOG the positive button is rewired once the dialog shows.
 */
package com.solrovia.playfi.tunein.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrovia.playfi.sdk.tunein.Child;
import com.solrovia.playfi.widget.ImageLoader;
import com.polk.playfi.R;

public class AlertDialogFragment extends DialogFragment {

    private String title;
    private String message;
    private AlertType alertType;
    private String positiveButtonText;
    private String negativeButtonText;
    private LocalBroadcastManager broadcastManager;
    private Child child;
    /**
     * Filled by onCreateDialog and read in the show listener to find the positive button; set back
     * to null whenever a button dismisses the dialog.
     */
    private AlertDialog alertDialog;
    private String subtitle;
    private String imageUrl;

    public enum AlertType {
        GENERAL_ERROR,
        REMOVE_FAVORITE,
        ITEM_DETAILS,
        SETTINGS_DIALOG
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Taken from the application context; every broadcast sent by the button handlers goes
        // through it, so onAttach must run before any button is pressed.
        broadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments every field stays null: the dialog gets no title, message or buttons,
        // and the null alertType selects the plain layout.
        if (getArguments() != null) {
            // Used only by REMOVE_FAVORITE; when it is missing, that positive button just
            // dismisses.
            child = (Child) getArguments().getSerializable("alert_dialog_object");
            title = getArguments().getString("alert_dialog_title");
            subtitle = getArguments().getString("alert_dialog_subtitle");
            message = getArguments().getString("alert_dialog_message");
            imageUrl = getArguments().getString("alert_dialog_image_url");
            positiveButtonText = getArguments().getString("alert_dialog_positive_button_text");
            negativeButtonText = getArguments().getString("alert_dialog_negative_button_text");
            alertType = (AlertType) getArguments().getSerializable("alert_dialog_taskenum");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.TuneIn_AlertDialogStyle);

        // Defines which layout to be used depending on the alert type
        if(alertType == AlertType.ITEM_DETAILS){
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View root = inflater.inflate(R.layout.tunein_item_details_dialog_layout, null);
            final TextView title_text = (TextView) root.findViewById(R.id.titleTextView);
            final TextView subTitle_text = (TextView) root.findViewById(R.id.subTextView);
            final TextView description_text = (TextView) root.findViewById(R.id.descriptionTextView);
            final ImageView albumArt = (ImageView) root.findViewById(R.id.albumArtImageView);
            albumArt.setTag(imageUrl);
            ImageLoader.getInstance().displayImage(imageUrl, albumArt, R.drawable.tidal_default_art_album);
            Button okButton = (Button) root.findViewById(R.id.button_ok);
            title_text.setText(title);
            title_text.setSelected(true);
            // An empty subtitle or description leaves that view's text as the layout inflated it.
            if(!TextUtils.isEmpty(subtitle)){
                subTitle_text.setText(subtitle);
            }
            if(!TextUtils.isEmpty(message)){
                description_text.setText(message);
            }

            // Listeners
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The details layout has its own OK button instead of dialog buttons, so it
                    // dismisses the fragment directly.
                    dismiss();
                    alertDialog = null;
                }
            });

            builder.setView(root);
        } else {

            if (title != null) {
                if (alertType == AlertType.REMOVE_FAVORITE) {
                    // The title is wrapped in bold tags and parsed as HTML, so any markup already
                    // in the title is interpreted as well.
                    builder.setTitle(Html.fromHtml("<b>" + title + "</b>"));
                } else {
                    builder.setTitle(title);
                }
            }
            if (message != null) {
                builder.setMessage(message);
            }
        }
        // Switching on a null enum throws NullPointerException, so with no alertType no positive
        // button is added even when a label is given.
        if (positiveButtonText != null && alertType != null) {
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent actionIntent;
                    // ITEM_DETAILS and SETTINGS_DIALOG have no case here and only dismiss; for
                    // SETTINGS_DIALOG this handler is replaced once the dialog shows.
                    switch (alertType) {
                        case REMOVE_FAVORITE:
                            if (child != null) {
                                // Passes a null menu item so FavoriteManager touches no view, and
                                // true to request removal; the result arrives later as the
                                // favorite success broadcast.
                                FavoritesManager.getInstance().getFavoriteManager(getContext())
                                        .toggleFavorite(null, child, true, getContext());
                            }
                            break;
                        case GENERAL_ERROR:
                            actionIntent = new Intent("com.solrovia.playfi.tunein.general_error");
                            broadcastManager.sendBroadcast(actionIntent);
                            break;
                    }
                    dialog.dismiss();
                    alertDialog = null;
                }
            });
        }
        if (negativeButtonText != null) {
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent actionIntent;
                    // Same null guard as for the positive button, but here the button is still
                    // added and a null type just dismisses.
                    if (alertType != null) {
                        switch (alertType) {
                            case SETTINGS_DIALOG:
                                actionIntent = new Intent("com.solrovia.playfi.tunein.cancel_settings_dialog");
                                broadcastManager.sendBroadcast(actionIntent);
                                break;
                        }
                    }
                    dialog.dismiss();
                    alertDialog = null;
                }
            });
        }

        // Create the AlertDialog object and return it
        alertDialog = builder.create();

        // For the settings dialog the positive button only sends a broadcast and keeps the dialog open
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow (final DialogInterface dialog){
                // A listener set directly on the button replaces AlertDialog's own click handling,
                // which would otherwise dismiss the dialog after the positive listener runs.
                if (alertType == AlertType.SETTINGS_DIALOG){
                    Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent actionIntent = new Intent("com.solrovia.playfi.tunein.enable_location_settings");
                            broadcastManager.sendBroadcast(actionIntent);
                        }
                    });
                }
            }
        });
        return alertDialog;
    }
}

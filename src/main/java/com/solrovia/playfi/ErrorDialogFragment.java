package com.solrovia.playfi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.solrovia.playfi.sdk.controller.SpeakerEnums;
import com.polk.playfi.R;

/**
 * Dialog that will be displayed when an error occurs.
 */
public class ErrorDialogFragment extends DialogFragment
{
    /**
     * Builds a dialog that ignores outside taps from the error type in the arguments. With no
     * arguments it falls back to the plain DialogFragment dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        //Pull arguments out of our bundle
        Bundle args = getArguments();

        //Check to make sure the bundle isn't null
        if (args != null)
        {
            //Pull the error type and zone type out as enums
            SpeakerEnums.ErrorType error = (SpeakerEnums.ErrorType) args.getSerializable("com.solrovia.playfi.extra.playfi_error_enum");
            SpeakerEnums.ZoneLayout zoneType = (SpeakerEnums.ZoneLayout) args.getSerializable("com.solrovia.playfi.extra.playfi_zone_enum");

            //Create a dialog builder
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            //Make it so that the dialog cannot be "Canceled" without explicitly pressing the ok button
            builder.setCancelable(false);
            setCancelable(false);

            //If the back key is hit, dismiss the dialog
            builder.setOnKeyListener(new DialogInterface.OnKeyListener()
            {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keycode, KeyEvent keyEvent)
                {
                    // Returning false for other keys leaves them to the dialog's normal handling.
                    boolean eventHandled = false;

                    switch (keycode)
                    {
                        //If the user presses the search button, do nothing -we're consuming the event here b/c a user cannot "cancel" this dialog
                        case KeyEvent.KEYCODE_SEARCH:
                        {
                            // Consuming the key stops the search key from acting while the dialog
                            // is up.
                            eventHandled = true;
                            break;
                        }

                        //If the user presses the back button, dismiss the dialog
                        case KeyEvent.KEYCODE_BACK:
                        {
                            // Back must dismiss explicitly, because setCancelable(false) stops it
                            // from cancelling the dialog.
                            dialogInterface.dismiss();
                            eventHandled = true;
                            break;
                        }
                    }

                    return eventHandled;
                }
            });

            //Set appropriate title and message depending on error type
            switch (error)
            {
                case NO_INTERNET_CONNECTION:
                {
                    builder.setIcon(R.drawable.warning_icon_yellow);
                    builder.setTitle(R.string.Network_Problems);
                    // A null listener still closes the dialog when OK is pressed.
                    builder.setMessage(R.string.No_Internet_Connection);

                    //OK Button
                    builder.setPositiveButton(android.R.string.ok, null);
                    break;
                }
                case PLAYFI_PLAYBACK_ERROR:
                {
                    builder.setIcon(R.drawable.warning_icon_yellow);
                    builder.setTitle(R.string.Playback_Failed);
                    builder.setMessage(R.string.Playback_Failed_Message);

                    //OK Button
                    builder.setPositiveButton(android.R.string.ok, null);
                    break;
                }
                // Other error types get a dialog with no title, message or button, so only the
                // back key closes it.
                default:
                {
                    break;
                }
            }

            //Return the final dialog to be rendered
            return builder.create();
        }

        // Reached only when the fragment has no arguments.
        return super.onCreateDialog(savedInstanceState);
    }
}

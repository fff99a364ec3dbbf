/*
 * Shows two buttons for one speaker or a group of speakers that were just set up. Set up sends a
 * local broadcast for the device setup screen when there is exactly one speaker, and for the Alexa
 * list otherwise. Skip runs AlexaSetupSkipLoader over the same speakers. When it finishes, the
 * fragment shows a toast if any skips failed and then broadcasts a request for the main menu.
 * getDevices picks the speakers for both buttons from the arguments read in onCreateView.
 */
package com.solrovia.playfi.alexa.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.polk.playfi.R;
import com.solrovia.playfi.alexa.task.AlexaSetupSkipLoader;
import com.solrovia.playfi.sdk.controller.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Offers Alexa on a speaker (or on the speakers just set up): Set up starts the speaker's Alexa
 * setup, or shows the list to pick one when there are several; Skip tells the speakers to skip
 * Alexa setup and goes on to the main menu.
 */
public class AlexaSplashScreenFragment extends Fragment {
    /**
     * Fixed id, so repeated Skip taps while a skip is running reuse the same loader instead of
     * starting another.
     */
    private static final int SKIP_LOADER_ID = 2031;

    private Device device;
    private boolean enteredFromPlayFiSetup;
    private ArrayList<Device> setupDevices;

    @Override
    @SuppressWarnings("unchecked")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // The arguments are read again on each view creation; getArguments() must be non-null.
        device = (Device) arguments.getSerializable("com.solrovia.playfi.alexa.extra.playfi_device_serializable_arg");
        enteredFromPlayFiSetup = arguments.getBoolean("com.solrovia.playfi.alexa.ui.entered_from_playfi_setup", false);
        setupDevices = (ArrayList<Device>) arguments.getSerializable("com.solrovia.playfi.alexa.ui.playfi_setup_device_list");

        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        Button setup = new Button(inflater.getContext());
        setup.setText(R.string.Setup);
        setup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setUp();
            }
        });
        Button skip = new Button(inflater.getContext());
        skip.setText(R.string.Skip);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skip();
            }
        });
        layout.addView(setup);
        layout.addView(skip);
        return layout;
    }

    /**
     * A single device argument takes precedence over the setup list; with neither, the list is
     * empty.
     */
    private List<Device> getDevices() {
        if (device != null) {
            return Collections.singletonList(device);
        }
        return (setupDevices != null) ? setupDevices : Collections.<Device>emptyList();
    }

    private void setUp() {
        List<Device> devices = getDevices();
        Intent intent;
        // Exactly one speaker goes straight to its setup; zero or several open the list screen,
        // which gets only the entered-from-setup flag.
        if (devices.size() == 1) {
            intent = new Intent("com.solrovia.playfi.alexa.ui.intent_action_setup_device");
            intent.putExtra("com.solrovia.playfi.alexa.extra.playfi_device_serializable_arg", devices.get(0));
        } else {
            intent = new Intent("com.solrovia.playfi.alexa.ui.alexa_fragment");
            intent.putExtra("com.solrovia.playfi.alexa.ui.entered_from_playfi_setup", enteredFromPlayFiSetup);
        }
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    private void skip() {
        // initLoader creates AlexaSetupSkipLoader only when no loader with this id exists; if one
        // does, it is reused and its finished result, if any, is delivered again.
        getLoaderManager().initLoader(SKIP_LOADER_ID, null, new LoaderManager.LoaderCallbacks<Object>() {
            @Override
            public Loader<Object> onCreateLoader(int id, Bundle args) {
                return new AlexaSetupSkipLoader(getActivity(), getDevices());
            }

            @Override
            public void onLoadFinished(Loader<Object> loader, Object failedSkips) {
                // The loader is destroyed first, so a later Skip starts a fresh run instead of
                // getting this result again.
                getLoaderManager().destroyLoader(SKIP_LOADER_ID);
                // Only an Integer above zero counts as failures; null, another type or 0 shows no
                // toast, and in every case the main menu broadcast still follows.
                if (failedSkips instanceof Integer && (Integer) failedSkips > 0) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.Failed_To_Setup, Toast.LENGTH_SHORT).show();
                }
                Intent intent = new Intent("com.solrovia.playfi.alexa.ui.app_main_menu");
                // Tells the main menu whether the user came from speaker setup.
                intent.putExtra("com.solrovia.playfi.alexa.ui.extra.app_main_menu", enteredFromPlayFiSetup);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }

            @Override
            public void onLoaderReset(Loader<Object> loader) {
            }
        });
    }
}

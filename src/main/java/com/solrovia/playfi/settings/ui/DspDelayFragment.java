/*
 * Lists the devices that the controller reports for ZONE_0, in alphabetical order, and lets the
 * user send each one an extra audio delay between -50 and 50. Tapping a row opens a dialog with a
 * number picker whose indexes map to the text labels built in onCreate. OK parses the chosen label
 * and starts a background task that sends the delay to the device and reports the result in a
 * toast. While resumed, the fragment is registered as a controller listener, and device-found or
 * network-change events rebuild the list at most once every five seconds.
 */
package com.solrovia.playfi.settings.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.sdk.controller.ControllerEvent;
import com.solrovia.playfi.sdk.controller.ControllerListener2;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.sdk.controller.SortOrder;
import com.solrovia.playfi.sdk.controller.SpeakerEnums.ZoneLayout;
import com.solrovia.playfi.widget.DefaultPriorityAsyncTask;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List fragment for displaying a series of audio output devices and controlling additional DSP delay. When the user selects an item, an AlertDialog appears giving a number picker so the device's delay can be set.
 */
public class DspDelayFragment extends DummyTaskListFragment implements ControllerListener2 {
    private PlayFiController controller;
    private LocalBroadcastManager broadcastManager;
    /**
     * Wall-clock time in milliseconds of the last event-driven rebuild; it starts at 0, so the
     * first qualifying event always rebuilds.
     */
    private long lastUpdateTime;
    private final int minDelay = -50, maxDelay = 50;
    /**
     * One label per whole value in the range: 50 - (-50) + 1 = 101 entries.
     */
    private final String[] delayLabels = new String[maxDelay - minDelay + 1];

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        controller = PlayFiController.getInstance();
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps its fields across configuration changes, so the label array
        // filled below survives activity recreation.
        setRetainInstance(true);

        int counter = 0;
        // counter is the picker index: index 0 gets "-50", index 50 gets "0" and index 100 gets
        // "50".
        for (int i = minDelay; i <= maxDelay; i++) {
            delayLabels[counter] = Integer.toString(i);
            counter++;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only between onResume and onPause, so controller events reach the fragment
        // only while it is in the foreground.
        controller.addVolumeListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();

        controller.removeVolumeListener(this);
    }

    @Override
    protected List<ListItemData> getThemeResId() {
        ArrayList<ListItemData> items = new ArrayList<>();

        List<Device> devices = controller.getDevices(ZoneLayout.ZONE_0, SortOrder.ALPHABETICAL);

        // A null device list is treated the same as an empty one.
        if (devices != null) {
            for (Device d : devices) {
                ListItemData item = new ListItemData(ListItemType.LIST_ITEM_TEXT);
                item.setTitle(d.getName());
                // The Device itself is the payload, and onItemSelected casts it back.
                item.setPayload(d);

                items.add(item);
            }
        }

        return items;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
        final Device device = (Device) item.getPayload();
        if (device != null) {
            FragmentActivity activity = getActivity();

            // The dialog needs the activity as its context, so nothing is shown once the fragment
            // is detached.
            if (activity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // Back and outside taps cannot cancel the dialog. The key listener dismisses on
                // Back itself and consumes the search key so it does nothing while the dialog is
                // open.
                builder.setCancelable(false);
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean handled = false;

                        switch (keyCode) {
                            case KeyEvent.KEYCODE_SEARCH:
                                handled = true;
                                break;
                            case KeyEvent.KEYCODE_BACK:
                                handled = true;
                                dialog.dismiss();
                                break;
                        }

                        return handled;
                    }
                });
                builder.setTitle(String.format(getString(R.string.Audio_Sync_for_Device), device.getName()));
                // The range shown to the user comes from minDelay and maxDelay, so it stays in
                // step with the picker labels.
                builder.setMessage(String.format(getString(R.string.Audio_Sync_Range), minDelay, maxDelay));

                final NumberPicker picker = new NumberPicker(activity);
                picker.setMinValue(0);
                picker.setMaxValue(delayLabels.length - 1);
                // Starts at the middle index, 101 / 2 = 50, whose label is "0", so opening the
                // dialog and pressing OK sends no delay.
                picker.setValue(delayLabels.length / 2);
                picker.setDisplayedValues(delayLabels);
                // Without wrapping, scrolling stops at -50 and 50 instead of jumping from one end
                // to the other.
                picker.setWrapSelectorWheel(false);
                // Blocks focus on the picker's text field, so the value changes only by scrolling
                // and cannot be typed.
                picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

                builder.setView(picker);

                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // nothing to do here; default will handle
                    }
                });

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The picker returns an index, not a delay, so the delay is recovered by
                        // parsing that index's label. For example, index 60 gives "10", a delay of
                        // 10.
                        int value = picker.getValue();
                        int actualValue = 0;

                        try {
                            actualValue = Integer.parseInt(delayLabels[value]);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }

                        AppLog.log(logTag, "onItemClick - value: " + value + ", actualValue: " + actualValue);

                        applyDspDelay(device, actualValue);
                    }
                });

                builder.show();
            }
        }
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Brandable_Settings;
    }

    @Override
    protected String getLogTag() {
        return "DSPDelayFragment";
    }

    @Override
    protected CharSequence getTitle() {
        return getText(R.string.Audio_Sync_Title);
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // Inflated without a parent. The layout's root is itself the TextView, which is why it can
        // be cast directly.
        View root = inflater.inflate(R.layout.generic_emptyview_text, null, false);

        TextView emptyText = (TextView) root;
        emptyText.setText(R.string.No_PlayFi_Devices);

        return root;
    }

    @Override
    public void onControllerEvent(ControllerEvent event, String deviceName, ZoneLayout zoneLayout) {
        switch (event) {
            case FOUND_DEVICES:
            case NETWORK_HAS_CHANGED:
                // Refresh the list at most once every 5 seconds
                if (System.currentTimeMillis() - lastUpdateTime > 5000) {
                    lastUpdateTime = System.currentTimeMillis();
                    setItems(getThemeResId());
                }
                break;

            default:
                break;
        }
    }

    /**
     * Private helper method to send the additional DSP delay for a device to the device itself.
     *
     * @param device   The device whose additional DSP delay to change
     * @param dspDelay The amount to delay the audio by.
     */
    private void applyDspDelay(Device device, int dspDelay) {
        AppLog.log(logTag, "playbackAdditionalDSPDelay - " + device.getName() + ", dspDelay: " + dspDelay);
        // The send runs in a DspDelayTask so the device call stays off the UI thread.
        new DspDelayTask(device, dspDelay).execute();
    }

    /**
     * A private task used internally to change a Device's additional DSP delay in the background
     * and report the result in a toast.
     */
    private class DspDelayTask extends DefaultPriorityAsyncTask<Void, Void, Boolean> {
        private final int dspDelay;
        private final Device device;

        DspDelayTask(Device device, int dspDelay) {
            this.device = device;
            this.dspDelay = dspDelay;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;

            AppLog.log(logTag, "DSPDelayTask - mDevice: " + device.getName() + ", mDSPDelay: " + dspDelay);

            try {
                success = controller.playbackAdditionalDSPDelay(device, dspDelay);
            } catch (Device.DeviceException e) {
                // this is okay, we'll assume for now that the command didn't go through
            }

            AppLog.log(logTag, "DSPDelayTask - mDevice: " + device.getName() + ", success: " + success);

            return success;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if (getActivity() != null) {
                int stringResId = (result ? R.string.Audio_Sync_Sent_Successfully : R.string.Audio_Sync_Sent_Unsuccessfully);

                Toast.makeText(getActivity().getApplicationContext(), String.format(getString(stringResId), device.getName()), Toast.LENGTH_LONG).show();
            }
        }
    }
}

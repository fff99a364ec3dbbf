/*
 * Builds the list of Alexa-capable speakers and sends a local broadcast when one is picked. When
 * the arguments say the screen was entered from setup and they carry a device list, that list is
 * shown as it is. Otherwise the controller's devices are filtered by isAlexaCapable. Each row
 * keeps its Device as payload, and onItemSelected sends that Device in the setup-device broadcast.
 */
package com.solrovia.playfi.alexa.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;

import com.polk.playfi.R;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.sdk.controller.PlayFiController;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;

import java.util.ArrayList;
import java.util.List;

/**
 * The Alexa home: the speakers that can take Alexa (the ones just set up, when entered from
 * speaker setup, else every Alexa-capable speaker found). Picking one starts its Alexa setup
 * (product metadata, then the Amazon sign-in).
 */
public class AlexaFragment extends DummyTaskListFragment {
    /**
     * Set in onAttach, so onItemSelected depends on the fragment being attached before a row can
     * be picked.
     */
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<ListItemData> getThemeResId() {
        // getArguments() must be non-null here; the setup list is read only when the
        // entered-from-setup flag is true.
        List<Device> devices = null;
        if (getArguments().getBoolean("com.solrovia.playfi.alexa.ui.entered_from_playfi_setup", false)) {
            devices = (List<Device>) getArguments().getSerializable("com.solrovia.playfi.alexa.ui.playfi_setup_device_list");
        }
        // Also reached when the flag is set but no list was passed, so a missing list falls back
        // to all Alexa-capable devices instead of an empty screen.
        if (devices == null) {
            devices = new ArrayList<>();
            for (Device device : PlayFiController.getInstance().getDevices()) {
                if (device.isAlexaCapable()) {
                    devices.add(device);
                }
            }
        }
        List<ListItemData> items = new ArrayList<>();
        for (Device device : devices) {
            ListItemData item = new ListItemData(ListItemType.LIST_ITEM_TEXT_WITH_DIVIDER);
            item.setTitle(device.getName());
            // The Device is kept as payload so onItemSelected can send it without looking it up
            // again by name.
            item.setPayload(device);
            items.add(item);
        }
        return items;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData holder) {
        Intent intent = new Intent("com.solrovia.playfi.alexa.ui.intent_action_setup_device");
        // The cast relies on every item having been built with a Device payload in getThemeResId.
        intent.putExtra("com.solrovia.playfi.alexa.extra.playfi_device_serializable_arg", (Device) holder.getPayload());
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Brandable_Settings;
    }

    @Override
    protected String getLogTag() {
        return "AlexaFragment";
    }

    @Override
    protected CharSequence getTitle() {
        return getString(R.string.Amazon);
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }
}

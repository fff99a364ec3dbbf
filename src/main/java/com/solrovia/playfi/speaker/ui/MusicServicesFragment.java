/*
 * Shows the music services as a checkbox list and lets the user choose which ones are enabled.
 * onAttach fetches the service list once and creates an empty map from service type to chosen
 * flag. getThemeResId builds one row per service, filling the map from the stored flag the first
 * time it meets a type. onItemSelected flips a type's map entry and rebuilds the rows, and refuses
 * to turn off the last enabled service. The map survives re-creation through the saved instance
 * state. Only the Save button writes it back to the application singleton, stops playback of
 * disabled services and broadcasts a request to finish this fragment.
 */
package com.solrovia.playfi.speaker.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.solrovia.playfi.speaker.musicservice.MusicService;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * With this class the user can select which music services are displayed.
 */
public class MusicServicesFragment extends DummyTaskListFragment {

    /**
     * The application singleton supplies the service list and the stored enabled flags, and
     * receives the chosen flags on save.
     */
    private ApplicationSingleton manager;

    /**
     * Grows when a service is first put into enabledServices in getThemeResId, is recounted from
     * enabledServices in restoreResultSet, and changes by one on each accepted toggle in onItemSelected.
     */
    private int activeCount;
    /**
     * Holds choices that are not yet applied; nothing reaches manager until Save is pressed.
     * restoreResultSet, getThemeResId and the click handler all read this map, so it must exist
     * before any of them runs.
     */
    private  HashMap<ApplicationSingleton.ServiceType, Boolean> enabledServices;

    /**
     * Fetched once with the argument false. Every refresh rebuilds the rows from this same list.
     */
    private List<MusicService> services;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Get list of available services
        manager = ApplicationSingleton.getInstance();

        enabledServices = new HashMap<>();
        services = manager.getServiceInfoList(false);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.generic_loading_list_with_footer_button;
    }

    @Override
    protected View createContentView(Context context, ViewGroup parent, Bundle savedInstanceStates) {
        View v =  super.createContentView(context, parent, savedInstanceStates);
        Button saveButton = (Button) v.findViewById(R.id.button1);
        saveButton.setText(R.string.Save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Set enabled music services info
                for(ApplicationSingleton.ServiceType key : enabledServices.keySet()) {
                    boolean isEnabled = enabledServices.get(key);
                    AppLog.info(logTag, "OnSave: " + key + ", enabled? " + isEnabled);
                    manager.setServiceEnabled(key, isEnabled);
                }


                // Called after all flags are written, so it acts on the newly saved choices.
                manager.stopPlaybackOfDisabledServices();

                // Ask for the current fragment to be finished.
                Intent newIntent = new Intent();
                // The fragment does not remove itself. It broadcasts this action on the local
                // broadcast manager for a receiver to handle.
                newIntent.setAction("com.solrovia.playfi.speaker.finish_current_fragment");
                getBroadcastManager().sendBroadcast(newIntent);
            }
        });

        return v;
    }

    @Override
    protected void saveResultSet(Bundle savedInstanceState, String prefix) {
        super.saveResultSet(savedInstanceState, prefix);
        // The whole HashMap is stored as one Serializable under a fixed key, which
        // restoreResultSet reads back.
        savedInstanceState.putSerializable("mHashOfEnabledServices", enabledServices);
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String prefix) {
        super.restoreResultSet(savedInstanceState, prefix);

        HashMap<ApplicationSingleton.ServiceType, Boolean> servicesState =
                (HashMap<ApplicationSingleton.ServiceType, Boolean>) savedInstanceState.getSerializable("mHashOfEnabledServices");
        if (servicesState != null) {
            // putAll overwrites any entries already present, so for those keys the saved choices
            // win.
            enabledServices.putAll(servicesState);
            // activeCount is recounted from scratch rather than adjusted. For example, {A:true,
            // B:false, C:true} gives 2.
            activeCount = 0;
            for (Boolean enabled : enabledServices.values()) {
                if (enabled)
                    activeCount++;
            }
        }
    }

    @Override
    protected List<ListItemData> getThemeResId() {
        List<ListItemData> dataObjects = new ArrayList<>();

        for (MusicService service: services) {
            ApplicationSingleton.ServiceType st = service.getServiceType();

            // If the service is not yet in the hash of enabled services,
            // read its enabled flag and count it if it is enabled.
            if (!enabledServices.containsKey(st)) {
                boolean state = manager.isServiceEnabled(st);
                enabledServices.put(st, state);
                if (state)
                    activeCount++;
            }
            ListItemData dataObject = new ListItemData(ListItemType.LIST_ITEM_ICON_TEXT_CHECKBOX);
            dataObject.setSortOrder(service.getSortOrder());
            dataObject.setTitle(service.getName());
            // Passes the current map value, not manager's stored flag, to the row's collapsed
            // setting.
            dataObject.setCollapsed(enabledServices.get(st));
            // The service becomes the row's payload so onItemSelected can recover its type.
            dataObject.setPayload(service);
            dataObjects.add(dataObject);
        }

        AppLog.debug(logTag, "getListDataSet() - mNumberOfActiveServices: " + activeCount);

        return dataObjects;
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData item) {
        MusicService currentService = (MusicService) item.getPayload();
        // The row was built by getThemeResId, which puts every service's type into the map, so
        // this lookup finds an entry.
        boolean currentEnabledState = this.enabledServices.get(currentService.getServiceType());
        AppLog.debug(logTag, "onItemClick() - mNumberOfActiveServices: " + activeCount + ", currentEnabledState: " + currentEnabledState);

        // Blocks disabling the last enabled service. With activeCount 1, clicking the enabled
        // service shows a toast and leaves the map unchanged. Clicking a disabled one enables it
        // and raises the count to 2.
        if (currentEnabledState && activeCount <= 1) {
            Toast.makeText(getActivity().getApplicationContext(),
                    R.string.At_least_one_music_service_must_be_selected, Toast.LENGTH_SHORT).show();
        } else {

            if (currentEnabledState)
                activeCount--;
            else {
                activeCount++;
            }
            this.enabledServices.put(currentService.getServiceType(), !currentEnabledState);
        }

        // Runs on both branches, so the rows always reflect the map after a click.
        refreshList();
    }

    private void refreshList() {
        // Replaces the items with a new list. Every type already has a map entry, so no flags are
        // re-read from manager.
        setItems(getThemeResId());
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Brandable_Fragment;
    }

    @Override
    protected String getLogTag() {
        return "MusicServiceFragment";
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return getResources().getString(R.string.Select_Services_to_Display);
    }
}

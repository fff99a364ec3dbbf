/*
 * Shows preset room names plus a custom-name entry for renaming one device, and runs the rename
 * through a RenameDeviceLoader. onAttach reads the device and return tag from the arguments.
 * Tapping a preset calls renameDevice, which starts loader 2020 behind a progress dialog; when it
 * finishes, the fragment shows a toast with the outcome and broadcasts a request to pop back to
 * the return tag. Tapping the custom entry instead broadcasts an intent carrying the device and
 * return tag. The renaming flag, pending name and dialog visibility are saved with the result set,
 * and on restore they restart the loader and dialog.
 */
package com.solrovia.playfi.speaker.ui.rename;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solrovia.playfi.AppLog;
import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.controller.Device;
import com.solrovia.playfi.speaker.SpeakerTintUtils;
import com.solrovia.playfi.speaker.ui.rename2.RenameDeviceLoader;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Allow the user to choose from a list of preset names or opt for a custom name.  Launch the rename task as soon as
 * a non-Custom Name entry is tapped, or send intent for custom name fragment
 */
public class RenameChooseNameFragment extends DummyTaskListFragment {

    /**
     * Device being renamed, read from the arguments in onAttach; if it is null, onAttach shows a
     * toast and pops back.
     */
    private Device device;
    /**
     * Tag sent in pop-back broadcasts and forwarded to the custom name screen; it defaults to
     * "ModuleFragment" when arguments exist without it, and stays null when there are no
     * arguments.
     */
    private String returnFragmentTag;
    /**
     * Name currently being applied; saved and restored so an interrupted rename can be restarted.
     */
    private String newName;
    /**
     * Created on demand by showProgress and dismissed and cleared by hideProgress and onDestroy.
     */
    private ProgressDialog progressDialog;
    /**
     * True from a preset tap until onLoadFinished; it is saved under the "loader_initialized" key.
     */
    private boolean renaming;

    /**
     * Payload stored on each list row; only CUSTOM_NAME is checked, and presets are renamed using
     * the row's title text, not the enum value.
     */
    private enum RoomType {
        BATHROOM,
        BEDROOM,
        KITCHEN,
        LIVING_ROOM,
        MASTER_BEDROOM,
        OFFICE,
        CUSTOM_NAME
    }
    // ***********************
    // *
    // * DummyTaskListFragment method implementations
    // *
    // **********************

    @Override
    protected String getLogTag() {
        return "RenameChooseNameFragment";
    }

    @Override
    protected CharSequence getTitle() {
        // Builds "Rename" plus a space and the device name; with no device, only the trailing
        // space follows.
        StringBuilder titleBuilder = new StringBuilder();
        titleBuilder.append(getString(R.string.Rename));
        titleBuilder.append(" ");
        titleBuilder.append(device !=  null ? device.getName() : "");
        return titleBuilder.toString();
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected Drawable getActionBarIcon() {
        Drawable navigationIcon = ApplicationSingleton
                .getInstance()
                .combineImages(getResources(),
                        R.drawable.generic_noskin_ic_arrow_back_small,
                        R.drawable.ic_settings_rename);
        // mutate() gives this drawable its own state, so tinting it leaves other drawables that
        // share the resource unchanged.
        navigationIcon = DrawableCompat.wrap(navigationIcon.mutate());

        int modularMenuIconColor = ContextCompat.getColor(getActivity(), R.color.modular_menu_icon_color);
        DrawableCompat.setTint(navigationIcon, modularMenuIconColor);

        return navigationIcon;
    }

    @Override
    protected List<ListItemData> getThemeResId() {
        // Rows are added in display order, and each carries a RoomType payload that onItemSelected
        // reads back.
        ArrayList<ListItemData> list = new ArrayList<>();

        Context context = getThemedContext();

        ListItemData item;

        // bathroom
        item = new ListItemData(ListItemType.LIST_ITEM_ICON_TEXT);
        item.setTitle((CharSequence) getString(R.string.Bathroom));
        item.setIcon(getTintedDrawable(context, R.drawable.modular_icon_speaker_bathroom));
        item.setPayload(RoomType.BATHROOM);
        list.add(item);

        // bedroom
        item = new ListItemData(ListItemType.LIST_ITEM_ICON_TEXT);
        item.setTitle((CharSequence) getString(R.string.Bedroom));
        item.setIcon(getTintedDrawable(context, R.drawable.modular_icon_speaker_bedroom));
        item.setPayload(RoomType.BEDROOM);
        list.add(item);


        // kitchen
        item = new ListItemData(ListItemType.LIST_ITEM_ICON_TEXT);
        item.setTitle((CharSequence) getString(R.string.Kitchen));
        item.setIcon(getTintedDrawable(context, R.drawable.modular_icon_speaker_kitchen));
        item.setPayload(RoomType.KITCHEN);
        list.add(item);

        // living room
        item = new ListItemData(ListItemType.LIST_ITEM_ICON_TEXT);
        item.setTitle((CharSequence) getString(R.string.Living_Room));
        item.setIcon(getTintedDrawable(context, R.drawable.modular_icon_speaker_living_room));
        item.setPayload(RoomType.LIVING_ROOM);
        list.add(item);

        // master bedroom
        item = new ListItemData(ListItemType.LIST_ITEM_ICON_TEXT);
        item.setTitle((CharSequence) getString(R.string.Master_Bedroom));
        item.setIcon(getTintedDrawable(context, R.drawable.modular_icon_speaker_master_bedroom));
        item.setPayload(RoomType.MASTER_BEDROOM);
        list.add(item);

        // office
        item = new ListItemData(ListItemType.LIST_ITEM_ICON_TEXT);
        item.setTitle((CharSequence) getString(R.string.Office));
        item.setIcon(getTintedDrawable(context, R.drawable.modular_icon_speaker_office));
        item.setPayload(RoomType.OFFICE);
        list.add(item);

        // custom name
        item = new ListItemData(ListItemType.LIST_ITEM_ICON_TEXT);
        // The ellipsis marks the row that opens another screen; this title is never used as a
        // device name.
        item.setTitle((CharSequence) (getString(R.string.Custom_Name) + "…"));
        item.setIcon(getTintedDrawable(context, R.drawable.modular_icon_speaker_custom_name));
        item.setPayload(RoomType.CUSTOM_NAME);
        list.add(item);

        return list;
    }

    /**
     * Returns a version of the provided drawable tinted with the rename icon color.
     *
     * @param context
     *            The context to use when locating the drawable and the tint color.
     * @param drawableId
     *            The R.drawable id of the target drawable.
     * @return A tinted version of the provided drawable.
     */
    private Drawable getTintedDrawable(final Context context, final int drawableId) {
        // Inflate our drawable and tint it based on the provided context.
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        // Despite its name, this holds the resolved color value, not a resource id.
        int tintColorId = ContextCompat.getColor(context, R.color.modular_icon_rename_color);
        return SpeakerTintUtils.tintDrawableWithColor(drawable, tintColorId);
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View convertView, int position, long id, ListItemData itemData) {
        // The cast relies on every row payload being a RoomType, as built in getThemeResId.
        RoomType roomType = (RoomType)itemData.getPayload();
        if (roomType == RoomType.CUSTOM_NAME) {
            // custom name - go to custom name fragment and post it our device and the return fragment to which we
            // want to eventually navigate back
            Intent intent = new Intent();
            intent.setAction("com.solrovia.playfi.speaker.ui.rename.rename_custom_name_fragment");
            // Extras use the same keys that onAttach reads from its arguments, so the device and
            // return tag travel on to the next screen.
            intent.putExtra("com.solrovia.playfi.speaker.ui.rename.playfi_device_intent_extra", device);
            intent.putExtra("com.solrovia.playfi.speaker.ui.rename.return_fragment_tag_intent_extra", returnFragmentTag);
            getBroadcastManager().sendBroadcast(intent);
        }
        else {
            // preset name - rename right away
            CharSequence entry = itemData.getTitle();
            if (entry != null) {
                // Also set inside renameDevice; setting it here marks the rename in progress
                // before the loader starts.
                renaming = true;
                renameDevice(entry.toString(), device);
            }
        }
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Brandable_Fragment;
    }

    // ***********************
    // *
    // * Fragment overrides
    // *
    // ***********************

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Reset first, so a reattach without arguments counts as a missing device.
        device = null;

        Bundle bundle = getArguments();
        if (bundle != null) {
            device = (Device)bundle.getSerializable("com.solrovia.playfi.speaker.ui.rename.playfi_device_intent_extra");
            // Falls back to "ModuleFragment" when the arguments carry no return tag.
            returnFragmentTag = bundle.getString("com.solrovia.playfi.speaker.ui.rename.return_fragment_tag_intent_extra",
                    "ModuleFragment");
        }

        // Without a device, the user sees a toast and a pop-back broadcast is sent; the rest of
        // the fragment cannot rename anything.
        if (device == null) {
            // fail - should not have gotten here
            Toast.makeText(getActivity().getApplicationContext(), R.string.Device_Missing, Toast.LENGTH_SHORT).show();
            popBackToTag();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // ***********************
    // *
    // * DummyTaskListFragment overrides
    // *
    // ***********************

    @Override
    protected void saveResultSet(Bundle outState, String tag) {
        super.saveResultSet(outState, tag);

        // The key name "loader_initialized" holds the renaming flag; restoreResultSet reads it
        // back under the same key.
        outState.putBoolean("loader_initialized", renaming);
        outState.putString("new_name", newName);

        // remember whether the progress dialog was showing
        if (progressDialog != null) {
            // Written only when a dialog object exists; restore reads the flag with a default of
            // false.
            outState.putBoolean("please_wait_dialog", progressDialog.isShowing());
        }
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String tag) {
        super.restoreResultSet(savedInstanceState, tag);

        // A restart needs all three of: the flag set, a non-empty saved name, and a device already
        // loaded from the arguments.
        renaming = savedInstanceState.getBoolean("loader_initialized");
        newName = savedInstanceState.getString("new_name");

        if (renaming && !TextUtils.isEmpty(newName) && device != null) {
            AppLog.i("RenameChooseNameFragment", "onRestoreDataSet - RENAME for " + device.getName());
            // initLoader with the same id 2020 reuses a loader the LoaderManager still holds
            // instead of starting a second rename.
            renameDevice(newName, device);
        }

        if (savedInstanceState.getBoolean("please_wait_dialog", false)) {
            // showProgress reuses an existing dialog, so this call and the one in onCreateLoader
            // still produce a single dialog.
            showProgress();
        }
    }

    // ***********************
    // *
    // * Rename methods
    // *
    // ***********************

    private void renameDevice(final String name, final Device device) {
        final String f_name = name;
        AppLog.i("RenameChooseNameFragment", "renameDeviceRemote - name: " + name + ", device: " + device.getName());
        newName = name;
        renaming = true;

        // Id 2020 ties this call to the destroyLoader in onLoadFinished; if a loader with that id
        // already exists, initLoader reconnects to it and skips onCreateLoader.
        getLoaderManager().initLoader(2020, null, new
                LoaderManager.LoaderCallbacks<Boolean>() {


                    @Override
                    public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                        AppLog.d("RenameChooseNameFragment", "onCreateLoader called - name: " + f_name + ", device: " + device
                                .getName());
                        // The dialog is shown only when a new loader is created, not when an
                        // existing one is reused.
                        showProgress();
                        // Renames using the active zone from the application singleton, on the
                        // activity context rather than the fragment.
                        Loader<Boolean> loader = new RenameDeviceLoader(getActivity(), f_name, device,
                                ApplicationSingleton.getInstance().getActiveZone(), false);
                        return loader;
                    }

                    @Override
                    public void onLoaderReset(Loader<Boolean> loader) {
                        AppLog.d("RenameChooseNameFragment", "onLoaderReset called");
                    }
                    @Override
                    public void onLoadFinished(Loader<Boolean> loader, Boolean loaderResult) {
                        AppLog.d("RenameChooseNameFragment", "onLoadFinished called - " + loaderResult);
                        hideProgress();
                        renaming = false;
                        // Destroying the loader means a later rename creates a fresh loader and
                        // this result is not delivered again.
                        getLoaderManager().destroyLoader(2020);

                        // Unboxing requires the loader to deliver a non-null result.
                        boolean success = loaderResult;

                        if (success) {
                            // The toast pairs the device object's current name with the requested
                            // name.
                            showRenameResult(device.getName(), f_name);
                        }
                        else {
                            showRenameFailed();
                        }

                        // go back to the return fragment
                        popBackToTag();
                    }
                }
        );
    }

    private void showRenameResult(String oldName, String newName) {
        Toast.makeText(getActivity().getApplicationContext(),
                getString(R.string.Rename_Old_To_New, oldName, newName), Toast.LENGTH_SHORT).show();
    }

    private void showRenameFailed() {
        Toast.makeText(getActivity().getApplicationContext(), R.string.Name_Change_Failed, Toast.LENGTH_SHORT).show
                ();
    }

    private void showProgress() {
        // The dialog is built only once and reused, so repeated calls show the same dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            // Not cancelable, so back and outside taps cannot dismiss it while the rename runs.
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(
                    new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
                            // Returning true consumes the first press of the search key; every
                            // other key passes through to the dialog's default handling.
                            return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
                        }
                    }
            );
            progressDialog.setMessage(getString(R.string.Please_Wait));
        }
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field lets showProgress build a new dialog next time and lets
            // saveResultSet skip the dialog flag.
            progressDialog = null;
        }
    }

    /**
     * Broadcast a request to pop the back stack to the return fragment tag given in onAttach
     */
    private void popBackToTag() {
        // Sent through the fragment's broadcast manager; the tag comes from onAttach and is null
        // when no arguments were given.
        Intent intent = new Intent();
        intent.setAction("com.solrovia.playfi.spotify.pop_to_specified_tag");
        intent.putExtra("com.solrovia.playfi.spotify.pop_tag_arg", returnFragmentTag);
        getBroadcastManager().sendBroadcast(intent);
    }
}

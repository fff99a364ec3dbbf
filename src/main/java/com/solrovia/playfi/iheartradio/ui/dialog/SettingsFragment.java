/*
 * Shows the iHeartRadio settings as five fixed rows and acts on taps. getThemeResId builds the
 * rows from the stored OAuth value and the login state, and onItemSelected maps a tapped position
 * back to an action using the same order. The login, logout and reset-location rows only broadcast
 * a dialog request that carries an alert type code. The last three rows open a URL supplied by the
 * iHeartRadio manager.
 */
package com.solrovia.playfi.iheartradio.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.iheartradio.ui.AppNavigator;
import com.solrovia.playfi.sdk.controller.PreferenceStore;
import com.solrovia.playfi.sdk.iheartradio.IHeartRadioManager2;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends DummyTaskListFragment {

    /**
     * Row positions must match the order in which getThemeResId adds items, because onItemSelected
     * dispatches on position alone. These fields are final ints with constant initializers, so
     * they are compile-time constants, which lets them serve as switch case labels.
     */
    private final int itemLoginLogout = 0;
    private final int itemResetLocation = 1;
    private final int itemTermsAndConditions = 2;
    private final int itemPrivacyPolicy = 3;
    private final int itemAbout = 4;

    private IHeartRadioManager2 iHeartRadioManager;
    /**
     * Read once in onAttach, with "" as the default. While it is empty, row 0 is the
     * sign-up/log-in row. A later change to the preference is not seen until onAttach runs again.
     */
    private String oauthUuid;

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_IHeartRadio;
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected Drawable getCurrentItem() {
        ApplicationSingleton appHelper = ApplicationSingleton.getInstance();
        // The action bar icon is the back arrow combined with the iHeartRadio main icon by the app
        // helper.
        return appHelper.combineImages(getResources(), R.drawable.generic_noskin_ic_arrow_back_small, R.drawable.iheartradio_ab_main_icon);
    }

    @Override
    protected CharSequence getTitle() {
        return getThemedContext().getResources().getString(R.string.Settings);
    }

    @Override
    protected View createEmptyView(LayoutInflater inflater) {
        // The inflated root is cast straight to TextView, so generic_emptyview_text must have a
        // TextView as its root.
        View emptyView = inflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) emptyView).setText(R.string.Beats_No_Settings);
        return emptyView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.iHeartRadioManager = IHeartRadioManager2.getInstance();
        // Done at attach time so both the manager and the OAuth value are ready before the list is
        // built or a row is tapped.
        this.oauthUuid = PreferenceStore.getInstance(context).getString("iheartradio_oauthuuid", "");
    }

    @Override
    protected String getLogTag() {
        return "IHeartRadioSettingsFragment";
    }

    @Override
    protected void onItemSelected(AdapterView<?> parent, View view, int position, long id, ListItemData listItem) {
        switch(position) {
            case itemLoginLogout:
                // Row 0 does nothing at all when the override flag is set or the tapped item is
                // null.
                if (!ApplicationSingleton.isSolroviaOverride()) {
                    if (listItem != null) {
                        // This branch checks only the current login state, while the row title was
                        // chosen from login state and a non-empty OAuth value together. Both
                        // branches send the same action and differ only in the alert type code.
                        if (AppNavigator.isUserLoggedIn(getActivity().getApplicationContext())) {
                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.playfi.iheartradio.settings_dialog_fragment");
                            intent.putExtra("com.solrovia.playfi.iheartradio.settings.alert_dialog_type", SettingsDialogFragment.AlertType.LOGOUT_DIALOG.getCode());
                            getBroadcastManager().sendBroadcast(intent);
                        }
                        else {
                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.playfi.iheartradio.settings_dialog_fragment");
                            intent.putExtra("com.solrovia.playfi.iheartradio.settings.alert_dialog_type", SettingsDialogFragment.AlertType.SIGNIN_OR_SIGNUP_DIALOG.getCode());
                            getBroadcastManager().sendBroadcast(intent);
                        }
                    }
                }
                break;
            case itemResetLocation:
                Intent intent = new Intent();
                intent.setAction("com.solrovia.playfi.iheartradio.settings_dialog_fragment");
                intent.putExtra("com.solrovia.playfi.iheartradio.settings.alert_dialog_type", SettingsDialogFragment.AlertType.RESET_LOCATION_DIALOG.getCode());
                // Of all the dialog requests here, only reset-location also names its parent
                // fragment, in an extra next to the alert type.
                intent.putExtra("com.solrovia.playfi.iheartradio.extra.parentFragment", "SettingsFragment");
                getBroadcastManager().sendBroadcast(intent);
                break;
            case itemTermsAndConditions:
                // Each link row passes the manager's URL string through Uri.parse, and the app
                // helper opens it with the hosting activity.
                ApplicationSingleton.getInstance().openUri(getActivity(), Uri.parse(this.iHeartRadioManager.getTermsUrl()));
                break;
            case itemPrivacyPolicy:
                ApplicationSingleton.getInstance().openUri(getActivity(), Uri.parse(this.iHeartRadioManager.getPrivacyUrl()));
                break;
            case itemAbout:
                ApplicationSingleton.getInstance().openUri(getActivity(), Uri.parse(this.iHeartRadioManager.getAboutUrl()));
                break;
        }
    }

    @Override
    protected List<ListItemData> getThemeResId() {
        List<ListItemData> result = new ArrayList<>();

        // Log In / Log Out
        if (!TextUtils.isEmpty(this.oauthUuid) && AppNavigator.isUserLoggedIn(getActivity().getApplicationContext())) {
            ListItemData logOut = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
            logOut.setTitle(getResources().getString(R.string.IHeartRadio_Settings_LogOut));
            logOut.setLabel(this.oauthUuid);
            result.add(logOut);
        }
        else {
            ListItemData logIn = new ListItemData(ListItemType.LIST_ITEM_TEXT);
            logIn.setTitle(getResources().getString(R.string.IHeartRadio_Settings_SignUp_or_LogIn));
            result.add(logIn);
        }

        // Reset Location
        ListItemData resetLocation = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        // From here on, rows are always added in the same order, filling positions 1 to 4 that the
        // constants above refer to.
        resetLocation.setTitle(getResources().getString(R.string.IHeartRadio_Settings_Reset_Location));
        result.add(resetLocation);

        // Terms and Conditions
        ListItemData termsAndConditions = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        termsAndConditions.setTitle(getResources().getString(R.string.IHeartRadio_Settings_Terms_And_Conditions));
        result.add(termsAndConditions);

        // Privacy Policy
        ListItemData privacyPolicy = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        privacyPolicy.setTitle(getResources().getString(R.string.IHeartRadio_Settings_Privacy_Policy));
        result.add(privacyPolicy);

        // About
        ListItemData about = new ListItemData(ListItemType.LIST_ITEM_TEXT);
        about.setTitle(getResources().getString(R.string.IHeartRadio_Settings_About));
        result.add(about);

        // The list always holds five rows, so the empty view set up in createEmptyView never has a
        // case to show for this list.
        return result;
    }
}

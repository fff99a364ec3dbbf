/*
 * Lists Amazon settings as a single Sign Out row labelled with the service token, and handles the
 * sign-out confirmation. The base list fragment drives it through overridden hooks: getThemeResId
 * supplies the rows, onItemSelected reacts to taps, and saveResultSet and restoreResultSet carry
 * an open sign-out dialog across recreation. Confirming sign-out clears WebView cookies and
 * broadcasts log_out. activeDialog tracks the open dialog so it can be saved, restored and
 * dismissed on detach.
 */
package com.solrovia.playfi.amazon.ui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.playfi.ApplicationSingleton;
import com.solrovia.playfi.sdk.amazon.AmazonService;
import com.solrovia.playfi.widget.DummyTaskListFragment;
import com.solrovia.playfi.widget.ListItemData;
import com.solrovia.playfi.widget.ListItemType;
import com.polk.playfi.R;

import java.util.ArrayList;
import java.util.List;

// Fragment for displaying and interacting with Amazon settings.
public class AmazonSettingsFragment extends DummyTaskListFragment {

    /**
     * Row positions matched in onItemSelected; position 0 is the Sign Out row built in
     * getThemeResId.
     */
    private final int signOutOption = 0;
    private final int settingsOption = 1;

    /**
     * Singleton fetched in onAttach; getThemeResId reads its token, so the rows must be built
     * after attach.
     */
    private AmazonService amazonManager;
    /**
     * Open sign-out dialog or null; every close path resets it, so saveResultSet records only a
     * dialog that is still showing.
     */
    private AlertDialog activeDialog;

    @Override
    protected String getLogTag() {
        return "AmazonSettingsFragment";
    }

    @Override
    protected int getContentThemeResId() {
        return R.style.Theme_Amazon;
    }

    @Override
    protected boolean getPageChangeListener() {
        return true;
    }

    @Override
    protected CharSequence getTitle() {
        return getThemedContext().getResources().getString(R.string.Settings);
    }

    @Override
    protected boolean isHomeAsUpEnabled() {
        return true;
    }

    /**
     * Resolves the theme's ab_main_icon attribute to a drawable id and combines it with the back
     * arrow into one drawable.
     */
    @Override
    protected Drawable getCurrentItem() {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getThemedContext().getTheme();
        theme.resolveAttribute(R.attr.ab_main_icon, typedValue, true);
        @DrawableRes int mainIcon = typedValue.resourceId;
        return ApplicationSingleton.getInstance().combineImages(getResources(),
                R.drawable.generic_noskin_ic_arrow_back_small,
                mainIcon);
    }

    @Override
    protected View createEmptyView(LayoutInflater layoutInflater) {
        // Inflated with a null parent, and the layout's root must be a TextView for the cast that
        // follows.
        View emptyView = layoutInflater.inflate(R.layout.generic_emptyview_text, null, false);
        ((TextView) emptyView).setText(R.string.Beats_No_Settings);
        return emptyView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        amazonManager = AmazonService.getInstance();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dismissing here keeps the dialog from outliving the activity it was built on.
        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }
    }

    @Override
    protected void saveResultSet(Bundle modifiedBundle, String selectedItemId) {
        // A dialog that has a list view is saved under ToggleEndPointDialog and any other under
        // LogoutDialog; only LogoutDialog is restored.
        if (activeDialog != null) {
            if (activeDialog.getListView() != null) {
                modifiedBundle.putBoolean("ToggleEndPointDialog", true);
            } else {
                modifiedBundle.putBoolean("LogoutDialog", true);
            }
        }
    }

    @Override
    protected void restoreResultSet(Bundle resultSetBundle, String selectedItemId) {
        // Example: a bundle holding LogoutDialog=true reopens the sign-out dialog, while false or
        // a missing key does nothing.
        if (resultSetBundle.containsKey("LogoutDialog")) {
            if (resultSetBundle.getBoolean("LogoutDialog")) {
                // Posting to the main looper shows the dialog after the current restore call
                // returns instead of inside it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showSignOutDialog();
                    }
                });
            }
        }
    }

    private void showSignOutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so back is not handled implicitly; the key listener below handles it so
        // activeDialog is also cleared.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;

                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    // swallow the search key
                    handled = true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    activeDialog = null;
                    handled = true;
                }

                return handled;
            }
        });

        builder.setTitle(R.string.Amazon_Sign_Out);
        builder.setMessage(R.string.Amazon_Sign_out_of_this_account);
        builder.setPositiveButton(R.string.Amazon_Sign_Out, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clear the web cookies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On API 21 and up the asynchronous call is used with no completion callback;
                    // older releases fall back to removeAllCookie.
                    CookieManager.getInstance().removeAllCookies(null);
                } else {
                    CookieManager.getInstance().removeAllCookie();
                }

                // Log out the user from Amazon Music.
                Intent logoutIntent = new Intent();
                logoutIntent.setAction("com.solrovia.playfi.amazon.log_out");
                // The logout itself is left to whatever receives log_out; this fragment only sends
                // the request.
                getBroadcastManager().sendBroadcast(logoutIntent);

                //clear the dialog reference
                activeDialog = null;
            }
        });

        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activeDialog = null;
            }
        });

        activeDialog = builder.create();
        activeDialog.show();
    }

    @Override
    protected void onItemSelected(
            AdapterView<?> adapterView, View selectedView,
            int selectedPosition, long selectedId,
            ListItemData selectedListItemData) {
        switch (selectedPosition) {
            // These case labels compile because signOutOption is a final int with a constant
            // initializer.
            case signOutOption: {
                // No dialog is shown when isSolroviaOverride is set or the row carries no data.
                if (!ApplicationSingleton.isSolroviaOverride() && selectedListItemData != null) {
                    showSignOutDialog();
                }
                break;
            }
            default: {
                // Any other position, including settingsOption, only shows a toast.
                Toast.makeText(getActivity(), "Unknown Option", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }

    @Override
    protected List<ListItemData> getThemeResId() {
        List<ListItemData> list = new ArrayList<>();
        ListItemData itemData = new ListItemData(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
        itemData.setTitle(getResources().getString(R.string.Sign_Out));
        // The service token is shown as the row's label under the Sign Out title.
        itemData.setLabel(amazonManager.getToken());
        list.add(itemData);
        return list;
    }
}

/*
 * Adds a filter menu item that opens a popup with two checkboxes, one for now-playing content and
 * one for on-demand content, and stores the chosen mode in FilterSettings. Pressing OK with at
 * least one box checked saves the mode, calls the subclass's applyFilter, and invalidates the
 * options menu so the filter icon reflects the new mode. While the popup shows, the list is
 * disabled. When instance state is saved, the popup's visibility and checkbox states are written
 * out and the popup is dismissed; onActivityCreated reopens it from those values.
 */
package com.solrovia.playfi.siriusxm.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import com.solrovia.playfi.siriusxm.FilterSettings;
import com.solrovia.playfi.siriusxm.dialog.SiriusXmDialogFragment;
import com.solrovia.playfi.widget.BaseSelectableListFragment;
import com.polk.playfi.R;

public abstract class AbsFilterFragment extends BaseSelectableListFragment {

  /**
   * Created in onAttach from the application context; onCreate reads it, so attach must come
   * first.
   */
  protected FilterSettings filterSettings;
  /**
   * Assigned only in onCreate in this class, so it does not follow later changes saved through the
   * popup.
   */
  protected int filterMode;
  /**
   * Both checkboxes point into the most recently inflated popup view and are null until
   * showFilterPopup has run.
   */
  private CheckBox onDemandCheckBox;
  private CheckBox nowPlayingCheckBox;
  /**
   * Null whenever no popup is held; dismissFilterPopup sets it back to null.
   */
  private PopupWindow filterPopup;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    filterSettings = new FilterSettings(context.getApplicationContext());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    filterMode = filterSettings.getFilterValue();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    setHasOptionsMenu(true);

    if (savedInstanceState != null && savedInstanceState.getBoolean("filter_menu_displayed")) {
      // The popup is shown first because it creates the checkboxes and presets them from the
      // stored mode; the saved states then override those presets.
      showFilterPopup();
      nowPlayingCheckBox.setChecked(savedInstanceState.getBoolean("is_now_playing_checked"));
      onDemandCheckBox.setChecked(savedInstanceState.getBoolean("is_on_demand_checked"));
    }
  }

  @Override
  protected View createContentView(Context ctx, ViewGroup view, Bundle savedInstanceState) {
    // The list is re-enabled only when no popup is held, so a popup still open keeps it disabled.
    if (this.getListView() != null && filterPopup == null) {
      this.getListView().setEnabled(true);
    }
    return super.createContentView(ctx, view, savedInstanceState);
  }

  @Override
  protected void saveResultSet(Bundle outState, String outKey) {

    // The state is written under fixed keys, not outKey, and only while the popup is showing; the
    // popup is then dismissed so that onActivityCreated can rebuild it.
    if (filterPopup != null && filterPopup.isShowing()) {
      outState.putBoolean("is_now_playing_checked", nowPlayingCheckBox.isChecked());
      outState.putBoolean("is_on_demand_checked", onDemandCheckBox.isChecked());
      outState.putBoolean("filter_menu_displayed", true);
      dismissFilterPopup();
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.siriusxm_shows_and_ondemand_menu, menu);
    MenuItem filterItem = menu.findItem(R.id.action_filter);
    // Stored values matching none of the three modes leave the item without an icon: its title shows.
    if (filterSettings.getFilterValue() == FilterSettings.FilterMode.BOTH_SELECTED.getValue()) {
      // All three checks re-read the stored value, so invalidating the menu after OK is enough to
      // update the icon.
      filterItem.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.sirius_filter_off));
    } else if (filterSettings.getFilterValue() == FilterSettings.FilterMode.ON_DEMAND_SELECTED.getValue()) {
      filterItem.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.sirius_filter_on));
    } else if (filterSettings.getFilterValue() == FilterSettings.FilterMode.NOW_PLAYING_SELECTED.getValue()) {
      filterItem.setIcon(ContextCompat.getDrawable(getContext(), R.drawable.sirius_filter_on));
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean result;

    switch (item.getItemId()) {
      case R.id.action_filter:
        // The same menu item toggles the popup: it shows it when absent or hidden and dismisses it
        // when showing.
        if (filterPopup != null) {
          if (!filterPopup.isShowing()) {
            showFilterPopup();
          } else {
            dismissFilterPopup();
          }
        } else {
          showFilterPopup();
        }
        result = true;
        break;

      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }

  private void showInvalidFiltersDialog() {
    // With both boxes unchecked, nothing is saved; both boxes are checked again, the popup stays
    // open, and the host is asked for the invalid-filters dialog.
    nowPlayingCheckBox.setChecked(true);
    onDemandCheckBox.setChecked(true);

    Intent intent = new Intent();
    intent.setAction("com.solrovia.playfi.siriusxm.generic_dialog_fragment");
    intent.putExtra("com.solrovia.playfi.siriusxm.dialog_type",
        SiriusXmDialogFragment.DialogType.INVALID_FILTERS.ordinal());
    getBroadcastManager().sendBroadcast(intent);
  }

  /**
   * Returns whether there was a popup to dismiss, and re-enables the list when there was.
   */
  public boolean dismissFilterPopup() {
    boolean result;

    if (filterPopup != null) {
      filterPopup.dismiss();
      filterPopup = null;
      if (getListView() != null) {
        this.getListView().setEnabled(true);
      }
      result = true;
    } else {
      result = false;
    }

    return result;
  }

  /**
   * Each call inflates a new view, replaces both checkbox fields and creates a new PopupWindow.
   */
  private void showFilterPopup() {
    //Set up the view to show for the filter menu.
    LayoutInflater inflater = (LayoutInflater) getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View popupView = inflater.inflate(R.layout.siriusxm_list_filter_popup_layout, null);
    Button okButton = (Button) popupView.findViewById(R.id.btnOK);
    nowPlayingCheckBox = (CheckBox) popupView.findViewById(R.id.chkDisplayNowPlaying);
    onDemandCheckBox = (CheckBox) popupView.findViewById(R.id.chkDisplayOnDemand);

    // A stored value that matches none of the modes leaves both boxes unchecked.
    if (filterSettings.getFilterValue() == FilterSettings.FilterMode.BOTH_SELECTED.getValue()) {
      onDemandCheckBox.setChecked(true);
      nowPlayingCheckBox.setChecked(true);
    } else if (filterSettings.getFilterValue() == FilterSettings.FilterMode.ON_DEMAND_SELECTED.getValue()) {
      onDemandCheckBox.setChecked(true);
    } else if (filterSettings.getFilterValue() == FilterSettings.FilterMode.NOW_PLAYING_SELECTED.getValue()) {
      nowPlayingCheckBox.setChecked(true);
    }

    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!nowPlayingCheckBox.isChecked() && !onDemandCheckBox.isChecked()) {
          showInvalidFiltersDialog();
        } else {
          // Both boxes checked is tested first, so a single mode is stored only when exactly one
          // box is checked.
          if (nowPlayingCheckBox.isChecked() && onDemandCheckBox.isChecked()) {
            filterSettings.setFilterValue(FilterSettings.FilterMode.BOTH_SELECTED.getValue());
          } else if (nowPlayingCheckBox.isChecked()) {
            filterSettings.setFilterValue(FilterSettings.FilterMode.NOW_PLAYING_SELECTED.getValue());
          } else if (onDemandCheckBox.isChecked()) {
            filterSettings.setFilterValue(FilterSettings.FilterMode.ON_DEMAND_SELECTED.getValue());
          }

          // applyFilter runs after the new value is stored and before the popup is dismissed.
          applyFilter();
          if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
          }

          dismissFilterPopup();
        }
      }
    });

    filterPopup = new PopupWindow(getThemedContext());
    filterPopup.setContentView(popupView);
    filterPopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
    filterPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
    filterPopup.setOutsideTouchable(false);
    filterPopup.setBackgroundDrawable(new BitmapDrawable());

    // The cast requires the host activity to be an AppCompatActivity.
    final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    // The popup is shown only when both the fragment's view and the action bar exist.
    if (getView() != null && actionBar != null) {
      getView().post(new Runnable() {
        public void run() {
          // Posting to the view defers this until the view's message queue runs. The popup is
          // placed at x 0, 45 pixels below the action bar height; for example, a 56-pixel bar puts
          // its top at 101.
          filterPopup.showAtLocation(popupView, Gravity.NO_GRAVITY, 0, actionBar.getHeight() + 45);
          if (getListView() != null) {
            getListView().setEnabled(false);
          }
        }
      });
    }
  }

  /**
   * Called after OK once a valid mode has been stored.
   */
  protected abstract void applyFilter();
}

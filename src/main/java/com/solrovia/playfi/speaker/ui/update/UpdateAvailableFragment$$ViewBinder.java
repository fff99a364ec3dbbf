/*
 * Generated ButterKnife binder for UpdateAvailableFragment: bind looks up five required views in
 * the source by id, casts each one into its field on the fragment, and returns an unbinder that
 * keeps the fragment. Calling unbind sets those same five fields to null and drops the fragment
 * reference, so a second call to unbind throws.
 */
package com.solrovia.playfi.speaker.ui.update;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.polk.playfi.R;

public class UpdateAvailableFragment$$ViewBinder<T extends UpdateAvailableFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    FragmentUnbinder<T> unbinder = createUnbinder(target);
    View view;
    // findRequiredView fails and names the quoted field if the id is absent, so the inflated
    // layout must contain all five ids.
    view = finder.findRequiredView(source, R.id.image, "field \'mDownloadIconView\'");
    target.mDownloadIconView = finder.castView(view, R.id.image, "field \'mDownloadIconView\'");
    view = finder.findRequiredView(source, R.id.text, "field \'mTitleView\'");
    target.mTitleView = finder.castView(view, R.id.text, "field \'mTitleView\'");
    view = finder.findRequiredView(source, R.id.text1, "field \'mDescriptionView\'");
    target.mDescriptionView = finder.castView(view, R.id.text1, "field \'mDescriptionView\'");
    view = finder.findRequiredView(source, R.id.button1, "field \'mUpdateButton\'");
    target.mUpdateButton = finder.castView(view, R.id.button1, "field \'mUpdateButton\'");
    view = finder.findRequiredView(source, R.id.button2, "field \'mSkipButton\'");
    target.mSkipButton = finder.castView(view, R.id.button2, "field \'mSkipButton\'");
    return unbinder;
  }

  protected FragmentUnbinder<T> createUnbinder(T target) {
    return new FragmentUnbinder<T>(target);
  }

  protected static class FragmentUnbinder<T extends UpdateAvailableFragment> implements Unbinder {
    private T target;

    protected FragmentUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      clearFields(target);
      target = null;
    }

    /**
     * Sets exactly the fields that bind filled, so no released view stays referenced.
     */
    protected void clearFields(T target) {
      target.mDownloadIconView = null;
      target.mTitleView = null;
      target.mDescriptionView = null;
      target.mUpdateButton = null;
      target.mSkipButton = null;
    }
  }
}

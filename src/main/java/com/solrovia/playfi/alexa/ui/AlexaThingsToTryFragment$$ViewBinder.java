/*
 * Binds the fragment's learn-more text view and done button by resource id, sends debounced
 * done-button clicks to the fragment's doneButton, and returns an unbinder that later nulls both
 * fields and detaches that click listener. bind must run before unbind, and the unbinder keeps its
 * own reference to the button view so it can still clear the listener after the fragment's fields
 * are gone.
 */
package com.solrovia.playfi.alexa.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.polk.playfi.R;

public class AlexaThingsToTryFragment$$ViewBinder<T extends AlexaThingsToTryFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    AlexaThingsToTryFragment$$ViewBinder.FragmentUnbinder unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.text2, "field 'mLearnMoreTextView'");
    target.mLearnMoreTextView = finder.castView(view, R.id.text2, "field 'mLearnMoreTextView'");
    view = finder.findRequiredView(source, R.id.button1, "field 'mDoneButton'");
    target.mDoneButton = finder.castView(view, R.id.button1, "field 'mDoneButton'");
    // Kept so releaseTarget can detach the click listener; findRequiredView fails rather than
    // returning null, so this is set after bind.
    unbinder.doneButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.doneButton();
      }
    });
    return unbinder;
  }

  protected AlexaThingsToTryFragment$$ViewBinder.FragmentUnbinder<T> createUnbinder(T target) {
    return new AlexaThingsToTryFragment$$ViewBinder.FragmentUnbinder(target);
  }

  protected static class FragmentUnbinder<T extends AlexaThingsToTryFragment> implements Unbinder {
    private T target;

    View doneButtonView;

    protected FragmentUnbinder(T target) {
      this.target = target;
    }

    public final void unbind() {
      // A second unbind throws because target is nulled after the first.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      releaseTarget(target);
      this.target = null;
    }

    protected void releaseTarget(T target) {
      target.mLearnMoreTextView = null;
      target.mDoneButton = null;
      doneButtonView.setOnClickListener(null);
    }
  }
}

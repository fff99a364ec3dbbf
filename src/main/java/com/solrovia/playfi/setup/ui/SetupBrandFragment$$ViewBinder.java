/*
 * Wires SetupBrandFragment's two buttons to its no and yes methods and returns an Unbinder that
 * removes those listeners. bind finds each required view in the source, stores it in a Bindings
 * object tied to the target, and attaches a debouncing click listener. BaseSetupFragment keeps the
 * result and calls unbind from onDestroyView.
 */
package com.solrovia.playfi.setup.ui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.polk.playfi.R;

public class SetupBrandFragment$$ViewBinder<T extends SetupBrandFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    Bindings<T> unbinder = createBindings(target);
    View view;
    // findRequiredView fails with this description when the layout lacks the id, rather than
    // returning null.
    view = finder.findRequiredView(source, R.id.button1, "method 'no'");
    unbinder.noButton = view;
    // The debouncing listener drops further clicks until the current one has been handled, which
    // limits duplicate broadcasts from a double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.no();
      }
    });
    view = finder.findRequiredView(source, R.id.button2, "method 'yes'");
    unbinder.yesButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.yes();
      }
    });
    return unbinder;
  }

  protected Bindings<T> createBindings(T target) {
    return new Bindings<>(target);
  }

  protected static class Bindings<T extends SetupBrandFragment> implements Unbinder {
    View noButton;

    View yesButton;

    private T target;

    protected Bindings(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // Nulling target marks the bindings as used, so a second unbind fails here instead of
      // clearing the listeners again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      clearListeners(target);
      target = null;
    }

    /**
     * The view fields stay set after unbind; only their click listeners are removed.
     */
    protected void clearListeners(T target) {
      noButton.setOnClickListener(null);
      yesButton.setOnClickListener(null);
    }
  }
}

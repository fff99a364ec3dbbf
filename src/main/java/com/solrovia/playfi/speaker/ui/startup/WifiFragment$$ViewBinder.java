/*
 * Connects a WifiFragment to its layout. bind fills mErrorIcon and mTextView1 from required views
 * by id and routes clicks on button1 to viewWifi through a debouncing listener. The
 * BindingUnbinder it returns remembers button1 so unbind can remove that listener and null both
 * fields; calling unbind a second time throws IllegalStateException.
 */
package com.solrovia.playfi.speaker.ui.startup;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.polk.playfi.R;

public class WifiFragment$$ViewBinder<T extends WifiFragment> implements ViewBinder<T> {
    @Override
    public Unbinder bind(final Finder finder, final T target, Object source) {
        BindingUnbinder<T> unbinder = createBinding(target);
        View view;
        view = finder.findRequiredView(source, R.id.icon_error, "field 'mErrorIcon'");
        target.mErrorIcon = (ImageView) finder.castView(view, R.id.icon_error, "field 'mErrorIcon'");
        view = finder.findRequiredView(source, R.id.text1, "field 'mTextView1'");
        target.mTextView1 = (TextView) finder.castView(view, R.id.text1, "field 'mTextView1'");
        // button1 has no field of its own on the fragment, so the unbinder's copy is the only
        // reference used to clear its listener.
        view = finder.findRequiredView(source, R.id.button1, "method 'viewWifi'");
        unbinder.button1View = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.viewWifi();
            }
        });
        return unbinder;
    }

    protected BindingUnbinder<T> createBinding(T target) {
        return new BindingUnbinder<T>(target);
    }

    protected static class BindingUnbinder<T extends WifiFragment> implements Unbinder {
        private T target;

        View button1View;

        protected BindingUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            if (target == null) throw new IllegalStateException("Bindings already cleared.");

            clearFields(target);
            target = null;
        }

        /**
         * Runs at most once per binding, because unbind nulls target right after it.
         */
        protected void clearFields(T target) {
            target.mErrorIcon = null;
            target.mTextView1 = null;
            button1View.setOnClickListener(null);
        }
    }
}

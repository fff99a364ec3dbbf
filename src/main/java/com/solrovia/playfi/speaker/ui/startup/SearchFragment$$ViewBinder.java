/*
 * Wires a SearchFragment to its inflated layout. bind looks up each required view by id in source,
 * casts it where the field is narrower than View, and stores it in the fragment's fields. It also
 * routes clicks on button1 to proceedToSetupState and on button2 to troubleshoot through
 * debouncing listeners. The returned BindingUnbinder keeps both button views so that a later
 * unbind can detach their listeners and null the fields.
 */
package com.solrovia.playfi.speaker.ui.startup;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.polk.playfi.R;

public class SearchFragment$$ViewBinder<T extends SearchFragment> implements ViewBinder<T> {
    @Override
    public Unbinder bind(final Finder finder, final T target, Object source) {
        BindingUnbinder<T> unbinder = createBinding(target);
        View view;
        // Each lookup passes a description of the field so that a missing id or a failed cast
        // reports which binding broke.
        view = finder.findRequiredView(source, R.id.rootLayout, "field 'mRootLayout'");
        target.mRootLayout = (ViewGroup) finder.castView(view, R.id.rootLayout, "field 'mRootLayout'");
        target.mTextHolder = finder.findRequiredView(source, R.id.text_holder, "field 'mTextHolder'");
        target.mButtonHolder = finder.findRequiredView(source, R.id.button_holder, "field 'mButtonHolder'");
        view = finder.findRequiredView(source, R.id.text, "field 'mTextView'");
        target.mTextView = (TextView) finder.castView(view, R.id.text, "field 'mTextView'");
        view = finder.findRequiredView(source, R.id.text1, "field 'mTextView1'");
        target.mTextView1 = (TextView) finder.castView(view, R.id.text1, "field 'mTextView1'");
        view = finder.findRequiredView(source, R.id.button1, "field 'mButton1' and method 'proceedToSetupState'");
        target.mButton1 = (Button) finder.castView(view, R.id.button1, "field 'mButton1'");
        // The same view is both the mButton1 field and the click target; it is kept on the
        // unbinder so clearFields can remove its listener.
        unbinder.button1View = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.proceedToSetupState();
            }
        });
        // button2 has no field on the fragment, so the unbinder's reference is the only handle
        // used to clear its listener.
        view = finder.findRequiredView(source, R.id.button2, "method 'troubleshoot'");
        unbinder.button2View = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.troubleshoot();
            }
        });
        return unbinder;
    }

    protected BindingUnbinder<T> createBinding(T target) {
        return new BindingUnbinder<T>(target);
    }

    /**
     * Holds the target until unbind; a null target marks the bindings as already cleared, so a
     * second unbind throws IllegalStateException.
     */
    protected static class BindingUnbinder<T extends SearchFragment> implements Unbinder {
        private T target;

        View button1View;

        View button2View;

        protected BindingUnbinder(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            if (target == null) throw new IllegalStateException("Bindings already cleared.");

            clearFields(target);
            target = null;
        }

        protected void clearFields(T target) {
            target.mRootLayout = null;
            target.mTextHolder = null;
            target.mButtonHolder = null;
            target.mTextView = null;
            target.mTextView1 = null;
            button1View.setOnClickListener(null);
            target.mButton1 = null;
            button2View.setOnClickListener(null);
        }
    }
}

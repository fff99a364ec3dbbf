/*
 * Binds a nag screen fragment to its layout: two text views and two buttons are found by id and
 * stored on the fragment, and each button's clicks go to its negative or positive handler. The
 * button views are also kept on the returned bindings object. Unbind uses that object to remove
 * the listeners and set to null every fragment field that bind filled. Calling unbind a second
 * time throws.
 */
package com.solrovia.playfi.speaker.ui.startup;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.polk.playfi.R;

public class NagFragment$$ViewBinder<T extends NagFragment> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, final T target, Object source) {
        NagFragmentBindings<T> bindings = createBindings(target);
        target.mTextView = (TextView) finder.castView(finder.findRequiredView(source, R.id.text, "field 'mTextView'"), R.id.text, "field 'mTextView'");
        target.mTextView1 = (TextView) finder.castView(finder.findRequiredView(source, R.id.text1, "field 'mTextView1'"), R.id.text1, "field 'mTextView1'");
        // The view is looked up once and used twice, as the mButton1 field and as the owner of the
        // listener, so the error text names both uses.
        bindings.negativeButtonView = finder.findRequiredView(source, R.id.button1, "field 'mButton1' and method 'negativeButton'");
        target.mButton1 = (Button) finder.castView(bindings.negativeButtonView, R.id.button1, "field 'mButton1'");
        // The library's debouncing listener drops a repeated click that arrives before it
        // re-enables clicks, so a quick double tap runs the handler once.
        bindings.negativeButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.negativeButton();
            }
        });
        bindings.positiveButtonView = finder.findRequiredView(source, R.id.button2, "field 'mButton2' and method 'positiveButton'");
        target.mButton2 = (Button) finder.castView(bindings.positiveButtonView, R.id.button2, "field 'mButton2'");
        bindings.positiveButtonView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.positiveButton();
            }
        });
        return bindings;
    }

    protected NagFragmentBindings<T> createBindings(T target) {
        return new NagFragmentBindings<T>(target);
    }

    protected static class NagFragmentBindings<T extends NagFragment> implements Unbinder {
        private T target;

        View negativeButtonView;
        View positiveButtonView;

        protected NagFragmentBindings(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            if (this.target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            } else {
                this.unbindFields(this.target);
                // Clearing target after unbindFields makes any later unbind call reach the
                // exception above.
                this.target = null;
            }
        }

        protected void unbindFields(T target) {
            target.mTextView = null;
            target.mTextView1 = null;
            // Listeners are removed through the stored views, not through the fragment fields,
            // because this same method sets those fields to null.
            this.negativeButtonView.setOnClickListener(null);
            target.mButton1 = null;
            this.positiveButtonView.setOnClickListener(null);
            target.mButton2 = null;
        }
    }
}

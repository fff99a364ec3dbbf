/*
 * Connects an EULA fragment to its inflated layout: bind finds the text view and the two buttons
 * by id, stores the text view on the fragment, and sends each button's clicks to the fragment's
 * disagree or agree method. The button views are kept on the bindings object that bind returns. A
 * later unbind uses them to detach the listeners and clear the fragment's field, and it may run
 * only once per bind.
 */
package com.solrovia.playfi.speaker.ui.startup;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.polk.playfi.R;

public class EULAFragment$$ViewBinder<T extends EULAFragment> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, final T target, Object source) {
        // The bindings object is created first so the button views found below can be stored on it
        // for unbind.
        EulaFragmentBindings<T> bindings = createBindings(target);
        target.mTextView = (TextView) finder.castView(finder.findRequiredView(source, R.id.text1, "field 'mTextView'"), R.id.text1, "field 'mTextView'");
        // findRequiredView fails instead of returning null when the layout lacks this id; the last
        // argument only names the binding in that error message.
        bindings.disagreeButton = finder.findRequiredView(source, R.id.button1, "method 'disagreeEula'");
        bindings.disagreeButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.disagreeEula();
            }
        });
        bindings.agreeButton = finder.findRequiredView(source, R.id.button2, "method 'agreeEula'");
        bindings.agreeButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.agreeEula();
            }
        });
        return bindings;
    }

    protected EulaFragmentBindings<T> createBindings(T target) {
        return new EulaFragmentBindings<>(target);
    }

    protected static class EulaFragmentBindings<T extends EULAFragment> implements Unbinder {
        private T target;

        View disagreeButton;
        View agreeButton;

        protected EulaFragmentBindings(T target) {
            this.target = target;
        }

        @Override
        public final void unbind() {
            // A null target marks bindings that were already released, so a second unbind throws
            // instead of quietly clearing again.
            if (this.target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            } else {
                this.unbindFields(this.target);
                this.target = null;
            }
        }

        protected void unbindFields(T target) {
            target.mTextView = null;
            this.disagreeButton.setOnClickListener(null);
            this.agreeButton.setOnClickListener(null);
        }
    }
}

/*
 * Keeps a ColorStateList and re-picks its colour whenever the drawable state changes, passing the
 * colour to ImageView's int setColorFilter.
 */
package com.bellalio.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView tinted by a ColorStateList: the tint follows the view's state (pressed, enabled…).
 */
public class TintImageView extends ImageView {

    private ColorStateList tint;

    public TintImageView(Context context) {
        this(context, null);
    }

    public TintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This overloads ImageView.setColorFilter(int), and applyTint calls that int form, not this
     * one.
     */
    public void setColorFilter(ColorStateList tint) {
        this.tint = tint;
        applyTint();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        applyTint();
    }

    private void applyTint() {
        // Nothing happens before a tint is set. States with no entry use the default colour.
        if (tint != null) {
            setColorFilter(tint.getColorForState(getDrawableState(), tint.getDefaultColor()));
        }
    }
}

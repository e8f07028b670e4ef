/*
 * Stand-in for net.steamcrafted.materialiconlib.MaterialIconView of the Material Icon Library (not served
 * here): an ImageView showing one IconValue as a placeholder shape in its colour. In layouts it reads the
 * attributes named materialIcon (an IconValue name or index) and materialIconColor (a colour).
 * setColorFilter(ColorStateList) colours the icon by the view's state.
 */
package net.steamcrafted.materialiconlib;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MaterialIconView extends ImageView {
    private MaterialDrawableBuilder.IconValue icon = MaterialDrawableBuilder.IconValue.values()[0];
    private int color = Color.BLACK;
    private ColorStateList colorList;

    public MaterialIconView(Context context) {
        this(context, null);
    }

    public MaterialIconView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            String value = attrs.getAttributeValue(i);
            if ("materialIcon".equals(attrs.getAttributeName(i))) {
                icon = value.matches("0x[0-9a-fA-F]+|[0-9]+") ? MaterialDrawableBuilder.IconValue.values()[Integer.decode(value)]
                        : MaterialDrawableBuilder.IconValue.valueOf(value);
            } else if ("materialIconColor".equals(attrs.getAttributeName(i))) {
                color = value.startsWith("@") ? context.getResources().getColor(Integer.parseInt(value.substring(1)))
                        : Color.parseColor(value);
            }
        }
        setIcon(icon);
    }

    public void setIcon(MaterialDrawableBuilder.IconValue icon) {
        this.icon = icon;
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        setImageDrawable(new MaterialDrawableBuilder.IconDrawable(icon, color, size));
    }

    public void setColor(int color) {
        this.color = color;
        if (getDrawable() instanceof MaterialDrawableBuilder.IconDrawable) {
            ((MaterialDrawableBuilder.IconDrawable) getDrawable()).setColor(color);
        }
    }

    public void setColorFilter(ColorStateList colors) {
        colorList = colors;
        setColor(colors.getColorForState(getDrawableState(), colors.getDefaultColor()));
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (colorList != null) setColor(colorList.getColorForState(getDrawableState(), colorList.getDefaultColor()));
    }
}

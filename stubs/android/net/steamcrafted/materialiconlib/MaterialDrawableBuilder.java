/*
 * Stand-in for net.steamcrafted.materialiconlib.MaterialDrawableBuilder of the Material Icon Library (not
 * served here). IconValue holds the icons the app shows, in this fixed order (NavigationBar picks one by
 * index): 0 ARROW_LEFT, 1 PLUS, 2 DELETE, 3 CLOSE_CIRCLE, 4 CHECKBOX_MARKED_CIRCLE, 5 GENDER_MALE,
 * 6 GENDER_FEMALE, 7 GENDER_MALE_FEMALE. Each is drawn as a plain placeholder shape in one colour.
 */
package net.steamcrafted.materialiconlib;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Offers only the IconValue enum and a package-private drawable. The library's builder chain
 * (with, setIcon, build and the rest) is absent, and its enum lists far more icons, which it
 * renders as glyphs from an icon font. Here, each icon is instead a rough shape filled with one
 * paint and scaled to the drawable's bounds.
 */
public class MaterialDrawableBuilder {

    public enum IconValue {
        ARROW_LEFT, PLUS, DELETE, CLOSE_CIRCLE, CHECKBOX_MARKED_CIRCLE, GENDER_MALE, GENDER_FEMALE, GENDER_MALE_FEMALE
    }

    /** One icon as a placeholder shape, filled with the colour set. */
    static class IconDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final IconValue icon;
        private final int size;

        IconDrawable(IconValue icon, int color, int size) {
            this.icon = icon;
            this.size = size;
            paint.setColor(color);
        }

        void setColor(int color) {
            paint.setColor(color);
            invalidateSelf();
        }

        @Override
        public void draw(Canvas c) {
            float w = getBounds().width(), h = getBounds().height(), l = getBounds().left, t = getBounds().top;
            c.save();
            c.translate(l, t);
            switch (icon) {
                case ARROW_LEFT:
                    Path p = new Path();
                    p.moveTo(w * .15f, h * .5f);
                    p.lineTo(w * .5f, h * .15f);
                    p.lineTo(w * .5f, h * .85f);
                    p.close();
                    c.drawPath(p, paint);
                    c.drawRect(w * .45f, h * .42f, w * .85f, h * .58f, paint);
                    break;
                case CLOSE_CIRCLE:
                    c.rotate(45, w / 2, h / 2);
                    // fall through: an X is a rotated plus
                case PLUS:
                    c.drawRect(w * .42f, h * .15f, w * .58f, h * .85f, paint);
                    c.drawRect(w * .15f, h * .42f, w * .85f, h * .58f, paint);
                    break;
                case DELETE:
                    c.drawRect(w * .2f, h * .15f, w * .8f, h * .25f, paint);
                    c.drawRect(w * .28f, h * .3f, w * .72f, h * .88f, paint);
                    break;
                case CHECKBOX_MARKED_CIRCLE:
                    c.drawCircle(w / 2, h / 2, w * .4f, paint);
                    break;
                case GENDER_MALE:
                    c.drawCircle(w * .42f, h * .58f, w * .28f, paint);
                    c.drawRect(w * .65f, h * .1f, w * .9f, h * .35f, paint);
                    break;
                case GENDER_FEMALE:
                    c.drawCircle(w / 2, h * .38f, w * .28f, paint);
                    c.drawRect(w * .42f, h * .6f, w * .58f, h * .95f, paint);
                    break;
                default:
                    c.drawRect(w * .2f, h * .2f, w * .8f, h * .8f, paint);
                    break;
            }
            c.restore();
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            paint.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}

/*
 * Title bar inflated from its own layout, configured from XML attributes and changed later through
 * setters. init reads the title text, colour and size. rightType then picks which right-hand view
 * becomes visible: 0 text, 1 material icon, 2 image. rightTint applies only to the icon or the
 * image. All right-hand views sit in the container rightLayout, which carries the action listener
 * and enabled state.
 */
package com.bellalio.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bellalio.dahuoji.R;

import net.steamcrafted.materialiconlib.MaterialDrawableBuilder;
import net.steamcrafted.materialiconlib.MaterialIconView;

/**
 * Title bar with a back icon, a title and one right-hand action, shown as text, material icon or
 * image as chosen by attribute rightType.
 */
public class NavigationBar extends FrameLayout {


    private MaterialIconView backView;

    private View rightLayout;
    // Text
    private TextView rightButton;
    // Material Icon
    private MaterialIconView rightMaterialView;
    // Image
    private TintImageView rightImage;

    private TextView titleTextView;

    // Constructor
    public NavigationBar(Context context) {
        super(context);
        // Without attributes nothing is styled and the back icon gets no default click handler.
        init(context, null, 0);
    }

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public NavigationBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NavigationBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        inflate(context, R.layout.layout_navigation_bar, this);

        titleTextView = ((TextView) findViewById(R.id.title_text_view));

        backView = ((MaterialIconView) findViewById(R.id.action_back));

        rightMaterialView = (MaterialIconView) findViewById(R.id.action_right_material);
        rightButton = (TextView) findViewById(R.id.action_right_button);
        rightImage = (TintImageView) findViewById(R.id.action_right_icon);
        rightLayout = findViewById(R.id.action_right);

        // This branch is the only place that attaches the back handler, so a bar built in code
        // needs setOnBackListener.
        if (attrs != null) {
            TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.NavigationBar, defStyle, 0);
            {
                // Center
                if (arr.hasValue(R.styleable.NavigationBar_barTitle)) {
                    String titleString = arr.getString(R.styleable.NavigationBar_barTitle);
                    titleTextView.setText(titleString);
                }

                if (arr.hasValue(R.styleable.NavigationBar_barTitleColor)) {
                    int titleColor = arr.getColor(R.styleable.NavigationBar_barTitleColor, Color.WHITE);
                    titleTextView.setTextColor(titleColor);
                }

                // The size is read and applied in pixels, so sp or dp values from XML are
                // converted once here. The 16 fallback is never used because hasValue is checked
                // first.
                if (arr.hasValue(R.styleable.NavigationBar_barTitleSize)) {
                    int titleSize = arr.getDimensionPixelSize(R.styleable.NavigationBar_barTitleSize, 16);
                    titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
                }

                // Right
                ColorStateList tintColor = null;
                if (arr.hasValue(R.styleable.NavigationBar_rightTint))
                    tintColor = arr.getColorStateList(R.styleable.NavigationBar_rightTint);

                if (arr.hasValue(R.styleable.NavigationBar_rightType)) {
                    // A value outside 0 to 2 matches no case and leaves every right-hand view as
                    // the layout defines it.
                    int rightType = arr.getInteger(R.styleable.NavigationBar_rightType, 0);

                    switch (rightType) {
                        case 0:
                            // Text
                            rightButton.setVisibility(VISIBLE);

                            // Without rightButtonText the button still shows, with empty text.
                            String val = "";
                            if (arr.hasValue(R.styleable.NavigationBar_rightButtonText)) {
                                val = arr.getString(R.styleable.NavigationBar_rightButtonText);
                            }

                            rightButton.setText(val);
                            break;
                        case 1:
                            // Icon
                            rightMaterialView.setVisibility(VISIBLE);
                            int materialIcon = 0;
                            if (arr.hasValue(R.styleable.NavigationBar_rightTypeIcon)) {
                                materialIcon = arr.getInt(R.styleable.NavigationBar_rightTypeIcon, 0);
                            }
                            // The attribute is an index into the library's icon enum, so a missing
                            // value picks the first icon. An index past the end throws
                            // ArrayIndexOutOfBoundsException.
                            rightMaterialView.setIcon(MaterialDrawableBuilder.IconValue.values()[materialIcon]);

                            if (tintColor != null)
                                rightMaterialView.setColorFilter(tintColor);
                            break;
                        case 2:
                            // Image
                            rightImage.setVisibility(VISIBLE);

                            // iconId stays null without rightImage, and the layout's own image is
                            // then kept.
                            Integer iconId = null;
                            if (arr.hasValue(R.styleable.NavigationBar_rightImage))
                                iconId = arr.getResourceId(R.styleable.NavigationBar_rightImage, 0);

                            if (iconId != null)
                                rightImage.setImageResource(iconId);

                            if (tintColor != null)
                                rightImage.setColorFilter(tintColor);

                            break;
                    }
                }
            }
            // Recycled only after the last read, since the TypedArray goes back to a shared pool.
            arr.recycle();

            backView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Casts the view's context, so this works only when the bar was inflated with
                    // an Activity context.
                    Activity activity = (Activity) v.getContext();
                    activity.finish();
                }
            });
        }
    }

    /**
     * The listener is set on the container, so a tap on whichever right-hand view is shown
     * triggers it; the enabled state also lives on the container.
     */
    public void setActionListener(OnClickListener listener) {
        rightLayout.setOnClickListener(listener);
    }

    public void setActionEnable(boolean enabled) {
        rightLayout.setEnabled(enabled);
    }

    public boolean isActionEnable() {
        return rightLayout.isEnabled();
    }

    /**
     * Changes only the text button, which stays hidden when rightType chose the icon or the image.
     */
    public void setActionText(CharSequence text) {
        rightButton.setText(text);
    }

    public void setOnBackListener(OnClickListener listener) {
        backView.setOnClickListener(listener);
    }

    public void setTitle(CharSequence title) {
        titleTextView.setText(title);
    }

    /**
     * Unlike the attribute, which is applied in pixels, this value is read in scaled pixels.
     */
    public void setTitleSize(float titleSize) {
        titleTextView.setTextSize(titleSize);
    }

    public void setTitleColor(int titleColor) {
        titleTextView.setTextColor(titleColor);
    }
}

/*
 * Stand-in for the view of the MaterialAbout library, which no registry here serves: a vertical
 * column of the images and texts that its AboutBuilder puts in it.
 */
package com.vansuita.materialabout.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AboutView extends LinearLayout {

    public AboutView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    public void addImage(int drawable) {
        if (drawable == 0) return;
        ImageView image = new ImageView(getContext());
        image.setImageResource(drawable);
        addView(image);
    }

    public void addText(int string, int size) {
        if (string == 0) return;
        TextView text = new TextView(getContext());
        text.setText(string);
        text.setTextSize(size);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(text);
    }
}

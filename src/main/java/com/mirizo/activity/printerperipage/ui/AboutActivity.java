/*
 * Builds an about screen. onCreate turns on the up arrow when an action bar exists and sets
 * images, strings, a rating action and a share action on an AboutBuilder. It then builds the
 * resulting view and adds it to the FrameLayout with id about. findCachedView keeps each view
 * found by id, so a repeated lookup of the same id skips findViewById.
 */
package com.mirizo.activity.printerperipage.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.mirizo.activity.printerperipage.R;
import com.vansuita.materialabout.builder.AboutBuilder;
import com.vansuita.materialabout.views.AboutView;

import java.util.HashMap;

public final class AboutActivity extends AppCompatActivity {
    /**
     * Created on first use by findCachedView and maps a view id to the view found for it.
     */
    private HashMap<Integer, View> viewCache;

    // Looks a view up once by id and keeps it for later calls
    public View findCachedView(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        // A missing view is stored as null, so the next get also returns null and the lookup runs
        // again on every call.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_about);

        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        final AboutBuilder aboutBuilder = AboutBuilder.with(this);

        aboutBuilder.setPhoto(R.drawable.small_background);
        aboutBuilder.setCover(R.mipmap.profile_cover);
        aboutBuilder.setName(R.string.app_name);
        aboutBuilder.setSubTitle(R.string.ty);
        aboutBuilder.setAppIcon(R.drawable.ic_launcher_round);
        aboutBuilder.setAppName(R.string.app_name);
        aboutBuilder.addFiveStarsAction();
        // The app's version name is used as the subtitle under the app name.
        aboutBuilder.setVersionNameAsAppSubTitle();
        aboutBuilder.addShareAction(R.string.app_name);
        aboutBuilder.setWrapScrollView(true);
        aboutBuilder.setLinksAnimated(true);
        aboutBuilder.setShowAsCard(true);

        final AboutView aboutView = aboutBuilder.build();
        // The cast requires the layout's about view to be a FrameLayout, and the about view is
        // appended as its child.
        final FrameLayout about = (FrameLayout) this.findCachedView(R.id.about);
        about.addView(aboutView);
    }
}

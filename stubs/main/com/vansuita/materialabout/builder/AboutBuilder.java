/*
 * Stand-in for the builder of the MaterialAbout library, which no registry here serves: only the
 * members that AboutActivity calls, written from those calls. It collects the resources and
 * options and builds an AboutView that shows them.
 */
package com.vansuita.materialabout.builder;

import android.content.Context;

import com.vansuita.materialabout.views.AboutView;

import java.util.ArrayList;
import java.util.List;

public final class AboutBuilder {
    private final Context context;
    private int cover;
    private int photo;
    private int name;
    private int subtitle;
    private int appIcon;
    private int appName;
    private final List<Integer> actions = new ArrayList<>();

    private AboutBuilder(Context context) {
        this.context = context;
    }

    public static AboutBuilder with(Context context) {
        return new AboutBuilder(context);
    }

    /** Photo under the cover. */
    public AboutBuilder setPhoto(int drawable) {
        photo = drawable;
        return this;
    }

    /** Cover image across the top. */
    public AboutBuilder setCover(int drawable) {
        cover = drawable;
        return this;
    }

    public AboutBuilder setName(int string) {
        name = string;
        return this;
    }

    public AboutBuilder setSubTitle(int string) {
        subtitle = string;
        return this;
    }

    public AboutBuilder setAppIcon(int drawable) {
        appIcon = drawable;
        return this;
    }

    public AboutBuilder setAppName(int string) {
        appName = string;
        return this;
    }

    /** An action line titled with this string. */
    public AboutBuilder addShareAction(int string) {
        actions.add(string);
        return this;
    }

    /* The switches below change nothing that this stand-in draws. */

    public AboutBuilder addFiveStarsAction() {
        return this;
    }

    /**
     * The library shows the app's version name as the subtitle; this one leaves it unset.
     */
    public AboutBuilder setVersionNameAsAppSubTitle() {
        return this;
    }

    public AboutBuilder setLinksAnimated(boolean on) {
        return this;
    }

    public AboutBuilder setShowAsCard(boolean on) {
        return this;
    }

    public AboutBuilder setWrapScrollView(boolean on) {
        return this;
    }

    /** Builds the view from what was set. */
    public AboutView build() {
        AboutView view = new AboutView(context);
        view.addImage(cover);
        view.addImage(photo);
        view.addText(name, 22);
        view.addText(subtitle, 14);
        view.addImage(appIcon);
        view.addText(appName, 16);
        for (int action : actions) view.addText(action, 14);
        return view;
    }
}

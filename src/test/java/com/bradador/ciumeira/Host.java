package com.bradador.ciumeira;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The screens' side of ServiceHost: their launcher entries, starting them, and running whatever
 * services they start. close() belongs in @After, with ServiceHost.cleanup().
 */
final class Host {
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    /** The activities the manifest declares as launcher entries. */
    static List<String> launchers() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ServiceHost.app().getPackageName());
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : ServiceHost.app().getPackageManager().queryIntentActivities(main, 0))
            names.add(info.activityInfo.name);
        return names;
    }

    static PlaylistScreen start(String className) throws ClassNotFoundException {
        ActivityController<?> screen = Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class)).setup();
        screens.add(screen);
        return (PlaylistScreen) screen.get();
    }

    /** Starts a screen, then serves what it starts until nothing is left to run. */
    static PlaylistScreen open(String className) throws ClassNotFoundException {
        PlaylistScreen screen = start(className);
        serve();
        return screen;
    }

    /**
     * Starts every service the app asked for (an IntentService's work runs to its end) and
     * delivers the broadcasts; returns the actions it ran.
     */
    static List<String> serve() throws ClassNotFoundException {
        List<String> actions = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(ServiceHost.app()).getNextStartedService()) != null) {
            actions.add(intent.getAction());
            ServiceController<? extends Service> service = ServiceHost.build(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class), intent).startCommand(0, 1);
            if (service.get() instanceof IntentService)
                ServiceHost.handle((ServiceController<? extends IntentService>) service);
        }
        return actions;
    }

    static List<AudioItem> listed(PlaylistScreen screen) {
        ListView list = screen.getListView();
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            items.add((AudioItem) list.getItemAtPosition(i));
        return items;
    }

    static void close() {
        for (ActivityController<?> screen : screens)
            screen.destroy();
        screens.clear();
    }
}

package com.bradador.ciumeira;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Plays Android's part for the screens: their launcher entries, the services they start, the main thread. */
final class Host {

    /** The activities the manifest declares as launcher entries. */
    static List<String> launchers() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0))
            names.add(info.activityInfo.name);
        return names;
    }

    static Activity start(String className) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(className).asSubclass(Activity.class)).setup().get();
    }

    /** Starts a screen, then serves what it starts until nothing is left to run. */
    static Activity open(String className) throws ClassNotFoundException {
        Activity screen = start(className);
        serve();
        return screen;
    }

    /**
     * Runs every started service's intent (an IntentService's on its own thread) and delivers the
     * broadcasts; returns the actions it ran.
     */
    static List<String> serve() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        List<String> actions = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            actions.add(intent.getAction());
            Service service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class), intent).create().startCommand(0, 1).get();
            if (service instanceof IntentService)
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions;
    }

    /** Lets the main thread run until the condition holds (work of other threads included). */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    static List<AudioItem> listed(Activity screen) {
        ListView list = ((PlaylistScreen) screen).getListView();
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            items.add((AudioItem) list.getItemAtPosition(i));
        return items;
    }
}

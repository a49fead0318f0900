package com.zaldanix.clusbsync;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ComponentController;
import org.robolectric.android.controller.ServiceController;

/**
 * The screens and services that a test starts. end() closes them after the test as the host
 * would, last first: each screen is destroyed (its list cursors closed) and each service
 * destroyed (its sync thread joined); then it waits for the app's alarm thread and closes the
 * database, so that no cursor, thread or open database of one test reaches the next.
 */
final class Started
{
    private static final List<ComponentController<?, ?>> components = new ArrayList<>();

    static <T extends Activity> ActivityController<T> activity(Class<T> screen)
    {
        return activity(screen, null);
    }

    static <T extends Activity> ActivityController<T> activity(Class<T> screen, Intent intent)
    {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        components.add(controller);
        return controller;
    }

    static <T extends Service> ServiceController<T> service(Class<T> service, Intent intent)
    {
        ServiceController<T> controller = Robolectric.buildService(service, intent);
        components.add(controller);
        return controller;
    }

    static void end()
    {
        try
        {
            for (int i = components.size() - 1; i >= 0; i--)
            {
                if (components.get(i) instanceof ActivityController)
                    ((ActivityController<?>) components.get(i)).close();
                else
                    components.get(i).destroy();
            }
        }
        finally
        {
            components.clear();
            TasksTest.waitForAlarms();
            App.closeDatabase();
        }
    }
}

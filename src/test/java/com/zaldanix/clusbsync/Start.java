package com.zaldanix.clusbsync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the program as the host would: finds the manifest's MAIN/LAUNCHER activity through the
 * package manager, starts it on a phone whose storage is mounted and prints its class, its title and
 * the texts its first screen shows.
 * Not a test (surefire does not pick it up by name); run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Activity activity = launch();
        if (activity == null)
            return;
        System.out.println("Activity: " + activity.getClass().getName());
        System.out.println("Title: " + activity.getTitle());
        for (String text : texts(activity.getWindow().getDecorView(), new ArrayList<String>()))
            System.out.println("Text: " + text);
    }

    /** The launcher activity, found and started as the host does; null while it does not compile. */
    static Activity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty())
            throw new AssertionError("the manifest names no MAIN/LAUNCHER activity");
        ActivityInfo info = found.get(0).activityInfo;
        Class<? extends Activity> launcher;
        try {
            launcher = Class.forName(info.name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("Launcher " + info.name + " does not compile yet (it stands on the pom's leave-out list).");
            return null;
        }
        intent.setClassName(info.packageName, info.name);
        // A phone's storage is mounted; Robolectric's is "removed" unless the host says otherwise
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Started.activity(launcher, intent).setup().get();
    }

    /** The texts of the shown TextViews below view, in layout order. */
    static List<String> texts(View view, List<String> texts) {
        if (!view.isShown())
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), texts);
        return texts;
    }
}

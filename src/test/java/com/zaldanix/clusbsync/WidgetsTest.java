package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen widgets, updated through AppWidgetManager as the app asks for it after a record
 * changes (WidgetTodaySmall.updateWidgets): each shows the event that a test makes for today.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.ShadowWidgetHost.class)
public class WidgetsTest
{
    /** The launcher's part that Robolectric leaves out: an update for a provider reaches each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetHost extends ShadowAppWidgetManager
    {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views)
        {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        assertTrue(App.initialize(app));
        widgets = shadowOf(AppWidgetManager.getInstance(app));

        long lNow = System.currentTimeMillis();
        ContentValues event = new ContentValues();
        event.put("subject", "Team lunch");
        event.put("startTimestampUTC", lNow);
        event.put("endTimestampUTC", lNow + 60000);
        App.DB.insertEvent(event);
    }

    /** Places a widget, then the app tells the widgets that a record changed. */
    private int place(Class<? extends AppWidgetProvider> provider, int iLayout)
    {
        int iWidget = widgets.createWidget(provider, iLayout);
        WidgetTodaySmall.updateWidgets(app);
        shadowOf(Looper.getMainLooper()).idle();
        return iWidget;
    }

    @After
    public void tearDown()
    {
        Started.end();
    }

    /** The texts of the visible TextViews of a widget's views, which no window holds. */
    private static List<String> texts(View view)
    {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView)view).getText().length() > 0)
            texts.add(((TextView)view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup)view).getChildAt(i)));
        return texts;
    }

    @Test
    public void largeWidgetListsTodaysEvent()
    {
        int iWidget = place(WidgetTodayLarge.class, R.layout.widget_today_large);
        assertTrue(texts(widgets.getViewFor(iWidget)).size() > 0);

        // The launcher binds the list's service and asks its factory for the rows
        Intent intent = new Intent(app, WidgetTodayLarge.WidgetTodayLargeRemoteViewService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, iWidget);
        List<String> rows = largeWidgetRows(intent);
        assertTrue(rows.toString(), rows.contains("Team lunch"));
    }

    /** The texts of the rows that the large widget's list factory makes for the intent. */
    private List<String> largeWidgetRows(Intent intent)
    {
        RemoteViewsService.RemoteViewsFactory factory = Started.service(WidgetTodayLarge.WidgetTodayLargeRemoteViewService.class, null).create().get()
                .onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < factory.getCount(); i++)
            rows.addAll(texts(factory.getViewAt(i).apply(app, new FrameLayout(app))));
        return rows;
    }

    @Test
    public void largeWidgetMasksPrivateNamesWhenAsked()
    {
        App.setPrefLong("maskPrivate", 1);
        long lNow = System.currentTimeMillis();
        ContentValues event = new ContentValues();
        event.put("subject", "Doctor visit");
        event.put("startTimestampUTC", lNow);
        event.put("endTimestampUTC", lNow + 60000);
        event.put("private", 1);
        App.DB.insertEvent(event);

        List<String> rows = largeWidgetRows(new Intent(app, WidgetTodayLarge.WidgetTodayLargeRemoteViewService.class));
        assertTrue(rows.toString(), rows.contains("Team lunch") && rows.contains("*****") && !rows.contains("Doctor visit"));
    }

    @Test
    public void smallWidgetShowsTodaysEventWhenItsAlarmComes()
    {
        int iWidget = place(WidgetTodaySmall.class, R.layout.widget_today_small);

        // onUpdate set an alarm for the update service; the host starts it when the alarm comes
        AlarmManager alarms = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
        Intent intent = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        WidgetTodaySmall.UpdateService service = Started.service(WidgetTodaySmall.UpdateService.class, intent).create().get();
        service.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> shown = texts(widgets.getViewFor(iWidget));
        assertTrue(shown.toString(), shown.contains("Team lunch"));
        // On a phone's 4x1 cell the event's name is not cut
        TextView name = (TextView) laidOut(widgets.getViewFor(iWidget), 320, 80).findViewById(R.id.text_name);
        assertTrue(name.getPaint().measureText("Team lunch") <= name.getWidth());
    }

    @Test
    public void smallWidgetShowsAContactWithoutPhoneByEmailOnly()
    {
        ContentValues contact = new ContentValues();
        contact.put("firstName", "Ada");
        contact.put("lastName", "Lovelace");
        contact.put("fullName", "Ada Lovelace");
        contact.putNull("phoneValue1");
        contact.put("emailValue1", "ada@example.com");
        long lContactId = App.DB.insertContact(contact);
        long lNow = System.currentTimeMillis();
        ContentValues event = new ContentValues();
        event.put("subject", "Call Ada");
        event.put("startTimestampUTC", lNow);
        event.put("endTimestampUTC", lNow + 60000);
        event.put("multiContactIds", Long.toString(lContactId));
        App.DB.insertEvent(event);
        int iWidget = place(WidgetTodaySmall.class, R.layout.widget_today_small);

        // Each alarm shows the next of today's three records
        AlarmManager alarms = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
        Intent intent = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        WidgetTodaySmall.UpdateService service = Started.service(WidgetTodaySmall.UpdateService.class, intent).create().get();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < 3; i++)
        {
            service.onHandleIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();
            shown.addAll(texts(widgets.getViewFor(iWidget)));
        }
        // The third line holds the email alone; the widget ends that line with a space
        assertTrue(shown.toString(), shown.contains("Ada Lovelace") && shown.contains("ada@example.com "));
    }

    @Test
    public void smallWidgetsConfigureScreenHandsTheIdBack()
    {
        int iWidget = place(WidgetTodaySmall.class, R.layout.widget_today_small);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, iWidget);
        WidgetConfigureTodaySmallActivity configure = Started.activity(WidgetConfigureTodaySmallActivity.class, intent).setup().get();
        configure.finish();
        // The host reads the id as an int
        assertEquals(iWidget, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test
    public void monthWidgetShowsTodaysEvent()
    {
        int iWidget = place(WidgetMonthView.class, R.layout.widget_month_view);
        List<String> shown = texts(widgets.getViewFor(iWidget));
        assertTrue(shown.toString(), shown.contains("Team lunch"));
        // Each day of a week has its column
        ViewGroup week = (ViewGroup) laidOut(widgets.getViewFor(iWidget), 320, 400).findViewById(R.id.linearLayoutWeek);
        for (int i = 0; i < week.getChildCount(); i++)
            assertTrue(week.getChildAt(i).getWidth() > 0);
    }

    /** The widget's views as the launcher lays them out in a cell of this size. */
    private static View laidOut(View view, int iWidth, int iHeight)
    {
        view.measure(View.MeasureSpec.makeMeasureSpec(iWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iHeight, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, iWidth, iHeight);
        return view;
    }
}

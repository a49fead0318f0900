/*
 * Stand-in for the maps library's MapView in this project. The maps library needs Google's
 * services app and servers, which the app cannot have here, so this is a plain view: a plain
 * ground with the GoogleMap's markers drawn as dots where its camera puts them. Tapping a marker
 * shows its info window (from the map's InfoWindowAdapter); tapping elsewhere closes it. The
 * lifecycle calls that the host passes on are taken and need nothing here.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout
{
    private static final int GROUND_COLOR = 0xFFE8E4D8;
    private static final int MARKER_RADIUS_DP = 8;
    private static final int TOUCH_RADIUS_DP = 24;

    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private float downX, downY;
    private View infoWindow;

    public MapView(Context context)
    {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        setClickable(true);
        setBackgroundColor(GROUND_COLOR);
    }

    public void onCreate(Bundle savedInstanceState)
    {
    }

    public void onResume()
    {
    }

    public void onPause()
    {
    }

    public void onDestroy()
    {
    }

    public void onLowMemory()
    {
    }

    public void onSaveInstanceState(Bundle outState)
    {
    }

    /**
     * Hands the map to callback on the main thread, after the view has been attached.
     */
    public void getMapAsync(final OnMapReadyCallback callback)
    {
        post(new Runnable() {
            @Override
            public void run()
            {
                callback.onMapReady(map);
            }
        });
    }

    /** Runs action on the main thread once the view has a size. */
    void whenLaidOut(final Runnable action)
    {
        if (isLaidOut() && getWidth() > 0)
        {
            post(action);
            return;
        }
        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob)
            {
                if (r - l > 0)
                {
                    removeOnLayoutChangeListener(this);
                    post(action);
                }
            }
        });
    }

    void cameraMoved()
    {
        showInfoWindow(null);
        invalidate();
    }

    /** Where position falls in the view, in pixels, for the map's camera. */
    private float[] toScreen(LatLng position)
    {
        double dWorld = GoogleMap.TILE_SIZE * density * Math.pow(2, map.zoom);
        double dx = GoogleMap.x(position.longitude) - GoogleMap.x(map.target.longitude);
        dx -= Math.rint(dx); // the shorter way round the world
        double dy = GoogleMap.y(position.latitude) - GoogleMap.y(map.target.latitude);
        return new float[] { (float) (getWidth() / 2 + dx * dWorld), (float) (getHeight() / 2 + dy * dWorld) };
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        for (Marker marker : map.markers)
        {
            if (marker.getPosition() == null)
                continue;
            float[] point = toScreen(marker.getPosition());
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(marker.getColor());
            canvas.drawCircle(point[0], point[1], MARKER_RADIUS_DP * density, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(density);
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(point[0], point[1], MARKER_RADIUS_DP * density, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            downX = event.getX();
            downY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    /** A tap: the info window of the marker under it, or none. */
    @Override
    public boolean performClick()
    {
        super.performClick();
        Marker tapped = null;
        float fBest = TOUCH_RADIUS_DP * density;
        for (Marker marker : map.markers)
        {
            if (marker.getPosition() == null)
                continue;
            float[] point = toScreen(marker.getPosition());
            float fDistance = (float) Math.hypot(point[0] - downX, point[1] - downY);
            if (fDistance <= fBest)
            {
                fBest = fDistance;
                tapped = marker;
            }
        }
        showInfoWindow(tapped);
        return true;
    }

    private void showInfoWindow(Marker marker)
    {
        if (infoWindow != null)
            removeView(infoWindow);
        infoWindow = null;
        if (marker == null || marker.getPosition() == null)
            return;

        GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
        View window = adapter == null ? null : adapter.getInfoWindow(marker);
        if (window == null)
        {
            View contents = adapter == null ? null : adapter.getInfoContents(marker);
            if (contents == null)
            {
                TextView text = new TextView(getContext());
                text.setTextColor(Color.BLACK);
                text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
                contents = text;
            }
            FrameLayout frame = new FrameLayout(getContext());
            int iPadding = (int) (8 * density);
            frame.setPadding(iPadding, iPadding, iPadding, iPadding);
            frame.setBackgroundColor(Color.WHITE);
            frame.addView(contents);
            window = frame;
        }

        window.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        float[] point = toScreen(marker.getPosition());
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT);
        params.leftMargin = (int) point[0] - window.getMeasuredWidth() / 2;
        params.topMargin = (int) (point[1] - MARKER_RADIUS_DP * density) - window.getMeasuredHeight();
        addView(window, params);
        infoWindow = window;
    }
}

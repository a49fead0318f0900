/*
 * Stand-in for the Places library's Places in this project. That library is not served by any
 * package registry the project can reach, and it needs Google's servers; this stand-in answers
 * from the places it holds on the device instead: none, unless something adds them with
 * addPlace. Its client finds held places whose name and address hold every word searched for,
 * fetches a held place by its id, and fetches a held photo, each through a real play-services
 * Task (already finished, with the answer or the failure).
 */
package com.google.android.libraries.places.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPhotoRequest;
import com.google.android.libraries.places.api.net.FetchPhotoResponse;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class Places
{
    private static final List<Place> HELD = new ArrayList<Place>();
    private static boolean initialized = false;

    private Places()
    {
    }

    /**
     * Must come before createClient. The stand-in asks no server, so the key is not used.
     */
    public static void initialize(Context context, String apiKey)
    {
        initialized = true;
    }

    public static PlacesClient createClient(Context context)
    {
        if (!initialized)
            throw new IllegalStateException("Places must be initialized first.");
        return new HeldPlacesClient();
    }

    /**
     * Adds a place for the clients to find (the stand-in's own).
     */
    public static void addPlace(Place place)
    {
        synchronized (HELD)
        {
            HELD.add(place);
        }
    }

    private static List<Place> held()
    {
        synchronized (HELD)
        {
            return new ArrayList<Place>(HELD);
        }
    }

    private static final class HeldPlacesClient implements PlacesClient
    {
        @Override
        public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request)
        {
            String sQuery = request.getQuery() == null ? "" : request.getQuery().toLowerCase(Locale.ROOT).trim();
            if (sQuery.length() == 0)
                return Tasks.forException(new IllegalArgumentException("INVALID_REQUEST: the query is empty"));
            String[] aWords = sQuery.split("[\\s,]+");

            List<Place> matches = new ArrayList<Place>();
            for (Place place : held())
            {
                String sText = fullText(place).toLowerCase(Locale.ROOT);
                boolean bMatch = true;
                for (String sWord : aWords)
                    bMatch &= sText.contains(sWord);
                if (bMatch)
                    matches.add(place);
            }

            // Nearest to the middle of the bias first; places with no position last.
            RectangularBounds bias = request.getLocationBias();
            if (bias != null)
            {
                final double dLatitude = (bias.getSouthwest().latitude + bias.getNortheast().latitude) / 2;
                final double dLongitude = (bias.getSouthwest().longitude + bias.getNortheast().longitude) / 2;
                Collections.sort(matches, new Comparator<Place>() {
                    @Override
                    public int compare(Place a, Place b)
                    {
                        return Double.compare(distance(a), distance(b));
                    }

                    private double distance(Place place)
                    {
                        LatLng latLng = place.getLatLng();
                        if (latLng == null)
                            return Double.MAX_VALUE;
                        double dx = (latLng.longitude - dLongitude) * Math.cos(Math.toRadians(dLatitude));
                        double dy = latLng.latitude - dLatitude;
                        return dx * dx + dy * dy;
                    }
                });
            }

            List<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
            for (Place place : matches)
                predictions.add(new AutocompletePrediction(place.getId(), fullText(place), place.getTypes(), aWords));
            return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
        }

        @Override
        public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request)
        {
            for (Place place : held())
                if (place.getId() != null && place.getId().equals(request.getPlaceId()))
                    return Tasks.forResult(new FetchPlaceResponse(place));
            return Tasks.forException(new IllegalArgumentException("NOT_FOUND: no place has the id " + request.getPlaceId()));
        }

        /**
         * A copy of the held photo (the caller may recycle it), scaled down to fit the limits.
         */
        @Override
        public Task<FetchPhotoResponse> fetchPhoto(FetchPhotoRequest request)
        {
            Bitmap photo = request.getPhotoMetadata() == null ? null : request.getPhotoMetadata().getBitmap();
            if (photo == null)
                return Tasks.forException(new IllegalArgumentException("NOT_FOUND: no photo is held for this metadata"));

            double dScale = 1;
            if (request.getMaxWidth() > 0)
                dScale = Math.min(dScale, (double) request.getMaxWidth() / photo.getWidth());
            if (request.getMaxHeight() > 0)
                dScale = Math.min(dScale, (double) request.getMaxHeight() / photo.getHeight());
            Bitmap answer = dScale < 1
                    ? Bitmap.createScaledBitmap(photo, Math.max(1, (int) (photo.getWidth() * dScale)), Math.max(1, (int) (photo.getHeight() * dScale)), true)
                    : photo;
            if (answer == photo)
                answer = photo.copy(photo.getConfig(), false);
            return Tasks.forResult(new FetchPhotoResponse(answer));
        }

        /** "Name, address", or whichever of the two the place has. */
        private static String fullText(Place place)
        {
            if (place.getName() == null)
                return place.getAddress() == null ? "" : place.getAddress();
            return place.getAddress() == null ? place.getName() : place.getName() + ", " + place.getAddress();
        }
    }
}

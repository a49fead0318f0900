/*
 * Stand-in for the Places library's PlacesClient in this project (see ../Places, which makes it):
 * each request is answered through a play-services Task.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.Task;

public interface PlacesClient
{
    Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request);

    Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request);

    Task<FetchPhotoResponse> fetchPhoto(FetchPhotoRequest request);
}

/*
 * Stand-in for the Places library's FindAutocompletePredictionsResponse in this project (see
 * ../Places).
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompletePrediction;

import java.util.ArrayList;
import java.util.List;

public final class FindAutocompletePredictionsResponse
{
    private final List<AutocompletePrediction> predictions;

    /**
     * The Places library makes this response through newInstance, not a public constructor.
     */
    public FindAutocompletePredictionsResponse(List<AutocompletePrediction> predictions)
    {
        this.predictions = new ArrayList<AutocompletePrediction>(predictions);
    }

    public List<AutocompletePrediction> getAutocompletePredictions()
    {
        return predictions;
    }
}

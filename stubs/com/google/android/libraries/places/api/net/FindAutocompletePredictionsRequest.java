/*
 * Stand-in for the Places library's FindAutocompletePredictionsRequest in this project (see
 * ../Places): the text searched for, and the box the answers are ordered by nearness to.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;

public final class FindAutocompletePredictionsRequest
{
    private final String query;
    private final RectangularBounds locationBias;

    private FindAutocompletePredictionsRequest(Builder builder)
    {
        query = builder.query;
        locationBias = builder.locationBias;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public String getQuery()
    {
        return query;
    }

    public RectangularBounds getLocationBias()
    {
        return locationBias;
    }

    public static final class Builder
    {
        private String query;
        private RectangularBounds locationBias;

        /**
         * The held places carry no country, so a country narrows nothing here.
         */
        public Builder setCountry(String country)
        {
            return this;
        }

        /**
         * The stand-in keeps no sessions: the token plays no part in the answer.
         */
        public Builder setSessionToken(AutocompleteSessionToken token)
        {
            return this;
        }

        public Builder setQuery(String query)
        {
            this.query = query;
            return this;
        }

        public Builder setLocationBias(RectangularBounds bounds)
        {
            this.locationBias = bounds;
            return this;
        }

        public FindAutocompletePredictionsRequest build()
        {
            return new FindAutocompletePredictionsRequest(this);
        }
    }
}

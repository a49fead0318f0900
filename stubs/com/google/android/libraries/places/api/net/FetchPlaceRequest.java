/*
 * Stand-in for the Places library's FetchPlaceRequest in this project (see ../Places): which held
 * place to fetch, by its id.
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public final class FetchPlaceRequest
{
    private final String placeId;

    private FetchPlaceRequest(String placeId)
    {
        this.placeId = placeId;
    }

    /**
     * The stand-in answers with the whole held place, whichever fields are asked for.
     */
    public static Builder builder(String placeId, List<Place.Field> placeFields)
    {
        return new Builder(placeId);
    }

    public String getPlaceId()
    {
        return placeId;
    }

    public static final class Builder
    {
        private final String placeId;

        private Builder(String placeId)
        {
            this.placeId = placeId;
        }

        /**
         * The stand-in keeps no sessions: the token plays no part in the answer.
         */
        public Builder setSessionToken(AutocompleteSessionToken token)
        {
            return this;
        }

        public FetchPlaceRequest build()
        {
            return new FetchPlaceRequest(placeId);
        }
    }
}

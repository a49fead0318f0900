/*
 * Stand-in for the Places library's AutocompleteSessionToken in this project: the Places library
 * is not served and needs Google's servers, so the project answers from places held on the device
 * (see ../Places). A token names one search session; requests carry it.
 */
package com.google.android.libraries.places.api.model;

import java.util.UUID;

public final class AutocompleteSessionToken
{
    private final String id;

    private AutocompleteSessionToken(String id)
    {
        this.id = id;
    }

    public static AutocompleteSessionToken newInstance()
    {
        return new AutocompleteSessionToken(UUID.randomUUID().toString());
    }

    @Override
    public String toString()
    {
        return id;
    }
}

/*
 * Stand-in for the Places library's Place in this project (see ../Places): one place that the
 * stand-in holds, made with the constructor and handed to Places.addPlace. Any value may be null.
 */
package com.google.android.libraries.places.api.model;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Place
{
    /** The parts of a place that a fetch asks for. */
    public enum Field
    {
        ID, NAME, ADDRESS, ADDRESS_COMPONENTS, LAT_LNG, PHONE_NUMBER, WEBSITE_URI, PHOTO_METADATAS
    }

    /** The kinds a place is of. */
    public enum Type
    {
        STREET_ADDRESS, ESTABLISHMENT, FOOD, CAFE, GEOCODE
    }

    private final String id;
    private final String name;
    private final String address;
    private final LatLng latLng;
    private final String phoneNumber;
    private final Uri websiteUri;
    private final List<Type> types;
    private final List<PhotoMetadata> photoMetadatas;

    public Place(String id, String name, String address, LatLng latLng, String phoneNumber, Uri websiteUri,
            List<Type> types, List<PhotoMetadata> photoMetadatas)
    {
        this.id = id;
        this.name = name;
        this.address = address;
        this.latLng = latLng;
        this.phoneNumber = phoneNumber;
        this.websiteUri = websiteUri;
        this.types = types == null ? Collections.<Type>emptyList() : new ArrayList<Type>(types);
        this.photoMetadatas = photoMetadatas == null ? Collections.<PhotoMetadata>emptyList() : new ArrayList<PhotoMetadata>(photoMetadatas);
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getAddress()
    {
        return address;
    }

    /**
     * The comma-separated parts of the address, in order (empty when there is no address).
     */
    public List<String> getAddressComponents()
    {
        List<String> parts = new ArrayList<String>();
        if (address != null)
            for (String part : Arrays.asList(address.split(",")))
                if (part.trim().length() > 0)
                    parts.add(part.trim());
        return parts;
    }

    public LatLng getLatLng()
    {
        return latLng;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public Uri getWebsiteUri()
    {
        return websiteUri;
    }

    public List<Type> getTypes()
    {
        return Collections.unmodifiableList(types);
    }

    public List<PhotoMetadata> getPhotoMetadatas()
    {
        return Collections.unmodifiableList(photoMetadatas);
    }
}

/*
 * Stand-in for the Places library's FetchPhotoResponse in this project (see ../Places).
 */
package com.google.android.libraries.places.api.net;

import android.graphics.Bitmap;

public final class FetchPhotoResponse
{
    private final Bitmap bitmap;

    public FetchPhotoResponse(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }
}

/*
 * Stand-in for the Places library's PhotoMetadata in this project (see ../Places): names one photo
 * of a held place. The stand-in holds the photo itself with it.
 */
package com.google.android.libraries.places.api.model;

import android.graphics.Bitmap;

public final class PhotoMetadata
{
    private final Bitmap bitmap;

    public PhotoMetadata(Bitmap bitmap)
    {
        this.bitmap = bitmap;
    }

    /**
     * The photo held (the stand-in's own): fetchPhoto answers with a copy of it.
     */
    public Bitmap getBitmap()
    {
        return bitmap;
    }
}

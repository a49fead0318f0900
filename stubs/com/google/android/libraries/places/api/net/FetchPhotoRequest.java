/*
 * Stand-in for the Places library's FetchPhotoRequest in this project (see ../Places): which photo,
 * and the largest width and height to answer with (0 or less: no limit on that side).
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.PhotoMetadata;

public final class FetchPhotoRequest
{
    private final PhotoMetadata photoMetadata;
    private final int maxWidth;
    private final int maxHeight;

    private FetchPhotoRequest(Builder builder)
    {
        photoMetadata = builder.photoMetadata;
        maxWidth = builder.maxWidth;
        maxHeight = builder.maxHeight;
    }

    public static Builder builder(PhotoMetadata photoMetadata)
    {
        return new Builder(photoMetadata);
    }

    public PhotoMetadata getPhotoMetadata()
    {
        return photoMetadata;
    }

    /**
     * An unset width stays 0 in this stub, while the Places library's getter gives a null Integer;
     * setMaxWidth here also takes a plain int.
     */
    public int getMaxWidth()
    {
        return maxWidth;
    }

    public int getMaxHeight()
    {
        return maxHeight;
    }

    public static final class Builder
    {
        private final PhotoMetadata photoMetadata;
        private int maxWidth;
        private int maxHeight;

        private Builder(PhotoMetadata photoMetadata)
        {
            this.photoMetadata = photoMetadata;
        }

        public Builder setMaxWidth(int maxWidth)
        {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder setMaxHeight(int maxHeight)
        {
            this.maxHeight = maxHeight;
            return this;
        }

        public FetchPhotoRequest build()
        {
            return new FetchPhotoRequest(this);
        }
    }
}

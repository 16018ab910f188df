package com.zenrimex.image;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.zenrimex.util.BitmapHelper;

/**
 * ImageWorker for local media. The type passed to loadImage says what the data is: 0 a file path
 * (decoded down to the image size), 1 a MediaStore image id, 2 a MediaStore video id (both give
 * the media store's thumbnail).
 */
public class ImageLoader extends ImageWorker {
    private final ContentResolver contentResolver;
    private int imageWidth;
    private int imageHeight;

    public ImageLoader(Context context, int imageSize) {
        super(context);
        contentResolver = context.getContentResolver();
        setImageSize(imageSize);
    }

    public void setImageSize(int size) {
        imageWidth = size;
        imageHeight = size;
    }

    @Override
    protected Bitmap processBitmap(int type, Object data) {
        switch (type) {
            case 0:
                return BitmapHelper.decodeSampledFile(String.valueOf(data), imageWidth, imageHeight);
            case 1:
                return MediaStore.Images.Thumbnails.getThumbnail(contentResolver, ((Number) data).longValue(),
                        MediaStore.Images.Thumbnails.MINI_KIND, null);
            case 2:
                return MediaStore.Video.Thumbnails.getThumbnail(contentResolver, ((Number) data).longValue(),
                        MediaStore.Video.Thumbnails.MINI_KIND, null);
            default:
                return null;
        }
    }
}

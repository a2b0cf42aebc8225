/*
 * Decodes an image stream into a Bitmap, choosing the decoder by the URL's suffix. Raster data
 * goes through BitmapFactory, which yields null for data it cannot decode. SVG is parsed, its view
 * box is enlarged by a size-dependent factor, and it is rendered through a Picture onto an
 * ARGB_8888 bitmap.
 */
package de.dortevo.university.mobile.languageapplication.api.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.caverock.androidsvg.SVG;

import java.io.InputStream;

public class Assets {

    private Assets() { }

    @Nullable
    public static Bitmap fromInputStream(final String url, final InputStream inputStream, Context context) throws Exception {
        // The check is case-sensitive and sees the whole URL, so "a.SVG" or "a.svg?x=1" take the
        // raster path.
        if (url.endsWith(".svg")) return fromSVG(inputStream, context);

        return fromBitmap(inputStream, context);
    }

    @Nullable
    public static Bitmap fromBitmap(final InputStream inputStream, Context context) throws Exception {
        return BitmapFactory.decodeStream(inputStream);
    }

    @NonNull
    public static Bitmap fromSVG(final InputStream inputStream, Context context) throws Exception {
        SVG svg = SVG.getFromInputStream(inputStream);

        float originalWidth = svg.getDocumentViewBox().width();
        float originalHeight = svg.getDocumentViewBox().height();
        // small images are scaled up strongly, large ones mildly, the rest by the screen density
        float quality = originalWidth <= 250 || originalHeight <= 250 ? 4.5f : (originalWidth >= 500 || originalHeight >= 500 ? 1.7f : context.getResources().getDisplayMetrics().density);
        // Example: a 100x80 view box gets factor 4.5, giving 450x360 and a percentage of 450, so
        // the document size becomes 450%.
        int width = (int) (originalWidth * quality);
        int height = (int) (originalHeight * quality);
        int percentage = (int) (quality * 100);
        svg.setDocumentViewBox(0, 0, width, height);
        svg.setDocumentWidth(percentage + "%");
        svg.setDocumentHeight(percentage + "%");

        Picture picture = svg.renderToPicture((int)svg.getDocumentViewBox().width(), (int)svg.getDocumentViewBox().height());
        PictureDrawable pictureDrawable = new PictureDrawable(picture);

        // The bitmap takes the picture's size, here 450x360 at 4 bytes per pixel.
        Bitmap bmp = Bitmap.createBitmap(pictureDrawable.getIntrinsicWidth(), pictureDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawPicture(pictureDrawable.getPicture());

        return bmp;
    }

}

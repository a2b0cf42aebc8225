package de.dortevo.university.mobile.languageapplication.ui.studentgroup;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.pdf.PdfDocument;
import android.util.DisplayMetrics;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's PdfDocument draws with a native library that Robolectric lacks (without it every document reports "closed").
 * This shadow gives each page a canvas of its size to draw on and writes the document as a plain PDF of pages of those sizes
 * (their drawing is not kept). A page that draws Compose vector images also needs {@link ColorSpaceBitmap}.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final Map<Long, List<Canvas>> documents = new HashMap<>();
    private static long next = 1;

    @Implementation
    protected synchronized long nativeCreateDocument() {
        documents.put(next, new ArrayList<>());
        return next++;
    }

    @Implementation
    protected static synchronized long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        // the page is drawn on a canvas of its size, as the native page records the drawing
        Canvas page = new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        documents.get(document).add(page);
        return ReflectionHelpers.callInstanceMethod(page, "getNativeCanvasWrapper");
    }

    @Implementation
    protected void nativeFinishPage(long document) {
    }

    @Implementation
    protected synchronized void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        List<Canvas> pages = documents.get(document);
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj <</Type/Catalog/Pages 2 0 R>> endobj\n2 0 obj <</Type/Pages/Kids[");
        for (int i = 0; i < pages.size(); i++) pdf.append(i + 3).append(" 0 R ");
        pdf.append("]/Count ").append(pages.size()).append(">> endobj\n");
        for (int i = 0; i < pages.size(); i++) {
            pdf.append(i + 3).append(" 0 obj <</Type/Page/Parent 2 0 R/MediaBox[0 0 ").append(pages.get(i).getWidth()).append(' ')
                    .append(pages.get(i).getHeight()).append("]>> endobj\n");
        }
        out.write(pdf.append("trailer <</Root 1 0 R>>\n%%EOF\n").toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected synchronized void nativeClose(long document) {
        documents.remove(document);
    }

    /**
     * Compose caches a vector image in a bitmap made by the Bitmap.createBitmap variant with display metrics and a colour space,
     * which Robolectric's legacy graphics leave to native code (it returns null); this makes it as the variant without metrics does.
     */
    @Implements(Bitmap.class)
    public static class ColorSpaceBitmap extends ShadowLegacyBitmap {
        @Implementation
        protected static Bitmap createBitmap(DisplayMetrics display, int width, int height, Bitmap.Config config, boolean hasAlpha, ColorSpace colorSpace) {
            return Bitmap.createBitmap(width, height, config, hasAlpha, colorSpace);
        }
    }
}

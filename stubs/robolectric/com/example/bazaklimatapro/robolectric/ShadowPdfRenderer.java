// Stand-in for the platform's native PDF renderer (android.graphics.pdf.PdfRenderer), which
// Robolectric does not provide: a shadow that hands the page count, the page sizes (points) and the
// page image to Apache PDFBox; as on the platform, one page may be open at a time. Registered in
// src/test/resources/robolectric.properties.
package com.example.bazaklimatapro.robolectric;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer realObject;
    private PDDocument document;
    private volatile PdfRenderer.Page openPage;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // Reads the file from offset 0 without moving or closing the caller's descriptor.
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        ByteBuffer bytes = ByteBuffer.allocate((int) channel.size());
        while (bytes.hasRemaining() && channel.read(bytes, bytes.position()) > 0) { }
        document = PDDocument.load(bytes.array());
    }

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input, LoadParams params) throws IOException {
        __constructor__(input);
    }

    @Implementation
    protected int getPageCount() { return document.getNumberOfPages(); }

    @Implementation
    protected synchronized PdfRenderer.Page openPage(int index) {
        if (openPage != null) throw new IllegalStateException("Current page not closed");
        if (index < 0 || index >= document.getNumberOfPages()) throw new IllegalArgumentException("Invalid page index");
        return openPage = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realObject), ClassParameter.from(int.class, index));
    }

    /**
     * The caller's descriptor stays open and an open page does not block the close, unlike the
     * platform renderer, which owns the descriptor and closes it here, and throws
     * IllegalStateException while a page is still open.
     */
    @Implementation
    protected void close() throws IOException { document.close(); }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer owner;
        private PDDocument document;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.owner = Shadow.extract(renderer);
            this.document = owner.document;
            this.index = index;
        }

        @Implementation
        protected int getIndex() { return index; }

        @Implementation
        protected int getWidth() { return (int) document.getPage(index).getCropBox().getWidth(); }

        @Implementation
        protected int getHeight() { return (int) document.getPage(index).getCropBox().getHeight(); }

        /** Renders at the matrix's scale (1 = a pixel per point) into the bitmap's top left; clip and translation are not applied. */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
            // Neither the render mode nor the bitmap config is checked here, unlike the platform,
            // which throws IllegalArgumentException for a mode other than display or print and for
            // a bitmap that is not ARGB_8888.
            float[] m = new float[9];
            (transform != null ? transform : new Matrix()).getValues(m);
            BufferedImage image;
            synchronized (document) {
                image = new PDFRenderer(document).renderImage(index, m[Matrix.MSCALE_X]);
            }
            int w = Math.min(image.getWidth(), destination.getWidth());
            int h = Math.min(image.getHeight(), destination.getHeight());
            destination.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() { owner.openPage = null; }
    }
}

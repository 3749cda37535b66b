// Stands in for android.graphics.pdf.PdfRenderer (native pdfium), which does not run under Robolectric.
package net.bradavan.usbplayer.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Counts the page objects (/Type /Page) in the PDF's bytes and takes each page's size in points
 * from its MediaBox (or the first MediaBox in the file, which a page inherits from its parent).
 * Rendering leaves the bitmap's pixels as they are. src/test/resources/robolectric.properties
 * registers it, with ShadowPage, for every run under Robolectric.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern OBJECT = Pattern.compile("\\d+\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL);
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s+([-+.\\d]+)\\s*\\]");

    @RealObject
    private PdfRenderer mRealRenderer;

    private final List<int[]> mPageSizes = new ArrayList<>();

    /**
     * Unlike PdfRenderer, which throws IOException when the bytes are not a PDF, this stub accepts
     * any input and just finds zero pages.
     */
    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // Positional reads leave the descriptor's offset alone; the caller closes the descriptor.
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        ByteBuffer buffer = ByteBuffer.allocate((int) channel.size());
        while (buffer.hasRemaining() && channel.read(buffer, buffer.position()) > 0) {
        }
        String pdf = new String(buffer.array(), StandardCharsets.ISO_8859_1);

        int[] inherited = mediaBox(pdf);
        Matcher object = OBJECT.matcher(pdf);
        while (object.find()) {
            String body = object.group(1);
            if (PAGE.matcher(body).find()) {
                int[] size = mediaBox(body);
                mPageSizes.add(size != null ? size : inherited != null ? inherited : new int[] {612, 792});
            }
        }
    }

    private static int[] mediaBox(String text) {
        Matcher box = MEDIA_BOX.matcher(text);
        if (!box.find()) {
            return null;
        }
        double x1 = Double.parseDouble(box.group(1));
        double y1 = Double.parseDouble(box.group(2));
        double x2 = Double.parseDouble(box.group(3));
        double y2 = Double.parseDouble(box.group(4));
        return new int[] {(int) Math.abs(x2 - x1), (int) Math.abs(y2 - y1)};
    }

    @Implementation
    protected int getPageCount() {
        return mPageSizes.size();
    }

    /**
     * No check that the renderer is still open or that no other page is open, both of which
     * PdfRenderer enforces with IllegalStateException.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, mRealRenderer), ClassParameter.from(int.class, index));
        ShadowPage shadowPage = Shadow.extract(page);
        shadowPage.mWidth = mPageSizes.get(index)[0];
        shadowPage.mHeight = mPageSizes.get(index)[1];
        return page;
    }

    @Implementation
    protected void close() {
    }

    /** The stand-in page: its size from the renderer, and a render that draws nothing. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int mWidth;
        private int mHeight;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getWidth() {
            return mWidth;
        }

        @Implementation
        protected int getHeight() {
            return mHeight;
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}

/*
 * Builds a minimal two-page PDF in memory, writes it into the app's files directory and opens it
 * from the internal file list. It checks both the list row's thumbnail and the pages shown after
 * the row is tapped. Native graphics mode gives the rendered bitmaps real pixel sizes to measure.
 * The waitFor and bitmapOf helpers shared from ImageShowTest poll until the asynchronous rendering
 * is done.
 */
package net.bradavan.usbplayer;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;

import net.bradavan.usbplayer.activities.FileListActivity;
import net.bradavan.usbplayer.pdfshow.PdfShowActivity;

import static net.bradavan.usbplayer.ImageShowTest.bitmapOf;
import static net.bradavan.usbplayer.ImageShowTest.waitFor;
import static org.junit.Assert.assertEquals;

/** A PDF tapped in the internal list opens in PdfShowActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfShowTest {

    /** A PDF of two 100x235 pages, with its cross-reference table. */
    private static byte[] twoPagePdf() {
        // The object at index i is numbered i + 1: 1 is the catalog, 2 is the page tree listing 3
        // and 4, and each page is 100 by 235 points.
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 235] >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 100 235] >>" };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // The table covers objects 0 to 4 and begins with the free entry for object 0.
        StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // The offset is taken before the object is appended, so it is the byte where "n 0 obj"
            // starts, padded to ten digits so each entry keeps the fixed 20-byte line.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        // startxref must point at the "xref" keyword, which begins right after the last object.
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 5 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        // ISO-8859-1 gives one byte per character, so the offsets counted in characters are also
        // byte offsets.
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void tappedPdfShowsItsPages() throws Exception {
        Fixtures.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "doc.pdf"), twoPagePdf());
        FileListActivity list = ImageShowTest.openList(3, 1);

        // The row's thumbnail (in place of the 48x48 file icon): the first page fitted into 96 pixels.
        ListView listView = list.findViewById(R.id.file_list_view);
        // Fitting a 100x235 page into 96 pixels scales it by 96/235, about 0.41. The width becomes
        // 100 × 0.41 = 40.85, rounded to 41.
        waitFor(() -> listView.getChildCount() == 1 && thumbnail(listView).getHeight() == 96);
        assertEquals(41, thumbnail(listView).getWidth());

        // Tapping row 0 must start PdfShowActivity, which the helper returns.
        PdfShowActivity show = ImageShowTest.tap(list, 0, PdfShowActivity.class);
        ViewPager pager = show.findViewById(R.id.pager);
        // The pager holds one item per page.
        assertEquals(2, pager.getAdapter().getCount());
        // The page-0 fragment is created and rendered asynchronously, so the test waits until it
        // exists and its progress bar is hidden.
        waitFor(() -> firstPage(show) != null
                && firstPage(show).findViewById(R.id.progressbar).getVisibility() == View.GONE);
        // Fitted to Robolectric's 320x470 screen: twice the page.
        Bitmap page = bitmapOf(firstPage(show).findViewById(R.id.imageView));
        // The width scale 320/100 = 3.2 and the height scale 470/235 = 2 differ, and the smaller
        // one, 2, gives 200x470.
        assertEquals(200, page.getWidth());
        assertEquals(470, page.getHeight());
    }

    private static Bitmap thumbnail(ListView listView) {
        return bitmapOf(listView.getChildAt(0).findViewById(R.id.imageView_thumbnail));
    }

    /**
     * Finds the fragment whose "pdf_page" argument is 0 and returns null until the pager has
     * created it, which the polling in waitFor allows for.
     */
    private static View firstPage(PdfShowActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("pdf_page") == 0) {
                return fragment.getView();
            }
        }
        return null;
    }
}

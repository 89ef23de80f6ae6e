/*
 * Drives the document bridge as page scripts would, through the object registered on a freshly
 * launched MainActivity, and checks each JSON answer along with the files, MediaStore rows and
 * intents it leaves behind. Every call passes a base-64 data URI of the same small PDF, so written
 * bytes can be compared exactly. start must run before each test, because it clears FileProvider's
 * cached roots before launching the activity whose folders the bridge uses. Printing is checked in
 * two stages, with the test calling the print adapter's layout and write callbacks itself.
 */
package com.dravoro.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DravoroDocumentBridgeTest {
    private static final byte[] PDF = "%PDF-1.4\nDravoro test document\n%%EOF\n".getBytes(StandardCharsets.US_ASCII);
    private static final String DATA_URI = "data:application/pdf;base64," + Base64.getEncoder().encodeToString(PDF);

    private MainActivity activity;
    private DravoroDocumentBridge bridge;

    @Before
    public void start() throws Exception {
        // Robolectric gives each test new app folders, while FileProvider keeps the roots it
        // resolved first for the whole process.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        activity = MainActivityTest.launch();
        // Takes the instance MainActivity registered instead of building one, so the test covers
        // the same name and context the page gets.
        bridge = (DravoroDocumentBridge) shadowOf(MainActivityTest.webViewOf(activity)).getJavascriptInterface("DravoroDocumentBridge");
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void printWritesFileKeepsNewestFifteenAndStreamsItToThePrinter() throws Exception {
        File dir = new File(activity.getCacheDir(), "print_pdfs");
        dir.mkdirs();
        for (int i = 0; i < 16; i++) {
            File old = new File(dir, "old" + i + ".pdf");
            Files.write(old.toPath(), PDF);
            // Timestamps rise one second per file from old0 to old15, so old0 is the oldest by
            // modification time.
            old.setLastModified(1_000_000_000_000L + i * 1000L);
        }

        JSONObject result = new JSONObject(bridge.printPdf("invoice.pdf", DATA_URI, "Invoice"));

        assertTrue(result.getBoolean("ok"));
        File file = new File(result.getString("path"));
        assertEquals(new File(dir, "invoice.pdf"), file);
        assertArrayEquals(PDF, Files.readAllBytes(file.toPath()));
        String[] names = dir.list();
        // Sixteen old files plus invoice.pdf make seventeen; sixteen must remain, so exactly one
        // was pruned, and the next assert shows it was the oldest.
        assertEquals(16, names.length);
        assertFalse(Arrays.asList(names).contains("old0.pdf"));

        // Robolectric has no print feature, so the test plays the print framework's part.
        DravoroDocumentBridge.PdfFilePrintAdapter adapter = new DravoroDocumentBridge.PdfFilePrintAdapter(file, "invoice.pdf");
        // One-element arrays let the anonymous callbacks hand results back, since captured locals
        // must be effectively final.
        PrintDocumentInfo[] laidOut = new PrintDocumentInfo[1];
        // Old attributes, cancellation signal and extras are all null, so the adapter has to
        // finish layout from the new attributes alone and report through the callback.
        adapter.onLayout(null, new PrintAttributes.Builder().build(), null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                laidOut[0] = info;
            }
        }, null);
        assertEquals("invoice.pdf", laidOut[0].getName());

        File out = new File(activity.getCacheDir(), "printed.pdf");
        PageRange[][] written = new PageRange[1][];
        String[] failure = new String[1];
        PrintDocumentAdapter.WriteResultCallback callback = new PrintDocumentAdapter.WriteResultCallback() {
            @Override
            public void onWriteFinished(PageRange[] pages) {
                written[0] = pages;
            }

            @Override
            public void onWriteFailed(CharSequence error) {
                failure[0] = error.toString();
            }
        };
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(out,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE)) {
            // Only page 0 is asked for, yet ALL_PAGES is expected, so the adapter copies the whole
            // file and reports every page whatever range is requested.
            adapter.onWrite(new PageRange[] {new PageRange(0, 0)}, destination, null, callback);
        }
        assertNull(failure[0]);
        assertArrayEquals(new PageRange[] {PageRange.ALL_PAGES}, written[0]);
        assertArrayEquals(PDF, Files.readAllBytes(out.toPath()));

        // A null destination must end in onWriteFailed with this exact message rather than an
        // exception; it fills the failure slot that stayed null until now.
        adapter.onWrite(null, null, null, callback);
        assertEquals("Invalid print destination.", failure[0]);
    }

    @Test
    public void saveWritesFinishedDownloadsEntryAndOpensIt() throws Exception {
        // The name has no extension and the last argument is true; the asserts expect .pdf
        // appended, a toast and a started viewer.
        JSONObject result = new JSONObject(bridge.savePdf("report", DATA_URI, true));

        assertTrue(result.getBoolean("ok"));
        // The reported path says Downloads, while the MediaStore row's relative_path below says
        // Download.
        assertEquals("Downloads/Dravoro/report.pdf", result.getString("path"));
        assertEquals("Saved to Downloads/Dravoro/report.pdf", ShadowToast.getTextOfLatestToast());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        Uri uri = view.getData();
        assertArrayEquals(PDF, read(uri));
        try (Cursor cursor = activity.getContentResolver().query(uri,
                new String[] {"is_pending", "relative_path"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // is_pending of 0 means the entry was released after writing, so other apps can see
            // it.
            assertEquals(0, cursor.getInt(0));
            assertEquals("Download/Dravoro", cursor.getString(1));
        }
    }

    @Test
    public void saveBelowApi29WritesAppDownloadsFolderAndOpensItThroughFileProvider() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Faking API 28 sends savePdf down the branch without MediaStore relative paths, writing a
        // plain file in the app's external downloads folder; the finally block restores the static
        // field so later tests are unaffected.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            JSONObject result = new JSONObject(bridge.savePdf("old-release", DATA_URI, true));

            assertTrue(result.getBoolean("ok"));
            File expected = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Dravoro/old-release.pdf");
            assertEquals(expected.getAbsolutePath(), result.getString("path"));
            assertArrayEquals(PDF, Files.readAllBytes(expected.toPath()));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("com.dravoro.pos.fileprovider", view.getData().getAuthority());
            assertArrayEquals(PDF, read(view.getData()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void shareSendsFileProviderUriThroughChooser() throws Exception {
        JSONObject result = new JSONObject(bridge.sharePdf("quote.pdf", DATA_URI, "Quote\r\nfor\tCustomer"));

        assertTrue(result.getBoolean("ok"));
        assertEquals(new File(new File(activity.getCacheDir(), "shared_pdfs"), "quote.pdf").getAbsolutePath(), result.getString("path"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The subject held CR LF and a tab; the CR LF pair became one space and the tab another,
        // so runs of such characters collapse to a single space.
        assertEquals("Quote for Customer", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.dravoro.pos.fileprovider", uri.getAuthority());
        assertArrayEquals(PDF, read(uri));
    }

    @Test
    public void filenameRulesShapeTheWrittenFile() throws Exception {
        // Traced cases: slashes and backslashes both count as separators, leaving a.pdf; in my
        // report (1) the space, the space-and-parenthesis pair and the closing parenthesis each
        // become one underscore; A.PDF keeps its extension, so the check ignores case; empty, dot
        // and dot-dot names fall back to the default.
        String[][] cases = {
            {"../x\\a.pdf", "a.pdf"},
            {"my report (1).pdf", "my_report_1_.pdf"},
            {"report", "report.pdf"},
            {"A.PDF", "A.PDF"},
            {"", "dravoro-document.pdf"},
            {".", "dravoro-document.pdf"},
            {"..", "dravoro-document.pdf"},
        };
        for (String[] c : cases) {
            JSONObject result = new JSONObject(bridge.printPdf(c[0], DATA_URI, ""));
            assertEquals(c[0], c[1], new File(result.getString("path")).getName());
        }
    }

    @Test
    public void badPayloadsAnswerErrorAndWriteNothing() throws Exception {
        // Only whitespace follows the data URI prefix, which counts as empty rather than as bad
        // base-64.
        JSONObject empty = new JSONObject(bridge.printPdf("a.pdf", "data:application/pdf;base64, \n", "A"));
        assertFalse(empty.getBoolean("ok"));
        assertEquals("PDF payload is empty.", empty.getString("error"));

        // The string has no data URI prefix and is not base-64, and the error comes back as bad
        // base-64.
        JSONObject malformed = new JSONObject(bridge.sharePdf("a.pdf", "%%%not base64%%%", "A"));
        assertFalse(malformed.getBoolean("ok"));
        assertEquals("bad base-64", malformed.getString("error"));

        // Neither cache folder exists afterwards, so payloads are checked before any folder is
        // created.
        assertFalse(new File(activity.getCacheDir(), "print_pdfs").exists());
        assertFalse(new File(activity.getCacheDir(), "shared_pdfs").exists());
    }
}

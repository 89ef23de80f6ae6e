/*
 * Lets a web page print, save or share a PDF it sends as base64 text, with or without a data-URL
 * prefix. Each bridge call cleans the filename and title, decodes and size-checks the bytes, and
 * writes them to an app cache folder or to Downloads. It then posts the dialog, toast, viewer or
 * share chooser to the UI thread, and returns a JSON string with either ok and path or ok false
 * and an error. The returned JSON confirms only that the file was written, not that the later UI
 * step succeeded. The print and share folders keep a bounded number of files, and printing streams
 * the cached file through the nested adapter.
 */
package com.dravoro.pos;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class DravoroDocumentBridge {
    /**
     * The count is checked before the new file is written, so after a call a folder can hold 16
     * files unless the new name overwrote an old one.
     */
    private static final int MAX_CACHED_FILES = 15;
    /**
     * Equals 25 * 1024 * 1024, so decoded PDFs may be at most 25 MiB.
     */
    private static final int MAX_PDF_BYTES = 26214400;
    public static final Companion Companion = new Companion();
    /**
     * The host activity supplies the cache folders, content resolver, system services, toasts and
     * UI-thread posting for every operation.
     */
    private final Activity activity;

    public DravoroDocumentBridge(Activity activity) {
        this.activity = activity;
    }

    /**
     * Produces {"ok":false,"error":message}, which the page reads in place of an exception.
     */
    private final String jsonError(String message) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("ok", false);
        payload.put("error", message);
        return payload.toString();
    }

    private final String jsonOk(String filePath) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("ok", true);
        payload.put("path", filePath);
        return payload.toString();
    }

    /**
     * Always true, so the page can probe whether the bridge object is present before calling the
     * others.
     */
    @JavascriptInterface
    public final boolean isAvailable() {
        return true;
    }

    /**
     * Writes the PDF to cache/print_pdfs and queues the system print dialog; any exception before
     * that, including one from a null argument, becomes the error JSON.
     */
    @JavascriptInterface
    public final String printPdf(String filename, String pdfData, String title) throws JSONException {
        try {
            String safeFilename = sanitizeFilename(filename);
            String safeTitle = sanitizeTitle(title, safeFilename);
            byte[] bytes = decodePdfBytes(pdfData);
            File outputDir = new File(this.activity.getCacheDir(), "print_pdfs");
            // The mkdirs result is not checked; an unusable folder surfaces as an exception from
            // the FileOutputStream below.
            outputDir.mkdirs();
            // Pruning runs before the write, so the new file cannot be the one pruned.
            cleanupOldFiles(outputDir);
            // A later call with the same cleaned name overwrites this file.
            File file = new File(outputDir, safeFilename);
            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(bytes);
            }
            this.activity.runOnUiThread(() -> startPrint(file, safeFilename, safeTitle));
            return jsonOk(file.getAbsolutePath());
        } catch (Exception e) {
            // Some exceptions carry no message, so a per-operation fallback keeps the error field
            // non-empty.
            String message = e.getMessage();
            if (message == null) {
                message = "Failed to print PDF.";
            }
            return jsonError(message);
        }
    }

    /**
     * Saves through one of two paths chosen by API level; the returned path is absolute on older
     * devices and a display path such as "Downloads/Dravoro/x.pdf" on newer ones.
     */
    @JavascriptInterface
    public final String savePdf(String filename, String pdfData, boolean openAfterSave) throws JSONException {
        try {
            String safeFilename = sanitizeFilename(filename);
            byte[] bytes = decodePdfBytes(pdfData);
            // MediaStore.Downloads exists only from API 29, so older devices write to the
            // app-specific external Downloads folder. When external storage is unavailable,
            // getExternalFilesDir returns null and the file goes to cache/downloads instead.
            if (Build.VERSION.SDK_INT < 29) {
                File downloadDir = this.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (downloadDir == null) {
                    downloadDir = new File(this.activity.getCacheDir(), "downloads");
                }
                File targetFolder = new File(downloadDir, "Dravoro");
                targetFolder.mkdirs();
                File file = new File(targetFolder, safeFilename);
                try (FileOutputStream stream = new FileOutputStream(file)) {
                    stream.write(bytes);
                }
                this.activity.runOnUiThread(() -> onPdfSaved(file, openAfterSave));
                return jsonOk(file.getAbsolutePath());
            }
            ContentResolver resolver = this.activity.getContentResolver();
            ContentValues values = new ContentValues();
            // These strings are the MediaStore column names for display name, MIME type, relative
            // path and pending state.
            values.put("_display_name", safeFilename);
            values.put("mime_type", "application/pdf");
            values.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/Dravoro");
            // A pending entry stays hidden from other apps until it is cleared after the bytes are
            // written.
            values.put("is_pending", 1);
            Uri insertedUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (insertedUri == null) {
                return jsonError("Unable to create file in Downloads.");
            }
            try {
                try (OutputStream stream = resolver.openOutputStream(insertedUri)) {
                    // openOutputStream may return null, so that case is turned into an exception
                    // and handled like a write failure.
                    if (stream == null) {
                        throw new IllegalStateException("Unable to open Downloads output stream.");
                    }
                    stream.write(bytes);
                    stream.flush();
                }
                ContentValues doneValues = new ContentValues();
                doneValues.put("is_pending", 0);
                resolver.update(insertedUri, doneValues, null, null);
            } catch (Exception e) {
                // Remove the incomplete entry before reporting the failure
                try {
                    // Failures of the cleanup delete are ignored so that the original write error
                    // is the one reported.
                    resolver.delete(insertedUri, null, null);
                } catch (Exception ignored) {
                }
                throw e;
            }
            // Built from the requested name, not read back from the inserted row.
            String displayPath = "Downloads/Dravoro/" + safeFilename;
            // The MediaStore content Uri is handed to the viewer directly, so no FileProvider is
            // needed on this path.
            this.activity.runOnUiThread(() -> onPdfSavedToDownloads(displayPath, openAfterSave, insertedUri));
            return jsonOk(displayPath);
        } catch (Exception e) {
            String message = e.getMessage();
            if (message == null) {
                message = "Failed to save PDF.";
            }
            return jsonError(message);
        }
    }

    /**
     * Writes to cache/shared_pdfs and exposes the file as a FileProvider content Uri.
     * getUriForFile throws when the provider's paths do not cover that folder, and the outer catch
     * reports that as an error.
     */
    @JavascriptInterface
    public final String sharePdf(String filename, String pdfData, String title) throws JSONException {
        try {
            String safeFilename = sanitizeFilename(filename);
            String safeTitle = sanitizeTitle(title, safeFilename);
            byte[] bytes = decodePdfBytes(pdfData);
            File sharedDir = new File(this.activity.getCacheDir(), "shared_pdfs");
            sharedDir.mkdirs();
            cleanupOldFiles(sharedDir);
            File file = new File(sharedDir, safeFilename);
            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(bytes);
            }
            String authority = this.activity.getPackageName() + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(this.activity, authority, file);
            // Putting the Uri in ClipData as well as EXTRA_STREAM lets the read grant reach the
            // receiving app through the chooser wrapper.
            ClipData clipData = ClipData.newRawUri(safeFilename, uri);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, safeTitle);
            intent.putExtra(Intent.EXTRA_TITLE, safeFilename);
            intent.setClipData(clipData);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, "Share " + safeTitle);
            // The grant flag is set on the chooser too, so it applies whichever intent the system
            // acts on.
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            this.activity.runOnUiThread(() -> startShare(chooser));
            return jsonOk(file.getAbsolutePath());
        } catch (Exception e) {
            String message = e.getMessage();
            if (message == null) {
                message = "Failed to share PDF.";
            }
            return jsonError(message);
        }
    }

    /**
     * jobName labels the print job, and documentName is the name given to the print framework
     * through the adapter.
     */
    private void startPrint(File file, String documentName, String jobName) {
        try {
            Object systemService = this.activity.getSystemService(Context.PRINT_SERVICE);
            // A null or unexpected service is treated the same as a device with no print support.
            PrintManager manager = systemService instanceof PrintManager ? (PrintManager) systemService : null;
            if (manager == null) {
                Toast.makeText(this.activity, "Print service unavailable on this device.", Toast.LENGTH_SHORT).show();
                return;
            }
            manager.print(jobName, new PdfFilePrintAdapter(file, documentName), new PrintAttributes.Builder().build());
        } catch (Exception e) {
            Toast.makeText(this.activity, "Unable to open Android print dialog.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Used only on the pre-API-29 path. Opening the file needs a FileProvider path covering its
     * folder; a missing viewer or an uncovered path is ignored silently after the toast.
     */
    private void onPdfSaved(File file, boolean openAfterSave) {
        Toast.makeText(this.activity, "Saved PDF: " + file.getName(), Toast.LENGTH_LONG).show();
        if (openAfterSave) {
            try {
                String authority = this.activity.getPackageName() + ".fileprovider";
                Uri uri = FileProvider.getUriForFile(this.activity, authority, file);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/pdf");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                this.activity.startActivity(intent);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The toast appears even when opening fails, and a failure to find a viewer is ignored.
     */
    private void onPdfSavedToDownloads(String displayPath, boolean openAfterSave, Uri uri) {
        Toast.makeText(this.activity, "Saved to " + displayPath, Toast.LENGTH_LONG).show();
        if (openAfterSave) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/pdf");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                this.activity.startActivity(intent);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * When no app can handle the chooser, startActivity throws and the user gets a toast instead.
     */
    private void startShare(Intent chooser) {
        try {
            this.activity.startActivity(chooser);
        } catch (Exception e) {
            Toast.makeText(this.activity, "No app found to share PDF.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * For input like "data:application/pdf;base64,<payload>", the text after "base64," (7
     * characters) is decoded; input without the marker is decoded whole. Invalid base64 makes
     * Base64.decode throw IllegalArgumentException, which callers turn into error JSON.
     */
    private final byte[] decodePdfBytes(String pdfData) {
        int indexOfBase64 = pdfData.indexOf("base64,");
        String base64Part = indexOfBase64 != -1 ? pdfData.substring(indexOfBase64 + 7) : pdfData;
        String cleanBase64 = trimWhitespace(base64Part);
        if (cleanBase64.length() == 0) {
            throw new IllegalArgumentException("PDF payload is empty.");
        }
        byte[] decodedBytes = Base64.decode(cleanBase64, Base64.DEFAULT);
        if (decodedBytes.length == 0) {
            throw new IllegalArgumentException("Decoded PDF is empty.");
        }
        // The limit applies to the decoded byte count, not to the length of the base64 text.
        if (decodedBytes.length > MAX_PDF_BYTES) {
            throw new IllegalArgumentException("PDF exceeds maximum allowed size.");
        }
        return decodedBytes;
    }

    /**
     * Trace for "../Reports\Q1 Sales?.PDF": "Reports\Q1 Sales?.PDF", then "Q1 Sales?.PDF", then
     * "Q1_Sales_.PDF". It already ends in ".pdf" ignoring case, so it is kept; "report" becomes
     * "report.pdf".
     */
    private final String sanitizeFilename(String filename) {
        // When no separator exists, lastIndexOf gives -1, and adding 1 keeps the whole string.
        String afterSlash = filename.substring(filename.lastIndexOf('/') + 1);
        String lastName = afterSlash.substring(afterSlash.lastIndexOf('\\') + 1);
        // Each run of disallowed characters collapses to a single underscore, so "a  b" becomes
        // "a_b".
        String safeName = Pattern.compile("[^a-zA-Z0-9._-]+").matcher(lastName).replaceAll("_");
        // Strip leading and trailing underscores
        int start = 0;
        int end = safeName.length();
        // Underscores at either end are trimmed, so a name made only of disallowed characters ends
        // up empty and takes the default.
        while (start < end && safeName.charAt(start) == '_') {
            start++;
        }
        while (end > start && safeName.charAt(end - 1) == '_') {
            end--;
        }
        String safeTrimmed = safeName.substring(start, end);
        // The cap comes before the suffix check, so a cut-off ".pdf" is added back and the result
        // is at most 114 characters.
        String cappedName = safeTrimmed.substring(0, Math.min(110, safeTrimmed.length()));
        // "." and ".." would otherwise yield dot-only names, so they take the default name too.
        if (cappedName.length() == 0 || cappedName.equals(".") || cappedName.equals("..")) {
            cappedName = "dravoro-document.pdf";
        }
        return cappedName.toLowerCase(Locale.ROOT).endsWith(".pdf") ? cappedName : cappedName.concat(".pdf");
    }

    /**
     * Example: "  Invoice\r\n42 " becomes "  Invoice 42 " and then "Invoice 42". A blank title
     * falls back to the cleaned filename, and the result is capped at 120 characters.
     */
    private final String sanitizeTitle(String title, String fallback) {
        String cleanTitle = Pattern.compile("[\\r\\n\\t]+").matcher(title).replaceAll(" ");
        String trimmedTitle = trimWhitespace(cleanTitle);
        String safeTitle = trimmedTitle.substring(0, Math.min(120, trimmedTitle.length()));
        return safeTitle.length() == 0 ? fallback : safeTitle;
    }

    /**
     * Unlike String.trim, this uses the wider test below, so Unicode spaces are removed as well.
     */
    private static String trimWhitespace(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end).toString();
    }

    private static boolean isWhitespace(char ch) {
        // isSpaceChar adds characters such as the no-break space, which Character.isWhitespace
        // excludes.
        return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
    }

    // Keeps the 15 most recently modified files and deletes the rest
    private final void cleanupOldFiles(File directory) {
        // listFiles returns null when the folder is missing or unreadable, and then nothing is
        // pruned.
        File[] files = directory.listFiles();
        if (files != null) {
            File[] sortedFiles = Arrays.copyOf(files, files.length);
            if (sortedFiles.length > 1) {
                // The comparator takes its arguments in reverse, giving newest-first order, so the
                // oldest files are at the end.
                Arrays.sort(sortedFiles, (first, second) -> Long.compare(second.lastModified(), first.lastModified()));
            }
            List<File> list = Arrays.asList(sortedFiles);
            if (list.size() > MAX_CACHED_FILES) {
                // With 20 files, indices 15 through 19 (the five oldest) are deleted; a failed
                // delete is skipped and the file stays.
                for (File oldFile : list.subList(MAX_CACHED_FILES, list.size())) {
                    try {
                        oldFile.delete();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Holds no state or behaviour, and its private constructor limits creation to the static
     * instance above.
     */
    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Passes the cached PDF to the print framework byte for byte without parsing it. The framework
     * calls onLayout and then onWrite.
     */
    public static final class PdfFilePrintAdapter extends PrintDocumentAdapter {
        public final File file;
        public final String documentName;

        public PdfFilePrintAdapter(File file, String documentName) {
            this.file = file;
            this.documentName = documentName;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, PrintDocumentAdapter.LayoutResultCallback callback, Bundle metadata) {
            // A layout cancelled before it starts is reported as cancelled and no document info is
            // produced.
            if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                if (callback != null) {
                    callback.onLayoutCancelled();
                    return;
                }
                return;
            }
            // The page count is unknown because the file is never parsed; the print system works
            // it out from the PDF.
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(this.documentName).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build();
            if (callback != null) {
                // Passing true marks the layout as changed, so the framework requests a fresh
                // write after each layout.
                callback.onLayoutFinished(info, true);
            }
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, PrintDocumentAdapter.WriteResultCallback callback) {
            // Without a destination descriptor there is nowhere to write, so the write is reported
            // as failed at once.
            if (destination == null) {
                if (callback != null) {
                    callback.onWriteFailed("Invalid print destination.");
                    return;
                }
                return;
            }
            try {
                try (FileInputStream fileInputStream = new FileInputStream(this.file);
                     FileOutputStream fileOutputStream = new FileOutputStream(destination.getFileDescriptor())) {
                    // The requested page ranges are ignored and the whole file is copied in 16 KiB
                    // chunks.
                    byte[] buffer = new byte[16384];
                    while (true) {
                        int read = fileInputStream.read(buffer);
                        if (read == -1) {
                            fileOutputStream.flush();
                            break;
                        }
                        // Cancellation is checked after each read and before that chunk is
                        // written. Returning inside try-with-resources still closes both streams.
                        if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                            if (callback != null) {
                                callback.onWriteCancelled();
                            }
                            return;
                        }
                        fileOutputStream.write(buffer, 0, read);
                    }
                }
                if (callback != null) {
                    // ALL_PAGES is reported because the full file was written, whatever pages were
                    // requested.
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                }
            } catch (Exception e) {
                // Read or write errors go to the framework as a failure message, with a fallback
                // when the exception has none.
                if (callback != null) {
                    String message = e.getMessage();
                    if (message == null) {
                        message = "Failed to stream PDF to printer.";
                    }
                    callback.onWriteFailed(message);
                }
            }
        }
    }
}

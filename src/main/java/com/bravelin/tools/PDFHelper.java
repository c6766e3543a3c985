/*
 * Shows PDFs either in an installed viewer app or through the Google Docs web viewer, and
 * downloads them with the system DownloadManager into the app's external Downloads folder.
 * PDFDownloader enqueues downloads, remembers their ids and forwards matching CompletedEvent posts
 * from the Otto bus to its DoneHandler. Its receiver gets events only between onResume and
 * onPause. downloadAndShowPdf opens a file already on disk through the FileProvider, and otherwise
 * enqueues it, leaving display to the downloader's handler.
 */
package com.bravelin.tools;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.bravelin.BaseApplication;
import com.bravelin.BaseFileProvider;
import com.bravelin.R;
import com.bravelin.bus.BusProvider;
import com.bravelin.tools.handler.DoneHandler;
import com.bravelin.view.activity.WebViewActivity;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

public class PDFHelper {
    public static final String MIME_TYPE_PDF = "application/pdf";

    public static class PDFDownloader {

        private final Context context;
        private final DownloadManager manager;
        private final DoneHandler<Uri> handler;
        /**
         * Holds the ids enqueued by this instance. Completion events for other ids are ignored,
         * and the set lasts only as long as this object.
         */
        private Set<Long> ids = new HashSet<>();

        public PDFDownloader(Context context, DoneHandler<Uri> handler) {
            this.context = context;
            this.manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            this.handler = handler;
        }

        /**
         * Calls must alternate with onResume, since Otto throws when unregistering an object that
         * is not registered.
         */
        @SuppressWarnings("unused")
        public void onPause() {
            BusProvider.instance().unregister(this.receiver);
        }

        @SuppressWarnings("unused")
        public void onResume() {
            BusProvider.instance().register(this.receiver);
        }

        /**
         * Queues the download into the app-specific external Downloads folder under filename, with
         * a notification on completion and a MIME type taken from the file name. The returned id
         * is recorded for the receiver.
         */
        public void equeue(String title, Uri uri, String filename) {
            Timber.d("Equeue PDF: %s to %s", uri, filename);
            final DownloadManager.Request r = new DownloadManager.Request(uri);
            r.setTitle(title)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, filename)
                    .setMimeType(IO.getMimeFromFileName(filename))
                    .allowScanningByMediaScanner();
            long id = this.manager.enqueue(r);
            this.ids.add(id);
        }

        /**
         * An anonymous subscriber registered with the bus instead of the downloader itself. It
         * hands the event's URI to the handler only for ids this instance enqueued.
         */
        public final Object receiver = new Object() {
            @SuppressWarnings("unused")
            @Subscribe
            public void onCompleted(CompletedEvent event) {
                if (PDFDownloader.this.handler == null) return;
                if (!ids.contains(event.downloadId)) return;
                handler.onDone(event.uri);
            }
        };
    }

    /**
     * Does nothing for a null context or URI. The native path grants read permission on the URI so
     * a viewer can open a FileProvider content URI, and shows a toast when no viewer is installed.
     * The web path sends the URI as the url parameter of the Google Docs viewer in
     * WebViewActivity.
     */
    public static void showPDF(final Context context, Uri uri, boolean useWebView) {
        if (context == null) return;
        if (uri == null) return;

        if (!useWebView) {
            // Native
            try {
                Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                pdfIntent.setDataAndType(uri, MIME_TYPE_PDF);
                pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(pdfIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, R.string.error_pdf_reader_missing, Toast.LENGTH_LONG).show();
            }
        } else {
            // Display the PDF through the Google Docs viewer in a web view
            final Uri.Builder builder = Uri.parse("https://docs.google.com/gview?embedded=true").buildUpon();
            builder.appendQueryParameter("url", uri.toString());
            WebViewActivity.startActivity(context, builder.build());
        }
    }

    /**
     * True when at least one activity can view application/pdf with the default category.
     */
    public static boolean canDisplayPdf(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType(MIME_TYPE_PDF);
        return packageManager.queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    /**
     * Order matters. With no PDF viewer, it shows a toast and falls back to the web viewer with
     * the given URI. Next, DownloadManagerResolver.resolve must pass. Then an existing local copy,
     * matched by file name alone, is opened at once. Only otherwise is a download queued, and
     * nothing is queued without a downloader.
     */
    public static void downloadAndShowPdf(Context context, Uri uri, String title, PDFDownloader downloadHelper) {
        if (context == null) return;

        if (!canDisplayPdf(context)) {
            Toast.makeText(context, R.string.error_pdf_reader_missing_offline, Toast.LENGTH_LONG).show();
            showPDF(context, uri, true);
            return;
        }

        if (!DownloadManagerResolver.resolve(context)) {
            return;
        }

        final String filename = IO.getFileName(uri);
        final File file = getFileToDownload(filename);
        if (file.exists()) {
            showPDF(context, getProviderUri(context, file), false);
            return;
        }

        if (downloadHelper != null) {
            downloadHelper.equeue(title, uri, filename);
        }
    }

    /**
     * Queues a download only when no local copy with that file name exists. It skips the viewer
     * check and never shows the file.
     */
    public static void downloadPdf(Context context, Uri uri, String title, PDFDownloader downloadHelper) {
        if (context == null) return;

        if (!DownloadManagerResolver.resolve(context)) {
            return;
        }

        final String filename = IO.getFileName(uri);
        final File file = getFileToDownload(filename);
        if (!file.exists()) {
            if (downloadHelper != null) {
                downloadHelper.equeue(title, uri, filename);
            }
        }
    }

    public static Uri getProviderUri(Context context, File file) {
        // The authority is the package name plus .provider, which must match the provider
        // authority declared in the manifest.
        return BaseFileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
    }

    public static File getFileToDownload(String filename) {
        // Resolves against the application context, so the path is the same whichever context the
        // caller holds.
        return new File(BaseApplication.getAppContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), filename);
    }

    public static boolean pdfExists(Uri uri) {
        return getFileToDownload(IO.getFileName(uri)).exists();
    }

    /**
     * Carries a finished download's id and URI. PDFDownloader reads the private fields directly,
     * which Java allows inside the same top-level class.
     */
    public static class CompletedEvent {
        private final long downloadId;
        private final Uri uri;

        public CompletedEvent(long downloadId, Uri uri) {
            this.downloadId = downloadId;
            this.uri = uri;
        }
    }
}

/*
 * Deletes expired files from registered folders on a background HandlerThread, then reports back
 * on the main thread. Callers register each folder with addFolder, which works out its two cutoff
 * times at that moment, and then call start. start posts a single pass to the thread's looper. For
 * each file, the pass checks an optional seconds timestamp after a "?" in the name against the
 * name cutoff, or else checks the file's last-modified time against the modified cutoff. When the
 * pass ends, the callback runs on the main looper with this cleaner as its argument.
 */
package app.map;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;

/** Cleanup old cache entries lazily. */
public class CacheCleaner extends HandlerThread {
    /**
     * Parallel lists: index i of folders, modifiedCutoffs and nameTimeCutoffs describe one folder.
     */
    public final ArrayList<File> folders = new ArrayList<>();
    public final ArrayList<Long> modifiedCutoffs = new ArrayList<>();
    public final ArrayList<Long> nameTimeCutoffs = new ArrayList<>();
    public final CleanupCallback callback;

    public interface CleanupCallback {
        void onCleanupFinished(CacheCleaner cleaner);
    }

    public CacheCleaner(String name, CleanupCallback callback_) {
        super(name);
        callback = callback_;
    }

    public void addFolder(File cacheDir, long maxAgeMinutes, long nameMaxAgeSeconds) {
        // Cutoffs are fixed when the folder is added, not when the pass runs, so a delay before
        // start makes the pass keep more files.
        long now = GregorianCalendar.getInstance().getTimeInMillis();
        // maxAgeMinutes counts minutes: 30 gives a cutoff 1,800,000 ms before now.
        long modifiedCutoff = now - 1000 * 60 * maxAgeMinutes;
        // nameMaxAgeSeconds gets a five minute margin added: 600 gives now minus 900,000 ms.
        long nameTimeCutoff = now - 1000 * nameMaxAgeSeconds - 5 * 60000;
        folders.add(cacheDir);
        modifiedCutoffs.add(modifiedCutoff); // files modified before this are deleted
        nameTimeCutoffs.add(nameTimeCutoff); // files whose name timestamp is before this are deleted
    }

    @Override
    public void start() {
        super.start();
        final CacheCleaner cleaner = this;
        // getLooper is only valid after super.start; for a HandlerThread it waits until the looper
        // exists, so this order is needed.
        Handler handler = new Handler(getLooper());
        handler.post(() -> {
            // The pass waits 100 ms before it scans the first folder.
            try { Thread.sleep(100); } catch (Exception e) { }
            int totalRemoved = 0;
            for (int ii = 0; ii < folders.size(); ii++) {
                File fd = folders.get(ii);
                File[] entries = fd.listFiles();
                // listFiles returns null for a missing path or a non-directory, and such folders
                // are skipped.
                if (entries == null) {
                    continue; }
                long modifiedCutoff = modifiedCutoffs.get(ii);
                long nameTimeCutoff = nameTimeCutoffs.get(ii);
                ArrayList<File> toDelete = new ArrayList<>();
                for (File file : entries) {
                    long timeStamp = -1;
                    String fileName = file.getName();
                    int offset = fileName.indexOf("?");
                    // A name is parsed only if it has at least one character after "?"; for
                    // "a?600" the substring "600" gives 600,000 ms.
                    if (offset >= 0 && offset + 1 < fileName.length()) {
                        String substring = fileName.substring(offset + 1, fileName.length());
                        try { timeStamp = Long.parseLong(substring) * 1000; }    // convert s -> ms
                        catch (NumberFormatException ex) { }}
                    // A timestamp of 0 or less, or one that failed to parse, falls through to the
                    // modified-time test. A file with a recent name timestamp can still be deleted
                    // if it was last modified before the modified cutoff.
                    if (timeStamp > 0 && timeStamp < nameTimeCutoff) {
                        toDelete.add(file); }
                    else if (file.lastModified() < modifiedCutoff) {
                        toDelete.add(file); }}
                for (File file : toDelete) {
                    file.delete();
                    totalRemoved++;
                    // Each deletion is followed by a 10 ms pause, so deleting n files takes at
                    // least n × 10 ms.
                    try { Thread.sleep(10); } catch (Exception ex) { }}}
            // The callback is posted to the main looper, so onCleanupFinished never runs on the
            // cleaner thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                callback.onCleanupFinished(cleaner); }); });
    }
}

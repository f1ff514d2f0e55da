/*
 * Keeps the download state of each URL (file path and name, status, downloaded flag, progress) and
 * persists the whole map as a JSON array. Writers go through item(), which creates a missing entry
 * through put, so any write to a new URL can evict the oldest entry and delete its file through
 * FileDeleter. Status writes compare the old and new status under the lock and notify only on a
 * change. load and save are the persistence pair that the cache services call from their worker
 * threads.
 */
package com.zentavik.dj;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by URL, oldest first. Adding an entry beyond maxSize drops the oldest one and
 * deletes its file. Methods may be called from any thread; the listeners are called outside the
 * map's lock.
 */
public class AudioCacheMap {

    /**
     * With maxSize 0, put evicts every entry it adds, so this shared instance stays empty whatever
     * is written to it.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDeleteResult(String url, String path, boolean deleted);
    }

    /**
     * Volatile because statusChanged and the FileDeleter callback read these fields without the
     * lock, and another thread may replace them.
     */
    public volatile DeleteListener deleteListener;
    public volatile CacheController.StatusListener statusListener;

    private final int maxSize;
    /**
     * Kept in insertion order: updating an entry does not move it, so eviction drops the URL added
     * first, not the one used least recently.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(final int maxSize, final DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The cache folder, AudioCache in the shared music directory.
     */
    public String getPath() {
        // Only builds the path; the folder is not created here.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getAbsolutePath();
    }

    /**
     * A path in the cache folder named after the URL's file name, with "-1", "-2", ... before the
     * extension when that file exists or another entry holds the path.
     */
    public synchronized String generateFilePath(final String url) {
        String name = Uri.parse(url).getLastPathSegment();
        // Any character other than a letter, digit, dot, underscore or hyphen becomes "_", so "my
        // song.mp3" becomes "my_song.mp3".
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // An empty name or one made only of dots is not a usable file name, so "audio" is used
        // instead.
        if(name.replace(".", "").isEmpty()) {
            name = "audio";
        }
        // dot > 0 keeps a leading dot in the base, so ".mp3" has no extension and is numbered as
        // ".mp3-1".
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getPath(), name);
        // Tries my_song.mp3, then my_song-1.mp3, my_song-2.mp3 and so on, until a name is neither
        // on disk nor held by another URL's entry. The path is not reserved until setFilePath
        // records it.
        for(int n = 1; file.exists() || isPathTaken(url, file.getAbsolutePath()); n++) {
            file = new File(getPath(), base + "-" + n + extension);
        }
        return file.getAbsolutePath();
    }

    /**
     * Creates the entry when it is missing, which can evict the oldest one. fileName is set to the
     * last component of the path.
     */
    public synchronized void setFilePath(final String url, final String path) {
        CacheItem item = item(url);
        item.filePath = path;
        item.fileName = new File(path).getName();
    }

    public synchronized String getFilePath(final String url) {
        CacheItem item = items.get(url);
        return item != null ? item.filePath : "";
    }

    public synchronized String getFileName(final String url) {
        CacheItem item = items.get(url);
        return item != null ? item.fileName : "";
    }

    public synchronized CacheItem.CacheStatus getStatus(final String url) {
        CacheItem item = items.get(url);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * putStatus takes the lock and reports whether the status differed. The listener runs after
     * the lock is released and only on a real change, so setting the same status twice notifies
     * once.
     */
    public void setStatus(final String url, final CacheItem.CacheStatus status) {
        if(putStatus(url, status)) {
            statusChanged(url, status);
        }
    }

    public void setProgressStatus(final String url, final int progress, final CacheItem.CacheStatus status) {
        final boolean changed;
        // Progress and status change under one lock, so a reader never sees one without the other.
        // putStatus re-enters the same monitor.
        synchronized(this) {
            item(url).progress = progress;
            changed = putStatus(url, status);
        }
        if(changed) {
            statusChanged(url, status);
        }
    }

    /**
     * Progress alone never notifies statusListener.
     */
    public synchronized void setProgress(final String url, final int progress) {
        item(url).progress = progress;
    }

    /**
     * Sets or clears the item's flag (CacheItem.downloaded): set once the file is downloaded,
     * cleared when it is deleted.
     */
    public synchronized void setFlag(final String url, final boolean flag) {
        item(url).downloaded = flag;
    }

    /**
     * The live entry, or CacheItem.empty() when url has none.
     */
    public synchronized CacheItem getItem(final String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(final String url) {
        return items.containsKey(url);
    }

    /**
     * True when the entry's flag is set and its path is known.
     */
    public synchronized boolean isCached(final String url) {
        // Checks only what is recorded; it does not check that the file is still on disk.
        CacheItem item = items.get(url);
        return item != null && item.downloaded && item.filePath != null && item.filePath.length() > 0;
    }

    /**
     * Copies the entries of other that this map lacks.
     */
    public void mergeFrom(final AudioCacheMap other) {
        final JSONArray entries;
        // other is snapshotted under its own lock, and that lock is released before this one is
        // taken. The two locks are never held together, so two maps merging into each other at the
        // same time cannot deadlock.
        synchronized(other) {
            entries = other.toJson();
        }
        synchronized(this) {
            for(int i = 0; i < entries.length(); i++) {
                JSONObject o = entries.optJSONObject(i);
                // Existing entries win. Merged entries are appended, so they count as newest, and
                // put may evict this map's oldest entries and delete their files once the total
                // passes maxSize.
                if(!items.containsKey(o.optString("url"))) {
                    put(o.optString("url"), fromJson(o));
                }
            }
        }
    }

    /**
     * Reads a map saved by save from the app's files directory. FileNotFoundException when there
     * is no such file.
     */
    static AudioCacheMap load(final Context context, final String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // openFileInput throws FileNotFoundException when the file is missing; AudioCacheLoader
        // reports that as FILE_NOT_FOUND.
        try(InputStream in = context.openFileInput(fileName)) {
            byte[] buffer = new byte[8192];
            for(int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        JSONArray entries = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        // A loaded map uses the default size and has no delete listener. If the file holds more
        // entries than that size, the first ones are evicted while loading and their files are
        // deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        for(int i = 0; i < entries.length(); i++) {
            // getJSONObject and getString are strict, so an entry that is not an object, or one
            // with no url, throws JSONException. The other fields fall back to defaults in
            // fromJson.
            JSONObject o = entries.getJSONObject(i);
            CacheItem item = fromJson(o);
            // A download cut off with the process is queued again, CacheSyncTask restarts it.
            if(item.status == CacheItem.CacheStatus.DOWNLOADING) {
                item.status = CacheItem.CacheStatus.QUEUED;
            }
            map.put(o.getString("url"), item);
        }
        return map;
    }

    /**
     * Writes the map as JSON to the app's files directory, through a temporary file.
     */
    void save(final Context context, final String fileName) throws IOException {
        final String json;
        // Only the snapshot is taken under the lock; the slow file write happens outside it.
        synchronized(this) {
            json = toJson().toString();
        }
        // The JSON is written to fileName.tmp and then renamed over fileName, so a failed write
        // leaves the previous file untouched.
        final String tempName = fileName + ".tmp";
        try(OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        if(!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(fileName))) {
            throw new IOException("Unable to rename " + tempName);
        }
    }

    /**
     * The caller must hold the lock for this map. These keys are the format that load and fromJson
     * read back.
     */
    private JSONArray toJson() {
        JSONArray entries = new JSONArray();
        try {
            for(Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                entries.put(new JSONObject()
                        .put("url", e.getKey())
                        .put("fileName", item.fileName)
                        .put("filePath", item.filePath)
                        .put("status", item.status.name())
                        .put("flag", item.downloaded)
                        .put("progress", item.progress));
            }
        } catch(JSONException e) {
            // not thrown: the names are constants and no number is NaN or infinite
            throw new IllegalStateException(e);
        }
        return entries;
    }

    /**
     * Missing fields become "", false or 0, and a missing status becomes NONE. An unknown status
     * name makes valueOf throw IllegalArgumentException.
     */
    private static CacheItem fromJson(final JSONObject o) {
        CacheItem item = new CacheItem();
        item.fileName = o.optString("fileName");
        item.filePath = o.optString("filePath");
        item.status = CacheItem.CacheStatus.valueOf(o.optString("status", CacheItem.CacheStatus.NONE.name()));
        item.downloaded = o.optBoolean("flag");
        item.progress = o.optInt("progress");
        return item;
    }

    /**
     * item(url) may create the entry, so a status write for a new URL can evict.
     */
    private synchronized boolean putStatus(final String url, final CacheItem.CacheStatus status) {
        CacheItem item = item(url);
        final boolean changed = item.status != status;
        item.status = status;
        return changed;
    }

    private void statusChanged(final String url, final CacheItem.CacheStatus status) {
        // The volatile field is read once, so a listener cleared by another thread after the null
        // check is still not dereferenced as null.
        CacheController.StatusListener listener = statusListener;
        if(listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    /**
     * A linear scan over all entries, made with the lock held by the caller. The url's own entry
     * is skipped, so a URL may get back the path it already holds once that file is gone.
     */
    private boolean isPathTaken(final String url, final String path) {
        for(Map.Entry<String, CacheItem> e : items.entrySet()) {
            if(path.equals(e.getValue().filePath) && !e.getKey().equals(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The entry of url, added when missing. Called with the lock held.
     */
    private CacheItem item(final String url) {
        CacheItem item = items.get(url);
        if(item == null) {
            item = new CacheItem();
            put(url, item);
        }
        return item;
    }

    /**
     * Example: with maxSize 2 and entries A and B, putting C makes the size 3, so A is removed and
     * its file dropped. Putting a key that is already present replaces its item without moving it
     * or evicting anything.
     */
    private void put(final String url, final CacheItem item) {
        items.put(url, item);
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while(items.size() > maxSize) {
            Map.Entry<String, CacheItem> e = oldest.next();
            oldest.remove();
            dropFile(e.getKey(), e.getValue().filePath);
        }
    }

    /**
     * The deletion result reaches deleteListener later, with the evicted URL and path. An empty or
     * missing path, or a file that does not exist, is skipped without calling the listener.
     */
    private void dropFile(final String url, final String path) {
        if(path != null && path.length() > 0 && new File(path).exists()) {
            new FileDeleter(new FileDeleter.FileDeleteCallback() {
                @Override
                public void onResult(final boolean deleted) {
                    DeleteListener listener = deleteListener;
                    if(listener != null) {
                        listener.onDeleteResult(url, path, deleted);
                    }
                }
            }).execute(path);
        }
    }
}

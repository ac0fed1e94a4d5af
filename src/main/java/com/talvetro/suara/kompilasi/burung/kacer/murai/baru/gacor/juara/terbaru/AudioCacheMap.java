package com.talvetro.suara.kompilasi.burung.kacer.murai.baru.gacor.juara.terbaru;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's records by track URI, at most size of them: a new record drops the oldest, and the
 * oldest's file is deleted. Safe to use from several threads.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDelete(String key, String filename, boolean deleted);
    }

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);
    /**
     * The cache file the screens share; downloaded tracks are looked up in its map.
     */
    static final String SHARED_CACHE_FILENAME = "audio_cache.dat";
    private static final int FILE_VERSION = 1;

    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final int size;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * The complete cached file of a track in the shared cache, or null when there is none.
     */
    static String getStoredPath(String key) {
        AudioCacheMap map = AudioCacheService.getMap(SHARED_CACHE_FILENAME);
        if (map != null && map.isStored(key)) {
            String path = map.getPath(key);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the track's file has been downloaded whole.
     */
    public synchronized boolean isStored(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The cache folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    public String getFileName(String key) {
        return getItem(key).filename;
    }

    /**
     * The path of the track's file, "" when none is allocated.
     */
    public String getPath(String key) {
        String filename = getFileName(key);
        return filename.length() > 0 ? new File(getDirectory(), filename).getAbsolutePath() : "";
    }

    /**
     * Fixes the name of the track's file in the cache folder, keeping one already fixed, and
     * returns its path. The name ends like the URI's own, and no other record has it.
     */
    public String allocatePath(String key) {
        Map<String, CacheItem> evicted;
        synchronized (this) {
            CacheItem item = items.get(key);
            if (item == null || item.filename.length() == 0) {
                String last = Uri.parse(key).getLastPathSegment();
                int dot = last != null ? last.lastIndexOf('.') : -1;
                String extension = dot >= 0 ? last.substring(dot) : "";
                int hash = key.hashCode();
                String filename;
                do {
                    filename = Integer.toHexString(hash++) + extension;
                } while (isFileNameTaken(filename));
                if (item == null) {
                    item = new CacheItem();
                }
                item.filename = filename;
                evicted = put(key, item);
            } else {
                evicted = null;
            }
        }
        deleteFiles(evicted);
        return getPath(key);
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        update(key).status = status;
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Marks whether the track's file is downloaded whole.
     */
    public void setFlag(String key, boolean downloaded) {
        update(key).downloaded = downloaded;
    }

    /**
     * Stores the play position.
     */
    public void setProgress(String key, int position) {
        update(key).position = position;
    }

    public void setProgress(String key, int position, CacheItem.CacheStatus status) {
        setProgress(key, position);
        setStatus(key, status);
    }

    /**
     * Stores the track's file, a path in the cache folder.
     */
    public void setPath(String key, String path) {
        update(key).filename = new File(path).getName();
    }

    /**
     * Takes in the records of other; where both hold a track, other's record wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        Map<String, CacheItem> evicted = new LinkedHashMap<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies.entrySet()) {
                items.remove(entry.getKey());
                evicted.putAll(put(entry.getKey(), entry.getValue()));
            }
        }
        deleteFiles(evicted);
    }

    /**
     * Reads the records of the app's private file filename into this map; throws
     * FileNotFoundException when there is no such file.
     */
    public void read(Context context, String filename) throws IOException {
        Map<String, CacheItem> evicted = new LinkedHashMap<>();
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException(filename + " is no audio cache");
            }
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.filename = in.readUTF();
                item.downloaded = in.readBoolean();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.position = in.readInt();
                synchronized (this) {
                    evicted.putAll(put(key, item));
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(filename + " is no audio cache", e);
        }
        deleteFiles(evicted);
    }

    /**
     * Writes the records to the app's private file filename, replacing it only once complete.
     */
    public void write(Context context, String filename) throws IOException {
        String partName = filename + ".part";
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(partName, Context.MODE_PRIVATE))) {
            synchronized (this) {
                out.writeInt(FILE_VERSION);
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.filename);
                    out.writeBoolean(item.downloaded);
                    out.writeUTF(item.status.name());
                    out.writeInt(item.position);
                }
            }
        }
        if (!context.getFileStreamPath(partName).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to write " + filename);
        }
    }

    /**
     * The record of key, made when there is none.
     */
    private CacheItem update(String key) {
        Map<String, CacheItem> evicted = null;
        CacheItem item;
        synchronized (this) {
            item = items.get(key);
            if (item == null) {
                item = new CacheItem();
                evicted = put(key, item);
            }
        }
        deleteFiles(evicted);
        return item;
    }

    /**
     * Adds a record and drops the oldest ones past the size; returns the dropped records by key.
     */
    private Map<String, CacheItem> put(String key, CacheItem item) {
        items.put(key, item);
        Map<String, CacheItem> evicted = new LinkedHashMap<>();
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > size && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            evicted.put(entry.getKey(), entry.getValue());
        }
        return evicted;
    }

    private boolean isFileNameTaken(String filename) {
        for (CacheItem item : items.values()) {
            if (filename.equals(item.filename)) {
                return true;
            }
        }
        return new File(getDirectory(), filename).exists();
    }

    /**
     * Deletes the files of dropped records and tells the delete listener of each.
     */
    private void deleteFiles(Map<String, CacheItem> evicted) {
        if (evicted == null) {
            return;
        }
        for (Map.Entry<String, CacheItem> entry : evicted.entrySet()) {
            String filename = entry.getValue().filename;
            if (filename.length() > 0) {
                File file = new File(getDirectory(), filename);
                boolean deleted = !file.exists() || file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDelete(entry.getKey(), file.getAbsolutePath(), deleted);
                }
            }
        }
    }
}

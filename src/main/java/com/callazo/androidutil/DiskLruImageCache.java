/*
 * Caches bitmaps under string keys at two levels: a map of weak references in memory, and a
 * DiskLruCache on disk whose entry names are SHA-256 hex digests of the keys. put stores the
 * memory reference first and then compresses the bitmap into a disk entry. getBitmap tries the
 * memory reference, then decodes the disk entry and remembers the result in memory. The map
 * doubles as the lock for delete, cleanCache, getBitmap's disk path and put's map insert. The
 * reference queue links the two levels: references to collected bitmaps land there, and cleanCache
 * drops their map entries.
 */
package com.callazo.androidutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DiskLruImageCache {

    /**
     * Receives each ImageReference once the garbage collector clears its bitmap; cleanCache drains
     * it.
     */
    private final ReferenceQueue imageQueue = new ReferenceQueue();
    /**
     * Keyed by the caller's original key, not the hash; the values are weak, so bitmaps here can
     * still be collected when nothing else holds them.
     */
    private final Map<String, ImageReference> imageMap =
            new ConcurrentHashMap<String, ImageReference>();

    private DiskLruCache mDiskCache;
    private Context context;
    private String uniqueName;
    private long diskCacheSize;
    /**
     * Static and shared by every instance; PNG is lossless, so compressQuality has no effect while
     * this stays PNG.
     */
    private static Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
    /**
     * DiskLruCache discards an existing cache whose journal records a different app version, so
     * changing this wipes stored images on the next open.
     */
    private static final int APP_VERSION = 1;
    /**
     * One value per entry, so stream index 0 is the only one written and read.
     */
    private static final int VALUE_COUNT = 1;
    private static final int IO_BUFFER_SIZE = 2 * 1024;
    private static final int compressQuality = 70;
    private static final String TAG = DiskLruImageCache.class.getSimpleName();

    /**
     * diskCacheSize is the byte limit that DiskLruCache evicts least recently used entries down
     * to.
     */
    public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize) {
        this.context = context;
        this.uniqueName = uniqueName;
        this.diskCacheSize = diskCacheSize;
        openCache();
    }

    private void openCache() {

        try {
            File diskCacheDir = getDiskCacheDir(context, uniqueName);

            mDiskCache = DiskLruCache.open(diskCacheDir, APP_VERSION,
                    VALUE_COUNT, diskCacheSize);

        } catch (final IOException e) {
            // On an open failure mDiskCache stays null: the cache then keeps images in memory only,
            // and delete and clearCache try to open it again.
            ResourceUtil.logd(TAG, "Disk Cache exception: %s", e.toString());
        }
    }

    public void delete() {
        // Holding the map lock keeps getBitmap from reading a snapshot while the directory is
        // deleted and reopened.
        synchronized (imageMap) {
            try {
                if (mDiskCache != null) mDiskCache.delete();
                openCache();
            } catch (IOException e) {
                ResourceUtil.logd(TAG, "Error deleting disk cache: %s", e.toString());
            }
        }

    }

    private boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor)
            throws IOException {

        OutputStream out = null;
        try {
            // Closing the buffered stream in finally flushes it into the editor's file before put
            // commits or aborts the edit.
            out = new BufferedOutputStream(editor.newOutputStream(0), IO_BUFFER_SIZE);
            // setHasAlpha exists only from API level 12; marking the bitmap as having alpha keeps
            // its transparent pixels in the PNG output.
            if (Build.VERSION.SDK_INT >= 12)
                bitmap.setHasAlpha(true);
            // Returns false when compression fails, and put then aborts the edit instead of
            // committing it.
            return bitmap.compress(compressFormat, compressQuality, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    public String getFileExtension() {
        // Any other format, such as WEBP, yields an empty extension.
        return compressFormat.equals(Bitmap.CompressFormat.PNG) ? ".png" :
                compressFormat.equals(Bitmap.CompressFormat.JPEG) ? ".jpg" : "";
    }

    private File getDiskCacheDir(Context context, String uniqueName) {

        // getExternalCacheDir returns null when external storage is unavailable, so the internal
        // cache directory is the fallback.
        File cachePath = context.getExternalCacheDir();
        if (cachePath == null) {
            cachePath = context.getCacheDir();
        }

        return new File(cachePath, uniqueName);
    }

    public void put(String key, Bitmap data) {

        DiskLruCache.Editor editor = null;
        synchronized (imageMap) {
            // The memory copy is stored first, so it is kept even when hashing fails or the disk
            // cache could not be opened.
            ImageReference ref = new ImageReference(data, key, imageQueue);
            imageMap.put(key,ref);
        }

        String hashKey;
        try {
            hashKey = makeSHA256Hash(key);
        } catch (NoSuchAlgorithmException e) {
            ResourceUtil.logd(TAG,"Can't create hash key" + e.toString());
            return;
        }

        if (mDiskCache == null) return;
        try {

            // edit returns null while another editor is open on the same entry; this write is then
            // skipped and only the memory copy stands.
            editor = mDiskCache.edit(hashKey);
            if (editor == null) {
                return;
            }
            if (writeBitmapToFile(data, editor)) {
                mDiskCache.flush();
                editor.commit();
                ResourceUtil.logd(TAG, "image put on disk cache " + hashKey);
            } else {
                editor.abort();
                ResourceUtil.logd(TAG, "ERROR on: image put on disk cache " + hashKey);
            }
        } catch (IOException e) {
            ResourceUtil.logd(TAG, "ERROR on: image put on disk cache " + hashKey);
            try {
                if (editor != null) {
                    // Aborting releases the entry so a later put can edit it again; a failing
                    // abort is ignored because the write is already lost.
                    editor.abort();
                }
            } catch (IOException ignored) {
            }
        }

    }

    public String makeSHA256Hash(String input)
            throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.reset();
        // getBytes uses the platform default charset, so keys with non-ASCII characters hash
        // according to it.
        byte[] buffer = input.getBytes();
        md.update(buffer);
        byte[] digest = md.digest();

        StringBuilder hexStr = new StringBuilder(digest.length * 2);
        for (int i = 0; i != digest.length; i++) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1, which
            // zero-pads every byte: 0x0A gives 266, then "10a", then "0a". The result is always 64
            // lowercase hex characters, all valid in a file name.
            hexStr.append(Integer.toString((digest[i] & 0x0FF) + 0x100, 16).substring(1));
        }
        return hexStr.toString();
    }

    /**
     * Returns null when the entry is absent or the disk cache is not open; a caller that gets a
     * snapshot must close it.
     */
    public DiskLruCache.Snapshot getSnapshot(String key) throws IOException {

        String hashKey;
        try {
            hashKey = makeSHA256Hash(key);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 not available");
        }


        return mDiskCache == null ? null : mDiskCache.get(hashKey);

    }

    public boolean contains(String key) {
        DiskLruCache.Snapshot result = null;
        try {
            result = getSnapshot(key);
            if (result == null) {
                return false;
            }
        } catch (IOException e) {
            ResourceUtil.logd(TAG, "Caught cache exception %s", e.toString());
            return false;
        }

        // Closing releases the entry's open file, since only the entry's existence matters here.
        result.close();
        return true;
    }

    public Bitmap getBitmap(String key) throws IOException {

        // This first lookup runs without the lock, so a bitmap still in memory is returned without
        // waiting on another thread's disk read.
        ImageReference ref = imageMap.get(key);
        Bitmap bitmap = null;
        if (ref != null) {
            bitmap = ref.get();
            if (bitmap != null) {
                return bitmap;
            }
        }

        synchronized (imageMap) {
            // Checked again under the lock because another thread may have loaded the same key
            // while this one waited.
            ref = imageMap.get(key);
            if (ref != null) {
                bitmap = ref.get();
                if (bitmap != null) {
                    return bitmap;
                }
            }

            DiskLruCache.Snapshot snapshot = getSnapshot(key);
            if (snapshot == null)
                return null;

            final InputStream in = snapshot.getInputStream(0);
            if (in != null) {
                final BufferedInputStream buffIn =
                        new BufferedInputStream(in, IO_BUFFER_SIZE);
                // decodeStream returns null for data that is not a decodable image. That null is
                // still wrapped and stored below, and since its reference yields no bitmap, the
                // next call reads the disk again.
                bitmap = BitmapFactory.decodeStream(buffIn);
            }

            // Closed only after decoding, since the stream reads from the snapshot's file.
            snapshot.close();

            ImageReference imageRef = new ImageReference(bitmap, key, imageQueue);
            imageMap.put(key, imageRef);
        }

        return bitmap;
    }

    /*
     * Every image that is in the process of being garbage collected, after
     * notification has been received, is added to the queue. Those images
     * are removed from the map, thus avoiding a memory leak
     * when large amount of images are being loaded.
     */
    public void cleanCache() {

        // Make sure only one user at a time
        synchronized (imageMap) {

            // Search for all image (strongly) GC-able objects (indirectly) referenced by our reference queue
            //  and remove them from the cache
            while (true) {
                // poll does not block, so the loop ends as soon as the queue is empty.
                Reference ref = imageQueue.poll();
                if (ref == null)
                    return;
                ImageReference iref = (ImageReference) ref;
                if (iref != null) {
                    Bitmap bm = iref.get();
                    if (bm != null) {
                        bm.recycle();
                    }
                    // Removes by the stored key, which is why ImageReference keeps it.
                    imageMap.remove(iref.getUrl());
                }
            }
        }
    }


    // Weak reference to a cached bitmap that remembers the key it was stored under
    private class ImageReference extends WeakReference<Bitmap> {
        /**
         * The original key passed to put or getBitmap.
         */
        private final String url;

        public ImageReference(Bitmap referent, String url, ReferenceQueue<? super Bitmap> queue) {
            super(referent, queue);
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

    }

    /**
     * Performs the same wipe and reopen as delete, but without the map lock, and it prints errors
     * as a stack trace instead of logging them.
     */
    public void clearCache() {
        try {
            if (mDiskCache != null) mDiskCache.delete();
            openCache();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public File getCacheFolder() {
        // Returns the directory DiskLruCache was opened on: the uniqueName folder under the chosen
        // cache path.
        return mDiskCache.getDirectory();
    }

}

/*
 * Stores serialized objects as files in the app's cache directory, one file per entry, named by
 * prefix, id, separator and expiry time in milliseconds, so the id and the expiry can be read back
 * from the file name alone. Writes serialize the object with Java object streams. Reads list the
 * cache directory, take the first file whose name before the separator contains the id, and
 * deserialize it. The clear methods list the same directory with name filters and delete the
 * matches by prefix, by id or by expiry. Every method resolves the directory through context, so
 * context must be set before any call.
 */
package com.velteno.liboffers.http;

import android.content.Context;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Date;

@EBean
public class Cache {

    /**
     * Every method calls getCacheDir on this, so a null context fails with NullPointerException.
     */
    @RootContext
    Context context;

    static final String FILE_PREFIX = "ptocache_";
    /**
     * Separates the id from the expiry millis in a file name, so id "offers" expiring at 1000 ms
     * is stored as ptocache_offers_-_1000. Lookups split the name at the first occurrence of this
     * separator.
     */
    static final String FILE_TIMESTAMP_SEPARATOR = "_-_";

    /**
     * Returns the deserialized object of the first matching file, or null when no file matches,
     * the file cannot be read or reading fails. The expiry in the name is not checked here.
     */
    public Object getCacheItemForId(String id) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("Bad ID");
        }

        Object result = null;
        File cacheFile = getCacheFileForIdIfExists(id);
        if (cacheFile == null || !cacheFile.canRead()) {
            return result;
        }

        FileInputStream fileInputStream = null;
        ObjectInputStream objectInputStream;
        try {
            // Throws FileNotFoundException, which is caught below, if the file is deleted between
            // listing and opening.
            fileInputStream = new FileInputStream(cacheFile);
            objectInputStream = new ObjectInputStream(fileInputStream);
            result = objectInputStream.readObject();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            result = null;
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Closing the file stream releases the file; the object stream only wraps it.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Deleting first matters because a new expiry gives a new file name. Without it, older files
     * for the id would remain and a read could return one of them.
     */
    public void replaceCacheItemForId(String id, Serializable object, Date expiryDate) {
        clearCacheOfAllItemsWithId(id);
        putCacheItemForId(id, object, expiryDate);
    }

    /**
     * Throws for a null or empty id or a null object, and getCacheFileForWrite throws for a null
     * expiry. A file with the same id and expiry is overwritten. I/O failures are only printed, so
     * the caller cannot tell that a write failed.
     */
    public void putCacheItemForId(String id, Serializable object, Date expiryDate) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("Bad ID");
        } else if (object == null) {
            throw new IllegalArgumentException("Null object");
        }

        File cacheFile = getCacheFileForWrite(id, expiryDate);
        ObjectOutputStream objectOutputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(cacheFile);
            objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(object);
            // Flushes the object stream's buffer, then forces the bytes to storage before close so
            // a later read does not see a partly written file.
            objectOutputStream.flush();
            fileOutputStream.getFD().sync();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the object stream also closes the underlying file stream; if the object
            // stream was never created the file stream is closed on its own.
            if (objectOutputStream != null) {
                try {
                    objectOutputStream.close();
                } catch (IOException e) {
                    // Swallow exception
                }
            } else if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    // Swallow exception
                }
            }
        }
    }

    /**
     * Deletes every file in the cache directory whose name contains the prefix, whatever its id or
     * expiry.
     */
    public void clearCacheOfAllItems() {
        File cacheFolder = context.getCacheDir();
        FilenameFilter prefixFilter = new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                if (filename.contains(FILE_PREFIX)) {
                    return true;
                }
                return false;
            }
        };

        String[] matchingFiles = cacheFolder.list(prefixFilter);
        for (String filename : matchingFiles) {
            File fileToDelete = new File(cacheFolder + "/" + filename);
            fileToDelete.delete();
        }
    }

    /**
     * A file is deleted when its expiry is at or before the given date. With the date at 1000 ms,
     * ptocache_a_-_1000 and ptocache_a_-_999 are deleted and ptocache_a_-_1001 stays. Names
     * without the separator, or with a non-numeric tail, are kept.
     */
    public void clearCacheOfAllItemsExpiringBefore(final Date date) {
        File cacheFolder = context.getCacheDir();
        FilenameFilter prefixFilter = new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                if (filename.contains(FILE_PREFIX)) {
                    int locationOfSaparator = filename.indexOf(FILE_TIMESTAMP_SEPARATOR);
                    if (locationOfSaparator == -1) {
                        return false;
                    }
                    // Everything after the first separator must parse as a long, or the file is
                    // skipped.
                    String timestampString = filename.substring(locationOfSaparator + FILE_TIMESTAMP_SEPARATOR.length(), filename.length());
                    Long timestampMillis;
                    try {
                        timestampMillis = new Long(timestampString);
                    } catch (NumberFormatException nfe) {
                        return false;
                    }
                    Long lastAvailableMillis = date.getTime();

                    if (timestampMillis == null) {
                        return false;
                    } else if (timestampMillis <= lastAvailableMillis.longValue()) {
                        return true;
                    }
                }
                return false;
            }
        };

        String[] matchingFiles = cacheFolder.list(prefixFilter);
        for (String filename : matchingFiles) {
            File fileToDelete = new File(cacheFolder + "/" + filename);
            fileToDelete.delete();
        }
    }

    /**
     * Matches by substring on the part before the separator, which includes the prefix, so id "ab"
     * also removes ptocache_abc_-_1000.
     */
    public void clearCacheOfAllItemsWithId(final String id) {
        File cacheFolder = context.getCacheDir();
        FilenameFilter prefixFilter = new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                if (filename.contains(FILE_PREFIX)) {
                    int locationOfSaparator = filename.indexOf(FILE_TIMESTAMP_SEPARATOR);
                    if (locationOfSaparator == -1) {
                        return false;
                    }
                    String stringWithoutTimestamp = filename.substring(0, locationOfSaparator);
                    if (stringWithoutTimestamp.contains(id)) {
                        return true;
                    }
                }
                return false;
            }
        };

        String[] matchingFiles = cacheFolder.list(prefixFilter);
        for (String filename : matchingFiles) {
            File fileToDelete = new File(cacheFolder + "/" + filename);
            fileToDelete.delete();
        }
    }

    /**
     * Unlike the clear methods, this filter does not require the prefix. When several files match,
     * the first name in the listing is used, and File.list defines no order.
     */
    private File getCacheFileForIdIfExists(final String id) {
        // Use Android filename filtering to narrow our search
        File cacheFolder = context.getCacheDir();
        FilenameFilter idFilter = new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                int locationOfSaparator = filename.indexOf(FILE_TIMESTAMP_SEPARATOR);
                if (locationOfSaparator == -1) {
                    return false;
                }
                String stringWithoutTimestamp = filename.substring(0, locationOfSaparator);
                if (stringWithoutTimestamp.contains(id)) {
                    return true;
                }
                return false;
            }
        };
        String[] matchingFiles = cacheFolder.list(idFilter);
        // list returns null when the directory cannot be read; that case is handled here as no
        // match.
        if (matchingFiles != null && matchingFiles.length > 0) {
            return new File(cacheFolder + "/" + matchingFiles[0]);
        }

        return null;
    }

    /**
     * Builds the path only; no file exists until a stream opens it. Throws for a null expiry or a
     * null or empty id.
     */
    private File getCacheFileForWrite(String id, Date expiry) {
        if (expiry == null) {
            throw new IllegalArgumentException("No expiry set");
        } else if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("No ID set");
        }
        File cacheFolder = context.getCacheDir();
        return new File(cacheFolder.getPath() + "/" + FILE_PREFIX + id + FILE_TIMESTAMP_SEPARATOR + expiry.getTime());
    }

}

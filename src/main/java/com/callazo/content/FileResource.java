package com.callazo.content;

import com.callazo.appframework.CJApp;
import com.callazo.utility.HttpConnector;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 *
 * FileResource class.
 *
 * Unit of storage for downloadable and/or cached files
 *
 */
public class FileResource {

  /*
  ===========================================================================================
   constants
  ===========================================================================================
   */
  private static final String MODIFIED_FILE = ".modified";

  /*
  ===========================================================================================
   object state
  ===========================================================================================
   */

  private String url;                 // unique relative URL string
  private long fileSize;
  private String baseUrl;
  /**
   * Seconds, not milliseconds: cacheFile multiplies by 1000 and isCached divides file times by
   * 1000.
   */
  private long lastModifiedAt = 0;
  /**
   * Null until setupPath runs. For a ".zip" URL this is the extraction directory, not a file.
   */
  protected File file = null;
  protected boolean busy;

  /*
  ===========================================================================================
   public methods
  ===========================================================================================
   */

  public FileResource() {
  }

  /**
   * Constructor
   * @param url
   */
  public FileResource(String url) {
    this.url = url;
    this.fileSize = 0;
  }

  /**
   * Indicates if this Resource is currently being downloaded, or is busy in any way
   * @return true if busy
   */
  public boolean isBusy() {
    return busy;
  }

  public void setBaseUrl(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  /**
   * Returns the URL for this resource
   * @return String representing the URL
   */
  public String getUrl() {
    return url;
  }

  /**
   * Set the URL for this resource (relative)
   * @param url - URL
   */
  public void setUrl(String url) {
    this.url = url;
  }

  public long getFileSize() {
    return fileSize;
  }

  public void setFileSize(long filesize) {
    this.fileSize = filesize;
  }

  /**
   * get last modified timestamp
   * @return POSIX timestamp
   */
  public long getLastModifiedAt() {
    return lastModifiedAt;
  }

  /**
   * Set last modified timestamp
   * @param timestamp POSIX timestamp
   */
  public void setLastModifiedAt(long timestamp) {
    this.lastModifiedAt = timestamp;
  }

  public InputStream getInputStream() throws FileNotFoundException {
    if (file == null || !file.canRead()) {
      throw new FileNotFoundException("Resource not cached");
    }
    return new FileInputStream(file);
  }

  public String getNamePart() {
    // With no '/', lastIndexOf gives -1, so the whole URL is returned.
    int last = url.lastIndexOf('/');
    return url.substring(last + 1);
  }

  /**
   * Gets the content directory from the application
   * @return File pointing to dir
   */
  public File getContentDir() {
    return CJApp.getContentDir();
  }

  /**
   * Returns true if file in this resource is zipped
   * @return true if zipped
   */
  public boolean isZipFile() {
    return url != null && url.endsWith(".zip");
  }

  /**
   * Builds up the local directory path for this resource, enough to prepare to cache the file.
   * Doesn't actually create the file or anything but it will create all the directories above it.
   * If the file is zipped, this will be the directory with "."zip" removed.
   */
  public void setupPath() {
    // This runs only once. Changing url afterwards does not move file.
    if (file == null) {
      String[] paths = url.split("/");
      File ndir = getContentDir();
      // Every segment but the last becomes a directory under the content dir. For example,
      // "maps/au/x.zip" gives the directory contentDir/maps/au and file contentDir/maps/au/x.
      for (int i = 0; i != paths.length - 1; i++)
        ndir = new File(ndir, paths[i]);
      // ensure that all directories in the path are created
      // ndir should now be the one that file should be in, so create that.
      ndir.mkdirs();

      // ndir is the parent dir of file, so create file too
      String name = paths[paths.length - 1];

      if (isZipFile()) {
        // remove .zip extension
        name = name.substring(0, name.lastIndexOf('.'));
        file = new File(ndir, name);
        file.mkdirs();   // create the file as a directory
      } else {
        file = new File(ndir, name);
      }
    }
  }

  /**
   * Determines if this resource is not busy and its file is on hand and up to date
   *
   * @return true if not busy and the file exists and is not older than the last modified timestamp.
   */
  public boolean isPresentAndCached() {

    return !isBusy() && getFile() != null && isCached();
  }

  /**
   * Determines if the file for this resource is on hand and up to date
   *
   * @return true if the file exists and is not older than the last modified timestamp
   */
  public boolean isCached() {
    return isCached(lastModifiedAt);
  }

  public boolean isCached(long lastChanged) {
    boolean cached = false;
    // A missing file can't be checked, so the path is set up on demand.
    if (file == null) {
      setupPath();
    }
    try {
      if (file != null && file.exists()) {
        long lastMod;
        if (isZipFile()) {
          // Zip resources are timed by the marker written after extraction. If the marker is
          // missing, the IOException makes the resource count as not cached.
          DataInputStream dis = new DataInputStream(new FileInputStream(new File(file, MODIFIED_FILE)));
          lastMod = dis.readLong();
          dis.close();
        } else {
          lastMod = file.lastModified() / 1000;    // milliseconds to seconds please!
        }
        // An equal timestamp counts as up to date.
        cached = lastMod >= lastChanged;
      }
    } catch (IOException ignore) {
      // just return false
    }
    return cached;
  }

  /**
   * Return content file object
   * @return - file for this resource
   */
  public File getFile() {
    setupPath();
    return file;
  }

  public String getBaseURL() {
    return baseUrl;
  }

  /**
   * Caches a file for this resource.
   * If the url ends with .zip, this is assumed to be a zip file containing the actual file.
   * The zip file is extracted and placed in the cache under itself without the .zip on the end.
   */
  public void cacheFile() throws IOException {
    // Must run first so file is set before any data is written.
    setupPath();
    HttpURLConnection conn = HttpConnector.openConnection(baseUrl == null ? getUrl() : baseUrl + getUrl());

    if (conn == null)
      throw new IOException("openConnection(" + getUrl() + ") returned null");

    if (isZipFile()) {

      // use zip inputstream
      InputStream is = HttpConnector.getInputStream(conn);
      ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
      // The trailing separator makes sure a sibling such as "x2" does not pass the prefix test for
      // "x".
      String basePath = file.getCanonicalPath() + File.separator;
      ZipEntry ze;
      while ((ze = zis.getNextEntry()) != null) {
        final int BUFFER = 8192;
        byte[] buffer = new byte[BUFFER];
        String filename = ze.getName();
        // Need to create directories if not exists, or
        // it will generate an Exception...
        File outFile = new File(file, filename);
        // An entry that resolves outside the target, e.g. "../a", aborts the download. Entries
        // already written stay on disk.
        if (!outFile.getCanonicalPath().startsWith(basePath)) {
          zis.close();
          throw new IOException("Zip entry outside target directory: " + filename);
        }
        if (ze.isDirectory()) {
          outFile.mkdirs();
          continue;
        }
        outFile.getParentFile().mkdirs();
        FileOutputStream fout = new FileOutputStream(outFile);
        int count;
        while ((count = zis.read(buffer)) != -1) {
          fout.write(buffer, 0, count);
        }
        fout.close();
        zis.closeEntry();
      }
      // The marker is written only after every entry is extracted, so an interrupted extraction is
      // never seen as cached.
      zis.close();
      // create a marker file to indicate time of creation
      DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(file, MODIFIED_FILE)));
      dos.writeLong(lastModifiedAt);
      dos.close();

    } else {
      HttpConnector.copyConnToFile(conn, file);
      setFileSize(file.length());
      // File times are in milliseconds, while lastModifiedAt is in seconds.
      file.setLastModified(lastModifiedAt * 1000);
    }
  }

  /**
   * Remove the cached file associated with this resource
   */
  public void remove() {
    setupPath();
    // Deletes the whole enclosing directory, so other resources in the same directory go too.
    removeTree(file.getParentFile()); // get enclosing dir
  }

  /**
   * Recursively climb a tree and delete everything. Make sure you know what you're doing!
   *
   * @param fileOrDirectory - File or Directory to be removed.
   */
  static void removeTree(File fileOrDirectory) {
    // Children are deleted first because delete() only removes empty directories.
    if (fileOrDirectory.isDirectory())
      for (File child : fileOrDirectory.listFiles())
        removeTree(child);

    fileOrDirectory.delete();
  }


}

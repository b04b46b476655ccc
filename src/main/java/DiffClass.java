/*
 * Compares a local directory tree with a remote FTP directory tree, prints each difference and,
 * when allowed, hands transfers to a Transport. Both listings are filtered, sorted by name and
 * walked together like a merge. Names found on one side only become uploads or downloads, and
 * matching names whose type or size differ take the upload-or-download path. Matching directories
 * are descended into. Settings and the FTP client live in static fields that the constructor fills
 * in, so an instance must be built before diff, and finish runs once at the end.
 */
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class DiffClass {

  /**
   * Static state shared by every call; the constructor only copies its arguments here, so the last
   * instance built decides how diff behaves.
   */
  private static FTPClient ftp;
  private static boolean verboseMode, ignoreHidden, upload, download, force;
  private static String config;

  /**
   * Created lazily by getTransport and reset for each directory level by diff; transportLoaded
   * stays true once any Transport has been made.
   */
  private static Transport transport = null;
  private static boolean transportLoaded = false;

  public DiffClass(FTPClient ftp, boolean verboseMode, boolean ignoreHidden,
                   boolean upload, boolean download, boolean force,
                   String config) {
    this.ftp = ftp;
    this.verboseMode = verboseMode;
    this.ignoreHidden = ignoreHidden;
    this.upload = upload;
    this.download = download;
    this.force = force;
    this.config = config;

  }

  /**
   * Each recursion level starts with no Transport and gets its caller's one back afterwards, even
   * when an exception escapes. A DiffException whose message is exactly "1013" ends only this
   * directory level, so the caller continues with its next entry; any other exception is rethrown.
   */
  public static void diff(String local, String remote) throws IOException {
    Transport oldTransport = transport;
    transport = null;
    
    try {
      doDiff(local, remote);
    }
    catch (DiffException de) {
      if (de.getMessage().equals("1013")) return;
      else throw de;
    }
    finally {
      transport = oldTransport;
    }
  }

  private static void doDiff(String local, String remote) throws IOException {

    if (verboseMode) System.out.println(new StringBuffer("Listing local directory \"")
                                        .append(local).append("\" ...")
                                        .toString());
    // listFiles returns null when the path is not a readable directory, and that case is reported
    // as a DiffException.
    File[] faLocal = (new File(local)).listFiles();
    if (faLocal == null)
      throw new DiffException(new StringBuffer("Local directory \"")
                              .append(local)
                              .append("\" is not available")
                              .toString());
    // Moves the visible entries to the front of the array, then copies that prefix into an array
    // of exactly that length.
    if (ignoreHidden) {
      int j = 0;
      for (int i=0; i<faLocal.length; i++) if (!faLocal[i].isHidden()) faLocal[j++] = faLocal[i];
      File[] faTemp = new File[j];
      for (int i=0; i<j; i++) faTemp[i] = faLocal[i];
      faLocal = faTemp;
    }
    Arrays.sort(faLocal, new FFComparator());

    if (verboseMode)
      for (int i=0; i<faLocal.length; i++)
        System.out.println(new StringBuffer("faLocal[")
                           .append(i)
                           .append("]: ")
                           .append(faLocal[i].toString())
                           .toString());

    if (verboseMode) System.out.println(new StringBuffer("Listing remote directory \"")
                                        .append(remote)
                                        .append("\" ...")
                                        .toString());
    FTPFile[] faRemote = ftp.listFiles(remote);
    // A null remote listing counts as an empty directory, so every local entry becomes an upload.
    if (faRemote == null) faRemote = new FTPFile[0];
    if (ignoreHidden) {
      int j = 0;
      for (int i=0; i<faRemote.length; i++) if (!faRemote[i].getName().startsWith(".")) faRemote[j++] = faRemote[i];
      FTPFile[] faTemp = new FTPFile[j];
      for (int i=0; i<j; i++) faTemp[i] = faRemote[i];
      faRemote = faTemp;
    }
    Arrays.sort(faRemote, new FFComparator());

    if (verboseMode)
      for (int i=0; i<faRemote.length; i++)
        System.out.println(new StringBuffer("faRemote[")
                           .append(i)
                           .append("]: ")
                           .append(faRemote[i].toString())
                           .toString());

    int i = 0, j = 0;
    FFComparator ffc = new FFComparator();
    // Both arrays are sorted by name, so one pass pairs them. With local [a, b] and remote [b, c],
    // a is uploaded, b is compared and c is downloaded; the two trailing loops handle whatever one
    // side has left.
    while (i<faLocal.length && j<faRemote.length) {
      int d = faLocal[i].getName().compareTo(faRemote[j].getName());
      if (d == 0) {
        // A pair of directories always compares equal, so it is printed and diffed recursively
        // under remote/name.
        if (ffc.compare(faLocal[i], faRemote[j]) != 0) doUploadOrDownload(local, faLocal[i], remote, faRemote[j]);
        else {
          if (verboseMode) System.out.println(new StringBuffer("== ").append(printRemote(remote, faRemote[j])).toString());
          if (faLocal[i].isDirectory()) {
            System.out.println(new StringBuffer(".. ").append(printRemote(remote, faRemote[j])).append("...").toString());
            diff(faLocal[i].getPath(), new StringBuffer(remote).append("/").append(faRemote[j].getName()).toString());
          }
        }
        i++; j++;
      }
      else {
        if (d < 0) doUpload(faLocal[i++], remote);
        else doDownload(local, remote, faRemote[j++]);
      }
    }
    while (i<faLocal.length) doUpload(faLocal[i++], remote);
    while (j<faRemote.length) doDownload(local, remote, faRemote[j++]);
  }

  private static void doUpload(File fLocal, String sRemote) throws IOException {
    System.out.println(new StringBuffer("-> ").append(printLocal(fLocal)).toString());
    if (upload) getTransport().doUpload(fLocal, sRemote);
  }

  private static void doDownload(String sLocal, String sRemote, FTPFile fRemote) throws IOException {
    System.out.println(new StringBuffer("<- ").append(printRemote(sRemote, fRemote)).toString());
    if (download) getTransport().doDownload(sLocal, sRemote, fRemote);
  }

  private static void doUploadOrDownload(String sLocal, File fLocal, String sRemote, FTPFile fRemote) throws IOException {
    System.out.println(new StringBuffer("<> ").append(printLocal(fLocal)).append(" : ").append(printRemote(sRemote, fRemote)).toString());
    // With both directions allowed the Transport chooses; with one only that direction runs; with
    // neither the line is only printed.
    if (upload && download) getTransport().doUploadOrDownload(fLocal, sRemote, fRemote);
    else if (upload) getTransport().doUpload(fLocal, sRemote);
    else if (download) getTransport().doDownload(sLocal, sRemote, fRemote);
  }

  private static String printRemote(String path, FTPFile file) {
    // Builds "pub/a.txt (120)" for a file or "pub/docs/" for a directory.
    return new StringBuffer()
           .append(path).append("/").append(file.getName())
           .append(file.isDirectory() ? "/" : new StringBuffer(" (").append(file.getSize()).append(")").toString())
           .toString();
  }

  private static String printLocal(File file) {
    return new StringBuffer()
           .append(file.getPath())
           .append(file.isDirectory() ? File.separator : new StringBuffer(" (").append(file.length()).append(")").toString())
           .toString();
  }

  /**
   * Only called when a transfer direction is enabled, so no Transport is built for a report-only
   * run.
   */
  private static Transport getTransport() {
    if (transport == null) {
      transport = new Transport(ftp, verboseMode, force, config);
      transportLoaded = true;
    }
    return transport;
  }

  /**
   * Runs the static Transport cleanup only if a Transport was created during the run.
   */
  public static void finish() throws IOException {
    if (transportLoaded) Transport.finish();
  }
}

/*
 * Captures the name, size and directory flag of a local File, or of any other object cast to
 * FTPFile, so FFComparator can compare both sides alike.
 */
import org.apache.commons.net.ftp.FTPFile;

import java.io.File;

public class FMetrics {

  private String name;
  private long size;
  private boolean isDir;
  private boolean isLocal;

  public FMetrics(Object o) {

    isLocal = o instanceof File;

    if (isLocal) {
      name = ((File)o).getName();
      size = ((File)o).length();
      isDir = ((File)o).isDirectory();
    }
    else {
      name = ((FTPFile)o).getName();
      size = ((FTPFile)o).getSize();
      isDir = ((FTPFile)o).isDirectory();
    }
  }

  public String getName() {
    return name;
  }

  public long getSize() {
    return size;
  }

  public boolean isDir() {
    return isDir;
  }

  public boolean isLocal() {
    return isLocal;
  }
}

/*
 * Orders local File and remote FTPFile entries by name, then directories before files, then by
 * size. A local file's size is counted without the CR of each CRLF pair, so a CRLF text file can
 * equal a remote file that is one byte shorter per line break.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Comparator;

public class FFComparator implements Comparator {
  public int compare(Object o1, Object o2) {
    FMetrics fm1 = new FMetrics(o1), fm2 = new FMetrics(o2);
    int retVal = fm1.getName().compareTo(fm2.getName());
    if (retVal != 0) return retVal;
    if (fm1.isDir()) return fm2.isDir() ? 0 : -1;
    else if (fm2.isDir()) return 1;
    else {
      // With a local 12-byte o1 holding 2 CRLF pairs and a remote 10-byte o2, d = -2 + 2 = 0, so
      // they are equal; a positive result means o2 is the larger.
      long d = fm2.getSize() - fm1.getSize();
      if (d == 0) return 0;
      if (fm1.isLocal()) d = crlfCount((File)o1, d);
      if (fm2.isLocal()) d = -crlfCount((File)o2, -d);
      return d == 0 ? 0 : (d > 0 ? 1 : -1);
    }
  }

  // Adds the number of CRLF pairs in the local file to the size difference
  private long crlfCount(File f, long d) {
    BufferedReader br = null;
    boolean crlfAtEOF = false;
    try {
      br = new BufferedReader(new FileReader(f));
      int read;
      while ((read = br.read()) != -1) {
        crlfAtEOF = false;
        if (read == '\r') {
          // A lone CR is pushed back, so the character after it is still read and checked.
          br.mark(1);
          if (br.read() == '\n') {
            d++;
            crlfAtEOF = true;
          }
          else br.reset();
        }
      }
    }
    catch (IOException ioe) {
      System.err.println(new StringBuffer().append(f.getPath()).append(": ").append(ioe.toString()).toString());
    }
    finally {
      try {
        if (br != null) br.close();
      }
      catch (IOException ioe) {
      }
    }
    // A file that ends in CRLF with a remaining difference of exactly -1 counts as equal.
    if (crlfAtEOF && d == -1) d = 0;
    return d;
  }
}

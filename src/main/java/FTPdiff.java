/*
 * Command-line entry point that parses options, connects and logs in to an FTP server, then runs
 * DiffClass over the given local and remote paths. Any failure after connecting sets exit status
 * 1, while the finally block still disconnects and lets DiffClass finish its Transport.
 */
import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;

import java.io.IOException;
import java.io.PrintWriter;

public final class FTPdiff {

  private static final String USAGE =
    "Usage: java FTPdiff [-v] [-h] [-u] [-d] [-f] [-c <config file>] [-p] <hostname> <username> <password> <local path> <remote path>\n" +
    "\t-v Verbose mode\n" +
    "\t-h include Hidden files\n" +
    "\t-u Upload mismatching files/directories\n" +
    "\t-d Download mismatching files/directories\n" +
    "\t-f Force uploads/downloads, do not prompt\n" +
    "\t-c <config file> Configuration file\n" +
    "\t-p use Passive mode (usually from inside firewall)\n";

  public static final void main(String[] args) {

    boolean ignoreHidden = true;
    boolean verboseMode = false;
    boolean error = false;
    boolean upload = false;
    boolean download = false;
    boolean force = false;
    boolean passive = false;
    String config = "FTPdiff.cfg";

    int base = 0;
    // Options must come before the positional arguments and match by prefix, so "-verbose" sets
    // -v; -c consumes the next argument, and the first non-option ends parsing.
    for (;base < args.length; base++)
      if      (args[base].startsWith("-v")) verboseMode = true;
      else if (args[base].startsWith("-h")) ignoreHidden = false;
      else if (args[base].startsWith("-u")) upload = true;
      else if (args[base].startsWith("-d")) download = true;
      else if (args[base].startsWith("-f")) force = true;
      else if (args[base].startsWith("-c")) config = args[++base];
      else if (args[base].startsWith("-p")) passive = true;
      else break;

    // Exactly five arguments must remain: hostname, username, password, local path and remote
    // path.
    if (args.length - base != 5) {
      System.err.println(USAGE);
      System.exit(1);
    }

    String server = args[base++], username = args[base++], password = args[base++];
    String local = args[base++], remote = args[base];

    FTPClient ftp = new FTPClient();
    // Echoes every FTP command and reply to standard output.
    if (verboseMode) ftp.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out)));

    try {
      ftp.connect(server);
      if (verboseMode) System.out.println("Connected to " + server);
      int reply = ftp.getReplyCode();
      // connect can succeed even when the server's greeting is a refusal, so the reply code is
      // checked separately.
      if (!FTPReply.isPositiveCompletion(reply)) {
        ftp.disconnect();
        System.err.println("FTP server refused connection.");
        System.exit(1);
      }
    }
    catch (IOException e) {
      if (ftp.isConnected()) {
        try {
          ftp.disconnect();
        }
        catch (IOException f) {
        }
      }
      System.err.println("Could not connect to server.");
      e.printStackTrace();
      System.exit(1);
    }

    try {
      // A rejected login sets the error status without printing a message.
      if (!ftp.login(username, password)) {
        ftp.logout();
        error = true;
      }
      else {
        if (verboseMode) System.out.println("Remote system is " + ftp.getSystemName());
        if (passive) ftp.enterLocalPassiveMode();

        // The instance is discarded; building it only loads the static settings that diff reads.
        new DiffClass(ftp, verboseMode, ignoreHidden, upload, download, force, config);
        DiffClass.diff(local, remote);
        ftp.logout();
      }
    }
    catch (FTPConnectionClosedException e) {
      error = true;
      System.err.println("Server closed connection.");
      e.printStackTrace();
    }
    catch (DiffException e) {
      error = true;
      System.err.println(e.getMessage());
    }
    catch (IOException e) {
      error = true;
      e.printStackTrace();
    }
    finally {
      if (ftp.isConnected()) {
        try {
          ftp.disconnect();
        }
        catch (IOException f) {
        }
      }
      try {
        // Runs after disconnecting, whether or not the diff succeeded.
        DiffClass.finish();
      }
      catch (IOException f) {
        f.printStackTrace();
      }
    }

    System.exit(error ? 1 : 0);
  }
}

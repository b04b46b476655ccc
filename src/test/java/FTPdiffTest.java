/*
 * Tests the FTP comparison tool end to end, with an embedded Apache FtpServer on loopback serving
 * a temporary directory as the user's home. Each test builds a local tree and a remote tree under
 * that home, then calls run. run constructs DiffClass, calls its static diff and finish methods,
 * feeds typed answers through System.in and captures System.out. The tests then check the printed
 * lines and the files on each side. start must finish first, because every test relies on the
 * static client, the server and the config file it creates.
 */
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Drives DiffClass as FTPdiff.main does, against an embedded FTP server on a loopback port. All
 * tests share one connection and one config file, since Transport keeps both in static fields;
 * each test uses its own directories and file extensions.
 */
public class FTPdiffTest {

  /**
   * The served root, the config file and every local tree all live under this one directory, which
   * all tests share.
   */
  @TempDir static Path tmp;
  static Path root, config;
  static FtpServer server;
  static FTPClient ftp = new FTPClient();

  @BeforeAll
  static void start() throws Exception {
    root = Files.createDirectory(tmp.resolve("root"));
    // The config starts by mapping TXT to ASCII, so .txt files raise no mode prompt. Entries that
    // later tests save stay in this file for the tests after them.
    config = Files.writeString(tmp.resolve("FTPdiff.cfg"), "TXT=ASCII\n");
    FtpServerFactory sf = new FtpServerFactory();
    ListenerFactory lf = new ListenerFactory();
    lf.setServerAddress("127.0.0.1");
    // Port 0 lets the system pick a free port, which the client reads back from the listener when
    // it connects.
    lf.setPort(0);
    sf.addListener("default", lf.createListener());
    BaseUser user = new BaseUser();
    user.setName("me");
    user.setPassword("pw");
    user.setHomeDirectory(root.toString());
    // Without write permission the server would refuse the uploads and directory creation that the
    // upload tests expect.
    user.setAuthorities(List.<Authority>of(new WritePermission()));
    sf.getUserManager().save(user);
    server = sf.createServer();
    server.start();
    ftp.connect("127.0.0.1", sf.getListener("default").getPort());
    assertTrue(ftp.login("me", "pw"));
    ftp.enterLocalPassiveMode();
    // Hidden remote names such as .rhid appear in listings only with this setting, which the check
    // that follows the second comparison in reportsEachMismatch needs.
    ftp.setListHiddenFiles(true);
  }

  @AfterAll
  static void stop() throws IOException {
    ftp.disconnect();
    server.stop();
  }

  // Makes the files of a tree under dir: "a/b.txt=text" writes a file, "a/" makes a directory.
  static Path tree(Path dir, String... entries) throws IOException {
    Files.createDirectories(dir);
    for (String e : entries) {
      // The limit of 2 keeps any later '=' inside the content, so "a=b=c" writes "b=c". An entry
      // without '=' yields one element and becomes a directory.
      String[] kv = e.split("=", 2);
      Path p = dir.resolve(kv[0]);
      if (kv.length == 1) Files.createDirectories(p);
      else {
        Files.createDirectories(p.getParent());
        Files.writeString(p, kv[1]);
      }
    }
    return dir;
  }

  // Runs one comparison with the given answers typed at the prompts, then finish, and returns what
  // was printed.
  static String run(String name, boolean ignoreHidden, boolean upload, boolean download, boolean force,
                    String answers) throws IOException {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    // Each answer ends with a newline. An empty string gives immediate end of input at the first
    // prompt.
    System.setIn(new ByteArrayInputStream(answers.getBytes()));
    try {
      new DiffClass(ftp, false, ignoreHidden, upload, download, force, config.toString());
      // The local side is tmp/name and the remote side is /name, resolved against the user's home,
      // which is root.
      DiffClass.diff(tmp.resolve(name).toString(), "/" + name);
    }
    finally {
      // finish runs even when diff throws, as in the quit test. System.out is restored only after
      // it, so anything finish prints is still captured.
      DiffClass.finish();
      System.setOut(out);
    }
    return buf.toString();
  }

  @Test
  void reportsEachMismatch() throws IOException {
    // Worked sizes: diff.txt is 4 bytes locally and 2 remotely, so it is reported. crlf.txt is 6
    // bytes with CRLF locally and 4 bytes with LF remotely, and it is expected to be absent from
    // the report.
    Path l = tree(tmp.resolve("rep"), "l.txt=l", "same.txt=s", "diff.txt=long", "crlf.txt=a\r\nb\r\n", ".hid=h", "sub/x.txt=x");
    tree(root.resolve("rep"), "r.txt=r", "same.txt=s", "diff.txt=lo", "crlf.txt=a\nb\n", ".rhid=h", "sub/");
    assertEquals(String.join(System.lineSeparator(),
                             "<> " + l + "/diff.txt (4) : /rep/diff.txt (2)",
                             "-> " + l + "/l.txt (1)",
                             "<- /rep/r.txt (1)",
                             ".. /rep/sub/...",
                             "-> " + l + "/sub/x.txt (1)", ""),
                 run("rep", true, false, false, false, ""));
    // With hidden files included, the dot names come before the other lines.
    String all = run("rep", false, false, false, false, "");
    assertTrue(all.startsWith("-> " + l + "/.hid (1)" + System.lineSeparator() + "<- /rep/.rhid (1)"), all);
    // With upload and download both off, neither side gains the other's files.
    assertFalse(Files.exists(root.resolve("rep/l.txt")));
    assertFalse(Files.exists(l.resolve("r.txt")));
  }

  @Test
  void uploadsForcedAndAtThePrompt() throws IOException {
    tree(tmp.resolve("upf"), "up.txt=up", "updir/in.txt=in");
    tree(root.resolve("upf"));
    run("upf", true, true, false, true, "");
    assertEquals("up", Files.readString(root.resolve("upf/up.txt")));
    assertEquals("in", Files.readString(root.resolve("upf/updir/in.txt")));

    tree(tmp.resolve("upp"), "up.txt=up", "updir/in.txt=in");
    tree(root.resolve("upp"));
    // The answer x must be rejected with a message, and the three y answers that follow must still
    // lead to both files being uploaded.
    String out = run("upp", true, true, false, false, "x\ny\ny\ny\n");
    assertTrue(out.contains("Invalid user input"), out);
    assertEquals("up", Files.readString(root.resolve("upp/up.txt")));
    assertEquals("in", Files.readString(root.resolve("upp/updir/in.txt")));
  }

  @Test
  void downloadsForcedAndSkipsOnNo() throws IOException {
    Path l = tree(tmp.resolve("dn"));
    tree(root.resolve("dn"), "dn.txt=dn", "dndir/in.txt=in");
    run("dn", true, false, true, true, "");
    assertEquals("dn", Files.readString(l.resolve("dn.txt")));
    assertEquals("in", Files.readString(l.resolve("dndir/in.txt")));

    // The file is added after the forced run, so the answer n is its only chance to be copied.
    tree(root.resolve("dn"), "no.txt=no");
    run("dn", true, false, true, false, "n\n");
    assertFalse(Files.exists(l.resolve("no.txt")));
  }

  @Test
  void downloadsADifferingFileWhenBothWaysAreAllowed() throws IOException {
    Path l = tree(tmp.resolve("both"), "f.txt=local");
    tree(root.resolve("both"), "f.txt=remote!");
    // Both files exist and differ in size, 5 bytes against 7, so the direction is asked and d
    // takes the remote copy.
    String out = run("both", true, true, true, false, "d\n");
    assertTrue(out.contains("Upload or Download?"), out);
    assertEquals("remote!", Files.readString(l.resolve("f.txt")));
    assertEquals("remote!", Files.readString(root.resolve("both/f.txt")));

    // A remote file that cannot be retrieved leaves the local one as it was
    tree(l, "gone.txt=keep");
    // A dangling symlink on the server side stands in for a remote file whose retrieval fails.
    Files.createSymbolicLink(root.resolve("both/gone.txt"), root.resolve("nowhere"));
    out = run("both", true, true, true, false, "d\n");
    assertTrue(out.contains("Unable to download file /both/gone.txt"), out);
    assertEquals("keep", Files.readString(l.resolve("gone.txt")));
  }

  @Test
  void asksTheTransferModeOnlyForANewExtensionAndSavesIt() throws IOException {
    tree(tmp.resolve("mode"), "a.dat=a", "b.dat=b", "c.txt=c");
    tree(root.resolve("mode"));
    // The mode is asked once even under force: a.dat and b.dat share an extension, and c.txt uses
    // the existing TXT entry.
    String out = run("mode", true, true, false, true, "B\n");
    // A limit of -1 keeps trailing empty pieces, so the count of pieces minus one equals the count
    // of occurrences. One prompt gives 2 pieces, which gives 1.
    assertEquals(1, out.split("File transfer mode\\?", -1).length - 1, out);
    assertTrue(Files.readString(config).contains("DAT=BIN"));
    assertEquals("c", Files.readString(root.resolve("mode/c.txt")));
  }

  @Test
  void quitKeepsTheConfigAndErrorsEndTheRun() throws Exception {
    tree(tmp.resolve("quit"), "a.six=a", "b.txt=b");
    tree(root.resolve("quit"));
    // y and A answer the prompts for a.six and q cancels, yet the SIX entry must already be saved
    // and b.txt must not be uploaded.
    DiffException e = assertThrows(DiffException.class, () -> run("quit", true, true, false, false, "y\nA\nq\n"));
    assertEquals("User requested cancel of current operation", e.getMessage());
    assertTrue(Files.readString(config).contains("SIX=ASCII"));
    assertFalse(Files.exists(root.resolve("quit/b.txt")));
    e = assertThrows(DiffException.class,
                     () -> assertTimeoutPreemptively(Duration.ofSeconds(10), () -> run("quit", true, true, false, false, "")));
    assertEquals("End of input while waiting for an answer", e.getMessage());

    e = assertThrows(DiffException.class, () -> run("missing", true, false, false, false, ""));
    assertEquals("Local directory \"" + tmp.resolve("missing") + "\" is not available", e.getMessage());

    // This runs the real entry point in a separate JVM with too few arguments. Standard output is
    // discarded, and standard error is read fully before waitFor.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                                   System.getProperty("java.class.path"), "FTPdiff", "host", "user")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    assertTrue(new String(p.getErrorStream().readAllBytes()).startsWith("Usage: java FTPdiff"));
    assertEquals(1, p.waitFor());
  }

  @Test
  void comparatorRules() throws IOException {
    FFComparator ffc = new FFComparator();
    // Expected cases: "a\r\nb\r\n" (6 bytes) equals remote size 4, "a\r\n" (3 bytes) equals size
    // 1, and "a\r\nb" (4 bytes) differs from size 2. A local directory sorts before a remote file,
    // and a local file after a remote directory.
    Path d = tree(tmp.resolve("cmp"), "crlf=a\r\nb\r\n", "end=a\r\n", "mid=a\r\nb", "x/");
    assertEquals(0, ffc.compare(d.resolve("crlf").toFile(), remote("crlf", 4, FTPFile.FILE_TYPE)));
    assertNotEquals(0, ffc.compare(d.resolve("crlf").toFile(), remote("crlf", 5, FTPFile.FILE_TYPE)));
    assertEquals(0, ffc.compare(d.resolve("end").toFile(), remote("end", 1, FTPFile.FILE_TYPE)));
    assertNotEquals(0, ffc.compare(d.resolve("mid").toFile(), remote("mid", 2, FTPFile.FILE_TYPE)));
    assertTrue(ffc.compare(d.resolve("x").toFile(), remote("x", 0, FTPFile.FILE_TYPE)) < 0);
    assertTrue(ffc.compare(d.resolve("end").toFile(), remote("end", 0, FTPFile.DIRECTORY_TYPE)) > 0);
  }

  /**
   * Only the name, size and type are set, since those are the fields the comparator cases vary.
   */
  static FTPFile remote(String name, long size, int type) {
    FTPFile f = new FTPFile();
    f.setName(name);
    f.setSize(size);
    f.setType(type);
    return f;
  }
}

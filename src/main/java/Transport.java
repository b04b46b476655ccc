import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

public class Transport {
   /**
    * These fields are static, so every Transport shares them, and each new constructor call
    * overwrites ftp, verboseMode and config.
    */
   private static FTPClient ftp;
   private static boolean verboseMode;
   private boolean forceUpload;
   private boolean forceDownload;
   private boolean donotUpload = false;
   private boolean donotDownload = false;
   private boolean unequalUpload = false;
   private boolean unequalDownload = false;
   private static String config; //The config file that maps file extensions to transfer modes
   private static Properties pConfig = null;
   private static boolean propChanged = false;
   private static Integer currentTransferMode = null;

   //local vals
   private static final boolean UPLOAD = true;
   private static final boolean DOWNLOAD = false;
   private static final String ASCII = "ASCII";
   private static final String BIN = "BIN";

   public Transport(FTPClient ftp, boolean verboseMode, boolean force, String config) {
      if (verboseMode)
         System.out.println("Initializing Transport...");
      Transport.ftp = ftp;
      Transport.verboseMode = verboseMode;
      // One force flag seeds both directions. After that, 'Y' in confirm sets only the flag for
      // the direction being asked.
      this.forceUpload = force;
      this.forceDownload = force;
      Transport.config = config;
   }

   private static int getInputChar() throws IOException {
      System.out.flush(); //Make the user's experience a little nicer
      // Reads one byte from the console. If it is not a newline, the rest of the line is thrown
      // away so the next prompt starts on fresh input. An empty line returns '\n', which callers
      // treat as invalid input. At the end of input no answer can come, so the run is cancelled.
      int retval = System.in.read();
      if (retval == -1) throw new DiffException("End of input while waiting for an answer");
      if (retval != '\n') {
         //Consume the rest of the input and flush the input stream
         //so that the next request for input from the user is executed
         int c;
         do c = System.in.read(); while (c != '\n' && c != -1);
      }
      return retval;
   }

   //Confirm with user that this file should be transferred
   //Returns True if it should be transferred, False otherwise
   //Cancels operation if the user gives the quit option
   //Otherwise does some bookkeeping as to whether or not further user prompts are needed
   private boolean confirm(boolean direction) throws IOException {
      // Loops until a recognized answer. Both '?' and an unknown key fall through to print the
      // help text and ask again.
      for (;;) {
         System.out.print((direction? "Upload" : "Download") + "? [y/Y/n/N/s/q/?] : ");
         switch(getInputChar()) {
         case 'y':
            return true;
         case 'Y':
            if (direction) {
               forceUpload = true;
            } else {
               forceDownload = true;
            }
            return true;
         case 'n':
            return false;
         case 'N':
            if (direction) {
               donotUpload = true;
            } else {
               donotDownload = true;
            }
            return false;
         case 'q':
         case 'Q':
            throw new DiffException("User requested cancel of current operation");
         case 's':
         case 'S':
            donotUpload = true;
            donotDownload = true;
            return false;
         case '?':
            break;
         default:
            System.out.println("Invalid user input");
            break;
         }
         System.out.println("\ty -- yes to this one file\n"
                            + "\tY -- yes to the rest of this directory\n"
                            + "\tn -- no to this one file\n"
                            + "\tN -- no to the rest of this directory\n"
                            + "\ts -- skip through the end of this directory\n"
                            + "\tq -- quit the program altogether (config will be saved)");
      }
   }

   public void doUpload(File fLocal, String sRemote) throws IOException {
      doUpload(false, fLocal, sRemote);
   }

   private void doUpload(boolean force, File fLocal, String sRemote) throws IOException {
      if (!force && !forceUpload) {
         // Skipping and prompting apply only to unforced calls. doUploadOrDownload passes
         // force=true and so bypasses both.
         if (donotUpload) return;
         if (!confirm(UPLOAD)) return;
      }
      String
         name = fLocal.getName(),
         rname = sRemote + "/" + name;

      if (fLocal.isDirectory()) { //make the directory and then run the difference check recursively
         if (verboseMode) System.out.print("Attempting: ftp.makeDirectory(\"" + rname + "\")...");
         if (!ftp.makeDirectory(rname)) {
            System.out.println("Unable to create remote directory " + rname);
         } else {
            if (verboseMode) System.out.println("OK");
            // After the remote directory is created, its contents are compared by recursing
            // through DiffClass.
            DiffClass.diff(fLocal.getCanonicalPath(), rname);
         }
      } else { //upload the file over the wire
         int type = getFileType(name); //Make sure we're in the right transfer mode (ASCII or Binary)
         // getFileType returns 666 when the user answers n or s at its prompt, and then nothing is
         // transferred.
         if (type == 666) return;
         // The mode is cached across all instances, so setFileType is sent only when this
         // extension's mode differs from the last one used, e.g. a text file after a binary one.
         if (currentTransferMode == null || type != currentTransferMode.intValue()) {
            ftp.setFileType(type);
            currentTransferMode = new Integer(type);
         }
         //Now upload the damned thing
         if (verboseMode) System.out.print("Attempting: ftp.storeFile(\"" + rname + "\", new FileInputStream(\"" + fLocal.getCanonicalPath() + "\"))...");
         FileInputStream fis = new FileInputStream(fLocal);
         try {
            if (!ftp.storeFile(rname, fis))
               System.out.println("Unable to upload file " + rname);
            else if (verboseMode) System.out.println("OK");
         } finally {
            // The local stream is closed even if storeFile throws.
            fis.close();
         }
      }
   }

   public void doDownload(String sLocal, String sRemote, FTPFile fRemote) throws IOException {
      doDownload(false, sLocal, sRemote, fRemote);
   }

   private void doDownload(boolean force, String sLocal, String sRemote, FTPFile fRemote) throws IOException {
      if (!force && !forceDownload) {
         if (donotDownload) return;
         if (!confirm(DOWNLOAD)) return;
      }
      String
         name = fRemote.getName(),
         rname = sRemote + "/" + name,
         lname = sLocal + File.separator + name;

      // This check must come before the directory/file branch so that neither mkdir nor
      // FileOutputStream gets a name that resolves outside sLocal.
      if (!isPlainName(name)) {
         System.out.println("Skipping remote entry with invalid name " + rname);
         return;
      }

      if (fRemote.isDirectory()) { //make the directory and then run the difference check recursively
         if (verboseMode) System.out.print("Attempting: (new File(\"" + lname + "\")).mkdir()...");
         if (!new File(lname).mkdir()) {
            System.out.println("Unable to create local directory " + lname);
         } else {
            if (verboseMode) System.out.println("OK");
            DiffClass.diff(lname, rname);
         }
      } else { //download the file over the wire
         int type = getFileType(name); //Make sure we're in the right transfer mode (ASCII or Binary)
         if (type == 666) return;
         if (currentTransferMode == null || type != currentTransferMode.intValue()) {
            ftp.setFileType(type);
            currentTransferMode = new Integer(type);
         }
         //Now download the damned thing
         if (verboseMode) System.out.print("Attempting: ftp.retrieveFile(\"" + rname + "\", new FileOutputStream(\"" + lname + "\"))...");
         // Retrieval goes to a temporary file first, so the local file is created, or an existing
         // one truncated and rewritten, only after the whole remote file has arrived.
         File part = File.createTempFile("ftpdiff", null);
         FileOutputStream fos = new FileOutputStream(part);
         try {
            if (!ftp.retrieveFile(rname, fos))
               System.out.println("Unable to download file " + rname);
            else {
               fos.close();
               fos = new FileOutputStream(lname);
               Files.copy(part.toPath(), fos);
               if (verboseMode) System.out.println("OK");
            }
         } finally {
            fos.close();
            part.delete();
         }
      }
   }

   //A remote name must be a single path component so that it stays within the local directory
   private static boolean isPlainName(String name) {
      // Remote listings use '/', while lname is joined with File.separator, so both separators are
      // rejected, along with "." and "..".
      return name != null && !name.equals(".") && !name.equals("..")
         && name.indexOf('/') == -1 && name.indexOf(File.separatorChar) == -1;
   }

   //Asks the user whether a file that differs between the local and remote side
   //should be uploaded, downloaded or left alone
   public void doUploadOrDownload(File fLocal, String sRemote, FTPFile fRemote) throws IOException {
      if (unequalUpload) {
         //This file is unequal -- the user has already said to upload the rest of them
         doUpload(true, fLocal, sRemote);
         return;
      }
      if (unequalDownload) {
         //This file is unequal -- the user has already said to download the rest of them
         doDownload(true, fLocal.getParent(), sRemote, fRemote);
         return;
      }
      for (;;) {
         System.out.print("Upload or Download? [u/U/d/D/n/s/q/?] : ");
         switch(getInputChar()) {
         case 'u':
            doUpload(true, fLocal, sRemote);
            return;
         case 'U':
            // This is set before the transfer, so later unequal files are uploaded without asking,
            // even if this transfer fails.
            unequalUpload = true;
            doUpload(true, fLocal, sRemote);
            return;
         case 'd':
            doDownload(true, fLocal.getParent(), sRemote, fRemote);
            return;
         case 'D':
            unequalDownload = true;
            doDownload(true, fLocal.getParent(), sRemote, fRemote);
            return;
         case 'n':
         case 'N':
            return;
         case 's':
         case 'S':
            donotUpload = true;
            donotDownload = true;
            return;
         case 'q':
         case 'Q':
            throw new DiffException("User requested cancel of current operation");
         case '?':
            break;
         default:
            System.out.println("Invalid user input");
            break;
         }
         System.out.println("\tu -- upload this one file\n"
                            + "\tU -- upload the rest of \"<>\" files in this directory\n"
                            + "\td -- download this one file\n"
                            + "\tD -- download the rest of \"<>\" files in this directory\n"
                            + "\tn -- none, do not transfer this one file\n"
                            + "\ts -- skip through the end of this directory\n"
                            + "\tq -- quit the program altogether (config will be saved)");
      }
   }

   //First get the file extension of the file by parsing the file name
   //
   //Read the properties file that will tell
   //us whether to use ASCII or Binary Transfer mode.
   //
   //If the file extension is not present in the configuration properties
   //file, then ask the users how to handle, then update the properties
   //file then return the correct mode
   private int getFileType(String name) throws IOException {
      int ind = name.lastIndexOf('.');
      // The extension is everything after the last dot, upper-cased so config keys match
      // regardless of case. "notes.tar.gz" gives "GZ". Both "README" and "file." give the empty
      // key "".
      String ext = ind == -1 ? "" : name.substring(ind + 1).toUpperCase();
      //Load the config on first use
      if (pConfig == null) {
         pConfig = new Properties();
         try {
            FileInputStream fis = new FileInputStream(config);
            try {
               pConfig.load(fis);
            } finally {
               fis.close();
            }
         } catch (FileNotFoundException fnf) {
            /* If there's no file locally, then don't fail -- just perpetuate the program
             * and make a config file at the end
             */
         }
      }
      String propVal = pConfig.getProperty(ext);
      if (propVal == null) { //Prompt user
         if (verboseMode) System.out.println("File extension \"" + ext + "\" is unfamiliar");
         // 'A' and 'B' set propVal and fall out of the loop, so they reach setProperty and are
         // saved. 'a' and 'b' return at once and leave the config untouched.
         while (propVal == null) {
            System.out.print("File transfer mode? [a/A/b/B/n/s/q/?] : ");
            switch(getInputChar()) {
            case 'a': //ASCII
               return FTP.ASCII_FILE_TYPE;
            case 'A': //ASCII
               propVal = ASCII;
               continue;
            case 'b': //Binary
               return FTP.BINARY_FILE_TYPE;
            case 'B': //Binary
               propVal = BIN;
               continue;
            case 'n':
            case 'N':
               return 666;
            case 's':
            case 'S':
               donotUpload = true;
               donotDownload = true;
               return 666;
            case 'q':
            case 'Q':
               throw new DiffException("User requested cancel of current operation");
            case '?':
               break;
            default:
               System.out.println("Invalid user input");
               break;
            }
            System.out.println("\ta -- ASCII mode for this one file (do not save in config)\n"
                               + "\tA -- ASCII mode for all \"." + ext + "\" files (save in config)\n"
                               + "\tb -- BINARY mode for this one file (do not save in config)\n"
                               + "\tB -- BINARY mode for all \"." + ext + "\" files (save in config)\n"
                               + "\tn -- none, do not transfer this one file\n"
                               + "\ts -- skip through the end of this directory\n"
                               + "\tq -- quit the program altogether (config will be saved)");
         }
         pConfig.setProperty(ext, propVal);
         propChanged = true;
      } else if (verboseMode) System.out.println("File extension \"" + ext + "\" assumes " + propVal + " transfer mode");
      //The rest here is so that I can use default binary if anything but "ASCII" is picked
      return propVal.equalsIgnoreCase(ASCII)? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE; 
   }

   public static void finish() throws IOException {
      if (verboseMode) System.out.println("Finalizing Transport...");

      //Update the configuration properties file
      if (propChanged) {
         // The message is printed before store runs.
         if (verboseMode) System.out.println("Writing configuration to \"" + config + "\"");
         FileOutputStream fos = new FileOutputStream(config);
         try {
            pConfig.store(fos, "<Extension> = <File Transfer Mode> pairs");
         } finally {
            fos.close();
         }
      }
   }
}

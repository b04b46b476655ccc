/*
 * IOException subtype whose message FTPdiff prints without a stack trace.
 */
import java.io.IOException;

public class DiffException extends IOException
{
  public DiffException(String s)
  {
    super(s);
  }
}

package atg.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

/**
 * Runs a page script through the host, as the README's start command does, and returns what it prints.
 */
public class PageScripts
{
  public static String run(String pScript) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new PageScriptHost(new PrintStream(out, true, StandardCharsets.UTF_8)).run(new StringReader(pScript));
    return out.toString(StandardCharsets.UTF_8);
  }
}

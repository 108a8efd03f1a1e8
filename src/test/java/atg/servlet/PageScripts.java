package atg.servlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Runs a page script through the host, as the README's start command does, and returns what it prints.
 */
public class PageScripts
{
  public static String run(String pScript) throws IOException {
    return run(pScript, null, null);
  }

  /** Runs pScript after handing pSetUp (if any) the component pPath of the script's session, e.g. to plug in a test listener. */
  public static String run(String pScript, String pPath, Consumer<Object> pSetUp) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Autoflush puts each printed line into out before it is read back.
    PageScriptHost host = new PageScriptHost(new PrintStream(out, true, StandardCharsets.UTF_8));
    if (pSetUp != null) {
      // Opens the script's session first, so that pPath resolves to the same session-scoped
      // component the script then uses.
      host.startRequest();
      pSetUp.accept(host.mRequest.resolveName(pPath));
      // Leaves no current request behind from the set-up.
      ServletUtil.setCurrentRequest(null);
    }
    host.run(new StringReader(pScript));
    // Decoded in the same charset the PrintStream writes.
    return out.toString(StandardCharsets.UTF_8);
  }
}

/*
 * Drives start-up, message bundles, file-name checks and success messages, mostly through
 * PageScripts.run, which executes a page script and returns its transcript. Each command is echoed
 * after "> " and followed by its printed result, so assertions match the tail of a command
 * together with its value. Each run builds a new host, so session-scoped values set in one run are
 * not seen by the next. A few checks call the resource classes and IsValidFileExtension directly
 * instead of through a script.
 */
package atg.web.assetmanager;

import static atg.servlet.PageScripts.run;
import static org.junit.jupiter.api.Assertions.*;

import atg.core.util.ResourceUtils;
import atg.web.assetmanager.editor.IsValidFileExtension;
import atg.web.targeting.TargetingResources;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Start, messages, file extensions and success messages (jobs A1, A2, A3, A5).
 */
public class CoreJobsTest
{
  @Test
  public void startCreatesConfiguredComponentsInTheirScopes() throws IOException {
    // A component that cannot be resolved does not abort the run; the host prints the
    // IllegalArgumentException into the transcript, and the test matches that line.
    String out = run("get /atg/web/assetmanager/Preferences.itemsPerPage\n"
                     + "set /atg/web/assetmanager/RefreshComponent.refreshFlag true\n"
                     + "get /atg/web/assetmanager/RefreshComponent.refreshFlag\n"
                     + "get /atg/web/assetmanager/NoSuchComponent.flag\n");
    // Matching the echoed command, then "10" and a newline, stops a longer number such as 100 from
    // passing.
    assertTrue(out.contains("> get /atg/web/assetmanager/Preferences.itemsPerPage\n10\n"), out);
    assertTrue(out.contains("RefreshComponent.refreshFlag\ntrue\n"), out);
    assertTrue(out.contains("exception: java.lang.IllegalArgumentException: no component /atg/web/assetmanager/NoSuchComponent"), out);
    // a new session has its own session-scoped components
    assertTrue(run("get /atg/web/assetmanager/RefreshComponent.refreshFlag\n").endsWith("false\n"));
  }

  @Test
  public void messagesComeFromTheConfiguredBundlesWithParameters() throws IOException {
    // The formatter fills the one argument into the message, so sku42 appears where the key's
    // placeholder stands.
    assertTrue(run("call /atg/core/i18n/MultiBundleFormatter.format create.error.itemAlreadyExists sku42\n")
               .endsWith("An asset with id sku42 already exists.\n"));
    assertEquals("Rules", TargetingResources.getString("segmentRulesDisplayName"));
    assertEquals("The segment name x.y is not valid.",
                 TargetingResources.getMsgResource("errorSegmentInvalidName", new Object[] { "x.y" }));
    ResourceBundle configuration = ResourceBundle.getBundle("atg.web.assetmanager.configuration.Resources");
    // The arguments fill placeholders in array order: t9 is the tab and browse is the task.
    assertEquals("The initial tab t9 of task browse is not one of its tabs.",
                 ResourceUtils.getMsgResource("NoSuchInitialTab", "atg.web.assetmanager.configuration.Resources",
                                              configuration, new Object[] { "t9", "browse" }));
  }

  /**
   * Paths are relative to the working directory, so this test only finds sources when it runs from
   * the project root.
   */
  @Test
  public void everyMessageKeyTheCodeNamesExists() throws IOException {
    ResourceBundle bundle = ResourceBundle.getBundle("atg.web.assetmanager.WebAppResources");
    // Group 1 is the literal first argument of an AssetManagerResources.format call or of any
    // format call on a name ending in Formatter. For example, Formatter.format("x.y", id) yields
    // x.y. Keys built at run time are not checked.
    Pattern literalKey = Pattern.compile("(?:AssetManagerResources\\s*\\.\\s*|Formatter\\s*\\.\\s*)format\\s*\\(\\s*\"([^\"]+)\"\\s*[,)]");
    TreeSet<String> missing = new TreeSet<>();
    try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
      // The cast turns the stream's iterator into an Iterable so that for-each can consume it, and
      // try-with-resources closes the directory walk.
      for (Path file : (Iterable<Path>)files.filter(f -> f.toString().endsWith(".java"))::iterator) {
        Matcher m = literalKey.matcher(Files.readString(file));
        while (m.find()) {
          if (!bundle.containsKey(m.group(1)))
            missing.add(m.group(1));
        }
      }
    }
    // A sorted set makes a failure list every missing key in a stable order.
    assertEquals(new TreeSet<>(), missing);
  }

  @Test
  public void fileNamesAreCheckedAgainstTheConfiguredExtensions() throws IOException {
    String out = run("call /atg/web/assetmanager/IsValidFileExtension.checkValidFileName photo.PNG\n"
                     + "call /atg/web/assetmanager/IsValidFileExtension.checkValidFileName notes.txt\n");
    // The uppercase extension is accepted, while a .txt name is rejected by the configured
    // component.
    assertTrue(out.contains("photo.PNG\ntrue\n") && out.contains("notes.txt\nfalse\n"), out);
    IsValidFileExtension unset = new IsValidFileExtension();
    // With no extensions configured, any name passes but null does not.
    assertTrue(unset.checkValidFileName("any.thing"));
    assertFalse(unset.checkValidFileName(null));
  }

  @Test
  public void successMessageCountsSuccessesAndEachNoOpReason() throws IOException {
    String out = run("call /atg/web/assetmanager/action/ActionResults.addSuccessItem /a/1\n"
                     + "call /atg/web/assetmanager/action/ActionResults.addSuccessItem /a/2\n"
                     + "call /atg/web/assetmanager/action/ActionResults.addNoOpItem /a/3 ItemAlreadyLinkedException\n"
                     + "call /atg/web/assetmanager/action/ActionResults.buildSuccessMessage link\n");
    // Two successes and one no-op whose reason is ItemAlreadyLinkedException give one sentence for
    // the count of linked assets and one for each no-op reason.
    assertTrue(out.endsWith("\n2 asset(s) linked. 1 asset(s) already linked there.\n"), out);
  }
}

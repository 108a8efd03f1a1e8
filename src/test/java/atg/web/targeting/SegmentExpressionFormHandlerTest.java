/*
 * Tests drive the segment form handler with scripts of set, get, submit and call lines run by
 * PageScripts.run, then search the printed transcript for expected values and form exceptions.
 * Each script starts with PROJECT, so the test's changes stay in that project's versions, as the
 * last check of the save test confirms. The load helper points the handler at a segment file under
 * GROUPS. The shown helper rebuilds the echoed request and the printed value for a get.
 */
package atg.web.targeting;

import static atg.servlet.PageScripts.run;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * Segments: the segment editor on the segment files of a project (job I1).
 */
public class SegmentExpressionFormHandlerTest
{
  static final String FH = "/atg/web/targeting/SegmentExpressionFormHandler";
  static final String PROJECT = "call /atg/epub/servlet/VersioningLayerTools.createProject Segments\n";
  static final String RULES = "set /atg/web/targeting/SegmentExpressionService.expressionText ";
  static final String GROUPS = "atgfile:/atg/epub/file/PublishingFileSystem:/atg/registry/RepositoryGroups/";

  /**
   * Sets expressionInitialized to false before the new assetURI, so the second load in a test
   * gives the new file's values, as the Seniors checks expect.
   */
  static String load(String pPath) {
    return "set " + FH + ".expressionInitialized false\nset " + FH + ".assetURI " + GROUPS + pPath + "\n";
  }

  static String set(String pProperty, String pValue) {
    return "set " + FH + "." + pProperty + " " + pValue + "\n";
  }

  static String get(String pProperty) {
    return "get " + FH + "." + pProperty + "\n";
  }

  /** @return what the host prints for get(pProperty) */
  static String shown(String pProperty, String pValue) {
    // For example, shown("editable", "true") gives "> get
    // /atg/web/targeting/SegmentExpressionFormHandler.editable" with "true" on the next line.
    return "> " + get(pProperty) + pValue + "\n";
  }

  @Test
  public void loadGivesDescriptionRulesEditableAndGroupCount() throws IOException {
    String out = run(PROJECT + load("UserProfiles/Adults.properties") + get("assetEditor.description")
                     + "get /atg/web/targeting/SegmentExpressionService.expressionText\n" + get("editable") + get("groupCount")
                     + load("UserProfiles/Seniors.properties") + get("editable") + get("rulestring") + get("groupCount"));
    assertTrue(out.contains(shown("assetEditor.description", "Customers of age")
                            + "> get /atg/web/targeting/SegmentExpressionService.expressionText\nage >= 18\n"
                            + shown("editable", "true") + shown("groupCount", "2")), out);
    // endsWith fits because the Seniors gets are the last lines of the script.
    assertTrue(out.endsWith(shown("editable", "false") + shown("rulestring", "Their age is over 60")
                            + shown("groupCount", "1")), out);
  }

  @Test
  public void saveRefusesBadRulesAndNamesThenSavesAndRenamesInTheProjectOnly() throws IOException {
    // Four updates run in turn: an RQL syntax error, an unknown user property, a refused name,
    // then a valid rename with a new description; getBinaryContents then prints the stored text.
    String out = run(PROJECT + load("UserProfiles/Adults.properties")
                     + RULES + "age >>= 3\nsubmit " + FH + ".update\n"
                     + RULES + "shoeSize > 3\nsubmit " + FH + ".update\n"
                     + RULES + "age >= 21\n" + set("assetEditor.fileName", "age") + "submit " + FH + ".update\n" + get("file")
                     + set("assetEditor.fileName", "Grown.ups") + set("assetEditor.description", "Over 21")
                     + "submit " + FH + ".update\n" + get("file") + get("groupCount") + "call " + FH + ".getBinaryContents\n"
                     + "call /atg/epub/servlet/VersioningLayerTools.setProjectInSession none\n"
                     + load("UserProfiles/Adults.properties") + get("assetEditor.description"));
    assertTrue(out.contains("form exception: Bad RQL \"age >>= 3\""), out);
    assertTrue(out.contains("form exception: No property shoeSize in item descriptor user\n"), out);
    // After the refused name, file still gives the Adults path, so nothing was renamed.
    assertTrue(out.contains("form exception: The segment name age is not valid.\n"
                            + shown("file", "/atg/registry/RepositoryGroups/UserProfiles/Adults.properties")), out);
    // The name "Grown.ups" is stored with its dot replaced, as Grown_ups.properties.
    assertTrue(out.contains(shown("file", "/atg/registry/RepositoryGroups/UserProfiles/Grown_ups.properties")
                            + shown("groupCount", "2")), out);
    // In the stored text, '=' in the rule is escaped as in a .properties file.
    assertTrue(out.contains("$description=Over 21\n") && out.contains("rules=age >\\= 21\n"), out);
    // outside the project the segment is as it was
    assertTrue(out.endsWith(shown("assetEditor.description", "Customers of age")), out);
  }

  @Test
  public void createRefusesABadNameAndPutsTheSegmentUnderRepositoryGroups() throws IOException {
    // parentFolderPath is set to /docs, yet the created file is placed directly under
    // RepositoryGroups.
    String out = run(PROJECT + set("assetEditor.fileName", "gender") + set("assetEditor.parentFolderPath", "/docs")
                     + set("assetEditor.description", "Under age") + RULES + "age < 18\nsubmit " + FH + ".create\n"
                     + get("file") + set("assetEditor.fileName", "Minors") + "submit " + FH + ".create\n"
                     + get("file") + get("groupCount") + load("gender.properties") + get("formExceptions"));
    assertTrue(out.contains("form exception: The segment name gender is not valid.\n" + shown("file", "null")), out);
    assertTrue(out.contains(shown("file", "/atg/registry/RepositoryGroups/Minors.properties") + shown("groupCount", "1")), out);
    // Loading the refused name finds no file, so the failed create wrote nothing.
    assertTrue(out.endsWith("No file asset " + GROUPS + "gender.properties\n"), out);
  }
}

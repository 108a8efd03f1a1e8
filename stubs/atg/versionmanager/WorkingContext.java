// Stand-in for the platform class atg.versionmanager.WorkingContext: the development line the current thread works in.
package atg.versionmanager;

import atg.epub.project.Project;
import atg.epub.servlet.VersioningLayerTools;
import atg.nucleus.Nucleus;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.versionmanager.exceptions.VersionException;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The development line that versioned repositories read and write in, for the current
 * thread: the line last pushed, else the workspace of the project in the session of the
 * request being served, else none (the main branch).
 */
public class WorkingContext
{
  static final ThreadLocal<Deque<DevelopmentLine>> sLines = ThreadLocal.withInitial(ArrayDeque::new);

  /** Works in pLine until it is popped. */
  public static void pushDevelopmentLine(DevelopmentLine pLine) {
    sLines.get().push(pLine);
  }

  /** @return the line last pushed, which the thread no longer works in; null if none */
  public static DevelopmentLine popDevelopmentLine() {
    return sLines.get().poll();
  }

  /** Forgets the lines pushed: the thread works in its session's project again. */
  public static void reset() {
    sLines.get().clear();
  }

  /** @return the current development line, or null for the main branch outside any project */
  public static DevelopmentLine getDevelopmentLine() {
    DevelopmentLine line = sLines.get().peek();
    if (line != null)
      return line;
    DynamoHttpServletRequest request = ServletUtil.getCurrentRequest();
    if (request == null)
      return null;
    Object tools = Nucleus.getGlobalNucleus().resolveName(VersioningLayerTools.COMPONENT_NAME);
    if (!(tools instanceof VersioningLayerTools))
      return null;
    Project project = ((VersioningLayerTools)tools).getProjectInSession(request);
    VersionManager versionManager = ((VersioningLayerTools)tools).getVersionManager();
    if (project == null || versionManager == null)
      return null;
    try {
      return versionManager.getWorkspaceByName(project.getWorkspace());
    }
    catch (VersionException e) {
      return null;
    }
  }

  /** @return the current development line if it is a workspace, else null */
  public static Workspace getCurrentWorkspace() {
    DevelopmentLine line = getDevelopmentLine();
    return line instanceof Workspace ? (Workspace)line : null;
  }
}

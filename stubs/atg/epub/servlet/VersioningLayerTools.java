// Stand-in for the platform class atg.epub.servlet.VersioningLayerTools: the projects, and the project and
// activity of each session (/atg/epub/servlet/VersioningLayerTools).
package atg.epub.servlet;

import atg.epub.project.Project;
import atg.nucleus.GenericService;
import atg.servlet.DynamoHttpServletRequest;
import atg.versionmanager.VersionManager;
import atg.versionmanager.exceptions.VersionException;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

/**
 * Makes projects, each with its workspace, and keeps the current project and activity
 * of each session. A page script makes a project with
 * <code>call /atg/epub/servlet/VersioningLayerTools.createProject name</code>.
 */
public class VersioningLayerTools extends GenericService
{
  /** The Nucleus name of the tools */
  public static final String COMPONENT_NAME = "/atg/epub/servlet/VersioningLayerTools";

  static final String PROJECT_ATTRIBUTE = "atg.epub.projectId";
  static final String ACTIVITY_ATTRIBUTE = "atg.epub.activityId";

  VersionManager mVersionManager;
  final Map<String, Project> mProjects = new LinkedHashMap<>();
  int mLastProjectId;

  /** Sets the version manager of the projects' workspaces */
  public void setVersionManager(VersionManager pVersionManager) {
    mVersionManager = pVersionManager;
  }

  /** @return the version manager of the projects' workspaces */
  public VersionManager getVersionManager() {
    return mVersionManager;
  }

  /**
   * Makes a project with its own workspace and makes it the session's current project.
   * @return the project
   */
  public synchronized Project createProject(String pDisplayName, DynamoHttpServletRequest pRequest)
    throws VersionException
  {
    String id = "prj" + (++mLastProjectId);
    Project project = new Project(id, pDisplayName, mVersionManager.createWorkspace("epub-" + id));
    mProjects.put(id, project);
    setProjectInSession(id, pRequest);
    return project;
  }

  /**
   * The workflow's check-in of the session's current project: its working versions become
   * the heads, and the session has no current project any more.
   * @throws VersionException if there is no current project, or it has conflicts to resolve first
   */
  public void checkInProject(DynamoHttpServletRequest pRequest) throws VersionException {
    Project project = getProjectInSession(pRequest);
    if (project == null)
      throw new VersionException("No project in the session");
    project.checkIn();
    setProjectInSession(null, pRequest);
  }

  /** @return the project with the id pProjectId, or null */
  public synchronized Project getProject(String pProjectId) {
    return pProjectId == null ? null : mProjects.get(pProjectId);
  }

  /** Makes the project pProjectId (none if null) the current project of the request's session */
  public void setProjectInSession(String pProjectId, DynamoHttpServletRequest pRequest) {
    if (pRequest != null)
      pRequest.getSession().setAttribute(PROJECT_ATTRIBUTE, pProjectId);
  }

  /** @return the current project of the request's session, or null */
  public Project getProjectInSession(DynamoHttpServletRequest pRequest) {
    HttpSession session = pRequest == null ? null : pRequest.getSession(false);
    return session == null ? null : getProject((String)session.getAttribute(PROJECT_ATTRIBUTE));
  }

  /** Makes pActivityId the current activity of the request's session */
  public void setActivityInSession(String pActivityId, DynamoHttpServletRequest pRequest) {
    if (pRequest != null)
      pRequest.getSession().setAttribute(ACTIVITY_ATTRIBUTE, pActivityId);
  }

  /** @return the current activity of the request's session, or null */
  public String getActivityInSession(DynamoHttpServletRequest pRequest) {
    HttpSession session = pRequest == null ? null : pRequest.getSession(false);
    return session == null ? null : (String)session.getAttribute(ACTIVITY_ATTRIBUTE);
  }
}

// Stand-in for the platform class atg.versionmanager.VersionManagerURI: names an asset, or one version of it,
// of a versioned repository.
package atg.versionmanager;

import atg.nucleus.Nucleus;
import atg.repository.Repository;
import atg.versionmanager.exceptions.VersionException;

/**
 * The name of a versioned asset: repository name, item type, id and, for one
 * version of the asset, the version number. Its string form is
 * <code>vm:/RepositoryName/type/id</code>, with <code>?version=n</code> for a version.
 * {@link #getURI(String, VersionManager)} also reads asset URIs
 * (<code>atgrep:/nucleus/path/of/Repository/type/id</code>). The URI does not name the
 * version manager: there is one.
 */
public class VersionManagerURI
{
  /** The scheme of version manager URIs */
  public static final String SCHEME = "vm:";
  /** The scheme of asset URIs of repository items */
  public static final String ASSET_SCHEME = "atgrep:";

  String mRepositoryName;
  String mItemType;
  String mId;
  int mVersion;

  VersionManagerURI(String pRepositoryName, String pItemType, String pId, int pVersion) {
    mRepositoryName = pRepositoryName;
    mItemType = pItemType;
    mId = pId;
    mVersion = pVersion;
  }

  /**
   * @param pURI a version manager URI or an asset URI of a repository item
   * @param pVersionManager the version manager of the asset (not part of the URI)
   * @return the URI, or null if pURI is null
   * @throws VersionException if pURI names no repository item
   */
  public static VersionManagerURI getURI(String pURI, VersionManager pVersionManager)
    throws VersionException
  {
    if (pURI == null)
      return null;
    String rest;
    if (pURI.startsWith(SCHEME))
      rest = pURI.substring(SCHEME.length());
    else if (pURI.startsWith(ASSET_SCHEME))
      rest = pURI.substring(ASSET_SCHEME.length());
    else
      throw new VersionException("Not a repository asset URI: " + pURI);
    int version = -1;
    int query = rest.indexOf("?version=");
    if (query >= 0) {
      try {
        version = Integer.parseInt(rest.substring(query + "?version=".length()));
      }
      catch (NumberFormatException e) {
        throw new VersionException("Bad version in URI: " + pURI);
      }
      rest = rest.substring(0, query);
    }
    int idStart = rest.lastIndexOf('/');
    int typeStart = idStart > 0 ? rest.lastIndexOf('/', idStart - 1) : -1;
    if (typeStart < 1)
      throw new VersionException("Not a repository asset URI: " + pURI);
    String container = rest.substring(0, typeStart);
    String repositoryName = container.startsWith("/") ? container.substring(1) : container;
    if (repositoryName.indexOf('/') >= 0) {
      // a Nucleus path: the repository's name
      Object repository = Nucleus.getGlobalNucleus().resolveName(container);
      if (!(repository instanceof Repository))
        throw new VersionException("No repository at " + container + " for URI " + pURI);
      repositoryName = ((Repository)repository).getRepositoryName();
    }
    return new VersionManagerURI(repositoryName, rest.substring(typeStart + 1, idStart),
                                 decode(rest.substring(idStart + 1)), version);
  }

  /**
   * @return the URI of a repository item, or of one of its versions if pVersion is positive
   * (pVersionManagerName is not part of the URI)
   */
  public static VersionManagerURI getURI(String pVersionManagerName, String pRepositoryName,
                                         String pItemType, String pId, int pVersion) {
    return new VersionManagerURI(pRepositoryName, pItemType, pId, pVersion);
  }

  /**
   * @return the URI of an item of a repository that a versioned file system shows; named as
   * {@link #getURI(String, String, String, String, int)} does
   */
  public static VersionManagerURI getRVFSURI(String pVersionManagerName, String pRepositoryName,
                                             String pItemType, String pId, int pVersion) {
    return getURI(pVersionManagerName, pRepositoryName, pItemType, pId, pVersion);
  }

  /** @return the name of the repository */
  public String getRepositoryName() { return mRepositoryName; }

  /** @return the item type */
  public String getItemType() { return mItemType; }

  /** @return the item id */
  public String getId() { return mId; }

  /** @return the version number, or -1 if the URI names the asset rather than a version */
  public int getVersion() { return mVersion; }

  public String toString() {
    return SCHEME + "/" + mRepositoryName + "/" + mItemType + "/" + encode(mId)
      + (mVersion >= 0 ? "?version=" + mVersion : "");
  }

  public boolean equals(Object pOther) {
    return pOther instanceof VersionManagerURI && toString().equals(pOther.toString());
  }

  public int hashCode() {
    return toString().hashCode();
  }

  /** @return pId with the characters that end a URI part escaped */
  public static String encode(String pId) {
    return pId == null ? null : pId.replace("%", "%25").replace("/", "%2F").replace("?", "%3F");
  }

  /** @return pId with the escapes of {@link #encode} undone */
  public static String decode(String pId) {
    return pId == null ? null : pId.replace("%3F", "?").replace("%2F", "/").replace("%25", "%");
  }
}

/*
 * Holds one asset type of a container as a display name, a container path and a type name. Sorting
 * compares display names only, while equals and hashCode use all three fields, so two types
 * sharing a display name sort as ties yet stay distinct.
 */
package atg.web.assetmanager.list;

/**
 * An asset container (implemented with ACC) can use an arbitrary number of types.
 * In order to symbolically represent these data, we wrap each of them in their
 * own TypeDescriptor.
 *
 */
public class TypeDescriptor implements Comparable
{

  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/list/TypeDescriptor.java#2 $$Change: 651448 $";

  String mDisplayName;

  String mContainerPath;

  String mTypeName;

  public void setDisplayName(String pDisplayName) {
    mDisplayName = pDisplayName;
  }

  public String getDisplayName() {
    return mDisplayName;
  }

  public void setContainerPath(String pContainerPath) {
    mContainerPath = pContainerPath;
  }

  public String getContainerPath() {
    return mContainerPath;
  }

  public void setTypeName(String pTypeName) {
    mTypeName = pTypeName;
  }

  public String getTypeName() {
    return mTypeName;
  }

  /**
   * Both display names must be non-null. Any object that is not a TypeDescriptor always returns 1,
   * ranking this descriptor after it.
   */
  public int compareTo(Object obj) {
    if (obj instanceof TypeDescriptor) {
      String myName = this.getDisplayName();
      String hisName = ((TypeDescriptor)obj).getDisplayName();
      return myName.compareTo(hisName);
    }
    return 1;
  }


  public boolean equals(Object obj){
    if (obj instanceof TypeDescriptor) {
      TypeDescriptor td = (TypeDescriptor)obj;
      return (getDisplayName().equals(td.getDisplayName())
              && getTypeName().equals(td.getTypeName())
              && getContainerPath().equals(td.getContainerPath()));
    } else {
      return false;
    }
  }

  /**
   * Joins the same three fields that equals checks, so equal descriptors give equal hashes, e.g.
   * Product:product:/repo.
   */
  public int hashCode() {
    return (getDisplayName() + ":" + getTypeName() + ":" + getContainerPath()).hashCode();
  }
}

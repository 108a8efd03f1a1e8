// Stand-in for the platform class atg.security.AccessRight: a named access right such as read or write.
package atg.security;

/**
 * A named access right.
 */
public class AccessRight
{
  String mName;

  public AccessRight(String pName) {
    mName = pName;
  }

  /** @return the right's name */
  public String getName() {
    return mName;
  }

  public String toString() {
    return mName;
  }
}

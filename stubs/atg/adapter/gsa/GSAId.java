// Stand-in for the platform class atg.adapter.gsa.GSAId: the id of an item as returned by id queries.
package atg.adapter.gsa;

/**
 * The id of a repository item; toString() is the id.
 */
public class GSAId
{
  String mId;

  public GSAId(String pId) {
    mId = pId;
  }

  public String toString() {
    return mId;
  }

  public boolean equals(Object pOther) {
    return pOther instanceof GSAId && mId.equals(((GSAId) pOther).mId);
  }

  public int hashCode() {
    return mId.hashCode();
  }
}

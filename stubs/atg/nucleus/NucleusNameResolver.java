// Stand-in for the platform class atg.nucleus.NucleusNameResolver: resolves names relative to a folder.
package atg.nucleus;

import atg.naming.NameContext;
import atg.naming.NameResolver;

/**
 * Resolves names relative to a folder, for configuring a component.
 */
public class NucleusNameResolver implements NameResolver
{
  Nucleus mNucleus;
  String mBase;
  String mScopeName;

  public NucleusNameResolver(Nucleus pNucleus, NameResolver pParent, NameContext pContext, boolean pCreate) {
    mNucleus = pNucleus;
    mBase = pContext instanceof ComponentFolder ? ((ComponentFolder)pContext).getAbsoluteName() + "/" : "/";
  }

  /** Sets the scope in which the configured component lives. */
  public void setScopeName(String pScopeName, boolean pCheck) {
    mScopeName = pScopeName;
  }

  public Object resolveName(String pName) {
    return mNucleus.resolveName(pName, mBase);
  }
}

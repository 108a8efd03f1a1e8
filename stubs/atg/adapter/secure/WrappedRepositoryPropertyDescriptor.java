// Stand-in for the platform class atg.adapter.secure.WrappedRepositoryPropertyDescriptor: a secured property that wraps the guarded one.
package atg.adapter.secure;

import atg.repository.RepositoryPropertyDescriptor;

/**
 * A property descriptor of a secured item type wrapping the guarded repository's one.
 */
public class WrappedRepositoryPropertyDescriptor extends RepositoryPropertyDescriptor
{
  RepositoryPropertyDescriptor mWrapped;

  public WrappedRepositoryPropertyDescriptor(RepositoryPropertyDescriptor pWrapped) {
    super(pWrapped.getName());
    mWrapped = pWrapped;
  }

  /** @return the wrapped property descriptor */
  public RepositoryPropertyDescriptor getRepositoryPropertyDescriptor() {
    return mWrapped;
  }
}

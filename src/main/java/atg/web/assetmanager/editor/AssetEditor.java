package atg.web.assetmanager.editor;

import atg.adapter.gsa.GSARepository;
import atg.adapter.version.RepositoryVersionContainer;
import atg.core.util.StringUtils;
import atg.naming.NameResolver;
import atg.nucleus.GenericService;
import atg.repository.Repository;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryMapper;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetWrapper;
import atg.servlet.ServletUtil;
import atg.web.assetmanager.Utils;

import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

/**
 * A stack of AssetContexts, each of which holds the UI state of an active open Asset.
 *
 * <p>
 * Implements a stack to store and manage AssetContext classes.
 *
 */
public class
AssetEditor
        extends
          GenericService
{
  //-------------------------------------
  /** Class version string. */
  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/editor/AssetEditor.java#2 $$Change: 651448 $";


  //-------------------------------------
  /** The stack of AssetContexts. */
  private Stack mAssetStack = new Stack();


  /**
   * Returns number of contexts in the stack.
   * @return size of stack
   */
  public int getSize()
  {
    int stackSize = mAssetStack.size();
    // Logs on every call, including each getClearContext read.
    if (isLoggingDebug()) logDebug("AssetEditorFormHandler.mAssetStack = "+stackSize);
    return stackSize;
  }


  /**
   * Return false always.
   */
  public boolean getPushContext()
  {
    // Always false, so reading the property back never reports a pending push; only the setter
    // acts.
    return false;
  }


  /**
   * If true, pushes a new context on the stack.
   */
  public void setPushContext( boolean pPushStack )
  {
    // Passing false does nothing.
    if( pPushStack ) pushContext();
  }


  /**
   * Return false always.
   *
   * @return false
   */
  public boolean getPopAssetContext()
  {
    return false;
  }


  /**
   * Pops the number of contexts specified.
   *
   * @param pPopStack The number of context to pop
   */
  public void setPopContext( int pPopStack )
  {
    // Zero or a negative count pops nothing. Asking for more pops than the stack holds logs an
    // error for each extra pop and leaves the stack empty, after which getAssetContext returns
    // null.
    for (int i = 0; i < pPopStack; ++i)
    {
      popContext();
    }
  }


  /**
   * Returns true if the current stack size equals 1
   *
   * @return TRUE if the current stack size equals one
   */
  public boolean getClearContext()
  {
    // True when only the base context remains, which is the state set up by the constructor and
    // clearContext.
    return( getSize() == 1 );
  }


  /**
   * If true, clears the AssetContexts stack.
   *
   * @param pClearStack Boolean to clear the asset stack
   */
  public void setClearContext( boolean pClearStack )
  {
    if( pClearStack ) clearContext();
  }


  /**
   * Returns the AssetContext at the top of the stack
   *
   * @return The AssetContext at the top of the stack
   */
  public AssetContext getAssetContext()
  {
    // Null when the stack is empty.
    return( peekContext() );
  }


  /**
   * Returns the AssetContexts stack
   *
   * @return AssetContexts stack
   */
  public Stack getAssetContexts()
  {
    // Returns the live stack, not a copy. After clearContext, a stack fetched earlier no longer
    // belongs to the editor.
    return( mAssetStack );
  }


  /**
   * Creates the editor with a stack holding one new context.
   */
  public AssetEditor()
  {
    // Guarantees that a new editor starts with exactly one context.
    clearContext();
  }


  /**
   * Create and push new AssetContext on the stack.
   *
   * @return The newly created AssetContext
   */
  public AssetContext pushContext()
  {
    AssetContext assetState = new AssetContext();
    mAssetStack.push( assetState );
    return assetState;
  }


  /**
   * Remove all contexts from stack, and push a new AssetContext on the stack.
   *
   * @return AssetContext Return the cleared asset context
   */
  public AssetContext clearContext()
  {
    // Replaces the stack instead of emptying it, so references from getAssetContexts keep their
    // old contents.
    mAssetStack = new Stack();
    return pushContext();
  }


  /**
   * Remove top AssetContext from stack.
   *
   * @return The AssetContext removed from the stack
   */
  public AssetContext popContext()
  {
    AssetContext assetState = null;

    try
    {
      // An empty stack is logged and gives null instead of throwing.
      assetState = (AssetContext)mAssetStack.pop();
    }
    catch (EmptyStackException ee)
    {
      if (isLoggingError()) logError(ee);
    }

    if (isLoggingDebug()) logDebug("popStack() = "+assetState);

    return assetState;
  }


  /**
   * Gets the top AssetContext of the stack
   *
   * @return The AssetContext at the top of the stack.
   */
  public AssetContext peekContext()
  {
    try
    {
      return (AssetContext)mAssetStack.peek();
    }
    catch (EmptyStackException ee)
    {
      if (isLoggingError()) logError(ee);
    }

    return null;
  }

  /**
   * Check if the AssetContext stack indicates drill down from an unversioned asset to a versioned one.
   *
   * @return boolean
   */

  public boolean
    isDrilledFromUnversionedToVersioned()
  {

    if( isLoggingDebug() ) logDebug( "AssetEditor.isDrilledFromUnversionedToVersioned" );

    /** Get the ordered set of all associated editors that build up
     * the asset's context. **/
    Stack contextStack = getAssetContexts();
    int size = contextStack.size();

    // With fewer than two contexts there is no ancestor to compare against.
    if( size < 2 )
    {
      if( isLoggingDebug() ) logDebug( "Not drilled down, returning false" );
      return false;
    }

    // Size is at least 2 here, so the top context is non-null. Its transient asset is preferred
    // over resolving by URI.
    AssetWrapper assetWrapper = getAssetContext().getTransientAsset();
    if( assetWrapper == null )
    {
      /*
       * If no transientAsset then we have to fetch the asset by its URI.
       */
      String assetURI = getAssetContext().getAssetURI();
      if( StringUtils.isBlank( assetURI ) )
      {
        if( isLoggingDebug() ) logDebug( "No asset URI, returning false" );
        return false;
      }
      try
      {
        assetWrapper = Utils.getAsset( assetURI );
      }
      catch(AssetResolverException e)
      {
        if (isLoggingError()) logError(e);
      }
      // A resolver exception and a null result both end in false.
      if( assetWrapper == null )
      {
        if (isLoggingError()) logError( "Can't find asset with URI " + assetURI );
        return false;
      }
    }
    // Expects the wrapped asset to be a RepositoryItem; any other asset type makes this cast throw
    // ClassCastException.
    RepositoryItem item = (RepositoryItem) assetWrapper.getAsset();
    Repository rep = item.getRepository();
    boolean versioned = rep instanceof RepositoryVersionContainer;
    if( isLoggingDebug() ) logDebug( "Is the current item versioned? " + versioned );
    // Only the unversioned branch uses this, to turn mapping component names into repositories.
    NameResolver resolver = ServletUtil.getCurrentRequest();

    /** Walk the context backwards, starting from the one below the top. **/
    for( int i = size - 2; i >= 0; i-- )
    {
      // Goes from the context just below the top down to the bottom; the first ancestor that
      // matches returns true.
      AssetContext context = (AssetContext) contextStack.get( i );
      AssetWrapper ancestorAssetWrapper = context.getTransientAsset();
      if( ancestorAssetWrapper == null )
      {
        String ancestorAssetURI = context.getAssetURI();
        if( StringUtils.isBlank( ancestorAssetURI ) )
        {
          if (isLoggingError()) logError( "No URI for ancestor at level " + i);
          // An ancestor that cannot be resolved is skipped, not treated as a failure.
          continue;
        }
        try
        {
          ancestorAssetWrapper = Utils.getAsset( ancestorAssetURI );
        }
        catch(AssetResolverException e)
        {
          if (isLoggingError()) logError(e);
        }
        if( ancestorAssetWrapper == null )
        {
          if (isLoggingError()) logError( "Can't find ancestor asset with URI " + ancestorAssetURI );
          continue;
        }
      }
      RepositoryItem ancestorItem = (RepositoryItem) ancestorAssetWrapper.getAsset();
      if( isLoggingDebug() ) logDebug( "Check ancestor item " + ancestorItem.getRepositoryId() );
      // A versioned current item under any unversioned ancestor counts as a drill-down.
      if( versioned )
      {
        if( !(ancestorItem.getRepository() instanceof RepositoryVersionContainer ))
        {
          if( isLoggingDebug() ) logDebug( "We are versioned but ancestor is not; returning true" );
          return true;
        }
      } else
      {
        Repository ancestorRep = ancestorItem.getRepository();
        // An unversioned current item counts only if a GSA ancestor's foreign mapper maps our
        // repository to a versioned one.
        if( !( ancestorRep instanceof GSARepository ))
        {
          if( isLoggingDebug() ) logDebug( ancestorRep.getRepositoryName() + " is not a GSARepository" );
          continue;
        }
        RepositoryMapper mapper = ((GSARepository)ancestorRep).getForeignRepositoryMapper();
        if( mapper == null )
        {
          if( isLoggingDebug() ) logDebug( ancestorRep.getRepositoryName() + " has no foreignRepositoryMapper" );
          continue;
        }
        Map repositoryMappings = mapper.getRepositoryMappings();
        if( repositoryMappings != null )
        {
          Iterator iter = repositoryMappings.entrySet().iterator();
          while( iter.hasNext() )
          {
            Map.Entry entry = (Map.Entry) iter.next();
            // Compares by identity: the entry value must resolve to this very repository instance.
            // The key names the repository it maps to.
            if( resolver.resolveName((String)entry.getValue()) == rep )
            {
              // ancestor repository maps our repository
              Object mappedRep = resolver.resolveName( (String)entry.getKey() );
              if( mappedRep instanceof RepositoryVersionContainer )
              {
                if( isLoggingDebug() ) logDebug( "Ancestor mapper is mapped to us; returning true" );
                return true;
              }
            }
          }
          if( isLoggingDebug() )
          {
            logDebug( ancestorRep.getRepositoryName() + " does not map our repository " + rep.getRepositoryName() );
          }
        } else
        {
          if( isLoggingDebug() ) logDebug( ancestorRep.getRepositoryName() + " has no mappings" );
        }
      }
    }
    if( isLoggingDebug() ) logDebug( "Passed all filters, returning false" );
    return false;
  }

}

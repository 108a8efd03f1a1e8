// Stand-in for the platform type atg.web.expreditor.ExpressionModel: the state of an expression editor.
package atg.web.expreditor;

/**
 * The state of an expression being edited.
 */
public interface ExpressionModel
{
  /** Clears the expression being edited. */
  public void reset();
}

// Stand-in for the platform interface atg.repository.Query: a condition on the items of a view, made by a QueryBuilder.
package atg.repository;

/**
 * A query over the items of a repository view; made by the view's QueryBuilder.
 */
public interface Query
{
}

// Stand-in for the platform interface atg.repository.QueryBuilder: makes the queries of a repository view.
package atg.repository;

/**
 * Makes query expressions and queries for one repository view.
 */
public interface QueryBuilder
{
  /** Comparison operators of createComparisonQuery */
  public static final int EQUALS = 0;
  public static final int NOT_EQUALS = 1;
  public static final int LESS_THAN = 2;
  public static final int GREATER_THAN = 3;
  public static final int LESS_THAN_OR_EQUALS = 4;
  public static final int GREATER_THAN_OR_EQUALS = 5;

  /** Pattern operators of createPatternMatchQuery */
  public static final int CONTAINS = 0;
  public static final int STARTS_WITH = 1;
  public static final int ENDS_WITH = 2;

  /** @return an expression for the value of the named (dotted) property of an item */
  public QueryExpression createPropertyQueryExpression(String pPropertyName) throws RepositoryException;

  /** @return an expression for a constant value */
  public QueryExpression createConstantQueryExpression(Object pValue) throws RepositoryException;

  /** @return a query comparing two expressions by one of the comparison operators */
  public Query createComparisonQuery(QueryExpression pLeft, QueryExpression pRight, int pOperation)
    throws RepositoryException;

  /**
   * @return a query matching a string property against a pattern (CONTAINS,
   * STARTS_WITH, ENDS_WITH), optionally ignoring case
   */
  public Query createPatternMatchQuery(QueryExpression pProperty, QueryExpression pPattern, int pOperation,
                                       boolean pIgnoreCase) throws RepositoryException;

  /** @return a query true when the multi-valued property includes the value */
  public Query createIncludesQuery(QueryExpression pCollection, QueryExpression pValue) throws RepositoryException;

  /** @return a query true when the property's value is null */
  public Query createIsNullQuery(QueryExpression pProperty) throws RepositoryException;

  /** @return a query true when all the queries are */
  public Query createAndQuery(Query[] pQueries) throws RepositoryException;

  /** @return a query true when any of the queries is */
  public Query createOrQuery(Query[] pQueries) throws RepositoryException;

  /** @return a query true when pQuery is false */
  public Query createNotQuery(Query pQuery) throws RepositoryException;

  /** @return a query matching the items with the given ids */
  public Query createIdMatchingQuery(String[] pIds) throws RepositoryException;

  /** @return a query matching every item */
  public Query createUnconstrainedQuery() throws RepositoryException;
}

// Stand-in for the platform interface atg.repository.QueryExpression: a property or constant operand of a query.
package atg.repository;

/**
 * An operand of a query: a property of the items or a constant; made by a QueryBuilder.
 */
public interface QueryExpression
{
}

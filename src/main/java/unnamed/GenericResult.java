/*
 * An empty abstract base whose type parameter must be a StatusResult subtype.
 */
package unnamed;

public abstract class GenericResult<R extends StatusResult>  {}

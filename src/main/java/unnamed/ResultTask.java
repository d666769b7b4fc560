/*
 * Declares a GenericResult that is also a ResultCallback for the same result type.
 */
package unnamed;

public final class ResultTask<R extends StatusResult> extends GenericResult<R> implements ResultCallback<R> {
}

package unnamed;

/**
 * Callback that receives one result whose type is bounded by StatusResult.
 */
public abstract interface ResultCallback<R extends StatusResult> {
  public abstract void onResult(R result);
}

package unnamed;

/**
 * Runnable that, when run, passes the captured owner to ApiRequest.Owner.release, letting whoever
 * executes it perform the release.
 */
public final class OwnerReleaseRunnable implements Runnable
{
	public final ApiRequest.Owner owner;

	public OwnerReleaseRunnable(final ApiRequest.Owner owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run() {
		ApiRequest.Owner.release(this.owner);
	}
}

package unnamed;

import com.google.android.gms.common.Feature;

public final class ResultDeliverer extends FeatureApiCall
{
    public final FeatureApiCall.ApiCallBuilder callback;
    
    /**
     * The features and the enabled flag go to the base call; the third base argument is always
     * null.
     */
    public ResultDeliverer(final FeatureApiCall.ApiCallBuilder callback, final Feature[] features, final boolean enabled) {
        super(features, enabled, null);
        this.callback = callback;
    }
    
    @Override
    public final void doExecute(final ApiSpec.Client client, final TaskCompletionSource2 taskCompletionSource) {
        // Delegates to the builder's executor, passing the client and the completion source
        // through unchanged.
        FeatureApiCall.ApiCallBuilder.getExecutor(this.callback).accept(client, taskCompletionSource);
    }
}

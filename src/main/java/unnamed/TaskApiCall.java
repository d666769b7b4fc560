package unnamed;

import android.os.RemoteException;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * An API call that is executed against a client and delivers its result to a {@link TaskCompletionSource}.
 *
 * @param <A> the api type parameter
 * @param <ResultT> the result type parameter
 */
public abstract class TaskApiCall<A extends Api.AnyClient, ResultT> {
    /**
     * Null when created by the deprecated constructor, or by a builder whose setFeatures was never
     * called. getRequiredFeatures returns this same array.
     */
    public final Feature[] requiredFeatures;
    public final boolean autoResolve;

    /**
     * @deprecated Use {@link ApiCallBuilder} via {@link TaskApiCall#builder()} instead.
     */
    @Deprecated
    public TaskApiCall() {
        // Unlike the builder, whose default is true, this constructor turns auto-resolve off.
        this.requiredFeatures = null;
        this.autoResolve = false;
    }

    /**
     * Returns a builder object to create an {@link TaskApiCall} object.
     *
     * @param <A> the api type parameter
     * @param <ResultT> the result type parameter
     * @return the object
     */
    public static <A extends Api.AnyClient, ResultT> ApiCallBuilder<A, ResultT> builder() {
        return new ApiCallBuilder<>();
    }

    /**
     * @param requiredFeatures the required features
     * @param autoResolveMissingFeatures {@code true} to resolve missing features, {@code false} otherwise
     */
    public TaskApiCall(Feature[] requiredFeatures, boolean autoResolveMissingFeatures) {
        this.requiredFeatures = requiredFeatures;
        this.autoResolve = autoResolveMissingFeatures;
    }

    /**
     * Do we automatically resolve missing features.
     *
     * @return {@code true} to resolve missing features, {@code false} otherwise.
     */
    public boolean shouldAutoResolve() {
        return autoResolve;
    }

    /**
     * Gets required features.
     *
     * @return the required features
     */
    public final Feature[] getRequiredFeatures() {
        return requiredFeatures;
    }

    /**
     * Executes the call.
     *
     * @param a the API client.
     * @param source the TaskCompletionSource that receives the result.
     */
    public abstract void doExecute(A a, TaskCompletionSource<ResultT> source) throws RemoteException;

    /**
     * A Builder to generate {@link TaskApiCall} objects.
     *
     * @param <A> the api type parameter
     * @param <ResultT> the result type parameter
     */
    public static class ApiCallBuilder<A extends Api.AnyClient, ResultT> {
        public Feature[] features;
        public ValueConsumer<A, TaskCompletionSource<ResultT>> executor;
        /**
         * Defaults to true, whereas the deprecated no-argument constructor gives false.
         */
        public boolean autoResolve = true;

        public ApiCallBuilder() {
        }

        /**
         * Builds a {@link TaskApiCall} object.
         */
        public TaskApiCall<A, ResultT> build() {
            // Fails with this message if setExecutor was never called. Features and autoResolve
            // are optional.
            Preconditions.checkArgument(executor != null, "execute parameter required");
            // Features may still be null here.
            return new ResultDeliverer<>(this, features, autoResolve);
        }

        /**
         * Sets the method to be run by the {@link TaskApiCall} object created by {@link #build()}.
         *
         * <p>This parameter is required and must be set before calling {@link #build()}.
         *
         * @param executor the method to run
         * @return this object
         */
        public ApiCallBuilder<A, ResultT> setExecutor(ValueConsumer<A, TaskCompletionSource<ResultT>> executor) {
            this.executor = executor;
            return this;
        }

        /**
         * Change the strategy for auto-resolving missing features.
         *
         * <p>The default is to auto-resolve.
         *
         * @param value Whether or not to auto-resolve missing features.
         * @return This {@link ApiCallBuilder}.
         */
        public ApiCallBuilder<A, ResultT> setAutoResolve(boolean value) {
            this.autoResolve = value;
            return this;
        }

        /**
         * Required features into the api call.
         *
         * <p>The default is {@code null}.
         *
         * @param features Any required features for the api call.
         * @return This {@link ApiCallBuilder}.
         */
        public ApiCallBuilder<A, ResultT> setFeatures(Feature... features) {
            // Java varargs: calling setFeatures() with no arguments stores an empty array, not
            // null. The array is stored as passed.
            this.features = features;
            return this;
        }
    }
}

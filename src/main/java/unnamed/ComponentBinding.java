/*
 * Immutable holder tying together a ResultHandler3, an int component value and a GoogleApi client,
 * all fixed at construction.
 */
package unnamed;

import com.google.android.gms.common.api.GoogleApi;

public final class ComponentBinding {

	public final ResultHandler3 handler;
	public final int component;
	public final GoogleApi<?> client;

	public ComponentBinding(ResultHandler3 handler, int component, GoogleApi<?> client) {
		this.handler = handler;
		this.component = component;
		this.client = client;
	}
}

/*
 * Holds a fixed set of client connection settings that its Builder assembles: an account, the
 * requested scopes, per-API option scopes, names and stream options. The constructor makes the
 * scope set read-only and merges it with every per-API scope set into allScopes, so callers get
 * one combined view. After construction only sessionId can change, through setSessionId.
 */
package unnamed;

import android.accounts.Account;
import android.view.View;

import androidx.collection.ArraySet;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public final class ClientSettings {
    public final Account account;
    public final Set<Scope> scopes;
    public final Map<Api<?>, OptionScopes> optionScopes;
    public final String packageName;
    public final String sessionName;
    public final Set<Scope> allScopes;
    public final StreamOptions streamOptions;
    /**
     * Stays null until setSessionId is called, which is why its getter is marked nullable.
     */
    public Integer sessionId;

    public static final class Builder {
        public Account account;
        public ArraySet<Scope> scopes;
        public Map<Api<?>, OptionScopes> requestOptions;
        public String packageName;
        public String sessionName;
        public int requestFlags = 0;
        public View view;
        /**
         * Builds with DEFAULT_OPTIONS unless a caller assigns this field directly, because the
         * builder has no setter for it.
         */
        public StreamOptions requestFlagsDefault = StreamOptions.DEFAULT_OPTIONS;
        public boolean useDefaultAccount;

        /**
         * Creates the set on first use, so repeated calls add up, and the set drops duplicate
         * scopes.
         */
        public final Builder addScopes(Collection<Scope> scopes) {
            if (this.scopes == null) {
                this.scopes = new ArraySet<>();
            }
            this.scopes.addAll(scopes);
            return this;
        }

        public final ClientSettings build() {
            return new ClientSettings(this.account, this.scopes, this.requestOptions, this.requestFlags, this.view, this.sessionName, this.packageName, this.requestFlagsDefault, this.useDefaultAccount);
        }

        public final Builder setAccount(Account account) {
            this.account = account;
            return this;
        }

        public final Builder setSessionName(String sessionName) {
            this.sessionName = sessionName;
            return this;
        }

        public final Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }
    }

    public static final class OptionScopes {
        public Set<Scope> scopes;
    }

    public ClientSettings(Account account, Set<Scope> scopes, Map<Api<?>, OptionScopes> optionScopes, int requestFlags, View view, String sessionName, String packageName, StreamOptions requestFlagsDefault, boolean useDefaultAccount) {
        StreamOptions optionalSettings = requestFlagsDefault;
        this.account = account;
        // Null becomes an empty set. Otherwise this wraps the builder's set as a read-only view,
        // so later changes to that set through the builder still show through here.
        this.scopes = scopes == null ? Collections.emptySet() : Collections.unmodifiableSet(scopes);
        // A null map becomes an empty map. A non-null map is stored as given, without a copy.
        this.optionScopes = optionScopes == null ? Collections.emptyMap() : optionScopes;
        this.packageName = packageName;
        this.sessionName = sessionName;
        this.streamOptions = optionalSettings;
        // Copies into a new HashSet so merging leaves this.scopes untouched. For example, scopes
        // {A} plus one option with {A, B} gives allScopes {A, B}. An OptionScopes whose scopes
        // field is null makes addAll throw a NullPointerException.
        Set<Scope> set = new HashSet<>(this.scopes);
        for (OptionScopes optionScopes2 : this.optionScopes.values()) {
            set.addAll(optionScopes2.scopes);
        }
        this.allScopes = Collections.unmodifiableSet(set);
    }

    @Nullable
    public final Account getAccount() {
        return this.account;
    }

    /**
     * Never returns null. With no account set, it builds a new placeholder account of type
     * "com.google" on each call.
     */
    public final Account getAccountOrDefault() {
        return this.account != null ? this.account : new Account("<<default account>>", "com.google");
    }

    public final Set<Scope> getAllScopes() {
        return this.allScopes;
    }

    @Nullable
    public final Integer getSessionId() {
        return this.sessionId;
    }

    @Nullable
    public final String getPackageName() {
        return this.packageName;
    }

    public final Set<Scope> getScopes() {
        return this.scopes;
    }

    @Nullable
    public final String getSessionName() {
        return this.sessionName;
    }

    @Nullable
    public final StreamOptions getRequestFlags() {
        return this.streamOptions;
    }

    public final void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }
}

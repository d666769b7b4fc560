// Stand-in for Firebase IID's internal token request result (firebase-iid is not served); its callers use no members.
package unnamed;

public interface TokenResult {
}

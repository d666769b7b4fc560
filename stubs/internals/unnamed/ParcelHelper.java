// Stand-in for Play services' internal parcel codec under the name ReconnectionServiceProxy gives it; the same codec
// as ParcelUtils.
package unnamed;

public final class ParcelHelper extends ParcelUtils {
    private ParcelHelper() {
    }
}

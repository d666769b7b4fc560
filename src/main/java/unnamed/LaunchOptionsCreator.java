/*
 * Rebuilds a LaunchOptions from a safe-parcel encoded Parcel. Field ids 2 to 4 are decoded into
 * two booleans and a language string, unknown ids are skipped, and the end position is checked
 * before the constructor runs.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LaunchOptionsCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel in) {
		int end = SafeParcelReader.validateObjectHeader(in);
		// Both flags default to false and the language to null when their fields are missing from
		// the parcel.
		boolean relaunchIfRunning = false;
		String language = null;
		boolean androidReceiverCompatible = false;
		while (in.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(in);
			switch (SafeParcelReader.getFieldId(header)) {
				case 2:
					relaunchIfRunning = SafeParcelReader.readBoolean(in, header);
					break;
				case 3:
					language = SafeParcelReader.createString(in, header);
					break;
				case 4:
					androidReceiverCompatible = SafeParcelReader.readBoolean(in, header);
					break;
				default:
					SafeParcelReader.skipUnknownField(in, header);
					break;
			}
		}
		SafeParcelReader.ensureAtEnd(in, end);
		return new LaunchOptions(relaunchIfRunning, language, androidReceiverCompatible);
	}

	@Override
	public final Object[] newArray(int size) {
		return new LaunchOptions[size];
	}
}

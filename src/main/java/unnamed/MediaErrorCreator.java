/*
 * Rebuilds a MediaError from a SafeParcelable parcel. It reads the object header to find the end
 * offset, then loops over fields by id (2 a long, 3 a nullable Integer, 4 a String), skipping
 * unknown ids, and passes the values to the MediaError constructor.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.cast.MediaError;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class MediaErrorCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel in) {
		int end = SafeParcelReader.validateObjectHeader(in);
		long id = 0;
		Integer code = null;
		String text = null;

		// Fields absent from the parcel keep their defaults: 0, null and null.
		while (in.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(in);
			switch (SafeParcelReader.getFieldId(header)) {
			case 2:
				id = SafeParcelReader.readLong(in, header);
				break;
			case 3:
				code = SafeParcelReader.readIntegerObject(in, header);
				break;
			case 4:
				text = SafeParcelReader.createString(in, header);
				break;
			default:
				SafeParcelReader.skipUnknownField(in, header);
			}
		}

		// Checks that reading ended exactly at the declared end offset.
		SafeParcelReader.ensureAtEnd(in, end);
		return new MediaError(id, code, text);
	}

	@Override
	public final Object[] newArray(int size) {
		return new MediaError[size];
	}
}

/*
 * Rebuilds a gms Status from a SafeParcelable parcel by reading fields by id until the object's
 * end offset. Id 1 is the status code, 2 a message string, 3 a PendingIntent read with its own
 * CREATOR, and 1000 a version number. Unknown ids are skipped, and absent fields stay 0 or null.
 */
package unnamed;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StatusCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel in) {
		int end = SafeParcelReader.validateObjectHeader(in);
		int version = 0;

		int code = 0;
		PendingIntent intent = null;
		String text = null;

		while (in.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(in);
			switch (SafeParcelReader.getFieldId(header)) {
			case 1:
				code = SafeParcelReader.readInt(in, header);
				break;
			case 2:
				text = SafeParcelReader.createString(in, header);
				break;
			case 3:
				intent = SafeParcelReader.createParcelable(in, header, PendingIntent.CREATOR);
				break;
			case 1000:
				version = SafeParcelReader.readInt(in, header);
				break;
			default:
				SafeParcelReader.skipUnknownField(in, header);
			}
		}

		SafeParcelReader.ensureAtEnd(in, end);
		// The constructor order is version, code, text, intent, which differs from the field id
		// order.
		return new Status(version, code, text, intent);
	}

	@Override
	public final Object[] newArray(int size) {
		return new Status[size];
	}
}

/*
 * Rebuilds a CastDevice from a safe-parcel encoded Parcel. validateObjectHeader reads the object
 * header and gives the position where the object ends. The loop then reads one field header at a
 * time and routes it by field id (2 to 16) into a local variable. Fields that never appear keep
 * their initial defaults. Once the end is checked, all fifteen values go to the CastDevice
 * constructor in a fixed order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.common.images.WebImage;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class CastDeviceCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel in) {
		int end = SafeParcelReader.validateObjectHeader(in);
		String deviceId = null;
		String hostAddress = null;
		String deviceVersion = null;
		String friendlyName = null;
		String modelName = null;
		int deviceCapabilities = 0;
		ArrayList icons = null;
		int status = 0;
		// Absent field 10 leaves the port at -1, while the other ints default to 0 and the
		// references to null.
		int servicePort = -1;
		String serviceInstanceName = null;
		String ssdpUdn = null;
		int serviceCapabilities = 0;
		String cloudServiceId = null;
		byte[] keyExchangeCapableData = null;
		String customData = null;
		// Fields may come in any order, and a repeated id overwrites the value read earlier,
		// because each case simply assigns.
		while (in.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(in);
			switch (SafeParcelReader.getFieldId(header)) {
				case 2:
					deviceId = SafeParcelReader.createString(in, header);
					break;
				case 3:
					hostAddress = SafeParcelReader.createString(in, header);
					break;
				case 4:
					deviceVersion = SafeParcelReader.createString(in, header);
					break;
				case 5:
					friendlyName = SafeParcelReader.createString(in, header);
					break;
				case 6:
					modelName = SafeParcelReader.createString(in, header);
					break;
				case 7:
					deviceCapabilities = SafeParcelReader.readInt(in, header);
					break;
				case 8:
					icons = SafeParcelReader.createTypedList(in, header, WebImage.CREATOR);
					break;
				case 9:
					status = SafeParcelReader.readInt(in, header);
					break;
				case 10:
					servicePort = SafeParcelReader.readInt(in, header);
					break;
				case 11:
					serviceInstanceName = SafeParcelReader.createString(in, header);
					break;
				case 12:
					ssdpUdn = SafeParcelReader.createString(in, header);
					break;
				case 13:
					serviceCapabilities = SafeParcelReader.readInt(in, header);
					break;
				case 14:
					cloudServiceId = SafeParcelReader.createString(in, header);
					break;
				case 15:
					keyExchangeCapableData = SafeParcelReader.createByteArray(in, header);
					break;
				case 16:
					customData = SafeParcelReader.createString(in, header);
					break;
				// An unrecognised id is skipped by the size in its header, so a parcel with extra
				// fields still decodes the known ones.
				default:
					SafeParcelReader.skipUnknownField(in, header);
					break;
			}
		}
		// This throws if reading ended anywhere other than the header's end position, which
		// rejects a malformed or truncated object.
		SafeParcelReader.ensureAtEnd(in, end);
		return new CastDevice(
				deviceId,
				hostAddress,
				deviceVersion,
				friendlyName,
				modelName,
				deviceCapabilities,
				icons,
				status,
				servicePort,
				serviceInstanceName,
				ssdpUdn,
				serviceCapabilities,
				cloudServiceId,
				keyExchangeCapableData,
				customData
		);
	}

	@Override
	public final Object[] newArray(int size) {
		// Arrays must have the concrete CastDevice element type, so callers that cast the result
		// to CastDevice[] succeed.
		return new CastDevice[size];
	}
}

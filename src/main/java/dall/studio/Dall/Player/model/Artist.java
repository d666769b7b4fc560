package dall.studio.Dall.Player.model;

public class Artist implements android.os.Parcelable {
 public Artist() {}
 public Artist(String s) {}
 public int describeContents() { return 0; }
 public void writeToParcel(android.os.Parcel p, int f) {}
}

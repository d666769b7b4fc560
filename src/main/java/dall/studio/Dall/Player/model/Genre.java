package dall.studio.Dall.Player.model;

public class Genre implements android.os.Parcelable {
 public Genre() {}
 public Genre(String s) {}
 public int describeContents() { return 0; }
 public void writeToParcel(android.os.Parcel p, int f) {}
}

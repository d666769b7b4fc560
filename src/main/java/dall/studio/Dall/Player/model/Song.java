package dall.studio.Dall.Player.model;

public class Song implements android.os.Parcelable {
 public Song() {}
 public Song(String s) {}
 public int describeContents() { return 0; }
 public void writeToParcel(android.os.Parcel p, int f) {}
}

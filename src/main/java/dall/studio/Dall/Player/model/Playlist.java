package dall.studio.Dall.Player.model;

public class Playlist implements android.os.Parcelable {
 public Playlist() {}
 public Playlist(String s) {}
 public int describeContents() { return 0; }
 public void writeToParcel(android.os.Parcel p, int f) {}
}

package dall.studio.Dall.Player.model;

public class Album implements android.os.Parcelable {
 public Album() {}
 public Album(String s) {}
 public int describeContents() { return 0; }
 public void writeToParcel(android.os.Parcel p, int f) {}
}

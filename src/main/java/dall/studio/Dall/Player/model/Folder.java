package dall.studio.Dall.Player.model;

public class Folder implements android.os.Parcelable {
 public Folder() {}
 public Folder(String s) {}
 public int describeContents() { return 0; }
 public void writeToParcel(android.os.Parcel p, int f) {}
}

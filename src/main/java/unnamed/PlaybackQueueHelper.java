package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import dall.studio.Dall.Player.MusicActivity;
import dall.studio.Dall.Player.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class PlaybackQueueHelper {

    /**
     * Returns false for a null context, a null or empty list, or no reachable controller. The
     * controller is the context itself or the MusicActivity's player service.
     */
    public static boolean playAll(Context context, List<Song> songs) {
        if (context == null || songs == null || songs.isEmpty()) return false;

        // Nhận trình điều khiển trình phát
        MusicController controller = null;
        if (context instanceof MusicController) {
            controller = (MusicController) context;
        } else if (context instanceof MusicActivity) {
            controller = ((MusicActivity) context).getPlayerService();
        }
        if (controller == null) return false;

        // keepShuffle defaults to true when unset.
        if (controller.isShuffleEnabled() && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keepShuffle", true)) {
            // Xáo trộn lẫn vào hàng đợi ngẫu nhiên
            ArrayList<Song> shuffledList = new ArrayList<>(songs);

            // Thêm ID bài hát
            long[] previousShuffle = controller.getSequence();
            long[] toShuffle = toIds(shuffledList);
            // Appends the new ids to the existing shuffle order. [1,2] plus songs [3,4] gives
            // [1,2,3,4].
            long[] shuffleIds = new long[(previousShuffle != null ? previousShuffle.length : 0) + toShuffle.length];
            if (previousShuffle != null)
                System.arraycopy(previousShuffle, 0, shuffleIds, 0, previousShuffle.length);
            System.arraycopy(toShuffle, 0, shuffleIds, previousShuffle != null ? previousShuffle.length : 0, toShuffle.length);
            controller.setSequence(shuffleIds);

            // Xáo trộn và phát lại hàng đợi

            Collections.shuffle(shuffledList, new Random());
            controller.enqueue(shuffledList);
            return true;
        } else {
            controller.enqueue(songs);
            return true;
        }
    }

    /**
     * Ids come out in list order, one per song, duplicates included.
     */
    public static long[] toIds(List<Song> songs) {
        long[] result = new long[songs.size()];
        for (int i = 0; i < songs.size(); i++)
            result[i] = songs.get(i).id;
        return result;
    }


    /**
     * Inserts song right after the current queue position. The shuffle order gets its id appended
     * even when the queue is left unchanged below.
     */
    public static void playNext(Context context, Song song) {
        if (context == null || song == null) return;

        // Nhận trình điều khiển trình phát
        MusicController controller = null;
        if (context instanceof MusicController) {
            controller = (MusicController) context;
        } else if (context instanceof MusicActivity) {
            controller = ((MusicActivity) context).getPlayerService();
        }
        if (controller == null) return;

        // Nhận hàng đợi
        int position;
        List<Song> newPlaylist;

        boolean shuffleEnabled = controller.isShuffleEnabled();

        // Cập nhật hàng đợi ngẫu nhiên
        long[] shuffleQueue = controller.getSequence();
        if (shuffleEnabled && shuffleQueue != null) {
            long[] newQueue = new long[shuffleQueue.length + 1];
            System.arraycopy(shuffleQueue, 0, newQueue, 0, shuffleQueue.length);
            newQueue[shuffleQueue.length] = song.id;
            controller.setSequence(newQueue);
        }

        // Update song queue
        newPlaylist = controller.getQueue();
        newPlaylist = new ArrayList<>(newPlaylist); // Để sửa đổi
        position = controller.getQueueIndex(); // Vị trí hiện tại
        // With position at or past the queue end, the queue is not updated.
        if (position < newPlaylist.size()) {
            // Đã phát danh sách phát, bài hát đó ở đó, đặt phiên bản đó
            if (newPlaylist.contains(song)) {

                newPlaylist.add(position + 1, song.copy());
            } else {
                // Chưa bắt đầu phát hoặc không có trong hàng đợi
                newPlaylist.add(position + 1, song);
            }
            // A position of -1 means nothing is playing. The song then goes in at index 0, and 0
            // is reported as the position.
            controller.playQueue(newPlaylist, position != -1 ? position : 0, shuffleEnabled);
        }
    }

    /**
     * Inserts all songs after the current position, in list order, or shuffled when shuffle is on.
     */
    public static void enqueueAllNext(Context context, List<Song> songs) {
        if (context == null || songs == null || songs.isEmpty()) return;

        // Nhận trình điều khiển trình phát
        MusicController controller = null;
        if (context instanceof MusicController) {
            controller = (MusicController) context;
        } else if (context instanceof MusicActivity) {
            controller = ((MusicActivity) context).getPlayerService();
        }
        if (controller == null) return;

        // Nhận hàng đợi
        int position;
        List<Song> newPlaylist;

        boolean shuffleEnabled = controller.isShuffleEnabled();

          // Cập nhật hàng đợi ngẫu nhiên
        long[] shuffleQueue = controller.getSequence();
        if (shuffleEnabled && shuffleQueue != null) {
            long[] newQueue = new long[shuffleQueue.length + songs.size()];
            System.arraycopy(shuffleQueue, 0, newQueue, 0, shuffleQueue.length);
            for (int i = 0; i < songs.size(); i++)
                newQueue[shuffleQueue.length + i] = songs.get(i).id;
            controller.setSequence(newQueue);
        }

        // Xáo trộn bài hát (nếu cần)
        if (shuffleEnabled) {
            // Shuffles the caller's list in place, so the caller sees the new order.
            Collections.shuffle(songs, new Random());
        }

        // Cập nhật danh sách bài hát
        newPlaylist = controller.getQueue();
        newPlaylist = new ArrayList<>(newPlaylist); // Để sửa đổi
        position = controller.getQueueIndex(); // Vị trí hiện tại
        if (position < newPlaylist.size()) {
            for (int i = 0; i < songs.size(); i++) {
                Song song = songs.get(i);
                // Đã phát danh sách phát, bài hát đó ở đó, đặt phiên bản đó
                if (newPlaylist.contains(song)) {

                    song = song.copy();
                }

                // Offset i keeps the songs contiguous. At position 3, songs land at 4, 5, 6 and so
                // on.
                newPlaylist.add(position + i + 1, song);
            }
            controller.playQueue(newPlaylist, position != -1 ? position : 0, shuffleEnabled);
        }
    }


    /**
     * Starts playback at song, or at the first song when song is null or not in the list.
     */
    public static boolean playFrom(Context context, List<Song> songs, Song song) {
        if (context == null || songs == null || songs.isEmpty()) return false;

        // Nhận trình điều khiển trình phát
        MusicController controller = null;
        if (context instanceof MusicController) {
            controller = (MusicController) context;
        } else if (context instanceof MusicActivity) {
            controller = ((MusicActivity) context).getPlayerService();
        }
        if (controller == null) return false;

        if (controller.isShuffleEnabled() && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("keepShuffle", true)) {
            // Xáo trộn lẫn vào hàng đợi ngẫu nhiên
            ArrayList<Song> shuffledList = new ArrayList<>(songs);

            // Thêm ID bài hát
            controller.setSequence(toIds(shuffledList));

            // Xáo trộn và phát lại từ bài hát được bấm vào
            if (song != null) {
                // remove takes the first equal song. The rest are shuffled, and the chosen one
                // goes to the front so it plays first.
                boolean songRemoved = shuffledList.remove(song);
                Collections.shuffle(shuffledList, new Random());
                // Đẩy bài hát đã chọn lên đỉnh nếu nó bị xóa
                if (songRemoved)
                    shuffledList.add(0, song);
            } else {
                Collections.shuffle(shuffledList, new Random());
            }

            // Phát lại hàng đợi
            controller.setQueue(shuffledList, 0, true);
            return true;
        } else {
            // Tìm vị trí của bài hát được bấm vào
            int position;
            // indexOf returns -1 for an absent song, which falls back to 0 below.
            if (song != null)
                position = songs.indexOf(song);
            else
                position = 0;

            // Phát lại hàng đợi
            controller.setQueue(songs, position != -1 ? position : 0, false);
            return true;
        }
    }

    /**
     * Returns songs in the order of ids, or null when the sizes differ or an id has no unused
     * song. Each id takes the first song with that id not yet taken, so ids [5,5] consume two
     * different songs with id 5.
     */
    public static List<Song> reorderByIds(List<Song> songs, long[] ids) {
        if (songs == null || ids == null) return null;

        // Kiểm tra xem có cùng một tập hợp
        if (songs.size() != ids.length) return null;

        // Sắp xếp lại
        List<Song> sorted = new ArrayList<>();
        for (long id : ids) {
            boolean added = false;

            // Tìm bài hát với ID này
            for (Song song : songs) {
                // The contains check makes duplicate ids pick distinct songs. It compares with
                // equals, so two equal songs cannot both be placed.
                if (song.id == id && !sorted.contains(song)) {
                    sorted.add(song);
                    added = true;
                    break;
                }
            }

            if (!added) {
                return null;
            }
        }

        return sorted;
    }

}

/*
 * A video thumbnail entry that can be parcelled. It carries an image URL, id, type and aspect
 * ratio. Identity, hashing and toString all come from id alone.
 */
package nl.renmelix.adapters;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoItemDataProvider extends ItemDataProvider implements Parcelable {

    /**
     * These ratio values are compared by VideoRecycleAdapter.bind to choose the thumbnail width.
     */
    public static String VIDEO_RATIO_16_9 = "16_9";
    public static String VIDEO_RATIO_4_3 = "4_3";

    public String thumbnail;
    public String id;
    public String videoType;
    public String ratio;

    public VideoItemDataProvider() {
    }

    /**
     * readStringArray fills the supplied array, which must have the four slots writeToParcel
     * writes, in the order thumbnail, id, videoType, ratio.
     */
    public VideoItemDataProvider(Parcel in) {
        String[] data = new String[4];
        in.readStringArray(data);
        thumbnail = data[0];
        id = data[1];
        videoType = data[2];
        ratio = data[3];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(new String[]{thumbnail, id, videoType, ratio});
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VideoItemDataProvider that = (VideoItemDataProvider) o;

        // id must be non-null, both here and in hashCode.
        if (!id.equals(that.id)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }

    public static final Creator<VideoItemDataProvider> CREATOR = new Creator<VideoItemDataProvider>() {
        @Override
        public VideoItemDataProvider createFromParcel(Parcel in) {
            return new VideoItemDataProvider(in);
        }

        @Override
        public VideoItemDataProvider[] newArray(int size) {
            return new VideoItemDataProvider[size];
        }
    };
}

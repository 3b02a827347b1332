/*
 * Mutable counters for five note kinds, namely text, audio, video, photo and drawable. Setters
 * return this so calls can be chained, and each inc method adds one to its counter. The object is
 * sent as a Parcelable whose write and read order is text, audio, video, photo, drawable.
 */
package ua.renlalix.deepmemo.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Statistic implements Parcelable {
	private int text;
	private int audio;
	private int video;
	private int photo;
	private int drawable;
	
	public Statistic() {}

	/**
	 * Reads the ints in the same order writeToParcel writes them; changing one side alone would
	 * shift every value into the wrong field.
	 */
	private Statistic(Parcel source) {
		text = source.readInt();
		audio = source.readInt();
		video = source.readInt();
		photo = source.readInt();
		drawable = source.readInt();
	}

	public int getText() {
		return text;
	}

	/**
	 * Returns this, so calls can be chained, e.g. new Statistic().setText(3).setAudio(1).
	 */
	public Statistic setText(int text) {
		this.text = text;
		return this;
	}

	public int getAudio() {
		return audio;
	}

	public Statistic setAudio(int audio) {
		this.audio = audio;
		return this;
	}

	public int getVideo() {
		return video;
	}

	public Statistic setVideo(int video) {
		this.video = video;
		return this;
	}

	public int getPhoto() {
		return photo;
	}

	public Statistic setPhoto(int photo) {
		this.photo = photo;
		return this;
	}

	public int getDrawable() {
		return drawable;
	}

	public Statistic setDrawable(int drawable) {
		this.drawable = drawable;
		return this;
	}
	
	/**
	 * Adds one per call; starting from 0, three calls give 3.
	 */
	public void incText() {
		text++;
	}

	public void incAudio() {
		audio++;
	}
	
	public void incVideo() {
		video++;
	}
	
	public void incPhoto() {
		photo++;
	}
	
	public void incDrawable() {
		drawable++;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {		
		dest.writeInt(text);
		dest.writeInt(audio);
		dest.writeInt(video);
		dest.writeInt(photo);
		dest.writeInt(drawable);
	}

    public static final Parcelable.Creator<Statistic> CREATOR = new Parcelable.Creator<Statistic>() {

		public Statistic createFromParcel(Parcel p) {
			return new Statistic(p);
		}

		public Statistic[] newArray(int size) {
			return new Statistic[size];
		}

	};
}

// Stand-in for Google+ services' Person: id, display name and image URL; see README.
package com.google.android.gms.plus.model.people;

public final class Person {
	private final String mId;
	private final String mName;
	private final Image mImage = new Image();

	public Person(String id, String displayName, String imageUrl) {
		mId = id;
		mName = displayName;
		mImage.mUrl = imageUrl;
	}

	public String getId() { return mId; }

	public String getDisplayName() { return mName; }

	public Image getImage() { return mImage; }

	public static final class Image {
		private String mUrl; // may be null

		public String getUrl() { return mUrl; }
	}
}

/*
 * Holds one chat entry: whether it is the local user's, its author, its text, and the creation
 * time in milliseconds; messages sort by that time, oldest first.
 */
package it.bribenia.walkietooth.model;

import androidx.annotation.NonNull;

public class Message implements Comparable<Message> {

	private boolean mMine;
	private String mAuthor;
	private String mMessage;
	private long mTimestamp;

	public Message(boolean mine, @NonNull String author, @NonNull String message) {
		mMine = mine;
		mAuthor = author;
		mMessage = message;
		mTimestamp = System.currentTimeMillis();
	}

	public boolean isMine() {
		return mMine;
	}

	public String getAuthor() {
		return mAuthor;
	}

	public String getMessage() {
		return mMessage;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	@Override
	public int compareTo(@NonNull Message another) {
		return Long.valueOf(mTimestamp).compareTo(another.getTimestamp());
	}
}

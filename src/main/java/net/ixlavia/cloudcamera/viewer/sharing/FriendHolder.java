/*
 * One Facebook friend from the friend query, ordered by name regardless of case.
 */
package net.ixlavia.cloudcamera.viewer.sharing;

import android.annotation.SuppressLint;

@SuppressLint("DefaultLocale")
public class FriendHolder implements Comparable<FriendHolder> {
	public String id;
	public String name;
	public String picLink;
	public boolean hasApp;

	public boolean picked = false;

	@Override
	@SuppressLint("DefaultLocale")
	public int compareTo(FriendHolder anotherInstance) {
		// Lowercases with the default locale; a null name on either side throws.
		return this.name.toLowerCase().compareTo(anotherInstance.name.toLowerCase());
	}
}

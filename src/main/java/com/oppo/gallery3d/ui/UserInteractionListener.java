/*
 * Callbacks marking when a user interaction begins, continues and ends.
 */
package com.oppo.gallery3d.ui;

public interface UserInteractionListener {
	void onUserInteractionBegin();

	void onUserInteractionEnd();

	void onUserInteraction();
}

// Stand-in for the app's native half (C/C++, not in this repo): it receives the bridge's two
// native callbacks under Robolectric, which robolectric.properties registers it with. It prints
// each callback as it arrives and keeps them in order.
package com.mivaria.keyboard;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidJavaBridge.class)
public class NativeHalf {

	public final List<String> calls = new ArrayList<>();

	@Implementation
	protected void foundedBookmarkFilePath(String path) {
		hear("found " + path);
	}

	@Implementation
	protected void searchingStoped() {
		hear("searching stopped");
	}

	private void hear(String call) {
		System.out.println(call);
		calls.add(call);
	}

}

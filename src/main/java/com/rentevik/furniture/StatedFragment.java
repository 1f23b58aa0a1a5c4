/*
 * Keeps a fragment's state in a Bundle stored inside its own arguments, so the state outlives both
 * view teardown and activity recreation. onActivityCreated reads that Bundle and calls
 * onRestoreState if it exists, or onFirstTimeLaunched if it does not. onSaveInstanceState and
 * onDestroyView both rebuild the Bundle through the subclass's onSaveState.
 */
package com.rentevik.furniture;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Fragment 的状态保存在 arguments 里，视图重建、Activity 重建后都能恢复：
 * 第一次创建时调用 onFirstTimeLaunched，以后调用 onRestoreState。
 */
public class StatedFragment extends Fragment {
	private static final String STATE_KEY = "internalSavedViewState";
	private Bundle savedState;

	public StatedFragment() {
		// An empty Bundle is set here so that getArguments returns a Bundle for
		// saveStateToArguments to write into.
		setArguments(new Bundle());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		savedState = args == null ? null : args.getBundle(STATE_KEY);
		if (savedState != null) {
			onRestoreState(savedState);
		} else {
			onFirstTimeLaunched();
		}
	}

	protected void onFirstTimeLaunched() {
	}

	protected void onRestoreState(Bundle savedInstanceState) {
	}

	protected void onSaveState(Bundle outState) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveStateToArguments();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		saveStateToArguments();
	}

	private void saveStateToArguments() {
		// A fresh Bundle is made on each save, so keys a subclass stops writing are not carried
		// over from an earlier save.
		savedState = new Bundle();
		onSaveState(savedState);
		Bundle args = getArguments();
		if (args != null) args.putBundle(STATE_KEY, savedState);
	}
}

/*
 * Adds a protected rootView field to Fragment for subclasses to assign and reuse.
 */
package com.selvirel.view;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * 保存子类在onCreateView中生成的根View
 */
public class RootViewFragment extends Fragment {

	protected View rootView;

}

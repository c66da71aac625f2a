/*
 * Empty support-library Fragment subclass that adds no members of its own.
 */
package com.wellaren.web;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}

package com.taldavo.android.member.activity;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's screens.
 */
public class TrackingFragment extends Fragment {
}

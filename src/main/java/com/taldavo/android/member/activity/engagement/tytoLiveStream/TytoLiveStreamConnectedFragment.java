/*
 * Shows the screen confirming that a device was paired, and offers two ways on. The done button
 * reports success to the setup listener with an empty string. The other-device row stacks a fresh
 * SSID entry fragment over this one and hands it the same listener. The listener lives in a field
 * set by the factory, not in the fragment arguments.
 */
package com.taldavo.android.member.activity.engagement.tytoLiveStream;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.taldavo.android.member.R;
import com.taldavo.android.member.activity.TrackingFragment;

public class TytoLiveStreamConnectedFragment extends TrackingFragment implements View.OnClickListener {

    public static String LOG_TAG = TytoLiveStreamConnectedFragment.class.getName();

    private Button doneButton;
    private RelativeLayout changeWiFiLayout;

    /**
     * Set through getInstance or setListener. It must be set before any click, since both onClick
     * branches call it. It is not restored if the system recreates the fragment through the empty
     * constructor.
     */
    private TytoLiveStreamSsidFragment.TytoSetupListener tytoSetupListener;

    public TytoLiveStreamConnectedFragment(){
    }

    /**
     * Prefer this factory over the bare constructor, because only it attaches the listener that
     * onClick depends on.
     */
    public static TytoLiveStreamConnectedFragment getInstance(TytoLiveStreamSsidFragment.TytoSetupListener listener){
        TytoLiveStreamConnectedFragment tytoLiveStreamConnectedFragment = new TytoLiveStreamConnectedFragment();
        tytoLiveStreamConnectedFragment.setListener(listener);
        return tytoLiveStreamConnectedFragment;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.tyto_paired_button) {
            tytoSetupListener.onTytoDevicePaired("");
        } else if (viewId == R.id.pair_different_device_layout) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            TytoLiveStreamSsidFragment tytoLiveStreamSsidFragment = TytoLiveStreamSsidFragment.getInstance();
            tytoLiveStreamSsidFragment.setListener(tytoSetupListener);
            // The new fragment is added rather than used as a replacement, so this screen stays
            // underneath it and popping the back stack entry returns here.
            ft.add(android.R.id.content, tytoLiveStreamSsidFragment, TytoLiveStreamSsidFragment.LOG_TAG);
            ft.addToBackStack(TytoLiveStreamSsidFragment.LOG_TAG);
            ft.commit();
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tyto_completion_fragment, container, false);

        // The requested orientation is cleared here and then set to portrait once the views are
        // wired, so the screen always ends up locked to portrait.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        doneButton = view.findViewById(R.id.tyto_paired_button);
        changeWiFiLayout = view.findViewById(R.id.pair_different_device_layout);
        doneButton.setOnClickListener(this);
        changeWiFiLayout.setOnClickListener(this);

        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return view;
    }

    public void setListener(TytoLiveStreamSsidFragment.TytoSetupListener listener){
        this.tytoSetupListener = listener;
    }

}

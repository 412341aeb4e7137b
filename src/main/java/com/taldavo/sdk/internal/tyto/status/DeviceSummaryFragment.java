/*
 * Summary screen with a Pair-again button and a Close button, backed by the shared activity-scoped
 * VisitViewModel. On creation it asks the view model to load the provider name. Both buttons set
 * the invite-enabled flag, and Pair again also stacks WifiCredentialsFragment over the content.
 * Portrait orientation is held until onDestroy restores full-sensor rotation.
 */
package com.taldavo.sdk.internal.tyto.status;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.taldavo.sdk.R;
import com.taldavo.sdk.internal.visitconsole.viewmodel.VisitViewModel;

public class DeviceSummaryFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = DeviceSummaryFragment.class.getName();
    private VisitViewModel viewModel = null;

    Button pairAgainButton;


    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public DeviceSummaryFragment() {
    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tyto_paired_pairAgain_button) {
            // Invites are re-enabled before the credentials screen opens.
            viewModel.setInviteEnabledLiveData(true);
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            // Added without a tag, unlike in DeviceStatusFragment, so a lookup by
            // WifiCredentialsFragment.wifiCredentialsTag will not find this instance.
            transaction.add(android.R.id.content, WifiCredentialsFragment.newInstance());
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.awsdk_device_summary_layout, container, false);
        pairAgainButton = rootView.findViewById(R.id.tyto_paired_pairAgain_button);
        Toolbar toolbar = rootView.findViewById(R.id.tytoConnectedToolbar);
        pairAgainButton.setOnClickListener(this);
        viewModel = new ViewModelProvider(requireActivity()).get(VisitViewModel.class);
        toolbar.setTitle(R.string.awsdk_tyto_setup_title);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back pops the activity's support fragment manager, removing the most recent
                // back-stack transaction.
                getActivity().getSupportFragmentManager().popBackStack();

            }
        });
        // Starts loading the provider name in the view model; this fragment does not observe the
        // result.
        viewModel.loadProviderName();
        rootView.findViewById(R.id.connectedCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewModel.setInviteEnabledLiveData(true);
            }
        });
        // Portrait lock, reverted in onDestroy.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    public static DeviceSummaryFragment newInstance() {
        return new DeviceSummaryFragment();
    }

}

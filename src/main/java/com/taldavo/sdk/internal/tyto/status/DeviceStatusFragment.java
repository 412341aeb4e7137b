/*
 * Shows the device pairing state and leads into WifiCredentialsFragment. It shares an
 * activity-scoped VisitViewModel with other screens. onCreateView starts with the content hidden,
 * subscribes to two LiveData streams and only then requests the pairing status, so the reply
 * reaches a registered observer. Status strings map to one of four layouts in applyState. A true
 * callback notice opens NetworkErrorDialog, whose result either requests the status again or
 * re-enables invites. Portrait orientation is held from onCreateView until onDestroy.
 */
package com.taldavo.sdk.internal.tyto.status;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.taldavo.sdk.R;
import com.taldavo.sdk.internal.visitconsole.viewmodel.VisitViewModel;

public class DeviceStatusFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = DeviceStatusFragment.class.getName();

    /**
     * Comes from the activity's ViewModelProvider, so DeviceSummaryFragment in the same activity
     * gets this same instance.
     */
    private VisitViewModel viewModel = null;
    private ImageView logoImage;
    private TextView descriptionText;
    private TextView headlineText;
    private Button continueButton;
    private RelativeLayout pairDifferentDeviceLayout;
    private RelativeLayout connectedLayout;


    private void observeViewModel() {
        // Bound to the view lifecycle owner, so the observers are dropped with the view and
        // re-registered cleanly when the view is recreated.
        viewModel.getPairingStatusLiveData().observe(getViewLifecycleOwner(), command -> this.dispatchCommand(command));
        viewModel.getCallbackNoticeLiveData().observe(getViewLifecycleOwner(), show -> this.handleShowDialog(show));
    }

    /**
     * Initial state; continueButton and connectedLayout keep whatever visibility the layout gives
     * them.
     */
    private void hideContent() {
        pairDifferentDeviceLayout.setVisibility(View.GONE);
        descriptionText.setVisibility(View.GONE);
        logoImage.setVisibility(View.GONE);
        headlineText.setVisibility(View.GONE);
    }

    private void showReadyToConnect() {
        pairDifferentDeviceLayout.setVisibility(View.GONE);
        descriptionText.setVisibility(View.VISIBLE);
        logoImage.setVisibility(View.VISIBLE);
        headlineText.setVisibility(View.VISIBLE);

        headlineText.setText(R.string.awsdk_tyto_intake_headline_message);
        descriptionText.setText(R.string.awsdk_tyto_intake_body_message);
        logoImage.setImageDrawable(getResources().getDrawable(R.drawable.tyto_logo));

        // Only here does connectedLayout get this fragment as its click listener; onClick then
        // opens the credentials screen.
        connectedLayout.setOnClickListener(this);
    }

    private void showMainImage() {
        pairDifferentDeviceLayout.setVisibility(View.VISIBLE);
        descriptionText.setVisibility(View.VISIBLE);
        logoImage.setVisibility(View.VISIBLE);
        headlineText.setVisibility(View.VISIBLE);
        // Unlike showReadyToConnect, this state hides the continue button.
        continueButton.setVisibility(View.GONE);

        headlineText.setText(R.string.awsdk_tyto_live_stream_paired_headline);
        descriptionText.setText(R.string.awsdk_tyto_live_stream_paired_visit_description);
        logoImage.setImageDrawable(getResources().getDrawable(R.drawable.tyto_live_stream_complete_icon));
    }

    private void showAll() {
        pairDifferentDeviceLayout.setVisibility(View.VISIBLE);
        descriptionText.setVisibility(View.VISIBLE);
        logoImage.setVisibility(View.VISIBLE);
        headlineText.setVisibility(View.VISIBLE);
        continueButton.setVisibility(View.GONE);

        headlineText.setText(R.string.awsdk_tyto_live_stream_paired_headline);
        descriptionText.setText(R.string.awsdk_tyto_live_stream_paired_visit_description);
        logoImage.setImageDrawable(getResources().getDrawable(R.drawable.tyto_live_stream_complete_icon));

    }

    private void showNetworkErrorDialog() {
        NetworkErrorDialog alertDialog = NetworkErrorDialog.newInstance();
        // Request code 1 matches the check in onActivityResult below.
        alertDialog.setTargetFragment(this, 1);
        alertDialog.show(getParentFragmentManager().beginTransaction(), "dialog");
        // Handled: the next status screen must not show this failure again.
        viewModel.setCallbackNoticeLiveData(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // OK retries the status request, cancel re-enables invites, and any other result code is
        // ignored.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                viewModel.requestDevicePairingStatus();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                viewModel.setInviteEnabledLiveData(true);
            }
        }
    }


    @Override
    public void onClick(View v) {
        // All three views open the same credentials screen.
        if (v.getId() == R.id.pair_different_device_layout || v.getId() == R.id.tyto_connected_layout || v.getId() == R.id.tyto_init_continue_button) {
            FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
            Fragment pairingFragment = WifiCredentialsFragment.newInstance();
            Bundle args = new Bundle();
            pairingFragment.setArguments(args);
            // The screen is added over android.R.id.content instead of replacing this one, and the
            // back-stack entry lets Back remove it.
            transaction.add(android.R.id.content, pairingFragment, WifiCredentialsFragment.wifiCredentialsTag);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.awsdk_device_status_layout, container, false);
        pairDifferentDeviceLayout = v.findViewById(R.id.pair_different_device_layout);
        descriptionText = v.findViewById(R.id.tyto_paired_description);
        headlineText = v.findViewById(R.id.tyto_paired_headline);
        connectedLayout = v.findViewById(R.id.tyto_connected_layout);
        logoImage = v.findViewById(R.id.tyto_paired_logo);
        continueButton = v.findViewById(R.id.tyto_init_continue_button);
        Toolbar toolbar = v.findViewById(R.id.tytoInitToolbar);
        viewModel = new ViewModelProvider(requireActivity()).get(VisitViewModel.class);

        continueButton.setOnClickListener(this);
        toolbar.setTitle(R.string.awsdk_tyto_setup_title);
        // Close only sets the shared invite flag; this fragment does not remove itself here.
        v.findViewById(R.id.initCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewModel.setInviteEnabledLiveData(true);
            }
        });
        pairDifferentDeviceLayout.setOnClickListener(this); //Clicking on this calls onClick
        // Content stays hidden until the first status arrives.
        applyState("CLEAR_ALL");
        observeViewModel();
        // Requested after the observers are in place, so the response updates this view.
        viewModel.requestDevicePairingStatus();
        // Portrait lock, reverted to full-sensor rotation in onDestroy.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }


    public static DeviceStatusFragment newInstance() {
        return new DeviceStatusFragment();
    }

    private void dispatchCommand(String command) {
        applyState(command);

    }

    private void applyState(String command) {
        // Unrecognised commands leave the views as they are.
        switch (command) {
            case "CLEAR_ALL":
                hideContent();
                break;
            case "SHOW_MAIN_IMAGE":
                showMainImage();
                break;
            case "SHOW_READY_TO_CONNECT":
                showReadyToConnect();
                break;
            case "SHOW_ALL":
                showAll();
                break;
        }
    }

    private void handleShowDialog(Boolean show) {
        // A false notice does nothing; showNetworkErrorDialog resets the flag to false after it
        // shows the dialog.
        if (show)
            showNetworkErrorDialog();
    }
}

/*
 * Reads its VideoConfig from the intent and gets a VisitViewModel scoped to itself. It wires
 * buttons to view-model calls and observes the view model's LiveData to update views, open the
 * invite dialog, and open or close the pairing screens. Control flows out through the view model,
 * and the only way back is the end-visit destination, which sets the result and finishes the
 * activity. An audio receiver lives from onCreate to onDestroy, and camera and microphone
 * permissions are requested on creation.
 */
package com.taldavo.sdk.internal.visitconsole;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.taldavo.sdk.R;
import com.taldavo.sdk.internal.bluetooth.AudioRouter;
import com.taldavo.sdk.internal.bluetooth.BluetoothAudioReceiver;
import com.taldavo.sdk.internal.tyto.invite.InviteGuestDialogFragment;
import com.taldavo.sdk.internal.tyto.status.DeviceStatusFragment;
import com.taldavo.sdk.internal.visitconsole.config.VideoConfig;
import com.taldavo.sdk.internal.visitconsole.viewmodel.BaseVisitViewModel;
import com.taldavo.sdk.internal.visitconsole.viewmodel.VisitViewModel;

import java.util.ArrayList;

/**
 * The video visit console: started for a visit with its {@link VideoConfig}, it creates the
 * {@link VisitViewModel} that its fragments share, shows the visit's state, hosts the device
 * pairing screens and the invite-guests dialog, routes the visit's audio, and ends with the end
 * visit destination as its result.
 */
public class VisitConsoleActivity extends AppCompatActivity implements InviteGuestDialogFragment.InviteGuestDialogListener {

    /**
     * Key under which createIntent stores the Serializable VideoConfig that onCreate reads back.
     */
    public static final String EXTRA_VIDEO_CONFIG = "com.taldavo.sdk.videoConfig";
    /**
     * Key of the result extra, which holds the destination's enum name, such as "WRAP_UP", not the
     * enum itself.
     */
    public static final String EXTRA_DESTINATION = "com.taldavo.sdk.endVisitDestination";

    /**
     * Request code for the camera and microphone permission request.
     */
    private static final int PERMISSIONS_REQUEST = 1;
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    private VisitViewModel viewModel;
    private VideoConfig config;
    private BluetoothAudioReceiver audioReceiver;

    public static Intent createIntent(Context context, VideoConfig config) {
        return new Intent(context, VisitConsoleActivity.class).putExtra(EXTRA_VIDEO_CONFIG, config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.awsdk_visit_console);
        config = (VideoConfig) getIntent().getSerializableExtra(EXTRA_VIDEO_CONFIG);
        // The factory hands the application and config to the view model. Because the provider is
        // scoped to this activity, fragments that ask the activity's provider get the same
        // instance, and the view model outlives rotation.
        viewModel = new ViewModelProvider(this, new VisitViewModel.VisitViewModelFactory(getApplication(), config)).get(VisitViewModel.class);

        TextView speaker = findViewById(R.id.console_speaker);
        TextView participantState = findViewById(R.id.console_participant_state);
        TextView alert = findViewById(R.id.console_alert);
        TextView inviteCount = findViewById(R.id.console_invite_count);
        View cameraPaused = findViewById(R.id.console_camera_paused);
        View extensionOffer = findViewById(R.id.console_extension_offer);
        TextView extensionText = findViewById(R.id.console_extension_text);
        Button endButton = findViewById(R.id.console_end_button);
        View callbackButton = findViewById(R.id.console_callback_button);
        View inviteButton = findViewById(R.id.console_invite_button);

        // The confirmation dialog reuses this text for its positive button.
        endButton.setText(viewModel.getEndButtonText());
        endButton.setOnClickListener(v -> showCancelVisitDialog());
        callbackButton.setOnClickListener(viewModel::onCallMeBackClicked);
        inviteButton.setOnClickListener(viewModel::onInviteGuestClicked);
        inviteButton.setVisibility(viewModel.isGuestInvitesEnabled() ? View.VISIBLE : View.GONE);
        findViewById(R.id.console_video_button).setOnClickListener(viewModel::onVideoPaused);
        findViewById(R.id.console_device_button).setOnClickListener(v -> viewModel.showQrCode());
        findViewById(R.id.console_extension_accept).setOnClickListener(v -> viewModel.sendCommand(BaseVisitViewModel.CONFIRM_EXTENSION_COMMAND));
        findViewById(R.id.console_extension_decline).setOnClickListener(v -> viewModel.dismissPaidExtension(false));

        viewModel.getSpeakerLiveData().observe(this, speaker::setText);
        viewModel.getParticipantMessageLiveData().observe(this, participantState::setText);
        viewModel.getAlertLiveData().observe(this, text -> {
            alert.setText(text);
            // Only the minute-warning alert is reported back, so the view model knows that warning
            // has been shown.
            if (text == R.string.awsdk_alert_minute_warning) {
                viewModel.setMinuteWarningShown(true);
            }
        });
        viewModel.getCallbackRequestedLiveData().observe(this, requested -> callbackButton.setVisibility(requested ? View.VISIBLE : View.GONE));
        viewModel.getCameraPausedLiveData().observe(this, paused -> cameraPaused.setVisibility(paused ? View.VISIBLE : View.GONE));
        // A null status clears the count text instead of formatting it.
        viewModel.getInviteCountLiveData().observe(this, status -> inviteCount.setText(status == null ? "" : getString(R.string.awsdk_console_invite_count, status)));
        viewModel.getPaidExtensionLiveData().observe(this, offer -> {
            extensionOffer.setVisibility(offer != null ? View.VISIBLE : View.GONE);
            // A null offer hides the panel; a non-null offer shows its remaining minutes and is
            // marked as made.
            if (offer != null) {
                extensionText.setText(getString(R.string.awsdk_console_extension_offer, offer.getRemainingMinutes()));
                viewModel.setPaidExtensionOffered(true);
            }
        });
        // Each value opens a new dialog under one fixed tag, filled with the slot maximum and the
        // current invitees.
        viewModel.getGuestInvitesLiveData().observe(this, slots ->
                InviteGuestDialogFragment.newInstance(false, slots.getMaxInvites(), slots.getInvitees())
                        .show(getSupportFragmentManager(), InviteGuestDialogFragment.TAG));
        viewModel.getShowQrLiveData().observe(this, show -> {
            // Only true opens the pairing screens; false does nothing.
            if (show) {
                showPairingScreens();
            }
        });
        viewModel.getInviteEnabledLiveData().observe(this, enabled -> {
            if (enabled) {
                // Raising the invite flag is what closes the pairing screens.
                closePairingScreens();
            }
        });
        viewModel.getEndVisitDestination().observe(this, destination -> {
            // The destination travels as its name string, so the caller compares against
            // Destination names.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_DESTINATION, destination.name()));
            finish();
        });

        // Both run on every creation, including after rotation, so each new instance registers its
        // own receiver and unregisters it in onDestroy.
        registerAudioReceiver();
        requestPermissionsIfNeeded();
    }

    private void registerAudioReceiver() {
        // The receiver routes audio through an AudioRouter built on the system AudioManager.
        audioReceiver = new BluetoothAudioReceiver(new AudioRouter((AudioManager) getSystemService(AUDIO_SERVICE)));
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        // From API 33, registration takes an export flag; RECEIVER_EXPORTED lets the system's
        // headset and SCO broadcasts reach the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(audioReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(audioReceiver, filter);
        }
    }

    private void requestPermissionsIfNeeded() {
        // The first missing permission triggers one request for the whole set and stops the loop,
        // so at most one request is made.
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSIONS_REQUEST);
                return;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // One denied permission is enough to tell the view model, and it is told only once; an
        // empty result, as when the request is interrupted, tells it nothing.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                viewModel.onPermissionsDenied();
                return;
            }
        }
    }

    private void showCancelVisitDialog() {
        // The buttons only report the choice to the view model: true for end, false for cancel.
        new AlertDialog.Builder(this)
                .setTitle(R.string.awsdk_console_end_title)
                .setPositiveButton(viewModel.getEndButtonText(), (dialog, which) -> viewModel.onCancelVisitDialogResult(true))
                .setNegativeButton(R.string.awsdk_console_cancel, (dialog, which) -> viewModel.onCancelVisitDialogResult(false))
                .show();
    }

    private void showPairingScreens() {
        // The status screen is added over the content view with a back stack entry, so Back or
        // closePairingScreens removes it.
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, DeviceStatusFragment.newInstance(), DeviceStatusFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Pops every pairing screen. A screen that the pairing screens add right after raising the
     * invite flag (pair again, continue after an error) is added after this pop.
     */
    private void closePairingScreens() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Popping to the first entry inclusive clears the whole back stack, not just the top;
            // with an empty stack nothing happens.
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onInviteRequested(DialogFragment dialog, ArrayList<String> guestEmails) {
        // The typed emails go to the view model before the dialog is dismissed.
        viewModel.setInvitees(guestEmails);
        dialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(audioReceiver);
        super.onDestroy();
    }
}

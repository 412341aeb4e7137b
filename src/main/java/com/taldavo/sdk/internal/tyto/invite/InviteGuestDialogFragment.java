/*
 * Full-screen dialog where a user enters guest email addresses and passes them to the hosting
 * activity. newInstance stores a high-contrast flag, a guest limit and the already invited emails
 * as arguments, and onCreateView reads them back. It then builds one list of entry rows for the
 * remaining slots and a second list of guests already invited. When Send is tapped,
 * collectGuestEmails reads the adapter's entries and validateGuests checks each row; only a valid,
 * non-empty list reaches the listener, which onAttach requires the host to implement.
 */
package com.taldavo.sdk.internal.tyto.invite;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldavo.sdk.R;
import com.taldavo.sdk.internal.visitconsole.adapter.InviteGuestAdapter;
import com.taldavo.sdk.internal.visitconsole.adapter.InvitedGuestsAdapter;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

public class InviteGuestDialogFragment extends DialogFragment {

    public static final String TAG = InviteGuestDialogFragment.class.getName();

    private InviteGuestDialogListener listener;

    private boolean highContrastMode;
    /**
     * Default that onCreateView replaces with the value from the arguments whenever arguments are
     * present.
     */
    private int maxGuests = 4;
    /**
     * Free slots, computed as maxGuests minus the number already invited; for example a limit of 4
     * with 1 invited gives 3, which is passed to the add-guest adapter.
     */
    private int remainingGuests;

    /**
     * Already invited emails from the arguments; onCreateView calls size() on this list, so it
     * must be set by then.
     */
    private ArrayList<String> guestEmails;

    /**
     * Kept as a field because sending later reads both this list's adapter and its layout manager.
     */
    private RecyclerView addGuestsRecyclerView;

    /**
     * The host receives this dialog together with the validated, non-empty email list; the dialog
     * does not dismiss itself after sending.
     */
    public interface InviteGuestDialogListener {
        void onInviteRequested(DialogFragment dialog, ArrayList<String> guestEmails);
    }

    /**
     * Values go into the argument bundle so they survive the framework recreating the fragment;
     * onCreateView reads them back under the same three keys.
     */
    public static InviteGuestDialogFragment newInstance(
            boolean highContrastMode, int maxGuests, ArrayList<String> guestEmails) {
        InviteGuestDialogFragment fragment = new InviteGuestDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("highContrastModeKey", highContrastMode);
        args.putInt("maxGuestsDataKey", maxGuests);
        args.putStringArrayList("inviteGuestsEmailListKey", guestEmails);
        fragment.setArguments(args);

        return fragment;

    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    private void onSendClicked(View view) {
        sendInvites();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // check if hosting activity implements the interface
        try {
            // The cast succeeds only if the hosting Context implements the listener; otherwise the
            // rethrown exception names the activity.
            listener = (InviteGuestDialogListener) context;
        } catch (ClassCastException e) {
            // The hosting activity does not implement the interface.
            throw new ClassCastException(getActivity().toString() + " must implement InviteGuestDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the full-screen dialog style before the dialog is created; onStart also stretches
        // the window.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AwsdkFullScreenDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.awsdk_dialog_invite_guest_list, container, false);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.awsdk_ic_close_black_24dp);
        toolbar.setNavigationContentDescription(R.string.awsdk_visit_invite_guest_navigation_close_wcag);
        toolbar.setNavigationOnClickListener(this::onCloseClicked);
        toolbar.setTitle(R.string.awsdk_invite_guest_dialog_header);

        Bundle args = getArguments();
        // Reads back the three values stored by newInstance.
        if (args != null) {
            highContrastMode = args.getBoolean("highContrastModeKey");
            maxGuests = args.getInt("maxGuestsDataKey");
            guestEmails = args.getStringArrayList("inviteGuestsEmailListKey");
        }

        TextView footer = rootView.findViewById(R.id.awsdk_invite_guest_footer);
        // The plural form is chosen by maxGuests, and the same number is inserted into the text.
        footer.setText(getResources().getQuantityString(R.plurals.awsdk_invite_guest_footer, maxGuests, maxGuests));

        addGuestsRecyclerView = rootView.findViewById(R.id.recyclerView_add_guests);
        // Example: limit 4 and 1 guest already invited gives 3 remaining.
        remainingGuests = maxGuests - guestEmails.size();
        setupRecycler(addGuestsRecyclerView, new InviteGuestAdapter(guestEmails, remainingGuests));

        Button sendInvites = rootView.findViewById(R.id.btn_send_invite);
        sendInvites.setOnClickListener(this::onSendClicked);
        if (highContrastMode) {
            // High-contrast mode changes only the Send button's background tint.
            sendInvites.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), R.color.awsdk_video_visit_high_contrast_dialog_button)));
        }

        // Runs last because it may hide the entry list and Send button that were just set up.
        showInvitedGuests(rootView, guestEmails);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Fills the whole screen in both directions; done in onStart, when the dialog's window
            // exists.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Invalid rows make collectGuestEmails return null, and an all-blank form yields an empty
     * list; neither case calls the listener.
     */
    private void sendInvites() {
        ArrayList<String> list = collectGuestEmails();
        // only notify the listener when there are valid guests to invite
        if (list != null && !list.isEmpty()) {
            listener.onInviteRequested(this, list);
        }
    }

    private ArrayList<String> collectGuestEmails() {
        SparseArray<String> invitees = new SparseArray<>();
        // With no adapter set, an empty SparseArray is validated and nothing is sent.
        InviteGuestAdapter adapter = (InviteGuestAdapter) addGuestsRecyclerView.getAdapter();
        if (adapter != null) {
            invitees = adapter.getInvitees();
        }
        // Validation runs before the list is built, so error marks and focus are applied even when
        // nothing is sent.
        return validateGuests(invitees) ? toEmailList(invitees) : null;
    }

    private static ArrayList<String> toEmailList(SparseArray<String> invitees) {
        if (invitees == null) {
            return null;
        }
        ArrayList<String> guestEmailList = new ArrayList<>();
        for (int i = 0; i < invitees.size(); i++) {
            String value = invitees.valueAt(i);
            // Blank entries are dropped; for example the entries "a", "" and "b" become a two-item
            // list.
            if (!value.isEmpty()) {
                guestEmailList.add(value);
            }
        }
        return guestEmailList;
    }

    /**
     * Visits positions 0 through size-1. For each, it takes the entry by key and the row view at
     * that position, asks the adapter to validate it, and then reads that row's error text.
     * Returns true when no row shows an error, and also when no layout manager is set.
     */
    private boolean validateGuests(SparseArray<String> invitees) {
        ArrayList<String> allGuestEmails = new ArrayList<>();
        RecyclerView.LayoutManager layoutManager = addGuestsRecyclerView.getLayoutManager();
        boolean isValid = true;
        InviteGuestAdapter adapter = (InviteGuestAdapter) addGuestsRecyclerView.getAdapter();
        if (layoutManager != null) {
            for (int i = 0; i < invitees.size(); i++) {
                String value = invitees.get(i);
                TextInputLayout item = (TextInputLayout) layoutManager.findViewByPosition(i);
                adapter.validateGuestEmail(value, i, item);

                // focus the first field that has an error
                if (!TextUtils.isEmpty(item.getError())) {
                    // isValid is still true only at the first row with an error, so focus goes to
                    // the topmost invalid field while later errors just clear the result.
                    if (isValid) {
                        item.requestFocus();
                    }
                    isValid = false;
                }
            }
        }
        return isValid;
    }

    private void showInvitedGuests(View rootView, ArrayList<String> guestEmails) {
        // Nothing extra is shown when no guests have been invited yet.
        if (guestEmails != null && !guestEmails.isEmpty()) {
            // At or over the limit, no one else can be added: the entry header, the entry list and
            // the Send button are hidden, and the footer text is replaced with the max-reached
            // message.
            if (guestEmails.size() >= maxGuests) {
                Button btnSendInvites = rootView.findViewById(R.id.btn_send_invite);
                RecyclerView rvAddGuests = rootView.findViewById(R.id.recyclerView_add_guests);
                TextView inviteHeader = rootView.findViewById(R.id.awsdk_invite_guest_header);
                inviteHeader.setVisibility(View.GONE);
                rvAddGuests.setVisibility(View.GONE);
                btnSendInvites.setVisibility(View.GONE);
                TextView textMaxGuests = rootView.findViewById(R.id.awsdk_invite_guest_footer);
                textMaxGuests.setText(getString(R.string.awsdk_invite_guest_list_max_number_of_guests_invited));
                textMaxGuests.setVisibility(View.VISIBLE);
            }
            // The invited-guests list appears whenever at least one guest exists, whether or not
            // the limit is reached.
            TextView textInvitedGuestsTitle = rootView.findViewById(R.id.tv_invited_guests_hint);
            textInvitedGuestsTitle.setVisibility(View.VISIBLE);
            RecyclerView rvInvitedGuests = rootView.findViewById(R.id.recyclerView_invited_guests);
            rvInvitedGuests.setVisibility(View.VISIBLE);
            setupRecycler(rvInvitedGuests, new InvitedGuestsAdapter(guestEmails));
        }
    }

    /**
     * Used by both lists: vertical LinearLayoutManager, and a fixed size so item changes do not
     * trigger a re-measure of the RecyclerView.
     */
    private void setupRecycler(RecyclerView recycler, RecyclerView.Adapter mAdapter) {
        recycler.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(mAdapter);
    }
}

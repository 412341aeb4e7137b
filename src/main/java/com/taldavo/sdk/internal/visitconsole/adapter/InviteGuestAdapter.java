/*
 * The number of rows is fixed at the number of free slots. Each row's watcher copies its text into
 * a position-keyed map, and validateGuestEmail checks a row's value against the already invited
 * emails and the other rows' texts in that map. The map is the adapter's only state and is also
 * what getInvitees hands out, so callers see the rows' latest text, and any change they make to it
 * reaches the adapter.
 */
package com.taldavo.sdk.internal.visitconsole.adapter;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldavo.sdk.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

/**
 * One email row per free guest slot. Each row's item view is a TextInputLayout, which
 * InviteGuestDialogFragment looks up by position to show that row's error.
 */
public class InviteGuestAdapter extends RecyclerView.Adapter<InviteGuestAdapter.ViewHolder> {

    /**
     * Emails already invited; a match here counts as a duplicate.
     */
    private final ArrayList<String> guestEmails;
    private final int remainingGuests;
    /**
     * The typed text of every row by position; a blank row holds "".
     */
    private final SparseArray<String> invitees = new SparseArray<>();

    public InviteGuestAdapter(ArrayList<String> guestEmails, int remainingGuests) {
        this.guestEmails = guestEmails;
        this.remainingGuests = remainingGuests;
        // Every position starts as "", so valueAt never returns null in isListed and a fresh row
        // binds to empty text.
        for (int i = 0; i < remainingGuests; i++) {
            invitees.put(i, "");
        }
    }

    public SparseArray<String> getInvitees() {
        return invitees;
    }

    /**
     * Sets the row's error for a value that is not an email or is already invited or entered in
     * another row; clears it for a valid or empty value.
     */
    public void validateGuestEmail(String value, int position, TextInputLayout item) {
        int error = 0;
        if (!value.isEmpty()) {
            if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                error = R.string.awsdk_invite_guest_invalid_email;
            } else if (isListed(value, position)) {
                error = R.string.awsdk_invite_guest_duplicate_email;
            }
        }
        item.setError(error == 0 ? null : item.getContext().getString(error));
    }

    private boolean isListed(String value, int position) {
        for (String email : guestEmails) {
            if (email.equalsIgnoreCase(value)) {
                return true;
            }
        }
        for (int i = 0; i < invitees.size(); i++) {
            // The row's own position is skipped, because its current text is already stored in the
            // map and would match itself.
            if (invitees.keyAt(i) != position && invitees.valueAt(i).equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.awsdk_invite_guest_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Rebinding restores the stored text, so a recycled view shows its own row's value rather
        // than the previous row's.
        holder.email.setText(invitees.get(position));
    }

    @Override
    public int getItemCount() {
        return remainingGuests;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements TextWatcher {
        final TextInputEditText email;

        ViewHolder(View itemView) {
            super(itemView);
            email = itemView.findViewById(R.id.awsdk_invite_guest_email);
            // The watcher is attached once per holder rather than on every bind, so a recycled
            // holder never gathers extra watchers.
            email.addTextChangedListener(this);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            int position = getBindingAdapterPosition();
            // Edits made while the holder has no adapter position are not stored.
            if (position != RecyclerView.NO_POSITION) {
                invitees.put(position, s.toString());
            }
        }
    }
}

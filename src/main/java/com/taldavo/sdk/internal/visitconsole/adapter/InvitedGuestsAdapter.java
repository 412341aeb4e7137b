/*
 * Binds each email of the given list to a row whose whole layout is one TextView. The list is kept
 * by reference and read at every count and bind, so changes to it show only after the adapter is
 * notified.
 */
package com.taldavo.sdk.internal.visitconsole.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldavo.sdk.R;

import java.util.ArrayList;

/**
 * Lists the guests already invited to the visit, one email per row.
 */
public class InvitedGuestsAdapter extends RecyclerView.Adapter<InvitedGuestsAdapter.ViewHolder> {

    private final ArrayList<String> guestEmails;

    public InvitedGuestsAdapter(ArrayList<String> guestEmails) {
        this.guestEmails = guestEmails;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row layout's root must be a TextView, or this cast throws.
        return new ViewHolder((TextView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.awsdk_invited_guest_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.email.setText(guestEmails.get(position));
    }

    @Override
    public int getItemCount() {
        return guestEmails.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView email;

        ViewHolder(TextView itemView) {
            super(itemView);
            // The item view itself is the text view, so no lookup is needed.
            email = itemView;
        }
    }
}

/*
 * Binds one row of a phone contact list and offers an SMS invite. Each bind stores the contact in
 * currentContact, which the click listener set once in the constructor reads, so a click always
 * acts on the contact last bound to this recycled holder. The contact's path field is shown as the
 * phone number and is also the SMS recipient. Without a photo URI the row shows a colored circle
 * with the name's first letter, the color picked from the name's hash, so the same name always
 * gets the same color.
 */
package com.selsatec.chat.logic.contact.viewholder;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selsatec.chat.R;

import app.contact.model.MediaItem;

public class PhoneContactItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Palette for initial avatars as ARGB ints with full alpha; onBind indexes it with the
     * absolute name hash modulo its length of 8.
     */
    private static final int[] AVATAR_COLORS = {
            0xFF007AFF, 0xFF34C759, 0xFFFF9500, 0xFFFF2D55,
            0xFF5856D6, 0xFF00C7BE, 0xFFFF6B35, 0xFF30B0C7,
    };

    private final ImageView ivPhoto;
    private final TextView tvInitial;
    private final TextView tvName;
    private final TextView tvPhone;
    private final TextView tvInviteBtn;
    /**
     * Set by onBind; while it is still null, before the first bind, the invite click does nothing.
     */
    private MediaItem currentContact;

    public PhoneContactItemViewHolder(View itemView) {
        super(itemView);
        ivPhoto = itemView.findViewById(R.id.ivPhoneContactPhoto);
        tvInitial = itemView.findViewById(R.id.tvPhoneContactInitial);
        tvName = itemView.findViewById(R.id.tvPhoneContactName);
        tvPhone = itemView.findViewById(R.id.tvPhoneContactPhone);
        tvInviteBtn = itemView.findViewById(R.id.tvInviteBtn);

        tvInviteBtn.setOnClickListener(v -> {
            if (currentContact != null) {
                Context ctx = itemView.getContext();
                if (ctx != null) {
                    sendSmsInvite(currentContact.path);
                }
            }
        });
    }

    /**
     * Strips every character except digits and '+', then opens an SMS composer through
     * ACTION_SENDTO with an smsto: URI and the invite text in the sms_body extra. Example: "(555)
     * 123-4567" becomes "5551234567". If no activity resolves that intent, ACTION_VIEW with an
     * sms: URI carrying the body as a query parameter is tried, and if that also has no handler
     * the invite is dropped.
     */
    private void sendSmsInvite(String phoneNumber) {
        // 清理号码格式
        String cleanNumber = phoneNumber.replaceAll("[^+\\d]", "");
        String body = itemView.getContext().getString(R.string.contact_invite_sms_body);
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("smsto:" + cleanNumber));
        intent.putExtra("sms_body", body);
        // Checking resolveActivity first keeps the primary startActivity from throwing
        // ActivityNotFoundException; the fallback relies on the try block instead.
        if (intent.resolveActivity(itemView.getContext().getPackageManager()) != null) {
            itemView.getContext().startActivity(intent);
        } else {
            Intent fallback = new Intent(Intent.ACTION_VIEW);
            // Uri.encode keeps spaces and symbols in the invite text from breaking the URI's query
            // part.
            fallback.setData(Uri.parse("sms:" + cleanNumber + "?body=" + Uri.encode(body)));
            try {
                itemView.getContext().startActivity(fallback);
            } catch (ActivityNotFoundException ignored) {
                // No installed app handles SMS on this device.
            }
        }
    }

    public void onBind(MediaItem contact) {
        currentContact = contact;
        tvName.setText(contact.name);
        tvPhone.setText(contact.path);

        if (contact.uri != null) {
            // Set avatar via URI
            ivPhoto.setImageURI(contact.uri);
            ivPhoto.setVisibility(View.VISIBLE);
            tvInitial.setVisibility(View.GONE);
        } else {
            // No photo — deterministic colored circle with initial
            ivPhoto.setVisibility(View.GONE);
            tvInitial.setVisibility(View.VISIBLE);
            String name = contact.name;
            // Only the first character is upper-cased; a null or empty name shows "?".
            String initial = (name != null && !name.isEmpty())
                    ? String.valueOf(name.charAt(0)).toUpperCase()
                    : "?";
            tvInitial.setText(initial);

            // A null name uses hash 0 and so color index 0. Example: a hash of -13 gives abs 13,
            // and 13 % 8 = 5, the sixth color.
            int colorIndex = Math.abs(name != null ? name.hashCode() : 0) % AVATAR_COLORS.length;
            // A new oval is built on every bind because each row may need a different color.
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.OVAL);
            bg.setColor(AVATAR_COLORS[colorIndex]);
            tvInitial.setBackground(bg);
        }
    }
}

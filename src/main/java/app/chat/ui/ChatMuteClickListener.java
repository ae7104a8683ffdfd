/*
 * Sets chat muting to the opposite of the state captured at construction. Because muted is final,
 * each click sends the same value until a listener built with the new state is attached.
 */
package app.chat.ui;

import android.view.View;

import com.cysara.changliao.ChatActivity;

public final class ChatMuteClickListener implements View.OnClickListener {
    public final ChatActivity chatActivity;
    public final boolean muted;

    public ChatMuteClickListener(ChatActivity chatActivity, boolean muted) {
        this.chatActivity = chatActivity;
        this.muted = muted;
    }

    @Override
    public final void onClick(View view) {
        int flags = ChatActivity.INIT_FLAG;
        boolean mute = !muted;
        chatActivity.setMuted(mute);
    }
}

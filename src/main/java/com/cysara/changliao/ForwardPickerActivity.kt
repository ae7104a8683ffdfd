/*
 * Lets the user forward one chat message, received as JSON in the "message_json" extra, to one or
 * more rooms. onCreate decodes the message and, if that fails, shows a toast and ends the screen.
 * An album with two or more items first opens a multi-choice dialog, and that dialog's show
 * handling is given to DialogShowListener. Any other message becomes the only entry of messages,
 * and the room list loads at once through loadCurrentRoom. The confirm button sends every entry of
 * messages to every room id in selectedItems, then returns RESULT_OK, and updateConfirmButton
 * keeps the button's state and label in step with selectedItems.
 */
package com.cysara.changliao

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.appcompat.app.AlertDialog
import base.BaseActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import app.data.ChatService
import app.api.JsonCodec
import kotlinx.coroutines.launch
import app.model.ChatMessage
import app.chat.ui.ChatEventDispatcher
import app.chat.ui.ConversationAdapter
import app.chat.ui.DialogShowListener
import app.chat.ui.ForwardPickerLoader
import app.chat.ui.RowCallback
import app.ui.ActionCallback
import app.core.LayoutHelper

class ForwardPickerActivity : BaseActivity() {

    lateinit var repository: ChatService
    lateinit var message: ChatMessage
    /**
     * The messages the confirm button sends; onCreate fills it with the single message on the
     * non-album path and leaves it empty on the album path.
     */
    var messages: List<ChatMessage> = emptyList()
    /**
     * The chosen room ids; a LinkedHashSet holds each id once, in the order it was added, and that
     * is the order in which rooms receive each message.
     */
    val selectedItems = LinkedHashSet<String>()
    val adapter = ConversationAdapter(ActionCallback(6, this), RowCallback(ChatEventDispatcher(1, this)))
    lateinit var emptyText: TextView
    lateinit var progressBar: ProgressBar
    lateinit var confirmButton: MaterialButton

    companion object {
        @JvmField
        val DEFAULT_FLAG = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repository = ChatService(this)
        val messageJson = intent.getStringExtra("message_json") ?: ""
        // runCatching turns a parse exception into null, so a bad payload and a null result both
        // take the toast-and-finish branch.
        message = runCatching { JsonCodec.gson.fromJson(messageJson, ChatMessage::class.java) }.getOrNull() ?: run {
            Toast.makeText(this, "消息无效", Toast.LENGTH_SHORT).show()
            finish()
            // Returning here stops onCreate before the layout is set, so nothing below runs.
            return
        }
        setContentView(R.layout.activity_forward_picker)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        LayoutHelper.applyInsets(this, toolbar, findViewById(android.R.id.content))
        toolbar.setNavigationOnClickListener { finish() }
        confirmButton = findViewById(R.id.confirmBtn)
        progressBar = findViewById(R.id.loadingBar)
        emptyText = findViewById(R.id.statusView)
        val recyclerView = findViewById<RecyclerView>(R.id.roomRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        confirmButton.setOnClickListener {
            if (selectedItems.isEmpty()) {
                Toast.makeText(this, "请选择群组", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            lifecycleScope.launch {
                progressBar.visibility = View.VISIBLE
                try {
                    // Messages form the outer loop and rooms the inner one: two messages and three
                    // rooms give six calls, and message one reaches all three rooms first. The
                    // first failure skips the remaining calls, keeps the forwards already sent and
                    // leaves the screen open.
                    messages.forEach { msg ->
                        selectedItems.forEach { roomId ->
                            repository.forwardMessage(roomId, msg)
                        }
                    }
                    setResult(RESULT_OK)
                    finish()
                } catch (e: Exception) {
                    Toast.makeText(this@ForwardPickerActivity, e.message ?: "转发失败", Toast.LENGTH_SHORT).show()
                } finally {
                    progressBar.visibility = View.GONE
                }
            }
        }
        // A null image list counts as empty, so such a message takes the single-message path.
        val images = message.images ?: emptyList()
        // Albums with two or more items first ask which items to send, then whether to send them
        // as one album or one message per item (ClickDispatcher kind 1, ActionClickListener kind 2).
        if (message.msgtype == "m.album" && images.size >= 2) {
            // 多图/视频消息：先选要转发的项，下一步再选群。
            val checked = BooleanArray(images.size) { true }
            // Items without a file name get a label numbered from 1, so index 2 shows as "媒体 3".
            val labels = images.mapIndexed { i, item -> item.fileName ?: "媒体 ${i + 1}" }
            val dialog = AlertDialog.Builder(this)
                .setTitle("选择要转发的图片或视频")
                .setMultiChoiceItems(labels.toTypedArray(), checked) { _, which, on -> checked[which] = on }
                .setNegativeButton("取消") { _, _ -> finish() }
                .setPositiveButton("下一步", null)
                .create()
            dialog.setOnShowListener(DialogShowListener(dialog, images, this, checked, 0))
            // Back or a tap outside the dialog ends the screen, the same as the cancel button.
            dialog.setOnCancelListener { finish() }
            dialog.show()
        } else {
            messages = listOf(message)
            loadCurrentRoom()
        }
    }

    fun loadCurrentRoom() {
        // The room the message came from is read here and handed to the loader as excludeRoomId.
        val excludeRoomId = intent.getStringExtra("current_room_id") ?: ""
        lifecycleScope.launch {
            progressBar.visibility = View.VISIBLE
            try {
                ForwardPickerLoader(this@ForwardPickerActivity, excludeRoomId)()
            } finally {
                progressBar.visibility = View.GONE
            }
        }
    }

    fun updateConfirmButton() {
        // The button is disabled while nothing is selected; otherwise the label shows the count,
        // so three rooms give "完成（3）". The click handler's empty check still guards the send.
        confirmButton.isEnabled = selectedItems.isNotEmpty()
        confirmButton.text = if (selectedItems.isEmpty()) "完成" else "完成（${selectedItems.size}）"
    }
}

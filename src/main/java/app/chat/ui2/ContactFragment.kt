/*
 * Loads the friend list into ContactsAdapter and opens direct rooms from it. onViewCreated creates
 * the repository, wires the retry line and list, and runs the first refresh; later refreshes come
 * from a retry tap or from EventBus events passed to eventDispatcher. The EventBus listener is
 * registered only between onStart and onStop, so events that arrive while the fragment is stopped
 * do not reload the list. Each load runs in the view's lifecycle scope and writes to the progress
 * bar, empty line and adapter only on that view.
 */
package app.chat.ui2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.ChatEventDispatcher
import app.data.ChatService
import app.model.ContactList
import app.model.CreateDmRequest
import app.notify.EventBus
import app.ui.ActionCallback
import com.cysara.changliao.ChatActivity
import com.cysara.changliao.R
import kotlinx.coroutines.launch

/**
 * The contacts tab: the friend list (GET api/friends). A tap opens the direct chat with the friend
 * (ActionCallback kind 15); friend events reload the list (ChatEventDispatcher kind 7).
 */
class ContactFragment : Fragment() {
    /**
     * Set in onViewCreated, so refresh and openDirectChat need the view to have been created
     * first.
     */
    lateinit var repository: ChatService
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyView: TextView
    private val adapter = ContactsAdapter(ActionCallback(15, this))
    private val eventDispatcher = ChatEventDispatcher(7, this)
    /**
     * Held in a field so that removeListener receives the same function object that addListener
     * got.
     */
    private val eventListener: (String, String) -> Unit = { type, data -> eventDispatcher.invoke(type, data) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_contacts, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        repository = ChatService(requireContext())
        progressBar = view.findViewById(R.id.progressBar)
        emptyView = view.findViewById(R.id.emptyView)
        // The empty line doubles as the retry button after a failed load.
        emptyView.setOnClickListener { refresh() }
        val list = view.findViewById<RecyclerView>(R.id.contactList)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        refresh()
    }

    override fun onStart() {
        super.onStart()
        EventBus.addListener(eventListener)
    }

    override fun onStop() {
        EventBus.removeListener(eventListener)
        super.onStop()
    }

    /** Reloads the friend list; a failure leaves a "tap to retry" line. */
    fun refresh() {
        // Calls from events or taps can arrive after the view is destroyed; viewLifecycleOwner
        // would throw without a view.
        if (view == null) return
        progressBar.visibility = View.VISIBLE
        // Launched in the view's scope, so the request is cancelled when the view is destroyed and
        // never writes to a stale view.
        viewLifecycleOwner.lifecycleScope.launch {
            val result = repository.request { getFriends() }
            progressBar.visibility = View.GONE
            // Display name falls back in order: a remark of "  " and a displayName of "Li" give
            // "Li"; if both are null or blank, the username is used.
            result.onSuccess { friends ->
                adapter.setItems(friends.map { friend ->
                    ContactList.ContactItem(
                        id = friend.username,
                        name = friend.remark?.takeIf { it.isNotBlank() } ?: friend.displayName?.takeIf { it.isNotBlank() } ?: friend.username,
                        subtitle = friend.publicUserId ?: friend.username,
                        avatarColor = R.color.app_primary,
                        accountCancelled = friend.accountCancelled,
                    )
                })
                // Reset on every success because a failed load replaced this text with an error
                // and retry hint.
                emptyView.text = "暂无联系人"
                emptyView.visibility = if (friends.isEmpty()) View.VISIBLE else View.GONE
            }.onFailure { error ->
                emptyView.text = (error.message ?: "加载失败") + "，点击重试"
                emptyView.visibility = View.VISIBLE
            }
        }
    }

    /** Opens (creating on first use) the direct room with the contact. */
    suspend fun openDirectChat(id: String, name: String) {
        // Runs in the caller's coroutine; the result is handled as a success or failure value
        // instead of being thrown.
        repository.request { createDirectRoom(CreateDmRequest(id)) }
            .onSuccess { room ->
                val context = context ?: return@onSuccess
                startActivity(ChatActivity.createIntent(context, room.roomId, name, 0, null))
            }.onFailure { error ->
                context?.let { Toast.makeText(it, error.message ?: "无法发起会话", Toast.LENGTH_SHORT).show() }
            }
    }

    /** The friend rows. */
    class ContactsAdapter(val onItemClick: ActionCallback) : RecyclerView.Adapter<ContactViewHolder>() {
        val items = ArrayList<ContactList.ContactItem>()

        /**
         * Replaces all rows and rebinds the whole list; nothing is diffed.
         */
        fun setItems(newItems: List<ContactList.ContactItem>) {
            items.clear()
            items.addAll(newItems)
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder =
            ContactViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_contact, parent, false), onItemClick)

        override fun onBindViewHolder(holder: ContactViewHolder, position: Int) = holder.bind(items[position])
    }
}

/*
 * Shows the server's discovery links. onViewCreated wires the list and the retry line, then calls
 * loadLinks, which fetches in the view's lifecycle scope. On success it rewrites the adapter's
 * primary list in place and rebinds everything; on failure it shows the error with a retry hint.
 */
package app.chat.ui2

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.MultiTypeAdapter
import app.data.ChatService
import app.model.LinkItem
import app.ui.ActionCallback
import com.cysara.changliao.R
import kotlinx.coroutines.launch

/**
 * The discovery tab: the server's links (GET api/discovery) as MultiTypeAdapter link rows; a tap
 * opens the link in the in-app browser (ActionCallback kind 16).
 */
class LinkFragment : Fragment() {
    /**
     * Held by the fragment rather than the view, so its rows survive until the next successful
     * load.
     */
    private val adapter = MultiTypeAdapter(ActionCallback(16, this))
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_links, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        progressBar = view.findViewById(R.id.progressBar)
        emptyView = view.findViewById(R.id.emptyView)
        // A tap on the empty line retries after a failed load.
        emptyView.setOnClickListener { loadLinks() }
        val list = view.findViewById<RecyclerView>(R.id.linkList)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        loadLinks()
    }

    fun loadLinks() {
        // A fresh ChatService on each load; requireContext throws if the fragment is detached.
        val repository = ChatService(requireContext())
        progressBar.visibility = View.VISIBLE
        viewLifecycleOwner.lifecycleScope.launch {
            val result = repository.request { getDiscovery() }
            progressBar.visibility = View.GONE
            result.onSuccess { links ->
                @Suppress("UNCHECKED_CAST")
                val rows = adapter.primary as ArrayList<LinkItem>
                rows.clear()
                rows.addAll(links)
                adapter.notifyDataSetChanged()
                // Reset here because a failure left an error text in this line.
                emptyView.text = "暂无内容"
                emptyView.visibility = if (links.isEmpty()) View.VISIBLE else View.GONE
            }.onFailure { error ->
                emptyView.text = (error.message ?: "加载失败") + "，点击重试"
                emptyView.visibility = View.VISIBLE
            }
        }
    }
}

package ui

import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.chat.ui.FriendRequestHandler
import app.chat.ui.MultiTypeAdapter
import app.model.FriendSummary
import app.model.GroupJoinRequest
import app.ui.ActionCallback

/**
 * The list of the requests screen. With an ActionCallback (kind 7) it shows friend requests, each
 * with an accept button; with a FriendRequestHandler (kind 0) it shows group join requests with
 * reject / accept buttons. The rows are drawn by MultiTypeAdapter (view types 5 and 6).
 */
class RequestAdapter(callback: Any) : ListAdapter<Any, RecyclerView.ViewHolder>(DIFF) {
    private val friendMode = callback is ActionCallback
    private val rows: MultiTypeAdapter =
        if (callback is ActionCallback) MultiTypeAdapter(callback, 0.toByte())
        else MultiTypeAdapter(callback as FriendRequestHandler)

    override fun onCurrentListChanged(previousList: MutableList<Any>, currentList: MutableList<Any>) {
        if (friendMode) rows.primary = ArrayList(currentList) else rows.secondary = ArrayList(currentList)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        rows.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        rows.onBindViewHolder(holder, position)
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<Any>() {
            override fun areItemsTheSame(oldItem: Any, newItem: Any): Boolean = when {
                oldItem is FriendSummary && newItem is FriendSummary -> oldItem.id == newItem.id
                oldItem is GroupJoinRequest && newItem is GroupJoinRequest -> oldItem.id == newItem.id
                else -> false
            }

            @Suppress("DiffUtilEquals")
            override fun areContentsTheSame(oldItem: Any, newItem: Any): Boolean = oldItem == newItem
        }
    }
}

package app.chat.ui2

import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

/** A group invitation / join request card; the adapter fills [container] with its views. */
class GroupViewHolder(val container: LinearLayout) : RecyclerView.ViewHolder(container)

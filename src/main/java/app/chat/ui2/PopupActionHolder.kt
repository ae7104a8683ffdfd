package app.chat.ui2

/**
 * One entry of a message popup: ClickDispatcher dismisses the popup, then invokes the entry's
 * action.
 */
class PopupActionHolder(private val action: () -> Unit) : () -> Unit {
    override fun invoke() = action()
}

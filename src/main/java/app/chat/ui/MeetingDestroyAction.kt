/*
 * Wraps a meeting window's destroy call as an invocable action object.
 */
package app.chat.ui

class MeetingDestroyAction(
    private val meeting: MeetingWindow
) {

    operator fun invoke() {
        meeting.destroy()
    }
}

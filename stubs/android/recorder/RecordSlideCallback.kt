// Stand-in for the slide-panel callback of com.tougee.recorderview.AudioRecordView
// (com.tougee:recorderview is not served here), under the name the app's code casts to:
// cancelling on the panel stops the recording without sending it.
package recorder

import com.tougee.recorderview.AudioRecordView
import com.tougee.recorderview.SlidePanelView

class RecordSlideCallback(val recordView: AudioRecordView) : SlidePanelView.Callback {
    override fun onCancel() {
        recordView.stopRecording(true)
    }
}

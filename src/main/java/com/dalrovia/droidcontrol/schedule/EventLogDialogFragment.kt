package com.dalrovia.droidcontrol.schedule

import android.app.Dialog
import android.os.Bundle
import android.text.format.DateUtils
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.dalrovia.aycontrol.scheduler.R
import com.dalrovia.droidcontrol.schedule.events.EventListener
import com.dalrovia.droidcontrol.schedule.events.ProfileFilePrefs

/**
 * The event log: the entries ProfileFilePrefs keeps, oldest first, each by its kind, message and
 * details, refreshed when one is added.
 */
class EventLogDialogFragment : DialogFragment(), EventListener {
    private var adapter: ArrayAdapter<String>? = null

    private fun texts(): List<String> {
        val kinds = requireContext().resources.getStringArray(R.array.event_kinds)
        return ProfileFilePrefs.INSTANCE.entries.map {
            val time = DateUtils.formatDateTime(context, it.timestamp, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
            "$time  ${kinds[it.type.ordinal]}" + (it.message?.let { message -> ": $message" } ?: "") +
                    (it.details?.let { details -> "\n$details" } ?: "")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        adapter = ArrayAdapter(requireContext(), R.layout.log_list_item, texts().toMutableList())
        ProfileFilePrefs.INSTANCE.addListener(this)
        return AlertDialog.Builder(requireContext()).setTitle(R.string.event_log)
                .setAdapter(adapter, null).setPositiveButton(R.string.close, null).create()
    }

    override fun onEvent() {
        activity?.runOnUiThread { adapter?.run { clear(); addAll(texts()) } }
    }

    override fun onDestroy() {
        ProfileFilePrefs.INSTANCE.removeListener(this)
        super.onDestroy()
    }
}

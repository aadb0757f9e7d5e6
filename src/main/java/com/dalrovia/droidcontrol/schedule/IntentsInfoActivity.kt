package com.dalrovia.droidcontrol.schedule

import android.os.Bundle
import android.view.View
import app.analytics.BaseActivity
import com.dalrovia.aycontrol.scheduler.R
import com.dalrovia.droidcontrol.intro.IntroFragment

/** Shown once after the first start: explains the broadcast intents that other apps can send. */
class IntentsInfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_frame)
        if (savedInstanceState == null) {
            val page = IntroFragment.Companion.create(R.string.intents_info_title, R.string.intents_info_message,
                    R.drawable.icon_info, 0, null, 0, null, View.VISIBLE)
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, page).commit()
        }
    }
}

package screens

import android.os.Bundle
import android.widget.TextView
import app.clicks.ClickHandler
import base.BaseActivity
import com.cysara.changliao.R
import com.google.android.material.appbar.MaterialToolbar

/**
 * A plain text page: the "title" and "text" extras under a toolbar whose back button closes it
 * (ClickHandler kind 12).
 */
class SimpleActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_simple)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.title = intent.getStringExtra("title").orEmpty()
        toolbar.setNavigationOnClickListener(ClickHandler(12, this))
        findViewById<TextView>(R.id.contentText).text = intent.getStringExtra("text").orEmpty()
    }
}

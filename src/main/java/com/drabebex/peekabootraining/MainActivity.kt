package com.drabebex.peekabootraining

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val loadingIcon = findViewById<ProgressBar>(R.id.loader)
        // Hidden at start so it only shows once a level has been picked.
        loadingIcon.visibility = View.GONE

        findViewById<Button>(R.id.btn_explain).setOnClickListener {
            openYoutubeLink("Fp97yiMiJfE")
        }

        findViewById<Button>(R.id.btn_beginners).setOnClickListener {
            val intent = Intent(this, settings::class.java)
            //Passes along what level they're starting.
            Global.punchNumber = "1"

            // Stays visible until the next screen covers it, and onResume hides it again on
            // return.
            loadingIcon.visibility = View.VISIBLE

            startActivity(intent)
        }

        findViewById<Button>(R.id.btn_silver).setOnClickListener {
            val intent = Intent(this, settings::class.java)
            loadingIcon.visibility = View.VISIBLE
            //Passes along what level they're starting.
            Global.punchNumber = "2"
            startActivity(intent)

        }

        findViewById<Button>(R.id.btn_gold).setOnClickListener {
            val intent = Intent(this, settings::class.java)
            loadingIcon.visibility = View.VISIBLE
            //Passes along what level they're starting.
            Global.punchNumber = "3"
            startActivity(intent)
        }

    }

    //Hides the loading indicator when coming back to this screen
    override fun onResume() {
        super.onResume()
        val loadingIcon = findViewById<ProgressBar>(R.id.loader)
        loadingIcon.visibility = View.GONE
    }

    //Opens the video in the YouTube app, or in the browser if the app is missing
    fun openYoutubeLink(youtubeID: String) {
        // The vnd.youtube scheme is only handled when the YouTube app is installed.
        val intentApp = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$youtubeID"))
        val intentBrowser = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=$youtubeID"))
        try {
            // With no app for that scheme, startActivity throws ActivityNotFoundException and the
            // web link is opened instead.
            startActivity(intentApp)
        } catch (ex: ActivityNotFoundException) {
            startActivity(intentBrowser)
        }

    }
}

/*
 * Common AppCompat base for the app's activities; it adds no members of its own.
 */
package com.maven.mavenflip.util

import android.support.v7.app.AppCompatActivity

open class MavenFlipBaseActivity : AppCompatActivity()

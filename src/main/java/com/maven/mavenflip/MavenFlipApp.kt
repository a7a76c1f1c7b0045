/*
 * Application subclass that gives every screen one lazily opened DatabaseManager, reached through
 * applicationContext.
 */
package com.maven.mavenflip

import android.app.Application
import com.maven.mavenflip.util.DatabaseManager

class MavenFlipApp : Application() {
    val datasourcereadonly by lazy { DatabaseManager(this) }
}

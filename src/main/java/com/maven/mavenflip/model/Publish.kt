/*
 * One publisher row; cd names the folder under filesDir that holds its thumbnails.
 */
package com.maven.mavenflip.model

class Publish(val id: Int, val cd: String)

package com.maven.mavenflip.model

/** An entry of an issue's table of contents; page is 1-based. */
class Index(val title: String, val page: Int)

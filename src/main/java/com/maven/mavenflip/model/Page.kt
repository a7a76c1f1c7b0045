/*
 * One page row; favority is mutable so that updatePage can store a toggled 1 or 0.
 */
package com.maven.mavenflip.model

class Page(val pageId: Int, var favority: Int, val path: String)

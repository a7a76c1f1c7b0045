/*
 * One issue row. Pages point at it by dbId, while lookups and index entries use id.
 */
package com.maven.mavenflip.model

class Issue(val dbId: Int, val id: Int, val idPublish: Int, val titulo: String?, val linkshare: String)

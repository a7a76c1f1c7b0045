/*
 * Process-wide holder; reading actualIssue before anything assigns it throws, because it is
 * lateinit.
 */
package com.maven.mavenflip

import com.maven.mavenflip.model.Issue

object App {
    /** The issue open in the reader, which the search screen searches. */
    lateinit var actualIssue: Issue
}

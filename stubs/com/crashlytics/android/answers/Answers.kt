// Stand-in for Fabric's Answers kit: it sends no event.
package com.crashlytics.android.answers

class Answers {
    override fun toString() = "Answers"
}

// Stand-in for Fabric's Crashlytics core: it holds whether crash reports are disabled.
package com.crashlytics.android.core

class CrashlyticsCore private constructor(val disabled: Boolean) {

    class Builder {
        private var disabled = false

        fun disabled(isDisabled: Boolean): Builder {
            disabled = isDisabled
            return this
        }

        fun build() = CrashlyticsCore(disabled)
    }
}

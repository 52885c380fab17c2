// Stand-in for Fabric's Crashlytics kit: it reports no crash, and only says whether it is disabled.
package com.crashlytics.android

import com.crashlytics.android.core.CrashlyticsCore

class Crashlytics private constructor(val core: CrashlyticsCore) {

    override fun toString() = "Crashlytics(disabled=${core.disabled})"

    class Builder {
        private var core = CrashlyticsCore.Builder().build()

        fun core(core: CrashlyticsCore): Builder {
            this.core = core
            return this
        }

        fun build() = Crashlytics(core)
    }
}

// Stand-in for Fabric, which no registry here serves: it sends nothing, and keeps and logs the kits
// that were set up.
package io.fabric.sdk.android

import android.content.Context
import android.util.Log

object Fabric {
    val kits = ArrayList<Any>()

    /**
     * Returns Unit; the real Fabric.with returns Fabric.
     */
    fun with(context: Context, vararg kits: Any) {
        for (kit in kits) {
            Log.i("Fabric", "set up $kit")
            this.kits.add(kit)
        }
    }
}

// Stand-in for Google Mobile Ads' AdMob adapter: only the key under which request extras are kept.
package com.google.ads.mediation.admob

class AdMobAdapter

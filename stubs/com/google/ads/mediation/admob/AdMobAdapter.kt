// Stand-in for the ads SDK's AdMob mediation adapter: a key for network extras only.
package com.google.ads.mediation.admob

class AdMobAdapter

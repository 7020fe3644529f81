package com.elsalin.clock;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * The app's settings, kept in SharedPreferences. Screens, the wallpaper and the ads share one
 * object through holder.
 */
public class AppSettings {
    public static final SynchronizedLazy<AppSettings, Context> holder = new SynchronizedLazy<>(AppSettings::new);

    /** Settings have changed: the wallpaper reloads on its next frame. */
    public static volatile boolean settingsChanged;

    private final Context context;
    private final SharedPreferences prefs;
    private volatile boolean settingsOpen;
    private volatile long timestamp;

    private final IntPref picType;
    private final IntPref backgroundIndex;
    private final IntPref backgroundColor;
    private final IntPref nrDots;
    private final IntPref snowIntensity;
    private final IntPref snowDirection;
    private final FloatPref clockOpacity;
    private final FloatPref nrOpacity;
    private final FloatPref clockSizeLand;
    private final FloatPref clockSizePort;
    private final FloatPref clockLandX;
    private final FloatPref clockLandY;
    private final FloatPref clockPortX;
    private final FloatPref clockPortY;
    private final FloatPref snowSpeed;
    private final BoolPref landClicked;
    private final BoolPref portClicked;
    private final BoolPref showDate;
    private final BoolPref showBattery;
    private final BoolPref tapOpensSettings;
    private final BoolPref evenLaunch;
    private final BoolPref rateUsClicked;
    private final BoolPref homeAdsClicked;
    private final BoolPref personalize;
    private final BoolPref eeaCitizen;
    private final StoreInfo storeInfo;

    private AppSettings(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        prefs = this.context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        picType = new IntPref("picType", getPresetPicture());
        backgroundIndex = new IntPref("backgroundIndex", 0);
        backgroundColor = new IntPref("backgroundColor", 0xff2d9cb4);
        nrDots = new IntPref("nrDots", 0);
        snowIntensity = new IntPref("snowIntensity", 300);
        snowDirection = new IntPref("snowDirection", 2);
        clockOpacity = new FloatPref("clockOpacity", 0.53f);
        nrOpacity = new FloatPref("nrOpacity", 1f);
        clockSizeLand = new FloatPref("clockSizeLand", 0.555f);
        clockSizePort = new FloatPref("clockSizePort", 0.37f);
        clockLandX = new FloatPref("clockLandX", 0.5f);
        clockLandY = new FloatPref("clockLandY", 0.5f);
        clockPortX = new FloatPref("clockPortX", 0.5f);
        clockPortY = new FloatPref("clockPortY", 0.5f);
        snowSpeed = new FloatPref("snowSpeed", 0.0016f);
        landClicked = new BoolPref("landClicked", false);
        portClicked = new BoolPref("portClicked", false);
        showDate = new BoolPref("showDate", true);
        showBattery = new BoolPref("showBattery", true);
        tapOpensSettings = new BoolPref("showThis", true);
        evenLaunch = new BoolPref("ciftEnabled", false);
        rateUsClicked = new BoolPref("rateUsClicked", false);
        homeAdsClicked = new BoolPref("homeAdsClicked", false);
        personalize = new BoolPref("personalize", false);
        // Where the user lives is unknown here, and unknown counts as in the EEA.
        eeaCitizen = new BoolPref("eeaCitizen", true);
        storeInfo = new StoreInfo();
    }

    public final class IntPref {
        private final String key;
        private final int fallback;

        IntPref(String key, int fallback) {
            this.key = key;
            this.fallback = fallback;
        }

        public int getValue() {
            return prefs.getInt(key, fallback);
        }

        public void setValue(int value) {
            prefs.edit().putInt(key, value).apply();
        }
    }

    public final class FloatPref {
        private final String key;
        private final float fallback;

        FloatPref(String key, float fallback) {
            this.key = key;
            this.fallback = fallback;
        }

        public float getValue() {
            return prefs.getFloat(key, fallback);
        }

        public void setValue(float value) {
            prefs.edit().putFloat(key, value).apply();
        }
    }

    public final class BoolPref {
        private final String key;
        private final boolean fallback;

        BoolPref(String key, boolean fallback) {
            this.key = key;
            this.fallback = fallback;
        }

        public boolean getValue() {
            return prefs.getBoolean(key, fallback);
        }

        public void setValue(boolean value) {
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    /** The promoted app: its package, and its picture's size in RateDialog's design units. */
    public final class StoreInfo {
        private static final float WIDTH = 250f;

        public String getPackageName() {
            return context.getString(R.string.promoPackage);
        }

        public float widthRatio() {
            return WIDTH;
        }

        /** The height that keeps picAds.jpg's proportions at WIDTH; a square without it. */
        public float heightRatio() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            File picture = new File(context.getFilesDir(), "picAds.jpg");
            if (picture.isFile()) BitmapFactory.decodeFile(picture.getPath(), options);
            return options.outWidth > 0 ? WIDTH * options.outHeight / options.outWidth : WIDTH;
        }
    }

    // Picture types: a pre-installed picture, the gallery picture, a single colour.
    public int getPresetPicture() { return 0; }
    public int getGalleryPicture() { return 1; }
    public int getSingleColor() { return 2; }

    // Back-press modes for Begin
    public int getStarRatingMode() { return 0; }
    public int getRateMode() { return 1; }
    public int getExitMode() { return 2; }

    /**
     * Until either dialog is recorded, the star rating and the promo take turns by evenLaunch;
     * once one is recorded the other shows, and once both are, back exits.
     */
    public int resolveMode() {
        boolean rated = rateUsClicked.getValue();
        boolean promoted = homeAdsClicked.getValue();
        if (rated && promoted) return getExitMode();
        if (rated) return getRateMode();
        if (promoted) return getStarRatingMode();
        return evenLaunch.getValue() ? getStarRatingMode() : getRateMode();
    }

    // personalize == personalizedAds: personalized ads; eeaCitizen == notInEea: not in the EEA.
    public boolean getPersonalizedAds() { return true; }
    public boolean getNotInEea() { return false; }

    /** Snowfall per background: a picture index, "gallery" or "singleColor". */
    public boolean isSnowEnabled(String key) {
        return prefs.getBoolean("snow_" + key, false);
    }

    public void snow(String key, boolean on) {
        prefs.edit().putBoolean("snow_" + key, on).apply();
    }

    /** The settings screen is open; in memory only. */
    public boolean isSettingsOpen() { return settingsOpen; }
    public void setSettingsOpen(boolean open) { settingsOpen = open; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long time) { timestamp = time; }

    public IntPref getPicType() { return picType; }
    public IntPref getBackgroundIndex() { return backgroundIndex; }
    public IntPref getBackgroundColor() { return backgroundColor; }
    public IntPref getNrDots() { return nrDots; }
    public IntPref getSnowIntensity() { return snowIntensity; }
    public IntPref getSnowDirection() { return snowDirection; }
    public FloatPref getClockOpacity() { return clockOpacity; }
    public FloatPref getNrOpacity() { return nrOpacity; }
    public FloatPref getClockSizeLand() { return clockSizeLand; }
    public FloatPref getClockSizePort() { return clockSizePort; }
    public FloatPref getClockLandX() { return clockLandX; }
    public FloatPref getClockLandY() { return clockLandY; }
    public FloatPref getClockPortX() { return clockPortX; }
    public FloatPref getClockPortY() { return clockPortY; }
    public FloatPref getSnowSpeed() { return snowSpeed; }
    public BoolPref getLandClicked() { return landClicked; }
    public BoolPref getPortClicked() { return portClicked; }
    public BoolPref getShowDate() { return showDate; }
    public BoolPref getShowBattery() { return showBattery; }
    public BoolPref getTapOpensSettings() { return tapOpensSettings; }
    public BoolPref getEvenLaunch() { return evenLaunch; }
    public BoolPref getRateUsClicked() { return rateUsClicked; }
    public BoolPref getHomeAdsClicked() { return homeAdsClicked; }
    public BoolPref getPersonalize() { return personalize; }
    public BoolPref getEeaCitizen() { return eeaCitizen; }
    public StoreInfo getStoreInfo() { return storeInfo; }
}

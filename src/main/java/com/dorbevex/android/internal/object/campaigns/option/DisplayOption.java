/*
 * Reads an in-app campaign's layout settings from its JSON contents, falling back to defaults
 * field by field, and serves them to the views. Sizes, padding, corners and elevation are kept in
 * dp and converted to pixels on each getter call; delays are read in seconds and kept in
 * milliseconds. createOption returns an option only when at least one known key is present, while
 * parseOption always returns one. Animations are built fresh on each request from the stored
 * effect names, and the object round-trips through a Parcel field by field.
 */
package com.dorbevex.android.internal.object.campaigns.option;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.dorbevex.android.internal.Configuration;

import org.json.JSONObject;

/**
 * How an in-app campaign is laid out: its kind, size (dp), position, corners, elevation, padding,
 * close button, timeout and entry/exit animations. Read from the campaign's contents.
 */
public class DisplayOption implements Parcelable {

    /**
     * Matched against the layout text after upper-casing, so "banner" gives BANNER.
     */
    public enum Type {
        POPUP, FULLSCREEN, BANNER, EMBEDDED
    }

    private static final String KEY_LAYOUT = "layout";
    private static final String KEY_WIDTH = "width";
    private static final String KEY_HEIGHT = "height";
    private static final String KEY_POSITION = "position";
    private static final String KEY_CORNER_TYPE = "corner_type";
    private static final String KEY_CORNER_RADIUS = "corner_radius";
    private static final String KEY_ELEVATION = "elevation";
    private static final String KEY_PADDING_LEFT = "padding_left";
    private static final String KEY_PADDING_TOP = "padding_top";
    private static final String KEY_PADDING_RIGHT = "padding_right";
    private static final String KEY_PADDING_BOTTOM = "padding_bottom";
    private static final String KEY_CLOSE_BUTTON = "close_button";
    private static final String KEY_CLOSE_BUTTON_DELAY = "close_button_delay";
    private static final String KEY_TIMEOUT = "timeout";
    private static final String KEY_ENTRY_EFFECT = "entry_effect";
    private static final String KEY_EXIT_EFFECT = "exit_effect";
    /**
     * createOption looks only for these keys; a new key read by parseOption must be added here
     * too, or contents holding just that key give null.
     */
    private static final String[] KEYS = {KEY_LAYOUT, KEY_WIDTH, KEY_HEIGHT, KEY_POSITION, KEY_CORNER_TYPE,
            KEY_CORNER_RADIUS, KEY_ELEVATION, KEY_PADDING_LEFT, KEY_PADDING_TOP, KEY_PADDING_RIGHT,
            KEY_PADDING_BOTTOM, KEY_CLOSE_BUTTON, KEY_CLOSE_BUTTON_DELAY, KEY_TIMEOUT, KEY_ENTRY_EFFECT, KEY_EXIT_EFFECT};

    private static final String EFFECT_FADE = "fade";
    private static final String EFFECT_SLIDE = "slide";
    /**
     * Used by setCloseButtonAppearTime, which replaces any delay read from the contents.
     */
    private static final long DEFAULT_CLOSE_BUTTON_APPEAR_TIME_MS = 1000;
    /**
     * Duration of both the fade and the slide animations, entering and leaving.
     */
    private static final long ANIMATION_DURATION_MS = 300;

    /**
     * Defaults kept by the no-argument constructor: a centered popup.
     */
    private Type type = Type.POPUP;
    private int widthInDp;
    private int heightInDp;
    private int position = Gravity.CENTER;
    /**
     * Read as a plain integer; an absent key gives 0.
     */
    private int cornerType;
    private float cornerRadiusInDp;
    private float elevationInDp;
    private int paddingLeftInDp;
    private int paddingTopInDp;
    private int paddingRightInDp;
    private int paddingBottomInDp;
    private boolean hasCloseButton;
    /**
     * Both delays are stored in milliseconds; each is 0 when absent.
     */
    private long closeButtonAppearTimeMs;
    private long timeoutMs;
    /**
     * Effect names; only "fade" and "slide" give an animation, and anything else or null gives
     * none.
     */
    private String entryEffect;
    private String exitEffect;

    public DisplayOption() {
    }

    /**
     * @return The option of the contents; never null, defaults for what is absent.
     */
    public static DisplayOption parseOption(JSONObject contents) {
        DisplayOption option = new DisplayOption();
        // A null contents gives the defaults without touching any key.
        if (contents == null) {
            return option;
        }
        try {
            // An absent layout gives POPUP; Locale.US keeps upper-casing independent of the device
            // locale, so "embedded" maps to EMBEDDED everywhere.
            option.type = Type.valueOf(contents.optString(KEY_LAYOUT, Type.POPUP.name()).toUpperCase(java.util.Locale.US));
        } catch (IllegalArgumentException e) {
            // Unknown layout text falls back to POPUP instead of failing the parse.
            option.type = Type.POPUP;
        }
        // optInt gives 0 when a key is absent or not a number.
        option.widthInDp = contents.optInt(KEY_WIDTH);
        option.heightInDp = contents.optInt(KEY_HEIGHT);
        // An absent position gives an empty string, which toGravity maps to CENTER.
        option.position = toGravity(contents.optString(KEY_POSITION));
        option.cornerType = contents.optInt(KEY_CORNER_TYPE);
        option.cornerRadiusInDp = (float) contents.optDouble(KEY_CORNER_RADIUS, 0);
        option.elevationInDp = (float) contents.optDouble(KEY_ELEVATION, 0);
        option.paddingLeftInDp = contents.optInt(KEY_PADDING_LEFT);
        option.paddingTopInDp = contents.optInt(KEY_PADDING_TOP);
        option.paddingRightInDp = contents.optInt(KEY_PADDING_RIGHT);
        option.paddingBottomInDp = contents.optInt(KEY_PADDING_BOTTOM);
        // False when absent.
        option.hasCloseButton = contents.optBoolean(KEY_CLOSE_BUTTON);
        // Seconds to milliseconds, truncated: 1.5 gives 1500 and 0.0004 gives 0.
        option.closeButtonAppearTimeMs = (long) (contents.optDouble(KEY_CLOSE_BUTTON_DELAY, 0) * 1000);
        option.timeoutMs = (long) (contents.optDouble(KEY_TIMEOUT, 0) * 1000);
        // Null, not empty, when absent, which createEffect treats as no effect.
        option.entryEffect = contents.optString(KEY_ENTRY_EFFECT, null);
        option.exitEffect = contents.optString(KEY_EXIT_EFFECT, null);
        return option;
    }

    /**
     * @return The option of the contents, or null when they carry no option key.
     */
    public static DisplayOption createOption(JSONObject contents) {
        // contents must be non-null here; the first key found triggers the full parse.
        for (String key : KEYS) {
            if (contents.has(key)) {
                return parseOption(contents);
            }
        }
        return null;
    }

    /** Takes the whole width of the device. */
    public void setSizeHorizontal() {
        // Overwrites any parsed width with element 0 of the device dimensions.
        widthInDp = Configuration.getDeviceDimensionInDp()[0];
    }

    /** Takes the whole height of the device. */
    public void setSizeVertical() {
        // Overwrites any parsed height with element 1 of the device dimensions.
        heightInDp = Configuration.getDeviceDimensionInDp()[1];
    }

    public void setCloseButtonAppearTime() {
        closeButtonAppearTimeMs = DEFAULT_CLOSE_BUTTON_APPEAR_TIME_MS;
    }

    public void setHasCloseButton() {
        hasCloseButton = true;
    }

    public Type getType() {
        return type;
    }

    public int getWidthInDp() {
        return widthInDp;
    }

    public int getHeightInDp() {
        return heightInDp;
    }

    /**
     * Stored in dp and converted on each call, so the parcel always carries dp values.
     */
    public int getWidthInPx() {
        return Configuration.fromDp(widthInDp);
    }

    public int getHeightInPx() {
        return Configuration.fromDp(heightInDp);
    }

    /** @return A Gravity constant. */
    public int getPosition() {
        return position;
    }

    /**
     * Elevation and corner radius are also stored in dp and converted here.
     */
    public float getCardElevation() {
        return Configuration.fromDp(elevationInDp);
    }

    /** @return 0 for rounded corners, which then take the corner radius. */
    public int getCornerType() {
        return cornerType;
    }

    public float getCornerRadius() {
        return Configuration.fromDp(cornerRadiusInDp);
    }

    public int getPaddingLeftInPx() {
        return Configuration.fromDp(paddingLeftInDp);
    }

    public int getPaddingTopInPx() {
        return Configuration.fromDp(paddingTopInDp);
    }

    public int getPaddingRightInPx() {
        return Configuration.fromDp(paddingRightInDp);
    }

    public int getPaddingBottomInPx() {
        return Configuration.fromDp(paddingBottomInDp);
    }

    public boolean hasCloseButton() {
        return hasCloseButton;
    }

    /** @return The delay before the close button shows, in milliseconds. */
    public long getCloseButtonAppearTime() {
        return closeButtonAppearTimeMs;
    }

    /** @return The delay after which the campaign closes by itself, in milliseconds; 0 for none. */
    public long getTimeout() {
        return timeoutMs;
    }

    /** @return The entry animation, or null for none. */
    public Animation getEntryEffect(Context context) {
        return createEffect(entryEffect, true);
    }

    /** @return The exit animation, or null for none. */
    public Animation getExitEffect(Context context) {
        return createEffect(exitEffect, false);
    }

    private static Animation createEffect(String effect, boolean entering) {
        Animation animation;
        if (EFFECT_FADE.equals(effect)) {
            // Fade runs alpha from 0 to 1 when entering and from 1 to 0 when leaving.
            animation = entering ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
        } else if (EFFECT_SLIDE.equals(effect)) {
            // Slide moves only vertically, by the view's own height: it enters from one height
            // below into place and leaves from place to one height below.
            animation = entering
                    ? new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f)
                    : new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        } else {
            // Any other name, including null, gives no animation; equals on the constant cannot
            // throw on null.
            return null;
        }
        animation.setDuration(ANIMATION_DURATION_MS);
        return animation;
    }

    /**
     * Case-sensitive: only "top" and "bottom" are recognised, both centred horizontally; "Top",
     * "center" or any other text gives CENTER.
     */
    private static int toGravity(String position) {
        if ("top".equals(position)) {
            return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }
        if ("bottom".equals(position)) {
            return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }
        return Gravity.CENTER;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added to one side must
     * be added at the same spot on the other.
     */
    protected DisplayOption(Parcel in) {
        // Type travels as its name, so valueOf gets back the same constant.
        type = Type.valueOf(in.readString());
        widthInDp = in.readInt();
        heightInDp = in.readInt();
        position = in.readInt();
        cornerType = in.readInt();
        cornerRadiusInDp = in.readFloat();
        elevationInDp = in.readFloat();
        paddingLeftInDp = in.readInt();
        paddingTopInDp = in.readInt();
        paddingRightInDp = in.readInt();
        paddingBottomInDp = in.readInt();
        // The close-button flag travels as a byte, 1 for true.
        hasCloseButton = in.readByte() == 1;
        closeButtonAppearTimeMs = in.readLong();
        timeoutMs = in.readLong();
        entryEffect = in.readString();
        exitEffect = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type.name());
        dest.writeInt(widthInDp);
        dest.writeInt(heightInDp);
        dest.writeInt(position);
        dest.writeInt(cornerType);
        dest.writeFloat(cornerRadiusInDp);
        dest.writeFloat(elevationInDp);
        dest.writeInt(paddingLeftInDp);
        dest.writeInt(paddingTopInDp);
        dest.writeInt(paddingRightInDp);
        dest.writeInt(paddingBottomInDp);
        dest.writeByte((byte) (hasCloseButton ? 1 : 0));
        dest.writeLong(closeButtonAppearTimeMs);
        dest.writeLong(timeoutMs);
        dest.writeString(entryEffect);
        dest.writeString(exitEffect);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DisplayOption> CREATOR = new Creator<DisplayOption>() {
        @Override
        public DisplayOption createFromParcel(Parcel in) {
            return new DisplayOption(in);
        }

        @Override
        public DisplayOption[] newArray(int size) {
            return new DisplayOption[size];
        }
    };
}

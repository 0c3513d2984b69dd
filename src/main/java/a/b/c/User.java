package a.b.c;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The signed-in user, kept in the default SharedPreferences. The constructor loads what save()
 * stored; an empty userId means nobody is signed in. Safe to use off the UI thread.
 */
public class User {

    private static final String KEY_USER_ID = "USER_ID";
    private static final String KEY_AVATAR = "AVATAR";
    private static final String KEY_USERNAME = "USERNAME";
    /** PersonInfoFragment writes the new address under this key directly. */
    private static final String KEY_EMAIL = "EMAIL";
    /** PersonInfoFragment writes the new number under this key directly. */
    private static final String KEY_MOBILE = "MOBILE";
    private static final String KEY_NICKNAME = "NICKNAME";
    private static final String KEY_BIRTHDAY = "BIRTHDAY";
    /** MainActivity reads the due date (ms) under this key. */
    private static final String KEY_EXPECT_DATE = "EXPECT_DATE";
    private static final String KEY_WEIGHT = "WEIGHT";
    private static final String KEY_HEIGHT = "HEIGHT";
    private static final String KEY_SEX = "SEX";
    private static final String KEY_VERSION_CODE = "VERSION_CODE";

    private final SharedPreferences prefs;

    public String userId;
    public String avatar;
    public String username;
    public String email;
    public String mobile;
    public String nickname;
    /** Milliseconds. */
    public long birthday;
    /** Due date, milliseconds. */
    public long expectDate;
    public int weight;
    public int height;
    public int sex;
    public int versionCode;

    public User(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        userId = prefs.getString(KEY_USER_ID, "");
        avatar = prefs.getString(KEY_AVATAR, "");
        username = prefs.getString(KEY_USERNAME, "");
        email = prefs.getString(KEY_EMAIL, "");
        mobile = prefs.getString(KEY_MOBILE, "");
        nickname = prefs.getString(KEY_NICKNAME, "");
        birthday = prefs.getLong(KEY_BIRTHDAY, 0);
        expectDate = prefs.getLong(KEY_EXPECT_DATE, 0);
        weight = prefs.getInt(KEY_WEIGHT, 0);
        height = prefs.getInt(KEY_HEIGHT, 0);
        sex = prefs.getInt(KEY_SEX, 0);
        versionCode = prefs.getInt(KEY_VERSION_CODE, 0);
    }

    /**
     * Stores every field.
     */
    public void save() {
        prefs.edit()
                .putString(KEY_USER_ID, userId)
                .putString(KEY_AVATAR, avatar)
                .putString(KEY_USERNAME, username)
                .putString(KEY_EMAIL, email)
                .putString(KEY_MOBILE, mobile)
                .putString(KEY_NICKNAME, nickname)
                .putLong(KEY_BIRTHDAY, birthday)
                .putLong(KEY_EXPECT_DATE, expectDate)
                .putInt(KEY_WEIGHT, weight)
                .putInt(KEY_HEIGHT, height)
                .putInt(KEY_SEX, sex)
                .putInt(KEY_VERSION_CODE, versionCode)
                .apply();
    }

    /**
     * Forgets the user: removes what save() wrote but the app version last started, so the welcome
     * pager does not return after a logout. Afterwards userId is empty.
     */
    public void clear() {
        prefs.edit()
                .remove(KEY_USER_ID)
                .remove(KEY_AVATAR)
                .remove(KEY_USERNAME)
                .remove(KEY_EMAIL)
                .remove(KEY_MOBILE)
                .remove(KEY_NICKNAME)
                .remove(KEY_BIRTHDAY)
                .remove(KEY_EXPECT_DATE)
                .remove(KEY_WEIGHT)
                .remove(KEY_HEIGHT)
                .remove(KEY_SEX)
                .apply();

        userId = "";
        avatar = "";
        username = "";
        email = "";
        mobile = "";
        nickname = "";
        birthday = 0;
        expectDate = 0;
        weight = 0;
        height = 0;
        sex = 0;
    }
}

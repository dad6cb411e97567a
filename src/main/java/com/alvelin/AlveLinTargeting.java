package com.alvelin;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Specify targeting information for ad requests.
 */
public class AlveLinTargeting {
    /**
     * Public and mutable, and resetData never touches it, so its value survives a reset.
     */
    public static String countryCode = "";

    /**
     * Adapters compare alveLinLayout.getAdType() against these constants, so each value must stay
     * distinct.
     */
    public static final int PHONE_BANNER_AD = 1;
    public static final int APad_BIG_BANNER_AD = 2;
    public static final int APad_SMALL_BANNER_AD = 3;
    public static final int APad_RECTANGLE_AD = 4;
    public static final int APad_SKYSCRAPER_AD = 5;
    public static final int FULLSCREEN_AD = 6;
    public static final int VIDEO_AD = 7;

    /**
     * Sets test mode.
     *
     * @param _testMode 设置测试广告状态
     */
    public static void setTestMode(boolean _testMode) {
        testMode = _testMode;
    }

    /**
     * @return whether test mode is on
     */
    public static boolean getTestMode() {
        return testMode;
    }

    private static String appName;
    private static String companyName;
    private static boolean testMode;
    private static Gender gender;
    private static GregorianCalendar birthDate;
    private static String birthday;
    private static String postalCode;
    private static String keywords;
    private static Set<String> keywordSet;
    private static String telephoneNumber;
    private static int adchinaDefaultImage;


    static {
        // Runs resetData once at class load, so gender starts as UNKNOWN and not null.
        resetData();
    }

    /**
     * Restores the targeting defaults and turns test mode off. countryCode and adchinaDefaultImage
     * are left unchanged.
     */
    public static void resetData() {
        appName = null;
        companyName = null;
        testMode = false;
        gender = Gender.UNKNOWN;
        birthDate = null;
        birthday = null;
        postalCode = null;
        keywords = null;
        keywordSet = null;
        telephoneNumber = null;
    }

    /**
     * Declare use app name
     *
     * @return app name
     */
    public static String getAppName() {
        return appName;
    }

    public static void setAppName(String appName) {
        AlveLinTargeting.appName = appName;
    }

    /**
     * user compnay name
     *
     * @return compnay name
     */
    public static String getCompanyName() {
        return companyName;
    }

    public static void setCompanyName(String companyName) {
        AlveLinTargeting.companyName = companyName;
    }

    /**
     * Gender
     *
     * @return male female or unknow
     */
    public static Gender getGender() {
        return gender;
    }

    public static void setGender(Gender _gender) {
        // A null argument maps to UNKNOWN, so getGender never returns null.
        if (_gender == null) {
            _gender = Gender.UNKNOWN;
        }
        gender = _gender;
    }

    /**
     * Age computed from the birth year.
     *
     * @return age, or -1 if the birth date is unknown
     */
    public static int getAge() {
        if (birthDate != null) {
            // Uses calendar years only. A birth in December asked about the following January
            // gives 1.
            return Calendar.getInstance().get(Calendar.YEAR) - birthDate.get(Calendar.YEAR);
        } else {
            return -1;
        }
    }

    /**
     * user birthday
     */
    public static String getBirthday() {
        return birthday;
    }

    /**
     * Sets the birthday as a "yyyyMMdd" string and updates the birth date.
     */
    public static void setBirthday(String _birthday) {
        // The string is stored before parsing. If parsing throws, the new string is kept and
        // birthDate keeps its old value.
        birthday = _birthday;

        // Expects at least 8 leading digits in yyyyMMdd order. A shorter string throws
        // StringIndexOutOfBoundsException, non-digits throw NumberFormatException, and null throws
        // NullPointerException.
        int year = Integer.parseInt(birthday.substring(0, 4));
        int month = Integer.parseInt(birthday.substring(4, 6));
        int day = Integer.parseInt(birthday.substring(6, 8));

        // Starts from the current time, so only the date fields are replaced and the time of day
        // remains. The calendar is lenient, so out-of-range months or days roll over.
        GregorianCalendar birthDay = new GregorianCalendar();
        birthDay.set(GregorianCalendar.YEAR, year);
        // Calendar months are zero-based
        birthDay.set(GregorianCalendar.MONTH, month - 1);
        birthDay.set(GregorianCalendar.DAY_OF_MONTH, day);

        setBirthDate(birthDay);
    }

    /**
     * Birth date
     */
    public static GregorianCalendar getBirthDate() {
        return birthDate;
    }

    /**
     * Changes only birthDate. The birthday string keeps its previous value, so getBirthday and
     * getAge can disagree.
     */
    public static void setBirthDate(GregorianCalendar _birthDate) {
        birthDate = _birthDate;
    }

    public static void setAge(int age) {
        // Sets January 1 of (current year - age), so getAge returns age unchanged within the same
        // year. For example, setAge(30) gives getAge() == 30.
        birthDate = new GregorianCalendar(Calendar.getInstance().get(Calendar.YEAR) - age, 0, 1);
    }

    /**
     * Postal code
     */
    public static String getPostalCode() {
        return postalCode;
    }

    public static void setPostalCode(String _postalCode) {
        postalCode = _postalCode;
    }

    /**
     * 获取关键词
     *
     * @return 关键词集合
     */
    public static Set<String> getKeywordSet() {
        return keywordSet;
    }

    /**
     * 获取关键词
     *
     * @return 关键词
     */
    public static String getKeywords() {
        return keywords;
    }

    /**
     * 设置关键词集合
     *
     * @param _keywords
     */
    public static void setKeywordSet(Set<String> _keywords) {
        keywordSet = _keywords;
    }

    /**
     * 设置关键词
     *
     * @param _keywords
     */
    public static void setKeywords(String _keywords) {
        // The keyword string and keywordSet are independent of each other. AdChinaAdapter reads
        // only the string form.
        keywords = _keywords;
    }

    /**
     * 新增关键词
     *
     * @param keyword
     */
    public static void addKeyword(String keyword) {
        // The set is created lazily. After setKeywordSet, keywords are added to the set the caller
        // supplied.
        if (keywordSet == null) {
            keywordSet = new HashSet<String>();
        }
        keywordSet.add(keyword);
    }


    /**
     * Get user phone number
     *
     * @return 电话号码
     */
    public static String getTelephoneNumber() {
        return telephoneNumber;
    }

    /**
     * Set user phone number
     */
    public static void setTelephoneNumber(String telenumber) {
        telephoneNumber = telenumber;
    }

    /**
     * Get AdChina default image
     */
    public static int getAdchinaDefaultImage() {
        return adchinaDefaultImage;
    }

    /**
     * Set AdChina default image
     */
    public static void setAdchinaDefaultImage(int adchinaImage) {
        adchinaDefaultImage = adchinaImage;
    }

    public enum Gender {
        UNKNOWN, MALE, FEMALE
    }
}

/*
 * Converts contact details between two shapes: a map keyed by "Str…" names holding strings, and a
 * map keyed by ProfileField holding typed values such as integer codes, a Date and arrays. Static
 * tables pair integer codes with display names for marital status, gender, country and language,
 * and lookupName and lookupCode read them in either direction. A further table names the
 * ProfileFields whose values are copied through unchanged. toProfileFields and toStringFields are
 * the two directions of the conversion, and getKnownFieldNames lists every string key that
 * toProfileFields reads. All tables are filled once during class initialization and are only read
 * after that.
 */
package com.zalrelix.eim.service.oscar;

import com.zalrelix.eim.service.icq.profile.ProfileField;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Holds no per-instance state; every member is static and is reached through the class name from
 * within the package.
 */
final class ContactFieldMapper
{
  /**
   * Integer code to display name; both directions go through lookupName and lookupCode, so names
   * must stay distinct ignoring case for a name to give one code.
   */
  private static final Map maritalStatuses = new HashMap(6);

  private static final Map genders;

  /**
   * Integer code to country name; lookupCode scans it linearly, so getCountryCode costs one pass
   * over all entries.
   */
  private static final Map countries;

  private static final Map languages;

  /**
   * ProfileField to string key for the fields whose values pass between the two shapes unchanged;
   * its values also seed getKnownFieldNames, so adding an entry here makes the new key known and
   * copied in both directions.
   */
  private static final Map fieldKeys;
  static {
    // Code 0 maps to the empty string, so getMaritalStatusName(0) and an unknown code both give
    // "", and getMaritalStatusCode("") gives 0, the same result as a name that matches nothing.
    maritalStatuses.put(new Integer(0), "");
    maritalStatuses.put(new Integer(10), "Single");
    maritalStatuses.put(new Integer(11), "Close relationships");
    maritalStatuses.put(new Integer(12), "Engaged");
    maritalStatuses.put(new Integer(20), "Married");
    maritalStatuses.put(new Integer(30), "Divorced");
    maritalStatuses.put(new Integer(31), "Separated");
    maritalStatuses.put(new Integer(40), "Widowed");

    // Same pattern as the other tables: code 0 is the empty name, so "no value" and "unknown" both
    // read as 0 and "".
    genders = new HashMap(2);
    genders.put(new Integer(0), "");
    genders.put(new Integer(1), "Female");
    genders.put(new Integer(2), "Male");

    countries = new HashMap(245);
    // As with the other tables, 0 is the empty name; 9999 is the entry named "Other", a real code
    // that round-trips like any other.
    countries.put(new Integer(0), "");
    countries.put(new Integer(9999), "Other");
    countries.put(new Integer(93), "Afghanistan");
    countries.put(new Integer(355), "Albania");
    countries.put(new Integer(213), "Algeria");
    countries.put(new Integer(684), "American Samoa");
    countries.put(new Integer(376), "Andorra");
    countries.put(new Integer(244), "Angola");
    countries.put(new Integer(101), "Anguilla");
    countries.put(new Integer(102), "Antigua and Barbuda");
    countries.put(new Integer(5902), "Antilles");
    countries.put(new Integer(54), "Argentina");
    countries.put(new Integer(374), "Armenia");
    countries.put(new Integer(297), "Aruba");
    countries.put(new Integer(247), "Ascension Island");
    countries.put(new Integer(61), "Australia");
    countries.put(new Integer(43), "Austria");
    countries.put(new Integer(994), "Azerbaijan");
    countries.put(new Integer(103), "Bahamas");
    countries.put(new Integer(973), "Bahrain");
    countries.put(new Integer(880), "Bangladesh");
    countries.put(new Integer(104), "Barbados");
    countries.put(new Integer(120), "Barbuda");
    countries.put(new Integer(375), "Belarus");
    countries.put(new Integer(32), "Belgium");
    countries.put(new Integer(501), "Belize");
    countries.put(new Integer(229), "Benin");
    countries.put(new Integer(105), "Bermuda");
    countries.put(new Integer(975), "Bhutan");
    countries.put(new Integer(591), "Bolivia");
    countries.put(new Integer(387), "Bosnia and Herzegovina");
    countries.put(new Integer(267), "Botswana");
    countries.put(new Integer(55), "Brazil");
    countries.put(new Integer(106), "British Virgin Islands");
    countries.put(new Integer(673), "Brunei");
    countries.put(new Integer(359), "Bulgaria");
    countries.put(new Integer(226), "Burkina Faso");
    countries.put(new Integer(257), "Burundi");
    countries.put(new Integer(855), "Cambodia");
    countries.put(new Integer(237), "Cameroon");
    countries.put(new Integer(107), "Canada");
    countries.put(new Integer(178), "Canary Islands");
    countries.put(new Integer(238), "Cape Verde Islands");
    countries.put(new Integer(108), "Cayman Islands");
    countries.put(new Integer(236), "Central African Republic");
    countries.put(new Integer(235), "Chad");
    countries.put(new Integer(56), "Chile, Republic of");
    countries.put(new Integer(86), "China");
    countries.put(new Integer(672), "Christmas Island");
    countries.put(new Integer(6101), "Cocos-Keeling Islands");
    countries.put(new Integer(6102), "Cocos (Keeling) Islands");
    countries.put(new Integer(57), "Colombia");
    countries.put(new Integer(2691), "Comoros");
    countries.put(new Integer(243), "Congo, Democratic Republic of (Zaire)");
    countries.put(new Integer(242), "Congo, Republic of the");
    countries.put(new Integer(682), "Cook Islands");
    countries.put(new Integer(506), "Costa Rica");
    countries.put(new Integer(225), "Cote d'Ivoire (Ivory Coast)");
    countries.put(new Integer(385), "Croatia");
    countries.put(new Integer(53), "Cuba");
    countries.put(new Integer(357), "Cyprus");
    countries.put(new Integer(420), "Czech Republic");
    countries.put(new Integer(45), "Denmark");
    countries.put(new Integer(246), "Diego Garcia");
    countries.put(new Integer(253), "Djibouti");
    countries.put(new Integer(109), "Dominica");
    countries.put(new Integer(110), "Dominican Republic");
    countries.put(new Integer(593), "Ecuador");
    countries.put(new Integer(20), "Egypt");
    countries.put(new Integer(503), "El Salvador");
    countries.put(new Integer(240), "Equatorial Guinea");
    countries.put(new Integer(291), "Eritrea");
    countries.put(new Integer(372), "Estonia");
    countries.put(new Integer(251), "Ethiopia");
    countries.put(new Integer(298), "Faeroe Islands");
    countries.put(new Integer(500), "Falkland Islands");
    countries.put(new Integer(679), "Fiji");
    countries.put(new Integer(358), "Finland");
    countries.put(new Integer(33), "France");
    countries.put(new Integer(5901), "French Antilles");
    countries.put(new Integer(594), "French Guiana");
    countries.put(new Integer(689), "French Polynesia");
    countries.put(new Integer(241), "Gabon");
    countries.put(new Integer(220), "Gambia");
    countries.put(new Integer(995), "Georgia");
    countries.put(new Integer(49), "Germany");
    countries.put(new Integer(233), "Ghana");
    countries.put(new Integer(350), "Gibraltar");
    countries.put(new Integer(30), "Greece");
    countries.put(new Integer(299), "Greenland");
    countries.put(new Integer(111), "Grenada");
    countries.put(new Integer(590), "Guadeloupe");
    countries.put(new Integer(671), "Guam, US Territory of");
    countries.put(new Integer(502), "Guatemala");
    countries.put(new Integer(224), "Guinea");
    countries.put(new Integer(245), "Guinea-Bissau");
    countries.put(new Integer(592), "Guyana");
    countries.put(new Integer(509), "Haiti");
    countries.put(new Integer(504), "Honduras");
    countries.put(new Integer(852), "Hong Kong");
    countries.put(new Integer(36), "Hungary");
    countries.put(new Integer(354), "Iceland");
    countries.put(new Integer(91), "India");
    countries.put(new Integer(62), "Indonesia");
    countries.put(new Integer(98), "Iran (Islamic Republic of)");
    countries.put(new Integer(964), "Iraq");
    countries.put(new Integer(353), "Ireland");
    countries.put(new Integer(972), "Israel");
    countries.put(new Integer(39), "Italy");
    countries.put(new Integer(112), "Jamaica");
    countries.put(new Integer(81), "Japan");
    countries.put(new Integer(962), "Jordan");
    countries.put(new Integer(705), "Kazakhstan");
    countries.put(new Integer(254), "Kenya");
    countries.put(new Integer(686), "Kiribati");
    countries.put(new Integer(850), "Korea, North");
    countries.put(new Integer(82), "Korea, South");
    countries.put(new Integer(965), "Kuwait");
    countries.put(new Integer(706), "Kyrgyzstan");
    countries.put(new Integer(856), "Laos");
    countries.put(new Integer(371), "Latvia");
    countries.put(new Integer(961), "Lebanon");
    countries.put(new Integer(266), "Lesotho");
    countries.put(new Integer(231), "Liberia");
    countries.put(new Integer(218), "Libyan Arab Jamahiriya");
    countries.put(new Integer(4101), "Liechtenstein");
    countries.put(new Integer(370), "Lithuania");
    countries.put(new Integer(352), "Luxembourg");
    countries.put(new Integer(853), "Macau");
    countries.put(new Integer(389), "Macedonia (F.Y.R.O.M.)");
    countries.put(new Integer(261), "Madagascar");
    countries.put(new Integer(265), "Malawi");
    countries.put(new Integer(60), "Malaysia");
    countries.put(new Integer(960), "Maldives");
    countries.put(new Integer(223), "Mali");
    countries.put(new Integer(356), "Malta");
    countries.put(new Integer(692), "Marshall Islands");
    countries.put(new Integer(596), "Martinique");
    countries.put(new Integer(222), "Mauritania");
    countries.put(new Integer(230), "Mauritius");
    countries.put(new Integer(269), "Mayotte Island");
    countries.put(new Integer(52), "Mexico");
    countries.put(new Integer(691), "Micronesia, Federated States of");
    countries.put(new Integer(373), "Moldova, Republic of");
    countries.put(new Integer(377), "Monaco");
    countries.put(new Integer(976), "Mongolia");
    countries.put(new Integer(113), "Montserrat");
    countries.put(new Integer(212), "Morocco");
    countries.put(new Integer(258), "Mozambique");
    countries.put(new Integer(95), "Myanmar");
    countries.put(new Integer(264), "Namibia");
    countries.put(new Integer(674), "Nauru");
    countries.put(new Integer(977), "Nepal");
    countries.put(new Integer(31), "Netherlands");
    countries.put(new Integer(599), "Netherlands Antilles");
    countries.put(new Integer(114), "Nevis");
    countries.put(new Integer(687), "New Caledonia");
    countries.put(new Integer(64), "New Zealand");
    countries.put(new Integer(505), "Nicaragua");
    countries.put(new Integer(227), "Niger");
    countries.put(new Integer(234), "Nigeria");
    countries.put(new Integer(683), "Niue");
    countries.put(new Integer(6722), "Norfolk Island");
    countries.put(new Integer(47), "Norway");
    countries.put(new Integer(968), "Oman");
    countries.put(new Integer(92), "Pakistan");
    countries.put(new Integer(680), "Palau");
    countries.put(new Integer(507), "Panama");
    countries.put(new Integer(675), "Papua New Guinea");
    countries.put(new Integer(595), "Paraguay");
    countries.put(new Integer(51), "Peru");
    countries.put(new Integer(63), "Philippines");
    countries.put(new Integer(48), "Poland");
    countries.put(new Integer(351), "Portugal");
    countries.put(new Integer(121), "Puerto Rico");
    countries.put(new Integer(974), "Qatar");
    countries.put(new Integer(262), "Reunion Island");
    countries.put(new Integer(40), "Romania");
    countries.put(new Integer(6701), "Rota Island");
    countries.put(new Integer(7), "Russia");
    countries.put(new Integer(250), "Rwanda");
    countries.put(new Integer(290), "Saint Helena");
    countries.put(new Integer(115), "Saint Kitts");
    countries.put(new Integer(1141), "Saint Kitts and Nevis");
    countries.put(new Integer(122), "Saint Lucia");
    countries.put(new Integer(508), "Saint Pierre and Miquelon");
    countries.put(new Integer(116), "Saint Vincent and the Grenadines");
    countries.put(new Integer(670), "Saipan Island");
    countries.put(new Integer(378), "San Marino");
    countries.put(new Integer(239), "Sao Tome and Principe");
    countries.put(new Integer(966), "Saudi Arabia");
    countries.put(new Integer(442), "Scotland");
    countries.put(new Integer(221), "Senegal");
    countries.put(new Integer(248), "Seychelles");
    countries.put(new Integer(232), "Sierra Leone");
    countries.put(new Integer(65), "Singapore");
    countries.put(new Integer(421), "Slovakia");
    countries.put(new Integer(386), "Slovenia");
    countries.put(new Integer(677), "Solomon Islands");
    countries.put(new Integer(252), "Somalia");
    countries.put(new Integer(27), "South Africa");
    countries.put(new Integer(34), "Spain");
    countries.put(new Integer(94), "Sri Lanka");
    countries.put(new Integer(249), "Sudan");
    countries.put(new Integer(597), "Suriname");
    countries.put(new Integer(268), "Swaziland");
    countries.put(new Integer(46), "Sweden");
    countries.put(new Integer(41), "Switzerland");
    countries.put(new Integer(963), "Syrian Arab Republic");
    countries.put(new Integer(886), "Taiwan");
    countries.put(new Integer(708), "Tajikistan");
    countries.put(new Integer(255), "Tanzania");
    countries.put(new Integer(66), "Thailand");
    countries.put(new Integer(6702), "Tinian Island");
    countries.put(new Integer(228), "Togo");
    countries.put(new Integer(690), "Tokelau");
    countries.put(new Integer(676), "Tonga");
    countries.put(new Integer(117), "Trinidad and Tobago");
    countries.put(new Integer(216), "Tunisia");
    countries.put(new Integer(90), "Turkey");
    countries.put(new Integer(709), "Turkmenistan");
    countries.put(new Integer(118), "Turks and Caicos Islands");
    countries.put(new Integer(688), "Tuvalu");
    countries.put(new Integer(256), "Uganda");
    countries.put(new Integer(380), "Ukraine");
    countries.put(new Integer(971), "United Arab Emirates");
    countries.put(new Integer(44), "United Kingdom");
    countries.put(new Integer(598), "Uruguay");
    countries.put(new Integer(1), "USA");
    countries.put(new Integer(711), "Uzbekistan");
    countries.put(new Integer(678), "Vanuatu");
    countries.put(new Integer(379), "Vatican City");
    countries.put(new Integer(58), "Venezuela");
    countries.put(new Integer(84), "Vietnam");
    countries.put(new Integer(123), "Virgin Islands (USA)");
    countries.put(new Integer(441), "Wales");
    countries.put(new Integer(681), "Wallis and Futuna Islands");
    countries.put(new Integer(685), "Western Samoa");
    countries.put(new Integer(967), "Yemen");
    countries.put(new Integer(381), "Yugoslavia");
    countries.put(new Integer(3811), "Yugoslavia - Serbia");
    countries.put(new Integer(382), "Yugoslavia - Montenegro");
    countries.put(new Integer(260), "Zambia");
    countries.put(new Integer(263), "Zimbabwe");

    languages = new HashMap(245);
    // Language codes are their own numbering, unrelated to the country codes above; 0 again stands
    // for no language.
    languages.put(new Integer(0), "");
    languages.put(new Integer(55), "Afrikaans");
    languages.put(new Integer(58), "Albanian");
    languages.put(new Integer(1), "Arabic");
    languages.put(new Integer(59), "Armenian");
    languages.put(new Integer(68), "Azerbaijani");
    languages.put(new Integer(72), "Belorussian");
    languages.put(new Integer(2), "Bhojpuri");
    languages.put(new Integer(56), "Bosnian");
    languages.put(new Integer(3), "Bulgarian");
    languages.put(new Integer(4), "Burmese");
    languages.put(new Integer(5), "Cantonese");
    languages.put(new Integer(6), "Catalan");
    languages.put(new Integer(61), "Chamorro");
    languages.put(new Integer(7), "Chinese");
    languages.put(new Integer(8), "Croatian");
    languages.put(new Integer(9), "Czech");
    languages.put(new Integer(10), "Danish");
    languages.put(new Integer(11), "Dutch");
    languages.put(new Integer(12), "English");
    languages.put(new Integer(13), "Esperanto");
    languages.put(new Integer(14), "Estonian");
    languages.put(new Integer(15), "Farci");
    languages.put(new Integer(16), "Finnish");
    languages.put(new Integer(17), "French");
    languages.put(new Integer(18), "Gaelic");
    languages.put(new Integer(19), "German");
    languages.put(new Integer(20), "Greek");
    languages.put(new Integer(70), "Gujarati");
    languages.put(new Integer(21), "Hebrew");
    languages.put(new Integer(22), "Hindi");
    languages.put(new Integer(23), "Hungarian");
    languages.put(new Integer(24), "Icelandic");
    languages.put(new Integer(25), "Indonesian");
    languages.put(new Integer(26), "Italian");
    languages.put(new Integer(27), "Japanese");
    languages.put(new Integer(28), "Khmer");
    languages.put(new Integer(29), "Korean");
    languages.put(new Integer(69), "Kurdish");
    languages.put(new Integer(30), "Lao");
    languages.put(new Integer(31), "Latvian");
    languages.put(new Integer(32), "Lithuanian");
    languages.put(new Integer(65), "Macedonian");
    languages.put(new Integer(33), "Malay");
    languages.put(new Integer(63), "Mandarin");
    languages.put(new Integer(62), "Mongolian");
    languages.put(new Integer(34), "Norwegian");
    languages.put(new Integer(57), "Persian");
    languages.put(new Integer(35), "Polish");
    languages.put(new Integer(36), "Portuguese");
    languages.put(new Integer(60), "Punjabi");
    languages.put(new Integer(37), "Romanian");
    languages.put(new Integer(38), "Russian");
    languages.put(new Integer(39), "Serbo-Croatian");
    languages.put(new Integer(66), "Sindhi");
    languages.put(new Integer(40), "Slovak");
    languages.put(new Integer(41), "Slovenian");
    languages.put(new Integer(42), "Somali");
    languages.put(new Integer(43), "Spanish");
    languages.put(new Integer(44), "Swahili");
    languages.put(new Integer(45), "Swedish");
    languages.put(new Integer(46), "Tagalog");
    languages.put(new Integer(64), "Taiwaness");
    languages.put(new Integer(71), "Tamil");
    languages.put(new Integer(47), "Tatar");
    languages.put(new Integer(48), "Thai");
    languages.put(new Integer(49), "Turkish");
    languages.put(new Integer(50), "Ukrainian");
    languages.put(new Integer(51), "Urdu");
    languages.put(new Integer(52), "Vietnamese");
    languages.put(new Integer(67), "Welsh");
    languages.put(new Integer(53), "Yiddish");
    languages.put(new Integer(54), "Yoruba");

    // Eighteen fields are registered here; each key string must differ from the eleven names
    // handled specially in toProfileFields and toStringFields, or both code paths would touch the
    // same key.
    fieldKeys = new HashMap(20);
    fieldKeys.put(ProfileField.NICK_NAME, "StrNameNick");
    fieldKeys.put(ProfileField.FIRST_NAME, "StrNameFirst");
    fieldKeys.put(ProfileField.LAST_NAME, "StrNameLast");
    fieldKeys.put(ProfileField.CELL_PHONE, "StrPhoneMobile");
    fieldKeys.put(ProfileField.HOME_STATE, "StrStateHome");
    fieldKeys.put(ProfileField.HOME_CITY, "StrCityHome");
    fieldKeys.put(ProfileField.HOME_ADDRESS, "StrAddressHome");
    fieldKeys.put(ProfileField.HOME_PHONE, "StrPhoneHome");
    fieldKeys.put(ProfileField.HOME_PAGE, "StrUrl");
    fieldKeys.put(ProfileField.HOME_ZIP, "StrZipHome");
    fieldKeys.put(ProfileField.WORK_ADDRESS, "StrAddressWork");
    fieldKeys.put(ProfileField.WORK_STATE, "StrStateWork");
    fieldKeys.put(ProfileField.WORK_CITY, "StrCityWork");
    fieldKeys.put(ProfileField.WORK_COMPANY, "StrCompany");
    fieldKeys.put(ProfileField.WORK_POSITION, "StrTitle");
    fieldKeys.put(ProfileField.WORK_PHONE, "StrPhoneWork");
    fieldKeys.put(ProfileField.WORK_WEB_PAGE, "StrUrlWork");
    fieldKeys.put(ProfileField.WORK_ZIP, "StrZipWork");
  }
  
  /**
   * Returns every string key that toProfileFields reads: the eighteen copy-through keys from
   * fieldKeys plus the eleven keys it converts itself, twenty-nine in all.
   */
  static Set getKnownFieldNames()
  {
    // Capacity is the eighteen fieldKeys values plus the eleven literal names added below.
    Set set = new HashSet(fieldKeys.size() + 11);
    set.addAll(fieldKeys.values());
    // These eleven names are exactly the keys that toProfileFields matches by name in its first
    // loop; a new specially handled key must be added both here and there.
    set.add("StrBirthday");
    set.add("StrGender");
    set.add("StrMaritalStatus");
    set.add("StrCountryHome");
    set.add("StrCountryWork");
    set.add("StrLanguage");
    set.add("StrLanguage2");
    set.add("StrLanguage3");
    set.add("StrEmail");
    set.add("StrEmail2");
    set.add("StrEmail3");
    // A new set is built on each call, so a caller can change it without affecting later calls.
    return set;
  }

  /**
   * Example: getCountryName(49) gives "Germany"; a code missing from the table, such as 12345,
   * gives "".
   */
  static String getCountryName(int code)
  {
    return lookupName(code, countries);
  }

  /**
   * Match ignores case, so "germany" gives 49; null, "" or an unknown name all give 0.
   */
  static int getCountryCode(String name)
  {
    return lookupCode(name, countries);
  }

  /**
   * Example: getLanguageName(12) gives "English"; -1, which toProfileFields uses for an absent
   * language slot, gives "".
   */
  static String getLanguageName(int code)
  {
    return lookupName(code, languages);
  }

  /**
   * Example: "english" gives 12; an unrecognised name gives 0, not -1.
   */
  static int getLanguageCode(String name)
  {
    return lookupCode(name, languages);
  }

  static String getGenderName(int code)
  {
    return lookupName(code, genders);
  }

  /**
   * "female" gives 1 and "Male" gives 2; anything else gives 0, the code for the empty name.
   */
  static int getGenderCode(String name)
  {
    return lookupCode(name, genders);
  }

  static String getMaritalStatusName(int code)
  {
    return lookupName(code, maritalStatuses);
  }

  /**
   * "married" gives 20; a name not in the table gives 0.
   */
  static int getMaritalStatusCode(String name)
  {
    return lookupCode(name, maritalStatuses);
  }

  /**
   * Boxes the code to match the Integer keys; a missing entry becomes "" so callers never receive
   * null.
   */
  private static String lookupName(int code, Map map)
  {
    String name = (String) map.get(new Integer(code));
    return name != null ? name : "";
  }

  /**
   * Reverse lookup by linear scan over the entries, comparing names without regard to case;
   * returns the first matching key in HashMap iteration order.
   */
  private static int lookupCode(String name, Map map)
  {
    // A null name skips the scan and falls through to 0.
    if (name != null)
    {
      Iterator iter = map.entrySet().iterator();
      while (iter.hasNext())
      {
        Entry entry = (Entry) iter.next();
        // Every value in the tables is a String, so the cast holds; equalsIgnoreCase is what lets
        // "usa" find "USA" (code 1).
        if (((String) entry.getValue()).equalsIgnoreCase(name))
        {
          return ((Integer) entry.getKey()).intValue();
        }
      }
    }
    // 0 serves both for no match and for the table's empty-name entry, so callers cannot tell an
    // unknown name from a blank one.
    return 0;
  }
  
  /**
   * Builds a ProfileField map from a string-keyed map. The first loop handles the eleven specially
   * named keys and ignores all others; the later putField calls write the converted values, then
   * copy each fieldKeys value unchanged. Example: {"StrCountryHome"="germany"} in mode 2 gives
   * {HOME_COUNTRY_CODE=49}; in any other mode every special field and every fieldKeys field
   * appears, with null where the input had nothing.
   */
  static Map toProfileFields(Map map, int mode)
  {
    Map result = new HashMap(map.size());
    
    // Each holder stays null while its key has not been seen; null is what lets mode 2 drop the
    // field.
    int[] codes = null;
    String[] otherEmails = null;
    // EMAIL is stored as a one-element array, which is the shape toStringFields expects.
    Object[] email = null;
    
    Date date = null;
    Integer genderCode = null, maritalCode = null;
    Integer homeCountryCode = null, workCountryCode = null;
    
    Iterator iter = map.entrySet().iterator();
    while (iter.hasNext())
    {
      Entry entry = (Entry) iter.next();
      if (((String) entry.getKey()).equals("StrEmail"))
      {
        String value = (String) entry.getValue();
        // Even a null value produces a non-null array, so EMAIL is written whenever the key
        // exists.
        email = new Object[]{value};
      }
      else if (((String) entry.getKey()).equals("StrEmail2"))
      {
        // The two-slot array is created on the first of StrEmail2 or StrEmail3, in whatever order
        // they arrive; a slot whose key is absent stays null.
        if (null == otherEmails)
        {
          otherEmails = new String[]{null, null};
        }
        otherEmails[0] = (String) entry.getValue();
      }
      else if (((String) entry.getKey()).equals("StrEmail3"))
      {
        if (null == otherEmails)
        {
          otherEmails = new String[]{null, null};
        }
        otherEmails[1] = (String) entry.getValue();
      }
      else if (((String) entry.getKey()).equals("StrBirthday"))
      {
        String value = (String) entry.getValue();
        try
        {
          // Uses the default-style date format of the default locale, the same formatter
          // toStringFields uses, so a date written by one is parsed by the other on the same
          // locale.
          date = DateFormat.getDateInstance().parse(value);
        }
        catch (ParseException e)
        {
          // On a parse failure only a warning is logged and date keeps its previous value,
          // normally null, so BIRTHDAY_DATE is null or, in mode 2, left out.
          OscarUtil.logWarn("The birthday detail does not represent valid Date object : " + e.getMessage());
        }
      }
      else if (((String) entry.getKey()).equals("StrGender"))
      {
        // getGenderCode never returns a failure marker, so an unrecognised value still gives
        // Integer 0 and the field is written even in mode 2.
        genderCode = new Integer(getGenderCode((String) entry.getValue()));
      }
      else if (((String) entry.getKey()).equals("StrMaritalStatus"))
      {
        maritalCode = new Integer(getMaritalStatusCode((String) entry.getValue()));
      }
      else if (((String) entry.getKey()).equals("StrCountryHome"))
      {
        homeCountryCode = new Integer(getCountryCode((String) entry.getValue()));
      }
      else if (((String) entry.getKey()).equals("StrCountryWork"))
      {
        workCountryCode = new Integer(getCountryCode((String) entry.getValue()));
      }
      else if (((String) entry.getKey()).equals("StrLanguage"))
      {
        if (null == codes)
        {
          // -1 marks a slot whose key was absent, while a present but unknown name gives 0.
          // Example: StrLanguage="English" and StrLanguage3="German" give {12, -1, 19}.
          codes = new int[]{-1, -1, -1};
        }
        codes[0] = getLanguageCode((String) entry.getValue());
      }
      else if (((String) entry.getKey()).equals("StrLanguage2"))
      {
        if (null == codes)
        {
          codes = new int[]{-1, -1, -1};
        }
        codes[1] = getLanguageCode((String) entry.getValue());
      }
      else if (((String) entry.getKey()).equals("StrLanguage3"))
      {
        if (null == codes)
        {
          codes = new int[]{-1, -1, -1};
        }
        codes[2] = getLanguageCode((String) entry.getValue());
      }
    }
    
    // The eight converted fields are written after the loop, so their values do not depend on the
    // order in which the input entries were visited.
    putField(result, ProfileField.EMAIL, email, mode);
    putField(result, ProfileField.OTHER_EMAILS, otherEmails, mode);
    putField(result, ProfileField.BIRTHDAY_DATE, date, mode);
    putField(result, ProfileField.GENDER_CODE, genderCode, mode);
    putField(result, ProfileField.MARITAL_STATUS_CODE, maritalCode, mode);
    putField(result, ProfileField.HOME_COUNTRY_CODE, homeCountryCode, mode);
    putField(result, ProfileField.WORK_COUNTRY_CODE, workCountryCode, mode);
    putField(result, ProfileField.LANGUAGE_CODES, codes, mode);
    
    // Second pass over the copy-through fields: the string value is looked up by its key and
    // stored as is, so an absent key yields null, which mode 2 then omits.
    iter = ContactFieldMapper.fieldKeys.keySet().iterator();
    while (iter.hasNext())
    {
      ProfileField field = (ProfileField) iter.next();
      putField(result, field, map.get(ContactFieldMapper.fieldKeys.get(field)), mode);
    }
    return result;
  }

  // Mode 2 leaves out fields without a value; other modes keep them as null.
  private static void putField(Map map, ProfileField field, Object value, int mode)
  {
    if ((2 == mode) && (null == value))
    {
      return;
    }
    // Replaces any value already stored for the field; the result map is changed in place.
    map.put(field, value);
  }

  /**
   * Inverse of toProfileFields: builds a string-keyed map from ProfileField keys. Special fields
   * are written only when their value has the expected type, so a null value leaves them out;
   * copy-through fields are written even when null. Keys that are neither special nor in fieldKeys
   * are dropped. Example: {HOME_COUNTRY_CODE=49} gives {"StrCountryHome"="Germany"}.
   */
  static Map toStringFields(Map map)
  {
    Map result = new HashMap(map.size());

    Iterator iter = map.entrySet().iterator();
    while (iter.hasNext())
    {
      Entry entry = (Entry) iter.next();
      ProfileField key = (ProfileField) entry.getKey();
      Object value = entry.getValue();
      // ProfileField keys are compared by identity, so each field must be a single shared instance
      // for these branches to match.
      if (ProfileField.EMAIL == key)
      {
        // Only the first element is written; any further elements are ignored.
        if (value instanceof Object[])
        {
          result.put("StrEmail", ((Object[]) value)[0]);
        }
      }
      else if (ProfileField.OTHER_EMAILS == key)
      {
        // A one-element array writes only StrEmail2; null slots are written as null values.
        if (value instanceof String[])
        {
          String[] otherEmails = (String[]) value;
          if ((null != otherEmails) && (otherEmails.length > 0))
          {
            result.put("StrEmail2", otherEmails[0]);
            if (otherEmails.length > 1)
            {
              result.put("StrEmail3", otherEmails[1]);
            }
          }
        }
      }
      else if (ProfileField.BIRTHDAY_DATE == key)
      {
        if (value instanceof Date)
        {
          Date date = (Date) value;
          // Formatted with the same default-locale formatter that toProfileFields parses with.
          result.put("StrBirthday", DateFormat.getDateInstance().format(date));
        }
      }
      else if (ProfileField.GENDER_CODE == key)
      {
        if (value instanceof Integer)
        {
          // Names come from the table, so a code that round-trips is spelled as stored there,
          // whatever its case in the original input.
          result.put("StrGender", ContactFieldMapper.getGenderName(((Integer) value).intValue()));
        }
      }
      else if (ProfileField.MARITAL_STATUS_CODE == key)
      {
        if (value instanceof Integer)
        {
          result.put("StrMaritalStatus", ContactFieldMapper.getMaritalStatusName(((Integer) value).intValue()));
        }
      }
      else if ((ProfileField.HOME_COUNTRY_CODE == key) || (ProfileField.WORK_COUNTRY_CODE == key))
      {
        if (value instanceof Integer)
        {
          int code = ((Integer) value).intValue();
          // One branch serves both country fields and chooses the target key by which field is
          // being handled.
          result.put((ProfileField.HOME_COUNTRY_CODE == key) ? "StrCountryHome" : "StrCountryWork", ContactFieldMapper.getCountryName(code));
        }
      }
      else if (ProfileField.LANGUAGE_CODES == key)
      {
        if (value instanceof int[])
        {
          // Writes as many language keys as the array has slots, up to three; a -1 slot becomes ""
          // because -1 is not in the table.
          int[] codes = (int[]) value;
          if (codes.length > 0)
          {
            result.put("StrLanguage", ContactFieldMapper.getLanguageName(codes[0]));
            if (codes.length > 1)
            {
              result.put("StrLanguage2", ContactFieldMapper.getLanguageName(codes[1]));
              if (codes.length > 2)
              {
                result.put("StrLanguage3", ContactFieldMapper.getLanguageName(codes[2]));
              }
            }
          }
        }
      }
      else
      {
        // Unknown keys return null here and are skipped; known ones are copied with their value
        // unchanged, including null.
        String name = (String) fieldKeys.get(key);
        if (null != name)
        {
          result.put(name, value);
        }
      }
    }
    // A new map is returned; the input map is only read.
    return result;
  }
}

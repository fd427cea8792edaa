/*
 * Signs a user up for an account on a web signup site by driving its HTML form through the
 * FormRegisterAccount framework. prepareRegistrationPage must run first: it fetches and parses the
 * signup page (or a fixture in test mode), keeps the parsed SignUpData in regionData and the form
 * in currentForm, and fills the page with account keys, a captcha icon and country choices.
 * validateParameter, updateParameter and updateParameterKey then answer remote checks of the user
 * id, captcha refreshes and the region list for the chosen country. submitRegistration packs every
 * answer into one '$'-separated cookie, with the password encrypted by a bundled JavaScript run
 * through javax.script, and reads the outcome from the cookie the server sends back. Every HTTP
 * call goes through sendRequest, which keeps the session cookies shared across these steps.
 */
package com.zalrelix.eim.service.msn.account;

import com.zalrelix.comm.PropertiesConnection;
import org.apache.mina.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.Cookie;
import com.zalrelix.comm.http.FactoryHttp;
import com.zalrelix.comm.http.IHttpClient;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.eim.account.EIMErrorRegister;
import com.zalrelix.eim.account.EIMExceptionRegisterAccount;
import com.zalrelix.eim.account.EIMExceptionValidateParam;
import com.zalrelix.eim.account.EIMKeyAccount;
import com.zalrelix.eim.account.EIMKeyAccountDate;
import com.zalrelix.eim.account.EIMKeyAccountIcon;
import com.zalrelix.eim.account.EIMKeyAccountInt;
import com.zalrelix.eim.account.EIMKeyAccountSelect;
import com.zalrelix.eim.account.EIMKeyAccountString;
import com.zalrelix.eim.account.EIMListParamAccount;
import com.zalrelix.eim.account.FormRegisterAccount;
import com.zalrelix.eim.account.HttpRegisterAccount;
import com.zalrelix.eim.account.IEIMPageRegister;
import com.zalrelix.eim.account.IEIMRegisterAccount;
import com.zalrelix.eim.account.RegistrationPage;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.msn.MsnProperties;
import com.zalrelix.eim.service.msn.ConnectionSettings;
import com.zalrelix.eim.util.BinaryIo;
import com.zalrelix.eim.util.ByteUtil;
import com.zalrelix.eim.util.EIMManagerDate;
import com.zalrelix.eim.util.JavaVersion;
import com.zalrelix.eim.util.StringUtils;
import com.zalrelix.eim.util.UrlUtils;
import com.zalrelix.eim.util.form.Form;
import com.zalrelix.eim.util.form.FormElement;
import com.zalrelix.eim.util.form.FormInput;
import com.zalrelix.eim.util.form.FormOption;
import com.zalrelix.eim.util.form.FormSelect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.Icon;

public class MsnRegisterAccount extends FormRegisterAccount {

   /**
    * Log location passed to every trace and warning written by this class.
    */
   private static EIMLogger.Loc createAccountLoc = EIMLogger.Loc.CREATE_ACCOUNT;

   /**
    * Extra query string added to each signup-site URL; the ternaries below drop the '?' or '&'
    * joiner if this string is ever emptied.
    */
   private static final String QUERY_PARAMS = "rollrs=12&lic=1";
   private static final String SIGNUP_URL_BASE = "https://signup.live.com";
   public static final String SIGNUP_URL = SIGNUP_URL_BASE + "/signup.aspx" + (QUERY_PARAMS.length() > 0 ? '?' + QUERY_PARAMS : "");
   // The pages below are on the site of the signup page setting, whose default is SIGNUP_URL.
   private static final String REGION_DATA_URL = "/regiondata.aspx?sunx={0}" + (QUERY_PARAMS.length() > 0 ? '&' + QUERY_PARAMS : "");
   /**
    * Placeholders are the user id, the domain and the current time in milliseconds; the result is
    * relative and is resolved against getBaseSite() in checkDomainAvailable.
    */
   private static final String CHECK_AVAIL_URL = "/checkavail.aspx?chkavail={0}@{1}&tk={2}" + (QUERY_PARAMS.length() > 0 ? '&' + QUERY_PARAMS : "");
   /**
    * The single placeholder takes the current time in milliseconds, filled in by
    * submitRegistration.
    */
   private static final String CREATE_ACCOUNT_URL = "/create.aspx?" + (QUERY_PARAMS.length() > 0 ? QUERY_PARAMS + '&' : "") + "sutk={0}";
   /**
    * Absolute captcha URL: {0} is hipConfig.url, {1} its id, {2} its cfg and {3} a timestamp, so
    * buildCaptchaUrl resolves it against an empty base.
    */
   private static final String HIP_IMAGE_URL = "{0}/hipImageDirect.srf?id={1}&config={2}&tk={3}";

   /**
    * Name of the cookie that carries the signup fields to the server and the signup result back;
    * responses are matched on it case-insensitively.
    */
   private static final String SIGNUP_DATA_COOKIE = "signupdata";

   /**
    * Class whose getResourceAsStream locates the two bundled scripts below, so they are looked up
    * relative to SignUpData's package.
    */
   private static final Class RESOURCE_CLASS = new SignUpData().getClass();

   /**
    * Both scripts are read from the classpath first and, when absent, from a resource directory
    * relative to the working directory.
    */
   private static final String REGION_DATA_SCRIPT = "MSN_RegisterAccount_RegionData.js";
   private static final String ENCRYPT_SCRIPT = "MSN_RegisterAccount_Encrypt.js";

   /**
    * User ids may contain word characters, dots, underscores and hyphens.
    */
   private static final String USER_ID_REGEX_TEXT = "[\\w._-]+";
   private static final Pattern USER_ID_PATTERN = Pattern.compile(USER_ID_REGEX_TEXT, Pattern.UNICODE_CASE);

   private static final String CAPTCHA_REGEX_TEXT = "\\w+";
   private static final Pattern CAPTCHA_PATTERN = Pattern.compile(CAPTCHA_REGEX_TEXT, Pattern.UNICODE_CASE);

   /**
    * Shared static keys: parseFormTags adds them to the page with null values and buildCookieValue
    * reads the user's answers back through the same keys.
    */
   private static final EIMKeyAccountString userIdKey = new EIMKeyAccountString(EIMKeyAccount.Uid.UserID, 36, 1, 40, USER_ID_PATTERN);
   private static final EIMKeyAccountSelect domainKey = new EIMKeyAccountSelect(EIMKeyAccount.Uid.Domain, 4, "live.com", "hotmail.com");
   private static final EIMKeyAccountString passwordKey = new EIMKeyAccountString(EIMKeyAccount.Uid.Password, 68, 6, 16);
   private static final EIMKeyAccountString passwordConfirmKey = new EIMKeyAccountString(EIMKeyAccount.Uid.PasswordConfirm, 68, 6, 16);
   /**
    * Not final: parseFormTags sets it to a select key when the form's question list has options
    * and to a free-text key otherwise, and buildCookieValue branches on which kind it holds. Being
    * static, it reflects the last page parsed by any instance.
    */
   private static EIMKeyAccount secureQuestionKey;
   private static final EIMKeyAccountString secureAnswerKey = new EIMKeyAccountString(EIMKeyAccount.Uid.SecureAnswer1, 4, 5, 80);
   private static final EIMKeyAccountString firstNameKey = new EIMKeyAccountString(EIMKeyAccount.Uid.NameFirst, 4, 1, 20);
   private static final EIMKeyAccountString lastNameKey = new EIMKeyAccountString(EIMKeyAccount.Uid.NameLast, 4, 1, 20);
   private static final EIMKeyAccountSelect genderKey = new EIMKeyAccountSelect(EIMKeyAccount.Uid.Gender, 4, "Male", "Female");
   private static final EIMKeyAccountDate birthdayKey = new EIMKeyAccountDate(EIMKeyAccount.Uid.Birthday, 4, null);
   private static final EIMKeyAccountString countryKey = new EIMKeyAccountString(EIMKeyAccount.Uid.Country, 4);
   /**
    * The placeholder choice stands until updateParameterKey builds a region key from the chosen
    * country's regions.
    */
   private static final EIMKeyAccountSelect regionKey = new EIMKeyAccountSelect(EIMKeyAccount.Uid.Region, 22, "Select 'Country' and update");
   private static final EIMKeyAccountInt postalCodeKey = new EIMKeyAccountInt(EIMKeyAccount.Uid.PostalCode, 4);
   private static final EIMKeyAccountIcon captchaIconKey = new EIMKeyAccountIcon(10);
   private static final EIMKeyAccountString captchaTextKey = new EIMKeyAccountString(EIMKeyAccount.Uid.CaptchaText, 4, 8, 8, CAPTCHA_PATTERN);

   /**
    * Form field names, compared case-insensitively in parseFormTags; the question field name is
    * also used to find the select in currentForm at submit time.
    */
   private static final String FORM_USER_ID_FIELD = "imembernamelive";
   private static final String FORM_DOMAIN_FIELD = "idomain";
   private static final String FORM_PASSWORD_FIELD = "iPwd";
   private static final String FORM_PASSWORD_CONFIRM_FIELD = "iRetypePwd";
   private static final String FORM_SECURE_QUESTION_FIELD = "iSQ";
   private static final String FORM_SECURE_ANSWER_FIELD = "iSA";
   private static final String FORM_FIRST_NAME_FIELD = "iFirstName";
   private static final String FORM_LAST_NAME_FIELD = "iLastName";
   private static final String FORM_GENDER_FIELD = "profile_gender";
   private static final String FORM_BIRTH_YEAR_FIELD = "iBirthYear";
   private static final String FORM_CAPTCHA_FIELD = "iHIP";

   /**
    * Named fields parseFormTags skips without logging a warning.
    */
   private static final Set OPTIONAL_FORM_FIELDS = ByteUtil.setOf(new String[] {"isug1", "isug2", "isug3", "imembernameeasi", "iAltEmail"});
   /**
    * Matched against the id, not the name, of unnamed tags so they are skipped silently.
    */
   private static final Set OPTIONAL_EMAIL_FIELDS = ByteUtil.setOf(new String[] {"iOptinEmail"});

   private static final boolean requiresJava16 = (JavaVersion.compareJavaVersion(new int[] {1, 6, 0, 0}) == -1);

   /**
    * SignUpData parsed by prepareRegistrationPage: encryption key, random number, ski, captcha
    * config, countries and regions. Null until that step runs.
    */
   private SignUpData regionData;

   /**
    * Cookie whose value is the percent-encoded list of signup fields built from the user's
    * answers.
    */
   private static class SignupCookie extends Cookie {
      private SignupCookie(String name, String value) {
         super(name, value);
      }

      public static SignupCookie buildSignupCookie(String name, EIMListParamAccount accountParams, FormSelect secureQuestions, SignUpData signUpData) throws EIMExceptionRegisterAccount {
         // submitRegistration reverses this with StringUtils.urlDecodeAscii on the cookie the server
         // returns.
         String cookieValue = StringUtils.percentEncode(buildCookieValue(accountParams, secureQuestions, signUpData));
         return new SignupCookie(name, cookieValue);
      }

      /**
       * Every field is followed by this character except the last, and empty fields still add it,
       * so each field keeps a fixed position.
       */
      private static final char SEPARATOR = '$';

      // Builds the '$'-separated signup fields sent in the signup cookie
      private static String buildCookieValue(EIMListParamAccount accountParams, FormSelect secureQuestions, SignUpData signUpData) throws EIMExceptionRegisterAccount {
         // Sixteen fields in a fixed order: login name, empty, question id, encrypted password,
         // ski, captcha text, country id, region id, postal code, birth year, gender, first name,
         // last name, then three constants. With no regions and no postal code this gives
         // "ab@cd$$q$pw$s$word$id$$$1990$m$First$Last$120$0$1".
         StringBuilder sb = new StringBuilder();

         // The login name is "userId@domain"; the second field is always sent empty.
         appendString(sb, joinLoginName((String) accountParams.getValue(userIdKey), (String) accountParams.getValue(domainKey)), true);
         appendString(sb, null, true);

         // With a select key the stored value is the option text shown to the user and is mapped
         // back to that option's value; with a free-text key the typed question is sent unchanged.
         // Text matching no option raises IllegalStateException.
         String select = (String) accountParams.getValue(secureQuestionKey);
         String questionId;
         if(secureQuestionKey instanceof EIMKeyAccountSelect) {
            FormOption option = secureQuestions.getOptionByText(select);
            if(null == option) throw new IllegalStateException("No select item for " + secureQuestions);
            questionId = option.getValue();
         } else questionId = select;
         String answer = (String) accountParams.getValue(secureAnswerKey);
         String password = (String) accountParams.getValue(passwordKey);
         // Password and answer are encrypted together with the key and random number taken from
         // the signup page, so the page must have been prepared in this session.
         String encryptedPassword = encryptPassword(signUpData.key, signUpData.randomNum, password, answer);

         appendString(sb, questionId, true);
         appendString(sb, encryptedPassword, true);
         appendString(sb, signUpData.ski, true);
         String captcha = (String) accountParams.getValue(captchaTextKey);
         appendString(sb, captcha, true);

         // Maps the chosen country name to its id by a linear scan; a null name throws
         // NullPointerException at equals and an unknown one IllegalArgumentException.
         String countryName = (String) accountParams.getValue(countryKey);
         String countryId = null;
         for (SignUpData.CountryInfo existingCountry : (Set<SignUpData.CountryInfo>) signUpData.countries)
            if(countryName.equals(existingCountry.name)) {
               countryId = existingCountry.id;
               break;
            }
         if(null == countryId) throw new IllegalArgumentException("No country id found for this country name : " + countryName);

         appendString(sb, countryId, true);

         // Region and postal code stay null, and go out as empty fields, unless the country's
         // RegionInfo asks for them.
         String regionId = null;
         String postalCode = null;
         SignUpData.RegionInfo regionInfo = (SignUpData.RegionInfo) signUpData.regions.get(countryId);
         if(null == regionInfo) throw new IllegalArgumentException("No region data found for this country id : " + countryId);
         // subRegions maps region id to region name, so the id is found by scanning for the entry
         // whose value equals the chosen name.
         if(null != regionInfo.subRegions) {
            String regionName = (String) accountParams.getValue(regionKey);
            if(null == regionName || regionName.length() == 0) throw new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter, "No regionName specified for country : " + countryName);
            for (Map.Entry mapEntry : (Set<Map.Entry>) regionInfo.subRegions.entrySet())
               if (((String)mapEntry.getValue()).equals(regionName)) {
                  regionId = (String)mapEntry.getKey();
                  break;
               }
            if (null == regionId) throw new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter, "No regionId found for that regionName : " + regionName);
         }
         // When hasExtra is set a postal code is required; the int key's value is turned into text
         // with String.valueOf.
         if(regionInfo.hasExtra) {
            postalCode = null != accountParams.getValue(postalCodeKey) ? String.valueOf(accountParams.getValue(postalCodeKey)) : null;
            if(null == postalCode || postalCode.length() == 0) throw new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter, "No postalCode specified for country : " + countryName);
         }
         appendString(sb, regionId, true);
         appendString(sb, postalCode, true);

         Date birthday = (Date) accountParams.getValue(birthdayKey);
         EIMManagerDate dm = EIMManagerDate.getInstance();
         // field 1 is the year
         int year = dm.getCalendar(birthday).get(1);
         appendInt(sb, year, true);

         String genderName = (String) accountParams.getValue(genderKey);
         // Any value other than exactly "Male", null included, is sent as 'f'.
         char gender = "Male".equals(genderName) ? 'm' : 'f';
         appendChar(sb, gender, true);

         String firstName = (String) accountParams.getValue(firstNameKey);
         String lastName = (String) accountParams.getValue(lastNameKey);

         appendString(sb, firstName, true);
         appendString(sb, lastName, true);
         // The last three fields are fixed constants; the final one is written without a trailing
         // separator.
         appendString(sb, "120", true);
         appendChar(sb, '0', true);
         appendChar(sb, '1', false);

         String cookieValue = sb.toString();
         return cookieValue;
      }

      /**
       * A null value is written as an empty field so the field positions do not shift.
       */
      private static void appendString(StringBuilder sb, String value, boolean sep) {
         sb.append(null != value ? value : "");
         if(sep) sb.append(SEPARATOR);
      }

      private static void appendChar(StringBuilder sb, char value, boolean sep) {
         sb.append(value);
         if(sep) sb.append(SEPARATOR);
      }

      private static void appendInt(StringBuilder sb, int value, boolean sep) {
         sb.append(value);
         if(sep) sb.append(SEPARATOR);
      }

      /**
       * Always takes the four-argument path, so the script runs in its password-and-answer mode.
       */
      private static String encryptPassword(String encryptKey, String sessionString, String password, String answer) throws EIMExceptionRegisterAccount {
         return PasswordEncryptor.encryptPassword(encryptKey, sessionString, password, answer);
      }

   }

   /**
    * Produces the encrypted password by running the bundled encryption JavaScript in a script
    * engine.
    */
   private static class PasswordEncryptor {

      /**
       * Opens the script from the classpath, else from the fallback directory, and throws an
       * IOGeneral error when neither exists. The caller owns and must close the returned reader.
       */
      private static InputStreamReader openEncryptScript() throws EIMExceptionRegisterAccount {
         InputStream encryptScriptInput = RESOURCE_CLASS.getResourceAsStream(ENCRYPT_SCRIPT);
         if (null == encryptScriptInput) {
            try {
               encryptScriptInput = new FileInputStream(new File("resource/libraries/eim/service/msn/account", ENCRYPT_SCRIPT));
            } catch(FileNotFoundException e) {
               throw new EIMExceptionRegisterAccount(EIMErrorRegister.IOGeneral, "Cannot final the PasswordEncrypt file neither in the jar nor in a file", e);
            }
         }
         Reader encryptReader = new InputStreamReader(encryptScriptInput);
         return (InputStreamReader) encryptReader;
      }

      /**
       * Passes a null answer, which makes runEncryptScript call the script in its password-only
       * mode.
       */
      public static String encryptPassword(String encryptKey, String sessionString, String password) throws EIMExceptionRegisterAccount {
         return runEncryptScript(encryptKey, sessionString, password, null);
      }

      public static String encryptPassword(String encryptKey, String sessionString, String password, String answer) throws EIMExceptionRegisterAccount {
         return runEncryptScript(encryptKey, sessionString, password, answer);
      }

      // Runs the encryption script through javax.script, reached by reflection
      private static String runEncryptScript(String encryptKey, String sessionString, String password, String answer) throws EIMExceptionRegisterAccount {
         try {
            // javax.script is reached only by reflection, so the class references none of its
            // types directly; a missing class or method becomes IllegalStateException.
            Class ScriptEngineManager = Class.forName("javax.script.ScriptEngineManager");
            Object manager = ScriptEngineManager.newInstance();
            Method getEngineByName = ScriptEngineManager.getDeclaredMethod("getEngineByName", new Class[] {String.class});
            Object engine = getEngineByName.invoke(manager, "JavaScript");

            Class ScriptEngine = Class.forName("javax.script.ScriptEngine");
            Method eval = ScriptEngine.getDeclaredMethod("eval", new Class[] {Reader.class});
            Reader encryptReader = openEncryptScript();
            try {
               // eval defines the script's functions in the engine and must run before
               // invokeFunction; the reader is closed in finally even when eval throws, and a
               // close failure is only logged.
               eval.invoke(engine, encryptReader);
            } finally {
               try {
                  encryptReader.close();
               } catch (IOException e) {
                  EIMLogger.getLogger().traceWarn(createAccountLoc, "Could not close the encryption script " + e);
               }
            }

            Class Invocable = Class.forName("javax.script.Invocable");
            Method invokeFunction = Invocable.getDeclaredMethod("invokeFunction", new Class[] {String.class, Object[].class});

            String result;

            // With an answer the script's encrypt function gets key, session string, password,
            // answer and "pwdsa"; without one it gets a null answer and "pwd". The return value is
            // cast to String.
            if(null != answer) {
               result = (String) invokeFunction.invoke(engine, "encrypt", new Object[] {encryptKey, sessionString, password, answer, "pwdsa"});
            } else {
               result = (String) invokeFunction.invoke(engine, "encrypt", new Object[] {encryptKey, sessionString, password, null, "pwd"});
            }

            return result;
         } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
         } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
         } catch (InstantiationException e) {
            throw new IllegalStateException(e);
         } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
         } catch (InvocationTargetException e) {
            throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Error in invoking the JavaScript", e);
         }
      }
   }

   /**
    * Private, so instances come only from create. The base class receives the account-creation URL
    * read from the settings under "EIMMsnUrlAccountCreate".
    */
   private MsnRegisterAccount(ConnectionSettings connectionSettings)
   {
      super(IEIMRegisterAccount.Uid.MSN, connectionSettings , connectionSettings.getUrl("EIMMsnUrlAccountCreate"));

      if ((false == isTestMode()) && requiresJava16) throw new IllegalStateException("Registering in MSN is possibvle only in Java 1.6 or more");
   }

   /**
    * Loads the connection settings from the given properties file and builds the registrar from
    * them.
    */
   public static FormRegisterAccount create(File file) {
      ConnectionSettings connectionSettings = new MsnProperties(file);
      return new MsnRegisterAccount(connectionSettings);
   }

   @Override
   protected EIMErrorRegister validateParameter(IEIMPageRegister pageParam, EIMKeyAccount key, Object param) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
       if(traceEnabled) {
         EIMLogger.getLogger().traceInfo(createAccountLoc, "Request validate param: " + key + " value=" + param);
      }
      if(userIdKey.equals(key)) {
         String domainPart = (String) pageParam.getListParam().getValue(domainKey);
         return checkDomainAvailable((String) param, domainPart) ? null : EIMErrorRegister.InvalidParameter;
      } else throw new IllegalArgumentException("This parameter cannot be validated remotely : " + key);
   }

   /**
    * An empty or null domain is rejected before any request. The check request uses
    * COOKIE_POLICY_NONE, so its response cookies never enter the session; only the "CheckAvail"
    * cookie, matched case-insensitively, is read.
    */
   private boolean checkDomainAvailable(String userId, String domainPart) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
      if(null == domainPart || domainPart.length() == 0) throw new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter, "No DOMAIN is set in order to validate the WindowsLiveID");

      Cookie checkAvailCookie = null;
      if(false == isTestMode()) {
         long date = new Date().getTime();
         String checkAvailUrl = MessageFormat.format(CHECK_AVAIL_URL, userId, domainPart, String.valueOf(date));
         URL checkAvailURL = UrlUtils.resolveUrl(checkAvailUrl, getBaseSite());
         IHttpRequestClient checkAvailRequest = FactoryHttp.createRequest("GET", checkAvailURL);
         HttpRegisterAccount.Response checkAvailResponse = sendRequest(checkAvailRequest, true, COOKIE_POLICY_NONE);

         Iterator cookieIter = checkAvailResponse.getCookies().iterator();
         while (cookieIter.hasNext()) {
            Cookie cookie = (Cookie)cookieIter.next();
            if ("CheckAvail".equalsIgnoreCase(cookie.getName())) {
               checkAvailCookie = cookie;
               break;
            }
         }
      } else {
         // Test mode fakes the response cookie, which the mapping below reads as available.
         String checkAvailValue = "CheckAvail=Error_1006";
         String[] checkAvailArray = checkAvailValue.split("=");
         checkAvailCookie = new Cookie(checkAvailArray[0], checkAvailArray[1]);
      }

      if(null == checkAvailCookie) throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Could not parse validation response, no response cookie available");

      String cookieValue = checkAvailCookie.getValue();

      // Error_1006 and Error_6 mean available, Error_1002 to Error_1004 mean taken, and any other
      // value, or a missing cookie above, raises a RegistrationFormat error.
      if("Error_1006".equalsIgnoreCase(cookieValue)) return true;
      else if("Error_6".equalsIgnoreCase(cookieValue)) return true;
      else if ("Error_1002".equalsIgnoreCase(cookieValue) ||
              "Error_1003".equalsIgnoreCase(cookieValue) ||
              "Error_1004".equalsIgnoreCase(cookieValue)) return false;
      else throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Could not parse validation response, response cookie unknown value : " + cookieValue);
   }

   @Override
   protected Object updateParameter(IEIMPageRegister pageParam, EIMKeyAccount key) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
      if(traceEnabled) {
         EIMLogger.getLogger().traceInfo(createAccountLoc, "Request update param: " + key);
      }
      if(captchaIconKey.equals(key)) return loadCaptcha();
      else throw new IllegalArgumentException("This parameter cannot be updated remotely : " + key);
   }

   @Override
   protected EIMKeyAccount updateParameterKey(IEIMPageRegister pageParam, EIMKeyAccount key) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
      if(traceEnabled) {
         EIMLogger.getLogger().traceInfo(createAccountLoc, "Request update param key: " + key);
      }
      if(regionKey.equals(key)) {
         String countryName = (String) pageParam.getListParam().getValue(countryKey);
         Map<String, String> regionNames = getRegionsForCountry(countryName);
         int necessity = 22;
         Set<String> selectItems;
         if(null != regionNames && regionNames.size() > 0) {
            // Region names go into a HashSet, so duplicate names collapse and the server's order
            // is not kept.
            selectItems = new HashSet<String>(regionNames.size());
            selectItems.addAll(regionNames.values());
         } else {
            selectItems = null;
            necessity |= 1;
         }
         EIMKeyAccountSelect newKey;
         if(null != selectItems) newKey = new EIMKeyAccountSelect(regionKey.getUid(), necessity, selectItems);
         else newKey = new EIMKeyAccountSelect(regionKey.getUid(), necessity);
         return newKey;
      } else {
         throw new IllegalArgumentException("This parameter key cannot be updated remotely : " + key);
      }
   }

   /**
    * Each call builds a fresh captcha URL with a new timestamp and uses COOKIE_POLICY_REPLACE, so
    * cookies set with the new image replace same-named session cookies. A null icon raises
    * RegistrationFormat.
    */
   private Icon loadCaptcha() throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
      IHttpRequestClient captchaRequest;
      Icon captchaIcon = null;
      if(false == isTestMode()) {
         captchaRequest = FactoryHttp.createRequest("GET", buildCaptchaUrl(regionData));

         captchaRequest.setHeader("Accept", "image/png,image/*;q=0.8,*/*;q=0.5");
         HttpRegisterAccount.Response captchaResponse = sendRequest(captchaRequest, true, COOKIE_POLICY_REPLACE);
         captchaIcon = captchaResponse.getIcon();
      } else {
         captchaIcon = loadLocalCaptcha();
      }
      if(null == captchaIcon) throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Could not update capcha");

      return captchaIcon;
   }


   /**
    * A null or empty country throws NullPointerException, an unknown name or a country without
    * region data throws IllegalArgumentException. The returned map may be null, which
    * updateParameterKey treats as having no regions.
    */
   private Map<String, String> getRegionsForCountry(String country) {
      if (null == country || country.length() == 0) throw new NullPointerException("Paramet 'country' should be defined in order to update the parameter 'region'");
      String countryId = null;
      for (Iterator infoIterator = regionData.countries.iterator(); infoIterator.hasNext();) {
         SignUpData.CountryInfo existingCountry = (SignUpData.CountryInfo) infoIterator.next();
         if (country.equals(existingCountry.name)) {
            countryId = existingCountry.id;
            break;
         }
      }
      if (null == countryId) throw new IllegalArgumentException("No country id found for this country name : " + country);

      SignUpData.RegionInfo regionInfo = (SignUpData.RegionInfo) regionData.regions.get(countryId);
      if (null == regionInfo) throw new IllegalArgumentException("No region data found for this country id : " + countryId);

      Map<String, String> regionNames = regionInfo.subRegions;
      return regionNames;
   }

   @Override
   protected void prepareRegistrationPage(RegistrationPage pageOut) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
      SignUpParser signUpParser;
      if(false == isTestMode()) {
         IHttpRequestClient signupRequest = FactoryHttp.createRequest("GET", getBaseUrl());

         HttpRegisterAccount.Response signupResponse = sendRequest(signupRequest, true, COOKIE_POLICY_RESET);
         String signupHtml = signupResponse.getSource();

         signUpParser = SignUpParser.fromString(signupHtml);
      } else {
         // Test mode parses a stored page chosen by the page's position instead.
         signUpParser = SignUpParser.fromFile(loadFixture(pageOut.getPosition()));
      }

      Form signUpForm = signUpParser.getSignUpForm();
      if(null == signUpForm) throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Cannot find form in registration html");

      if(false == signUpParser.hasHipImage()) throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Cannot find captcha in registration html");

      SignUpData signUpData = signUpParser.getData();
      // Captcha config, encryption values and country data are all checked before anything is
      // stored, because later steps read them from regionData without further checks.
      if(null == signUpData.hipConfig) throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Cannot find SingUp.Hip object in registration html (needed for the captcha URL)");
      if(null == signUpData.key || null == signUpData.randomNum || null == signUpData.ski) throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Cannot find the key and/or randomNum and/or SKI variables in registration html");
      if(null == signUpData.countries) throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Cannot find SingUp.CountryData object in registration html");

      // regionData and currentForm must be set here; buildCookieValue, loadCaptcha and
      // submitRegistration all read them later.
      regionData = signUpData;
      currentForm = signUpForm;

      parseFormTags(signUpForm, pageOut);

      Icon icon;
      if(false == isTestMode()) {
         URL captchaUrl = buildCaptchaUrl(regionData);
         // The first captcha fetch adds its cookies to the session with COOKIE_POLICY_ADD, unlike
         // a refresh, which replaces same-named cookies.
         icon = fetchCaptchaIcon(captchaUrl);
      } else {
         icon = loadLocalCaptcha();
      }

      pageOut.addParam(captchaIconKey, icon);

      // Country names are collected into a set and offered as the choices of a new country select
      // key with no preset value.
      Set<String> countyNames = new HashSet<String>(regionData.countries.size());
      for (SignUpData.CountryInfo countryInfo : (Set<SignUpData.CountryInfo>) regionData.countries) {
         countyNames.add(countryInfo.name);
      }
      pageOut.addParam(new EIMKeyAccountSelect(countryKey.getUid(), 4, countyNames), null);

      String regionScript;
      if(false == isTestMode()) {
         // The region script is read in full and decoded as UTF-8; test mode reads a stored copy
         // instead.
         InputStream regionDataInput = RESOURCE_CLASS.getResourceAsStream(REGION_DATA_SCRIPT);
         if (null == regionDataInput) {
            try {
               regionDataInput = new FileInputStream(new File("resource/libraries/eim/service/msn/account", REGION_DATA_SCRIPT));
            }
            catch(FileNotFoundException e) {
               throw new EIMExceptionRegisterAccount(EIMErrorRegister.IOGeneral, "Cannot final the RegionData file neither in the jar nor in a file", e);
            }
         }

         byte[] regionScriptData = BinaryIo.readStreamBytes(regionDataInput);
         regionScript = StringUtils.utf8String(regionScriptData);
      } else {
         byte[] regionScriptData = BinaryIo.readStreamBytes(new FileInputStream(loadFixtureFile("Page1_RegionData.txt")));
         regionScript = StringUtils.utf8String(regionScriptData);
      }

      // The check below reads regions from regionData, the object getData returned, so loadRegions
      // must fill that same object.
      signUpParser.loadRegions(regionScript);

      if(null == regionData.regions) {
         throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Cannot create SingUp.RegionData object in registration/region html");
      }

      // Region and postal code start without values; the region key's choices come later from
      // updateParameterKey once a country is picked.
      pageOut.addParam(regionKey, null);
      pageOut.addParam(postalCodeKey, null);
      
      if(traceEnabled) {
         EIMLogger.getLogger().traceInfo(createAccountLoc, "Prepare pageOut: " + pageOut);
      }
   }

   /**
    * Fetches the captcha image, asking for PNG first, and returns the response's icon, which may
    * be null.
    */
   private Icon fetchCaptchaIcon(URL captchaUrl) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
      IHttpRequestClient captchaRequest = FactoryHttp.createRequest("GET", captchaUrl);
      captchaRequest.setHeader("Accept", "image/png,image/*;q=0.8,*/*;q=0.5");
      HttpRegisterAccount.Response captchaResponse = sendRequest(captchaRequest, true, COOKIE_POLICY_ADD);
      Icon captchaIcon = captchaResponse.getIcon();
      return captchaIcon;
   }

   @Override
   protected void submitRegistration(IEIMPageRegister pageIn, RegistrationPage pageOut) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
      EIMListParamAccount listParam = pageIn.getListParam();

      Cookie siginupCookie = null;
      if(false == isTestMode()) {
         long date = new Date().getTime();
         String signupUrl = MessageFormat.format(CREATE_ACCOUNT_URL, String.valueOf(date));
         URL signupURL = UrlUtils.resolveUrl(signupUrl, getBaseSite());
         IHttpRequestClient signupRequest = FactoryHttp.createRequest("GET", signupURL);

         FormSelect secureQuestions = (FormSelect) currentForm.findElement(FORM_SECURE_QUESTION_FIELD);
         Cookie initialSignupCookie = SignupCookie.buildSignupCookie(SIGNUP_DATA_COOKIE, listParam, secureQuestions, regionData);
         signupRequest.addCookie(initialSignupCookie);

         HttpRegisterAccount.Response signupResponse = sendRequest(signupRequest, true, COOKIE_POLICY_NONE);
         Iterator cookieIter = signupResponse.getCookies().iterator();
         while (cookieIter.hasNext()) {
            Cookie cookie = (Cookie)cookieIter.next();
            if (SIGNUP_DATA_COOKIE.equalsIgnoreCase(cookie.getName())) {
               siginupCookie = cookie;
               break;
            }
         }
      } else {
         FormSelect secureQuestions = (FormSelect) currentForm.findElement(FORM_SECURE_QUESTION_FIELD);
         // Test mode still builds the cookie so its parameter checks throw as they would live, but
         // the result is not sent.
         SignupCookie.buildSignupCookie(SIGNUP_DATA_COOKIE, listParam, secureQuestions, regionData);
         // The stored reply must read "signupdata=value"; a value containing '=' splits into more
         // than two parts and is rejected.
         byte[] fake = BinaryIo.readStreamBytes(new FileInputStream(loadFixtureFile("Page2.txt")));
         String fakeCookie = StringUtils.utf8String(fake);
         String[] fakeArray = fakeCookie.split("=");
         if(fakeArray.length == 2 && true == SIGNUP_DATA_COOKIE.equalsIgnoreCase(fakeArray[0])) {
            siginupCookie = new Cookie(fakeArray[0], fakeArray[1]);
         } else {
            throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Invalid simulation file");
         }
      }

      if(null == siginupCookie) throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Cannot find the needed signup cookie");

      // The returned cookie is URL-decoded before its parts are read.
      String cookieValue = StringUtils.urlDecodeAscii(siginupCookie.getValue());
      String[] cookieArray = cookieValue.split("~");
      // String.split drops trailing empty strings, so a value made only of '~' such as "~~" gives
      // length 0 and is rejected here.
      if(cookieArray.length < 1) throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Signup cookie value invalid format : " + cookieValue);
      String responseType = cookieArray[0];
      if("loginurl".equalsIgnoreCase(responseType)) {
         // Fresh keys with the UserID and Domain uids read the user's answers back from listParam.
         EIMKeyAccountString eimLoginUserId = new EIMKeyAccountString(EIMKeyAccount.Uid.UserID, 2);
         EIMKeyAccountString eimLoginDomain = new EIMKeyAccountString(EIMKeyAccount.Uid.Domain, 2);

         String userId = (String) listParam.getValue(eimLoginUserId);
         String domain = (String) listParam.getValue(eimLoginDomain);
         String loginName = joinLoginName(userId, domain);
         pageOut.addParam(eimLoginUserId, loginName);
         pageOut.addParam(new EIMKeyAccountString(EIMKeyAccount.Uid.Description, 2), "Registration succeded :) Congratulations.");
      } else {
         // On failure outside test mode a new captcha is fetched and pushed to the page through
         // fireParamUpdated before the error is thrown.
         if(false == isTestMode()) {
            try {
               if(traceEnabled) {
                  EIMLogger.getLogger().traceInfo(EIMLogger.Loc.CREATE_ACCOUNT, "Requesting new captcha image ...");
               }
               Icon captchaIcon = loadCaptcha();
               pageIn.setParamValue(captchaIconKey, captchaIcon);
               fireParamUpdated(pageIn, captchaIconKey, captchaIcon);
            } catch(EIMExceptionValidateParam e) {
               throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Could not update the captcha param : " + e.getMessage());
            }
         }
         
         EIMExceptionRegisterAccount exception;
         // For "error" replies the second part is searched: containing 1033 reports a wrong
         // captcha word, 1002 or 1077 an unavailable id, anything else the full decoded value.
         if("error".equalsIgnoreCase(responseType)) {
            if(cookieArray.length > 1) {
               String factor = cookieArray[1];
               if(factor.contains("1033")) exception = new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter, "Could not register because of wrong captcha word");
               else if(factor.contains("1002") || factor.contains("1077")) exception = new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter, "Could not register because this UID is not available Windows Live ID");
               else exception = new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter, "Could not register : " + cookieValue);
            } else exception = new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter, "Could not register : " + cookieValue);
         } else if("errorredirect".equalsIgnoreCase(responseType)) {
            exception = new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter, "Could not register : " + cookieValue);
         } else {
            exception = new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Signup cookie value invalid responsePart : " + responseType);
         }
         throw exception;
      }
   }

   private static final boolean FLAG_TRUE = true;
   private static final boolean FLAG_FALSE = false;

   /**
    * Cookie merge policies for sendRequest: NONE leaves the session as it is, ADD appends the new
    * cookies, REPLACE drops same-named ones first and RESET empties the session first.
    */
   private static final int COOKIE_POLICY_NONE = 0;
   private static final int COOKIE_POLICY_ADD = 1;
   private static final int COOKIE_POLICY_REPLACE = 2;
   private static final int COOKIE_POLICY_RESET = 3;

   // Sends the request and merges the response cookies into the session cookies according to the policy
   private HttpRegisterAccount.Response sendRequest(IHttpRequestClient request, boolean redirect, int cookiePolicy) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount {
      URL requestUrl = request.getUrl();

      URL registerURL = getBaseUrl();
      IHttpClient client;
      // The sharedClient is reused only for the register URL's host and port. getPort() is -1
      // when no port is written, so an explicit ":443" counts as a different endpoint. Any other
      // host gets a one-off client that the finally block closes even when the request throws.
      if (requestUrl.getHost().equalsIgnoreCase(registerURL.getHost()) && requestUrl.getPort() == registerURL.getPort()) {
         client = sharedClient;
      }
      else {
         PropertiesConnection connProps = getConnectionSettings();
         client = FactoryHttp.createClient(buildClientConfig(request.getUrl(), connProps.getTimeOutMs(), connProps.getProxy()));
      }

      // These headers and every current session cookie go on each request.
      request.setHeader("Connection", "keep-alive");
      request.setHeader("Accept-Language", "en-us");

      if(false == sessionCookies.isEmpty()) request.addCookies(sessionCookies);

      HttpRegisterAccount.Response response;
      try {
         response = executeRequest(client, request, redirect);
      }
      finally {
         if(client != sharedClient) client.closeConnection();
      }

      Collection newCookies = response.getCookies();
      // Policies apply only when the response set cookies; with none, even RESET leaves the
      // session untouched.
      if((newCookies.size() > 0) && (COOKIE_POLICY_NONE != cookiePolicy)) {
         if(COOKIE_POLICY_ADD == cookiePolicy) {
            sessionCookies.addAll(newCookies);
         } else if(COOKIE_POLICY_REPLACE == cookiePolicy) {
            // Names are compared case-sensitively here. With session {A, B} and new cookies {B2
            // named B, C}, the old B is removed and the session becomes {A, C, B2} in add order.
            Iterator existingCookieIterator = sessionCookies.iterator();
            while (existingCookieIterator.hasNext()) {
               Cookie existingCookie = (Cookie)existingCookieIterator.next();
               boolean duplicate = false;
               Iterator newCookieIterator = newCookies.iterator();
               while (newCookieIterator.hasNext()) {
                  Cookie newCookie = (Cookie)newCookieIterator.next();
                  if (newCookie.getName().equals(existingCookie.getName())) {
                     duplicate = true;
                     break;
                  }
               }

               if(duplicate) existingCookieIterator.remove();
            }
            sessionCookies.addAll(newCookies);
         } else if(COOKIE_POLICY_RESET == cookiePolicy) {
            sessionCookies.clear();
            sessionCookies.addAll(newCookies);
         } else throw new IllegalArgumentException("invalid responce cookis policy : " + cookiePolicy);
      }

      return response;
   }

   /**
    * Takes the captcha server, id and config from the parsed signup data and adds the current time
    * as the last value.
    */
   private static URL buildCaptchaUrl(SignUpData signUpData) throws MalformedURLException {
      long date = new Date().getTime();
      String captchaUrl = MessageFormat.format(HIP_IMAGE_URL, signUpData.hipConfig.url, signUpData.hipConfig.id, signUpData.hipConfig.cfg, String.valueOf(date));
      return UrlUtils.resolveUrl(captchaUrl, "");
   }

   /**
    * Walks the form's tags in document order and adds one account key per recognised field.
    * Unnamed tags, unknown fields and unknown tag types are only logged, while hidden inputs are
    * ignored without a warning.
    */
   private static void parseFormTags(Form form, RegistrationPage pageOut) {
      boolean isFirstGenderParsed = false;

      for (Iterator iterator = form.getTags().iterator(); iterator.hasNext();) {
         FormElement element = (FormElement) iterator.next();

         String id = element.getName();
         if(null == id) {
            if (null == element.getId() || false == OPTIONAL_EMAIL_FIELDS.contains(element.getId())) {
               EIMLogger.getLogger().traceWarn(createAccountLoc, "Skip unnamed tag " + element);
            }
         } else {
            if (element instanceof FormInput) {
               FormInput input = (FormInput) element;
               if(true == input.getType().isVisibleInput()) {
                  if(FORM_USER_ID_FIELD.equalsIgnoreCase(id)) {
                     pageOut.addParam(userIdKey, null);
                  } else if(FORM_PASSWORD_FIELD.equalsIgnoreCase(id)) {
                     pageOut.addParam(passwordKey, null);
                  } else if(FORM_PASSWORD_CONFIRM_FIELD.equalsIgnoreCase(id)) {
                     pageOut.addParam(passwordConfirmKey, null);
                  } else if(FORM_SECURE_ANSWER_FIELD.equalsIgnoreCase(id)) {
                     pageOut.addParam(secureAnswerKey, null);
                  } else if(FORM_FIRST_NAME_FIELD.equalsIgnoreCase(id)) {
                     pageOut.addParam(firstNameKey, null);
                  } else if(FORM_LAST_NAME_FIELD.equalsIgnoreCase(id)) {
                     pageOut.addParam(lastNameKey, null);
                  } else if(FORM_GENDER_FIELD.equalsIgnoreCase(id)) {
                     // the gender radio buttons share one name; register it only once
                     if(! isFirstGenderParsed) {
                        isFirstGenderParsed = true;
                        pageOut.addParam(genderKey, null);
                     }
                  } else if(FORM_BIRTH_YEAR_FIELD.equalsIgnoreCase(id)) {
                     pageOut.addParam(birthdayKey, null);
                  } else if(FORM_CAPTCHA_FIELD.equalsIgnoreCase(id)) {
                     pageOut.addParam(captchaTextKey, null);
                  } else {
                     if (false == OPTIONAL_FORM_FIELDS.contains(id)) EIMLogger.getLogger().traceWarn(createAccountLoc, "Unknown input tag " + element);
                  }
               }
            } else if (element instanceof FormSelect) {
               FormSelect formSelect = (FormSelect) element;
               if(FORM_DOMAIN_FIELD.equalsIgnoreCase(id)) {
                  EIMKeyAccountSelect eimDomain;
                  // A domain select with options replaces the default domain choices with the
                  // labels from the page.
                  if(formSelect.getOptionCount() > 0) eimDomain = new EIMKeyAccountSelect(EIMKeyAccount.Uid.Domain, 4, formSelect.getOptionLabels(FLAG_TRUE));
                  else eimDomain = domainKey;
                  pageOut.addParam(eimDomain, null);
               } else if(FORM_SECURE_QUESTION_FIELD.equalsIgnoreCase(id)) {
                  // With more than one option, the first label containing "select" or "choose" in
                  // any case is removed; with no options the question becomes free text of 4 to
                  // 100 characters.
                  if(formSelect.getOptionCount() > 0) {
                     Set questionLabels = formSelect.getOptionLabels(FLAG_TRUE);
                     if (formSelect.getOptionCount() > 1) {
                        // drop the "select a question" placeholder entry
                        for (Iterator iterator2 = questionLabels.iterator(); iterator2.hasNext();) {
                           String label = (String) iterator2.next();
                           label = label.toLowerCase();
                           if(label.contains("select") || label.contains("choose")) {
                              iterator2.remove();
                              break;
                           }
                        }
                     }
                     secureQuestionKey = new EIMKeyAccountSelect(EIMKeyAccount.Uid.SecureQuestion1, 4, questionLabels);
                  } else secureQuestionKey = new EIMKeyAccountString(EIMKeyAccount.Uid.SecureQuestion1, 4, 4, 100);
                  pageOut.addParam(secureQuestionKey, null);
               } else {
                  if (false == OPTIONAL_FORM_FIELDS.contains(id))
                  EIMLogger.getLogger().traceWarn(createAccountLoc, "Unknown select tag " + element);
               }
            } else {
               EIMLogger.getLogger().traceWarn(createAccountLoc, "Unknown tag type " + element);
            }
         }
      }
   }

   /**
    * Joins id and domain with '@'; a null part becomes the text "null" through string
    * concatenation, so "ab" and "cd" give "ab@cd".
    */
   private static String joinLoginName(String userId, String domain) {
      return userId + '@' + domain;
   }

}

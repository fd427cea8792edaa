/*
 * Runs a three-step account registration against a web sign-up service by fetching its HTML forms,
 * turning their fields into page keys for the user, and posting the user's values back. Page 0
 * loads the registration form and captcha; submitting it returns a result state that leads to the
 * finish page, to an SMS challenge (page 1, mobile number), or to an error with a refreshed
 * captcha. Page 1 posts the number and loads the verification form (page 2), whose key is posted
 * to reach the finish page. The pages share state: currentForm always holds the form of the last
 * loaded page, and the static countryKey and secureQuestionKey are rebuilt from each parsed form
 * and read back when its POST parameters are built. The e-mail availability check must run after
 * page 0 is loaded, because it needs the form's dsh value, and before page 0 is submitted, so that
 * the returned eu value goes out with the form.
 */
package com.zalrelix.eim.service.gtalk.account;

import com.zalrelix.comm.PropertiesConnection;
import org.apache.mina.filter.codec.ProtocolCodecException;
import com.zalrelix.comm.http.HttpListParam;
import com.zalrelix.comm.http.IHttpClient;
import com.zalrelix.comm.http.IHttpRequestClient;
import com.zalrelix.comm.http.content.HttpContentOutSimple;
import com.zalrelix.eim.account.EIMErrorRegister;
import com.zalrelix.eim.account.EIMExceptionRegisterAccount;
import com.zalrelix.eim.account.EIMExceptionValidateParam;
import com.zalrelix.eim.account.EIMKeyAccount;
import com.zalrelix.eim.account.EIMKeyAccountIcon;
import com.zalrelix.eim.account.EIMKeyAccountSelect;
import com.zalrelix.eim.account.EIMKeyAccountString;
import com.zalrelix.eim.account.EIMListParamAccount;
import com.zalrelix.eim.account.HttpRegisterAccount;
import com.zalrelix.eim.account.IEIMPageRegister;
import com.zalrelix.eim.account.IEIMRegisterAccount;
import com.zalrelix.eim.account.RegisterAccountHandler;
import com.zalrelix.eim.account.RegistrationPage;
import com.zalrelix.eim.dev.EIMLogger;
import com.zalrelix.eim.service.gtalk.GtalkSettings;
import com.zalrelix.eim.util.ByteUtil;
import com.zalrelix.eim.util.UrlUtils;
import com.zalrelix.eim.util.form.Form;
import com.zalrelix.eim.util.form.FormElement;
import com.zalrelix.eim.util.form.FormInput;
import com.zalrelix.eim.util.form.FormOption;
import com.zalrelix.eim.util.form.FormSelect;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

/**
 * Google-mail/talk (GTalk) implementation of the create account process. The user may have to supply a
 * valid mobile phone number in order to verify the userID.
 */
public final class GtalkCreateAccount extends HttpRegisterAccount
{
	/** Class logger location */
	private static EIMLogger.Loc logLocation = EIMLogger.Loc.CREATE_ACCOUNT;
	private static final boolean verboseTrace = false;
	
	private static final boolean debugMode = false;

	// Google account API constants
	// ----------------------------

	// Base of the account pages and of their relative links: /accounts on the host of the
	// create-account setting
	private final String accountsUrl;
	/**
	 * Relative URL template resolved against accountsUrl and filled by MessageFormat, with {0} to
	 * {5} filled by checkEmailAvailable. The template has no apostrophes, so MessageFormat's
	 * quoting rules do not alter it, and text inside the arguments is not parsed as a pattern. For
	 * example, email "jo", names "Ann" and "Lee" and dsh "x" give a query ending in
	 * Email=jo&FirstName=Ann&LastName=Lee&formId=createaccount&inputId=Email&dsh=x.
	 */
	private static final String checkAvailabilityUrlFormat = //
	        "CheckAvailability" //
	                + '?' + "service" + '=' + "mail" //
	                + '&' + "continue" + '=' + "http://www.google.com" //
	                + '&' + "Email" + "={0}" //
	                + '&' + "FirstName" + "={1}" //
	                + '&' + "LastName" + "={2}" //
	                + '&' + "formId" + "={3}" //
	                + '&' + "inputId" + "={4}" //
	                + '&' + "dsh" + "={5}" //
	;

	// Form id sent with the availability check
	private static final String createAccountFormId = "createaccount";

	// POST query fields to build from scratch - must be set by the account.
	// (hidden query fields are part of the initial get page)
	private static final String firstNameField = "FirstName";
	/**
	 * These names are compared case-insensitively with tag names in fillFormFields and
	 * buildFormParams, so a form field named "lastname" still maps to lastNameKey.
	 */
	private static final String lastNameField = "LastName";
	private static final String emailField = "Email"; // == UserId
	private static final String passwordField = "Passwd";
	private static final String passwordConfirmField = "PasswdAgain";
	/**
	 * The security question list; buildFormParams sends either the option value of the chosen
	 * question or the literal "ownquestion" when an own question is written.
	 */
	private static final String selectionField = "selection";
	private static final String ownQuestionField = "ownquestion";
	private static final String identityAnswerField = "IdentityAnswer"; // optional
	private static final String locationField = "loc";
	private static final String captchaField = "newaccountcaptcha";
	
	// POST query parameters to acknowledge user options and submit the request
	private static final String usernameSelectorField = "UsernameSelector";
	/**
	 * In buildFormParams, submitbutton sends the form's own default value, and default_submit and
	 * change_location are left out of the query entirely.
	 */
	private static final String submitButtonField = "submitbutton";
	private static final String defaultSubmitField = "default_submit";
	private static final String changeLocationField = "change_location";
	
	// POST query parameters to explicitly enable optional parameters
	private static final String ktlField = "ktl";
	/**
	 * Hidden ktl is sent empty and hidden ktf is sent a fixed space-separated list of field names,
	 * whatever the form holds.
	 */
	private static final String ktfField = "ktf";
	/**
	 * Listed in knownInputNames only to silence the unknown-input warning in fillFormFields;
	 * buildFormParams still sends a visible SecondaryEmail input as an empty value after a
	 * warning.
	 */
	private static final String secondaryEmailField = "SecondaryEmail";
	/**
	 * A visible PersistentCookie input is always sent as "yes" and a visible smhck input as "1",
	 * whatever the user or the form supplies.
	 */
	private static final String persistentCookieField = "PersistentCookie";
	private static final String smhckField = "smhck";

	// Required account parameters
	private static final EIMKeyAccountString firstNameKey = new EIMKeyAccountString(EIMKeyAccount.Uid.NameFirst, 4, 1, 60);
	private static final EIMKeyAccountString lastNameKey = new EIMKeyAccountString(EIMKeyAccount.Uid.NameLast, 4, 1, 60);
	/**
	 * The only key validateParameter accepts; it is checked remotely through checkEmailAvailable,
	 * and any other key throws.
	 */
	private static final EIMKeyAccountString emailKey = new EIMKeyAccountString(EIMKeyAccount.Uid.UserID, 36, 1, 20); // must pass check-available
	private static final EIMKeyAccountString passwordKey = new EIMKeyAccountString(EIMKeyAccount.Uid.Password, 68, 8, 20);
	private static final EIMKeyAccountString passwordConfirmKey = new EIMKeyAccountString(EIMKeyAccount.Uid.PasswordConfirm, 68, 8, 20);
	
	// Security question key - built from the parsed form
	private static EIMKeyAccount secureQuestionKey;
	
	// Optional account parameters
	private static final EIMKeyAccountString identityAnswerKey = new EIMKeyAccountString(EIMKeyAccount.Uid.SecureAnswer1, 4, 1, 60);
	
	// Country key - built from the parsed form
	private static EIMKeyAccount countryKey;
	
	/**
	 * Added last to page 0 by prepareCaptchaPage and replaced in place on the incoming page when a
	 * state 3 result brings a new captcha.
	 */
	private static final EIMKeyAccountIcon captchaIconKey = new EIMKeyAccountIcon(2);
	/**
	 * Its value is posted under the newaccountcaptcha field.
	 */
	private static final EIMKeyAccountString captchaTextKey = new EIMKeyAccountString(EIMKeyAccount.Uid.CaptchaText, 4, 1, 20);
	
	// Whether the user writes an own security question instead of picking one from the list
	private static boolean ownQuestionSelected = false;
	
	// Known input fields
	private static final Set knownInputNames = ByteUtil.setOf(new String[]
	{
	    usernameSelectorField,
	        submitButtonField,
	        defaultSubmitField,
	        changeLocationField, 
	        persistentCookieField,
	        smhckField,
	        secondaryEmailField,
	}
	);
	
	// Known tags with no name but with an id - used during parsing to skip warn traces
	private static final Set ignoredTagNames = ByteUtil.setOf(new String[]
	{ //
	    "homepageSet",
	}
	);
	
	// Field carrying the value returned by the availability check
	private static final String euField = "eu";
	
	// Value of the 'eu' field returned by the availability check
	private String euValue = null;
	
	// The user id submitted with the registration form - shown on the finish page
	private String userId = null;
	
	// HTTP user agent sent with each request
	private final String userAgent;
	
	// SMS challenge form fields
	private static final String mobileNumberField = "MobileNumber";
	/**
	 * Its select, when present, rebuilds the shared countryKey, replacing the one built from the
	 * page 0 form.
	 */
	private static final String mobileCountryField = "MobileCountry";
	/**
	 * Same name as submitButtonField; listed in mobileKnownTags so fillMobileFields does not warn
	 * about the submit input.
	 */
	private static final String mobileSubmitField = "submitbutton";
	private static final Set mobileKnownTags = ByteUtil.setOf(new String[]
	{
	    mobileSubmitField,
	}
	);
	/**
	 * Empty, so every unnamed tag on the SMS challenge form is logged as skipped, whatever its id.
	 */
	private static final Set mobileIgnoredTags = ByteUtil.setOf(new Object[0]);
	private static final EIMKeyAccountString phoneKey = new EIMKeyAccountString(EIMKeyAccount.Uid.PhoneNo, 4, 1, 60);
	
	// SMS verification form fields
	private static final String idvAnswerField = "idvGivenAnswer";
	private static final String idvSubmitField = "submitbutton";
	private static final Set idvKnownTags = ByteUtil.setOf(new String[]
	{
	    idvSubmitField,
	}
	);
	private static final Set idvIgnoredTags = ByteUtil.setOf(new Object[0]);
	/**
	 * Holds the code the user types on page 2, posted under idvGivenAnswer.
	 */
	private static final EIMKeyAccountString verificationKey = new EIMKeyAccountString(EIMKeyAccount.Uid.VerificationKey, 4, 1, 12);
	
	/**
	 * "Static Factory Method" used to create a GTalk create-account object from the file containing the persistent settings.
	 */
	public static RegisterAccountHandler createFromFile(final File file)
	{
		// The capabilities read from the file serve as the GtalkSettings that hold the
		// create-account URL and the user agent.
		final com.zalrelix.eim.service.gtalk.GtalkCapabilities capabilities = new com.zalrelix.eim.service.gtalk.GtalkCapabilities(file);
		final GtalkCreateAccount account = new GtalkCreateAccount(capabilities);
		
		return account;
	}
	
	/**
	 * The create-account URL from the settings becomes the base URL; accountsUrl is built from the
	 * base site, and every form action, captcha link and availability query is resolved against
	 * it.
	 */
	private GtalkCreateAccount(final GtalkSettings settings)
	{
		super(IEIMRegisterAccount.Uid.GTALK, settings, settings.getUrl("EIMGalkUrlAccountCreate"));
		
		// sendRequest sets this User-Agent header on every outgoing request.
		userAgent = settings.getString("EIMGalkHttpUserAgentAccountCreate");
		accountsUrl = getBaseSite() + "/accounts";
	}
	
	// Private enqueue and execute methods
	// -----------------------------------
	
	private HttpRegisterAccount.Response sendRequest(final IHttpRequestClient requestIn, final boolean convertGzip) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount
	{
		// Start off by setting the shared client for the URL is available
		IHttpClient clientToUse = sharedClient;
		
		// The shared client is reused only when host (case-insensitive) and port both match the
		// base URL. java.net.URL returns -1 for a port that is not written, so a base URL with no
		// port and a request that names port 443 count as different and get a dedicated client.
		final URL urlBase = getBaseUrl();
		final URL urlRequest = requestIn.getUrl();
		if ((false == urlRequest.getHost().equalsIgnoreCase(urlBase.getHost())) //
				|| (urlRequest.getPort() != urlBase.getPort())
		)
		{
			// Another host - open a dedicated connection
			final PropertiesConnection connSettings = getConnectionSettings();
			
			// A dedicated client uses the same timeout and proxy as the base connection settings
			// and lives only for this one request.
			clientToUse = com.zalrelix.comm.http.FactoryHttp.createClient(
			        buildClientConfig(requestIn.getUrl(), connSettings.getTimeOutMs(), connSettings.getProxy()));
		}
		
		// Apply the final request settings
		requestIn.setHeader("Connection", "keep-alive");
		// Applied after the client is chosen, so every request sent through this method carries
		// them, including the form posts and captcha fetches.
		requestIn.setHeader("Accept-Language", "en-us");
		requestIn.setHeader("User-Agent", userAgent);
		
		final HttpRegisterAccount.Response responseOut;
		try
		{
			// Every caller in this class passes true for convertGzip.
			responseOut = executeRequest(clientToUse, requestIn, convertGzip);
		}
		finally
		{
			// The finally block closes a dedicated client even when executeRequest throws; the
			// shared client is left open for later calls.
			if (clientToUse != sharedClient)
			{
				clientToUse.closeConnection();
			}
		}
		
		return responseOut;
	}
	
	/**
	 * Posts a form as application/x-www-form-urlencoded; the action or URL is resolved against
	 * accountsUrl, so relative form actions work.
	 */
	private HttpRegisterAccount.Response postForm(final String urlString, final HttpListParam queryFields) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount
	{
		final IHttpRequestClient request;
		
		final URL url = UrlUtils.resolveUrl(urlString, accountsUrl);
		request = com.zalrelix.comm.http.FactoryHttp.createRequest("POST", url);
        request.setHeader("Content-Type", "application/x-www-form-urlencoded");
        request.setHeader("Connection", "keep-alive");
		
		// Note - the user-agent and language is built by sendRequest()
		
		// Copy the cookies to the request - when posting the form values.
		request.setCookies(cookies);
		
		// The body is the query string built from the parameter list, sent as UTF-8 bytes, with
		// the stored cookies attached so the post belongs to the same session as the page that
		// served the form.
		final String bodyQuery = queryFields.constructQuery();
		final byte[] bodyBytes = bodyQuery.getBytes("UTF-8");
		request.setContentOut(new HttpContentOutSimple(bodyBytes));
		
		return sendRequest(request, true);
	}
	
	// Page requests
	// -------------
	
	@Override
	@SuppressWarnings("unchecked")
	protected EIMErrorRegister validateParameter(final IEIMPageRegister page, final EIMKeyAccount accountKey, Object validationParam)
	throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount
	{
		// Needs currentForm to be the registration form loaded for page 0, because the dsh value
		// is read from its hidden inputs. A null result means the value passed the check;
		// InvalidParameter means the server did not confirm it.
		final EIMErrorRegister errorOut;
		
		if (traceEnabled)
		{
			EIMLogger.getLogger().traceInfo(logLocation, "Request validate param: " + accountKey + " value=" + validationParam);
		}
		
		if (emailKey.equals(accountKey))
		{
			// The first and last names already typed on the same page go into the availability
			// query; a name not typed yet is sent as an empty string.
			final String first = (String) page.getListParam().getValue(firstNameKey);
			final String last = (String) page.getListParam().getValue(lastNameKey);
			String dsh = null;
			// Only the first input named dsh (case-insensitive) is used; if there is none,
			// checkEmailAvailable throws.
			for (final FormElement formTag : (List<FormElement>) currentForm.getTags())
			{
				if (formTag instanceof FormInput)
				{
					if ("dsh".equalsIgnoreCase(formTag.getName()))
					{
						dsh = ((FormInput) formTag).getValue();
						break;
					}
				}
			}
			
			final boolean emailValid = checkEmailAvailable((String) validationParam, first, last, dsh);
			
			errorOut = (emailValid) ? null : EIMErrorRegister.InvalidParameter;
		}
		else
		{
			// Any key other than the e-mail key cannot be checked remotely and is rejected.
			throw new IllegalArgumentException("This parameter cannot be validated remotely : " + accountKey);
		}
		return errorOut;
	}
	
	/**
	 * Checks with the server whether the e-mail id is still available and remembers the returned 'eu' value.
	 */
	private boolean checkEmailAvailable(final String emailID, final String first, final String last, final String dsh)
	throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount
	{
		final boolean emailAvailable;
		
		// An empty or null id and a missing dsh are reported as exceptions before any request is
		// made, not as an unavailable id.
		if ((null == emailID) || (emailID.length() == 0))
		{
			throw new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter, "No EmailID is set in order to be validated");
		}
		if (null == dsh)
		{
			throw new EIMExceptionRegisterAccount(EIMErrorRegister.InvalidParameter, "No 'dsh' parameter set in order to validate the EmailID");
		}
		// Null names become empty strings, and every user value is URL-encoded as UTF-8 so spaces
		// or '&' cannot break the query.
		final String firstName = URLEncoder.encode((first != null) ? first : "", "UTF-8");
		final String lastName = URLEncoder.encode((last != null) ? last : "", "UTF-8");
		// The placeholders map as {0} Email, {1} FirstName, {2} LastName, {3} formId =
		// "createaccount", {4} inputId = "Email" and {5} dsh. The e-mail id, the names and dsh are
		// URL-encoded as UTF-8; the other values are inserted as passed.
		final String url = MessageFormat.format(checkAvailabilityUrlFormat, URLEncoder.encode(emailID, "UTF-8"), firstName, lastName, createAccountFormId, emailField, URLEncoder.encode(dsh, "UTF-8"));
		final IHttpRequestClient request = com.zalrelix.comm.http.FactoryHttp.createRequest("GET", UrlUtils.resolveUrl(url, accountsUrl));
		
		// Send this request
		final HttpRegisterAccount.Response responseOut = sendRequest(request, true);
		
		// Extract from the response the final field value
		final String htmlSource = responseOut.getSource();
		
		// Too many checks make the server ask for a captcha
		final Matcher captchaSearch = Pattern.compile("playCaptcha", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(htmlSource);
		// The word playCaptcha anywhere in the reply, in any case, means the server wants a
		// captcha. This is raised as an exception rather than returned as false, so the caller
		// cannot mistake it for an unavailable id.
		if (captchaSearch.find())
		{
			throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Too may validation requests - forced to enter a captcha");
		}
		else
		{
			// The parameter name="eu" is sent with the registration form
			final Matcher valueSearch = Pattern.compile("<input.*?name=\"" + euField + "\".*?>", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(htmlSource);
			// The tag is found by a non-greedy pattern; '.' does not match line breaks here, so
			// the input tag and its name must sit on one line of the reply.
			if (valueSearch.find())
			{
				// Found the tag - try to extract its value
				final String euTag = valueSearch.group();
				
				// For example, <input type="hidden" name="eu" value="abc"> yields euValue "abc"
				// and true. An empty value="" still counts as available; an eu tag with no value
				// attribute gives false.
				final Matcher valueValue = Pattern.compile("value=\"(.*?)\"", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(euTag);
				if (valueValue.find())
				{
					// Kept for submitRegistrationForm. A later check that finds no value leaves
					// the previous euValue in place.
					euValue = valueValue.group(1);
					emailAvailable = true;
				}
				else
				{
					emailAvailable = false;
				}
			}
			else
			{
				emailAvailable = false;
			}
		}
		return emailAvailable;
	}
	
	/**
	 * Builds the next registration page from the page the user just filled in.
	 */
	@Override
	protected final RegistrationPage handlePage(final IEIMPageRegister pageIn) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount
	{
		// A null page starts the flow; positions 0, 1 and 2 are the registration form, the mobile
		// number page and the SMS key page. Any other position throws.
		final RegistrationPage pageOut;
		
		if (null == pageIn)
		{
			// The new page 0 is filled with keys and the captcha icon by prepareCaptchaPage before
			// it is returned.
			pageOut = new RegistrationPage(0, true, "Registration Account");
			prepareCaptchaPage(pageOut);
		}
		else if (pageIn.getPosition() == 0)
		{
			submitPageData(pageIn);
			
			// While the request was made (with headers and all) - build the query parameters to send
			final RegistrationResultPage respPage = submitRegistrationForm(pageIn);
			// The result state drives what happens next: 1 is success, 2 is an SMS challenge, 3 is
			// a form error; any other value is rejected.
			final int state = respPage.getState();
			
			switch (state)
			{
				case 2:
				{
					// Mobile number verification needed
					pageOut = new RegistrationPage(1, true, "Registration Account - enter mobile number");
					// The raw reply source of the result page is parsed again as the SMS challenge
					// form.
					prepareSmsChallengePage(respPage.getSource(), pageOut);
					break;
				}
				case 1:
				{
					// Prepare a page w/desc and return
					pageOut = buildFinishPage();
					break;
				}
				case 3:
				{
					// Prepare the next new captcha image from the 'form'
					if (null != respPage.getCreateAccountDocument())
					{
						// Prepare the new captcha picture for the next post request
						final String captchaUrl = respPage.getCaptchaUrl();
						// When the error reply carries a new form and a captcha link, the new
						// captcha is loaded into the incoming page and the new form becomes
						// currentForm. Its hidden fields then go with the resubmitted page 0.
						if (null != captchaUrl)
						{
							try
							{
								if (traceEnabled)
								{
									EIMLogger.getLogger().traceInfo(EIMLogger.Loc.CREATE_ACCOUNT, "Requesting new captcha image ...");
								}
								
								final Icon icon = fetchCaptchaImage(UrlUtils.resolveUrl(captchaUrl, accountsUrl));
								pageIn.setParamValue(captchaIconKey, icon);
								// The icon is set on the incoming page and the listeners are told, so the
								// refreshed captcha replaces the old one on page 0.
								fireParamUpdated(pageIn, captchaIconKey, icon);
								
								// Keep the returned form for the next post
								currentForm = respPage.getCreateAccountDocument();
							}
							catch (EIMExceptionValidateParam invalidParam)
							{
								// A validation failure while storing the new icon is reported as a
								// registration format error.
								throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Could not update the captcha param : " + invalidParam.getMessage());
							}
						}
					}
					// State 3 always ends in an exception carrying the server's message, whether
					// or not a new captcha was loaded, so the user stays on page 0.
					final String error = respPage.getMessage();
					throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, error);
				}
				default:
				{
					throw new IllegalArgumentException("Invalid state : " + state);
				}
			}
		}
		else if (pageIn.getPosition() == 1)
		{
			// Posting the mobile number happens inside prepareSmsVerifyPage; the returned page 2
			// holds only the verification key.
			pageOut = new RegistrationPage(2, true, "Registration Account - enter SMS key");
			
			prepareSmsVerifyPage(pageIn, pageOut);
		}
		else if (pageIn.getPosition() == 2)
		{
			// SMS response - submit the verification key
			pageOut = submitSmsChallenge(pageIn);
		}
		else
		{
			// Any page position outside 0 to 2 reaches this branch.
			throw new IllegalArgumentException("Invalid page position: " + pageIn.getPosition());
		}
		return pageOut;
	}
	
	/**
	 * Fetches the registration form and its captcha image (or reads them locally in test mode), and adds the keys the form
	 * asks for to the page.
	 */
	private void prepareCaptchaPage(final RegistrationPage pageOut) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount
	{
		// In test mode the page is read from a local fixture chosen by the page position (0 here),
		// and no request is sent.
		final CaptchaPage document;
		if (false == isTestMode())
		{
			// The registration form page is fetched from the base URL itself.
			final IHttpRequestClient request = com.zalrelix.comm.http.FactoryHttp.createRequest("GET", getBaseUrl());
			
			final HttpRegisterAccount.Response response = sendRequest(request, true);
			final String responseBody = response.getSource();
			document = CaptchaPage.fromString(responseBody);
		}
		else
		{
			document = CaptchaPage.fromFile(loadFixture(pageOut.getPosition()));
		}
		final Form createAccountForm = document.getCreateAccountDocument();
		// Both a form and a captcha link are required; without either, the page cannot be built
		// and registration stops here.
		if (null == createAccountForm)
		{
			throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Cannot find form in registration html");
		}
		final String captchaUrlString = document.getCaptchaUrl();
		if (null == captchaUrlString)
		{
			throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Cannot find captcha url in registration html");
		}
		// Resolved before any state is changed, so a bad link fails before currentForm is
		// replaced.
		final URL captchaUrl = UrlUtils.resolveUrl(captchaUrlString, accountsUrl);
		
		// Initialize the account
		currentForm = createAccountForm;
		// Adds one key per recognised form field, in form order, and builds the shared country and
		// question keys; the captcha icon key is added after them.
		fillFormFields(createAccountForm, pageOut);
		
		// Lastly - request the captcha picture and set its value to the last key
		final Icon captchaIcon;
		if (false == isTestMode())
		{
			// The captcha is fetched through sendRequest like any other request, so it gets the
			// same headers as the form page.
			captchaIcon = fetchCaptchaImage(captchaUrl);
		}
		else
		{
			captchaIcon = loadLocalCaptcha();
		}
		pageOut.addParam(captchaIconKey, captchaIcon);
		
		if (traceEnabled)
		{
			EIMLogger.getLogger().traceInfo(logLocation, "Prepare pageOut: " + pageOut);
		}
	}
	
	/**
	 * The Accept header prefers PNG, then any image type, then anything else; the icon is taken
	 * from the reply by the response object.
	 */
	private Icon fetchCaptchaImage(final URL captchaUrl) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount
	{
		final IHttpRequestClient request = com.zalrelix.comm.http.FactoryHttp.createRequest("GET", captchaUrl);
		request.setHeader("Connection", "keep-alive");
		request.setHeader("Accept", "image/png,image/*;q=0.8,*/*;q=0.5");
		
		final Icon icon;
		
		final HttpRegisterAccount.Response response = sendRequest(request, true);
		icon = response.getIcon();
		
		return icon;
	}
	
	private RegistrationResultPage submitRegistrationForm(final IEIMPageRegister pageIn) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount
	{
		final RegistrationResultPage respPage;
		
		final EIMListParamAccount request = pageIn.getListParam();
		// Built from currentForm, which is the page 0 form or the one refreshed by a state 3
		// reply. If no availability check succeeded, euValue is null and eu is not sent.
		final HttpListParam queryFields = buildFormParams(request, currentForm, euValue);
		
		// Remembered for the finish page
		userId = (String) request.getValue(emailKey);
		// The id is checked after the parameters are built but before anything is posted, so a
		// page with no e-mail value never reaches the server.
		if (null == userId)
		{
			throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Internal error - don't remember the uid for the new user");
		}
		
		if (traceEnabled)
		{
			EIMLogger.getLogger().traceInfo(logLocation, "Prepare form params: " + queryFields);
		}
		
		final HttpRegisterAccount.Response response;
		// Test mode reads the result page from the fixture for position 1.
		if (false == isTestMode())
		{
			// The form is posted to its own action attribute, resolved against accountsUrl by
			// postForm.
			response = postForm(currentForm.getAction(), queryFields);
			respPage = RegistrationResultPage.fromString(response.getSource());
		}
		else
		{
			respPage = RegistrationResultPage.fromFile(loadFixture(pageIn.getPosition() + 1));
		}
		return respPage;
	}
	
	private RegistrationPage buildFinishPage()
	{
		final RegistrationPage pageOut;
		
		// The finish page reuses position 1 but, unlike the data pages, passes false as the second
		// argument.
		pageOut = new RegistrationPage(1, false, "Registration Account Finish");
		// The stored id with a fixed mail-domain suffix appended; for example "ann.lee" becomes
		// "ann.lee" followed by that suffix.
		pageOut.addParam(new EIMKeyAccountString(EIMKeyAccount.Uid.UserID, 2, 1, 20), userId + "@gmail.com");
		pageOut.addParam(new EIMKeyAccountString(EIMKeyAccount.Uid.Description, 2), "Registration succeded :) Congratulation.");
		
		return pageOut;
	}
	
	private void prepareSmsChallengePage(final Object sourceObject, final RegistrationPage pageOut) throws IOException, EIMExceptionRegisterAccount
	{
		// The challenge page is parsed from the source object taken straight from the state 2
		// result page.
		final SmsChallengePage document = SmsChallengePage.openSource(sourceObject);
		
		final Form smsChallengeForm = document.getSmsChallengeDocument();
		if (null == smsChallengeForm)
		{
			throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Cannot find form in SMS challenge html");
		}
		
		// Initialize the page
		currentForm = smsChallengeForm;
		// currentForm now holds the challenge form, so the page 1 submission is built from its
		// fields.
		fillMobileFields(smsChallengeForm, pageOut);
		
		if (traceEnabled)
		{
			EIMLogger.getLogger().traceInfo(logLocation, "Prepare pageOut: " + pageOut);
		}
	}
	
	// Page submition
	// --------------
	
	private void prepareSmsVerifyPage(final IEIMPageRegister pageIn, final RegistrationPage pageOut) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount
	{
		final SmsVerifyPage document;
		
		final EIMListParamAccount request = pageIn.getListParam();
		// Built from the SMS challenge form kept in currentForm since the state 2 result.
		final HttpListParam queryFields = buildMobileParams(request, currentForm);
		
		if (traceEnabled)
		{
			EIMLogger.getLogger().traceInfo(logLocation, "Prepare form params: " + queryFields);
		}
		
		final HttpRegisterAccount.Response response;
		
		// Test mode reads the verify page from a fixed fixture file rather than one chosen by
		// position.
		if (false == isTestMode())
		{
			response = postForm(currentForm.getAction(), queryFields);
			document = SmsVerifyPage.fromString(response.getSource());
		}
		else
		{
			// Test mode reads the verify page from a local file
			document = SmsVerifyPage.fromFile(loadFixtureFile("Page3_IdvVerify.html"));
		}
		
		// Any message found on the verify page is treated as a failure, even when a form is also
		// present.
		if (null != document.getMessage())
		{
			throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Cannot send SMS challenge form - error : "
			        + document.getMessage());
		}
		
		// From the verification page - get its form (document) elements
		final Form verifyFormDoc = document.getSmsVerifyDocument();
		if (null == verifyFormDoc)
		{
			throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, "Cannot find form in SMS verify html");
		}
		
		// Change the Form from this point onward to the verification form (for the next queryFields generation)
		currentForm = verifyFormDoc;
		
		// Initialize the page
		fillVerificationFields(verifyFormDoc, pageOut);
		
		// At this point currentForm holds the verification form, which submitSmsChallenge will
		// post.
		if (traceEnabled)
		{
			EIMLogger.getLogger().traceInfo(logLocation, "Prepare pageOut: " + pageOut);
		}
	}
	
	/**
	 * Posts the verification key from page 2 and returns the finish page.
	 */
	private RegistrationPage submitSmsChallenge(final IEIMPageRegister pageIn) throws IOException, ProtocolCodecException, EIMExceptionRegisterAccount
	{
		final RegistrationPage pageOut;
		
		final EIMListParamAccount request = pageIn.getListParam();
		// Built from the verification form stored by prepareSmsVerifyPage.
		final HttpListParam queryFields = buildVerificationParams(request, currentForm);
		
		if (traceEnabled)
		{
			EIMLogger.getLogger().traceInfo(logLocation, "Prepare form params: " + queryFields);
		}
		
		final RegistrationResultPage respPage;
		final HttpRegisterAccount.Response response;
		
		if (false == isTestMode())
		{
			response = postForm(currentForm.getAction(), queryFields);
			respPage = RegistrationResultPage.fromString(response.getSource());
		}
		else
		{
			// Test mode reads the final result from the fixture for position 3.
			respPage = RegistrationResultPage.fromFile(loadFixture(3));
		}
		// Only state 1 counts as success here; any other state, including another SMS challenge,
		// throws with the server's message.
		if (respPage.getState() == 1)
		{
			// Prepare a page w/desc and return
			pageOut = buildFinishPage();
		}
		else
		{
			final String error = respPage.getMessage();
			throw new EIMExceptionRegisterAccount(EIMErrorRegister.RegistrationFormat, error);
		}
		
		return pageOut;
	}

	// Form build helper methods
	// -------------------------

	@SuppressWarnings({ "rawtypes", "unchecked" })
    private static void fillFormFields(final Form formIn, final RegistrationPage pageOut)
	{
		// Adds keys with null values for the recognised visible inputs, and rebuilds the static
		// countryKey and secureQuestionKey from the selects. buildFormParams reads those keys, so
		// this must run on a form before its parameters are built.
		for (final FormElement tag : (List<FormElement>) formIn.getTags())
		{
			final String name = tag.getName();
			// Unnamed tags add nothing; a warning is logged unless the tag's id is in
			// ignoredTagNames.
			if (null == name)
			{
				// The <select id=homepageSet> entry has no name but an id (to ignore the warning in the trace)
				if ((null == tag.getId()) || (false == GtalkCreateAccount.ignoredTagNames.contains(tag.getId())))
				{
					EIMLogger.getLogger().traceWarn(logLocation, "Skip unnamed tag " + tag);
				}
			}
			else if (tag instanceof FormInput)
			{
				final FormInput formInput = (FormInput) tag;
				// Only visible inputs become page keys; hidden fields keep their form values and
				// are sent by buildFormParams.
				if (formInput.getType().isVisibleInput())
				{
					if (GtalkCreateAccount.firstNameField.equalsIgnoreCase(name))
					{
						pageOut.addParam(GtalkCreateAccount.firstNameKey, null);
					}
					else if (GtalkCreateAccount.lastNameField.equalsIgnoreCase(name))
					{
						pageOut.addParam(GtalkCreateAccount.lastNameKey, null);
					}
					else if (GtalkCreateAccount.emailField.equalsIgnoreCase(name))
					{
						pageOut.addParam(GtalkCreateAccount.emailKey, null);
					}
					else if (GtalkCreateAccount.passwordField.equalsIgnoreCase(name))
					{
						pageOut.addParam(GtalkCreateAccount.passwordKey, null);
					}
					else if (GtalkCreateAccount.passwordConfirmField.equalsIgnoreCase(name))
					{
						pageOut.addParam(GtalkCreateAccount.passwordConfirmKey, null);
					}
					else if (GtalkCreateAccount.ownQuestionField.equalsIgnoreCase(name))
					{
						// The own-question text field becomes a key only when ownQuestionSelected
						// is set; otherwise it is skipped without a warning.
						if (GtalkCreateAccount.ownQuestionSelected)
						{
							GtalkCreateAccount.secureQuestionKey = new EIMKeyAccountString(EIMKeyAccount.Uid.SecureQuestion1, 4, 1, 60);
							pageOut.addParam(GtalkCreateAccount.secureQuestionKey, null);
						}
					}
					else if (GtalkCreateAccount.identityAnswerField.equalsIgnoreCase(name))
					{

						pageOut.addParam(GtalkCreateAccount.identityAnswerKey, null);
					}
					else if (GtalkCreateAccount.captchaField.equalsIgnoreCase(name))
					{

						pageOut.addParam(GtalkCreateAccount.captchaTextKey, null);
					}
					// Skip fields that are filled in automatically
					else if (false == GtalkCreateAccount.knownInputNames.contains(name))
					{
						// Names in knownInputNames are filled automatically when the form is
						// posted, so only inputs that are neither mapped nor known are logged.
						EIMLogger.getLogger().traceWarn(logLocation, "Unknown input tag " + tag);
					}
				}
			}
			else if (tag instanceof FormSelect)
			{
				final FormSelect tagSelect = (FormSelect) tag;
				
				// The country list becomes a choice key over its option labels; a select with no
				// options falls back to a free-text key.
				if (GtalkCreateAccount.locationField.equalsIgnoreCase(name))
				{
					// Country selection
					if (tagSelect.getOptionCount() > 0)
					{
						GtalkCreateAccount.countryKey = new EIMKeyAccountSelect(
								EIMKeyAccount.Uid.Country,
						        4,
						        tagSelect.getOptionLabels(true));
					}
					else
					{
						GtalkCreateAccount.countryKey = new EIMKeyAccountString(EIMKeyAccount.Uid.Country, 4);
					}
					pageOut.addParam(GtalkCreateAccount.countryKey, null);
				}
				else if (GtalkCreateAccount.selectionField.equalsIgnoreCase(name))
				{
					// The security question list - id="selection"
					// drop the "select/choose a question" placeholder item from the choices
					if (false == GtalkCreateAccount.ownQuestionSelected)
					{
						// With more than one option, the first label containing "select" or
						// "choose" (lowercased) is removed. For example, the labels "Choose a
						// question ..." and "Your first teacher?" leave only the second. A list
						// with a single option keeps it.
						if (tagSelect.getOptionCount() > 0)
						{
							final Set optionTexts = tagSelect.getOptionLabels(true);
							if (tagSelect.getOptionCount() > 1)
							{
								final Iterator it = optionTexts.iterator();
								while (it.hasNext())
								{
									final String currentText = ((String) it.next()).toLowerCase();
									if (currentText.contains("select") || currentText.contains("choose"))
									{
										it.remove();
										break;
									}
								}
							}
							GtalkCreateAccount.secureQuestionKey = new EIMKeyAccountSelect(
									EIMKeyAccount.Uid.SecureQuestion1,
							        4,
							        optionTexts);
						}
						else
						{
							// A question select with no options falls back to a free-text question
							// key.
							GtalkCreateAccount.secureQuestionKey = new EIMKeyAccountString(
									EIMKeyAccount.Uid.SecureQuestion1,
									4,
									1,
									60);
						}
						pageOut.addParam(GtalkCreateAccount.secureQuestionKey, null);
					}
				}
				else if (false == GtalkCreateAccount.knownInputNames.contains(name))
				{
					// Select names are checked against knownInputNames as well, which covers
					// UsernameSelector.
					EIMLogger.getLogger().traceWarn(logLocation, "Unknown select tag " + tag);
				}
			}
			else
			{
				// Tags that are neither inputs nor selects add no key and are only logged.
				EIMLogger.getLogger().traceWarn(logLocation, "Unknown tag type " + tag);
			}
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
    private static HttpListParam buildFormParams(final EIMListParamAccount request, final Form currentForm, final String euValue)
	{
		// Sends one parameter for each named input or select in form order, except the ones
		// dropped below; unnamed tags are skipped silently. The eu value, if any, is added after
		// all form fields.
		final HttpListParam queryFields;
		
		queryFields = new HttpListParam();
		for (final FormElement tag : (List<FormElement>) currentForm.getTags())
		{
			final String name = tag.getName();
			
			if (null == name)
			{
				continue;
			}
			if (tag instanceof FormInput)
			{
				final FormInput formInput = (FormInput) tag;
				final String value;
				final String valueDef = formInput.getValue();
				// Hidden fields: ktl is sent empty, ktf gets the fixed field list, hl is left out,
				// and the rest send their form value, or an empty string with a warning when the
				// form gives none.
				if (formInput.getType().isHidden())
				{
					if (GtalkCreateAccount.ktlField.equalsIgnoreCase(name))
					{
						value = "";
					}
					else if (GtalkCreateAccount.ktfField.equalsIgnoreCase(name))
					{
						value = "FirstName LastName Email Passwd PasswdAgain IdentityAnswer SecondaryEmail newaccountcaptcha ";
					}
					else if ("hl".equalsIgnoreCase(name))
					{
						// Not sent
						continue;
					}
					else if ("requested_tos_language".equalsIgnoreCase(name))
					{
						// requested_tos_language sends its own value and also adds
						// requested_tos_location set to "undefined".
						queryFields.setParam("requested_tos_location", "undefined");
						value = valueDef;
					}
					else if (null != valueDef)
					{
						value = valueDef;
					}
					else
					{
						EIMLogger.getLogger().traceWarn(EIMLogger.Loc.CREATE_ACCOUNT, "No value in hidden node " + formInput);
						value = "";
					}
				}
				else if (formInput.getType().isVisibleInput())
				{
					// Visible fields take the user's value for the matching key. A key that was
					// never filled gives a null value here.
					if (GtalkCreateAccount.firstNameField.equalsIgnoreCase(name))
					{
						value = (String) request.getValue(GtalkCreateAccount.firstNameKey);
					}
					else if (GtalkCreateAccount.lastNameField.equalsIgnoreCase(name))
					{
						value = (String) request.getValue(GtalkCreateAccount.lastNameKey);
					}
					else if (GtalkCreateAccount.emailField.equalsIgnoreCase(name))
					{
						value = (String) request.getValue(GtalkCreateAccount.emailKey);
					}
					else if (GtalkCreateAccount.passwordField.equalsIgnoreCase(name))
					{
						value = (String) request.getValue(GtalkCreateAccount.passwordKey);
					}
					else if (GtalkCreateAccount.passwordConfirmField.equalsIgnoreCase(name))
					{
						value = (String) request.getValue(GtalkCreateAccount.passwordConfirmKey);
					}
					else if (GtalkCreateAccount.ownQuestionField.equalsIgnoreCase(name))
					{
						// The custom question text is only sent when the user writes an own question
						if (GtalkCreateAccount.ownQuestionSelected)
						{
							// Only read when ownQuestionSelected is set; otherwise the
							// own-question field is sent empty.
							value = (String) request.getValue(GtalkCreateAccount.secureQuestionKey);
						}
						else
						{
							value = "";
						}
					}
					else if (GtalkCreateAccount.identityAnswerField.equalsIgnoreCase(name))
					{
						value = (String) request.getValue(GtalkCreateAccount.identityAnswerKey);
					}

					else if (GtalkCreateAccount.captchaField.equalsIgnoreCase(name))
					{

						value = (String) request.getValue(GtalkCreateAccount.captchaTextKey);
					}

					else if (GtalkCreateAccount.submitButtonField.equalsIgnoreCase(name))
					{

						value = valueDef;
					}

					else if ((GtalkCreateAccount.defaultSubmitField.equalsIgnoreCase(name))
					        || (GtalkCreateAccount.changeLocationField.equalsIgnoreCase(name)))
					{

						// Don't include the field in the query
						continue;
					}
					else if (GtalkCreateAccount.persistentCookieField.equalsIgnoreCase(name))
					{
						value = "yes";
					}
					else if (GtalkCreateAccount.smhckField.equalsIgnoreCase(name))
					{
						value = "1";
					}
					else
					{
						EIMLogger.getLogger().traceWarn(EIMLogger.Loc.CREATE_ACCOUNT, "Unknown <input> parameter: " + tag, false);
						// An unmapped visible input is still sent, with an empty value, after a
						// warning.
						value = "";
					}
				}
				else
				{
					// Disabled inputs are not sent
					continue;
				}
				
				// Inputs that are neither hidden nor visible never reach this line because of the
				// continue above.
				queryFields.setParam(name, value);
			}
			else if (tag instanceof FormSelect)
			{
				final FormSelect tagSelect = (FormSelect) tag;
				final String value;
				
				// The security question select: an own question sends the literal "ownquestion";
				// otherwise the chosen label is mapped to its option value.
				if ("selection".equalsIgnoreCase(name))
				{
					// Must check the state of the ownQuestionSelected - else assume is 'selection' in the list
					if (GtalkCreateAccount.ownQuestionSelected)
					{
						value = GtalkCreateAccount.ownQuestionField;
					}
					else
					{
						// Reads the key that fillFormFields built from the same form, so the label
						// typed or chosen on page 0 must match one of this select's options.
						final String secureQuestionText = (String) request.getValue(GtalkCreateAccount.secureQuestionKey);
						if (GtalkCreateAccount.secureQuestionKey instanceof EIMKeyAccountSelect)
						{
							// Map the chosen question text to its option value
							final FormOption questionOption = tagSelect.getOptionByText(secureQuestionText);
							if (null == questionOption)
							{
								// Throws when the chosen text matches no option, for example when
								// the question list changed between loading the form and posting
								// it.
								throw new IllegalStateException("No select item for " + tagSelect);
							}
							value = questionOption.getValue();
						}
						else
						{
							// Just set the question text
							value = secureQuestionText;
						}
					}
				}
				else if (name.equalsIgnoreCase(GtalkCreateAccount.locationField))
				{
					// Map the chosen country to its option value
					final FormOption option = tagSelect.getOptionByText((String) request.getValue(GtalkCreateAccount.countryKey));
					// The chosen country label must match an option of this select; if none does,
					// an IllegalStateException stops the post.
					if (null == option)
					{
						throw new IllegalStateException("No select item for " + tagSelect);
					}
					value = option.getValue();
				}
				else if (GtalkCreateAccount.usernameSelectorField.equalsIgnoreCase(name))
				{
					// Fixed value for the user name selector
					value = "header";
				}

				else
				{
					// An unmapped select is still sent with an empty value after an error trace.
					EIMLogger.getLogger().traceErr(EIMLogger.Loc.CREATE_ACCOUNT, "Unknown <select> parameter: " + tag, false);
					value = "";
				}
				
				queryFields.setParam(name, value);
			}
			else
			{
				EIMLogger.getLogger().traceErr(EIMLogger.Loc.CREATE_ACCOUNT, "Unknown form node type: " + tag);
			}
		}
		
		// eu is added only when a previous availability check captured a value.
		if (null != euValue)
		{
			queryFields.setParam(euField, euValue);
		}
		return queryFields;
	}
	
	@SuppressWarnings("unchecked")
	private static void fillMobileFields(final Form formIn, final RegistrationPage pageOut)
	{
		// Unlike fillFormFields, every input that is not hidden is examined, not only visible
		// inputs, so a submit button is covered by mobileKnownTags.
		for (final FormElement tag : (List<FormElement>) formIn.getTags())
		{
			final String name = tag.getName();
			if (null == name)
			{
				if ((null == tag.getId()) || (false == GtalkCreateAccount.mobileIgnoredTags.contains(tag.getId())))
				{
					EIMLogger.getLogger().traceWarn(logLocation, "Skip unnamed tag " + tag);
				}
			}
			else if (tag instanceof FormInput)
			{
				final FormInput formInput = (FormInput) tag;
				if (false == formInput.getType().isHidden())
				{
					// visible input
					if (GtalkCreateAccount.mobileNumberField.equalsIgnoreCase(name))
					{
						// The mobile number input becomes the phone key on page 1.
						pageOut.addParam(GtalkCreateAccount.phoneKey, null);
					}
					else if (false == GtalkCreateAccount.mobileKnownTags.contains(name))
					{
						EIMLogger.getLogger().traceWarn(logLocation, "Unknown input tag " + tag);
					}
				}
			}
			else if (tag instanceof FormSelect)
			{
				final FormSelect tagSelect = (FormSelect) tag;
				
				// Rebuilds the shared countryKey from this form's country list; buildMobileParams
				// later maps the chosen label back through the same select.
				if (GtalkCreateAccount.mobileCountryField.equalsIgnoreCase(name))
				{
					if (tagSelect.getOptionCount() > 0)
					{
						GtalkCreateAccount.countryKey = new EIMKeyAccountSelect(
								EIMKeyAccount.Uid.Country,
								4,
								tagSelect.getOptionLabels(true));
					}
					else
					{
						GtalkCreateAccount.countryKey = new EIMKeyAccountString(EIMKeyAccount.Uid.Country, 4);
					}
					pageOut.addParam(GtalkCreateAccount.countryKey, null);
				}
				else if (false == GtalkCreateAccount.mobileKnownTags.contains(name))
				{
					EIMLogger.getLogger().traceWarn(logLocation, "Unknown select tag " + tag);
				}
			}
			else
			{
				EIMLogger.getLogger().traceWarn(logLocation, "Unknown tag type " + tag);
			}
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
    private static HttpListParam buildMobileParams(final EIMListParamAccount request, final Form currentForm)
	{
		// Hidden inputs send their form values, the number and country come from the user, the
		// submit button sends its default, and any other named input or select is sent empty after
		// a warning.
		final HttpListParam queryFields;
		
		queryFields = new HttpListParam();
		for (final FormElement tag : (List<FormElement>) currentForm.getTags())
		{
			final String name = tag.getName();
			
			if (null == name)
			{
				continue;
			}
			if (tag instanceof FormInput)
			{
				final FormInput formInput = (FormInput) tag;
				final String value;
				
				final String valueDef = formInput.getValue();
				if (formInput.getType().isHidden())
				{
					if (null != valueDef)
					{
						value = valueDef;
					}
					else
					{
						EIMLogger.getLogger().traceWarn(EIMLogger.Loc.CREATE_ACCOUNT, "No value in hidden node " + formInput);
						value = "";
					}
				}
				else if (GtalkCreateAccount.mobileNumberField.equalsIgnoreCase(name))
				{
					// Comes from the value entered for phoneKey on page 1.
					value = (String) request.getValue(GtalkCreateAccount.phoneKey);
				}
				else if (GtalkCreateAccount.mobileSubmitField.equalsIgnoreCase(name))
				{
					value = valueDef;
				}
				else
				{
					EIMLogger.getLogger().traceWarn(EIMLogger.Loc.CREATE_ACCOUNT, "Unknown <input> parameter: " + tag, false);
					value = "";
				}

				queryFields.setParam(name, value);
			}
			else if (tag instanceof FormSelect)
			{
				final FormSelect tagSelect = (FormSelect) tag;
				final String value;
				
				if (name.equalsIgnoreCase(GtalkCreateAccount.mobileCountryField))
				{
					// Find the option's value from the selected country
					final FormOption option = tagSelect.getOptionByText((String) request.getValue(GtalkCreateAccount.countryKey));
					if (null == option)
					{
						// Thrown when the chosen country label matches no option in this form's
						// country list.
						throw new IllegalStateException("No select item for " + tagSelect);
					}
					value = option.getValue();
				}
				else
				{
					EIMLogger.getLogger().traceErr(EIMLogger.Loc.CREATE_ACCOUNT, "Unknown <select> parameter: " + tag, false);
					value = "";
				}
				queryFields.setParam(name, value);
			}
			else
			{
				EIMLogger.getLogger().traceErr(EIMLogger.Loc.CREATE_ACCOUNT, "Unknown form node type: " + tag);
			}
		}
		
		return queryFields;
	}
	
	@SuppressWarnings("unchecked")
	private static void fillVerificationFields(final Form formIn, final RegistrationPage pageOut)
	{
		// Only inputs are examined; selects and other tags are logged as unknown and add no key.
		for (final FormElement tag : (List<FormElement>) formIn.getTags())
		{
			final String name = tag.getName();
			if (null == name)
			{
				if ((null == tag.getId()) || (false == GtalkCreateAccount.idvIgnoredTags.contains(tag.getId())))
				{
					EIMLogger.getLogger().traceWarn(logLocation, "Skip unnamed tag " + tag);
				}
			}
			else if (tag instanceof FormInput)
			{
				final FormInput formInput = (FormInput) tag;
				if (false == formInput.getType().isHidden())
				{
					if (GtalkCreateAccount.idvAnswerField.equalsIgnoreCase(name))
					{
						// The SMS answer input becomes the verification key, the only user entry
						// on page 2.
						pageOut.addParam(GtalkCreateAccount.verificationKey, null);
					}
					else if (false == GtalkCreateAccount.idvKnownTags.contains(name))
					{
						EIMLogger.getLogger().traceWarn(logLocation, "Unknown input tag " + tag);
					}
				}
			}
			else
			{
				EIMLogger.getLogger().traceWarn(logLocation, "Unknown tag type " + tag);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private static HttpListParam buildVerificationParams(final EIMListParamAccount request, final Form currentForm)
	{
		final HttpListParam queryFields;
		
		// Hidden inputs keep their form values, the answer field gets the user's key, the submit
		// button its default; selects and other tags are logged as errors and never sent.
		queryFields = new HttpListParam();
		for (final FormElement tag : (List<FormElement>) currentForm.getTags())
		{
			final String name = tag.getName();
			if (null == name)
			{
				continue;
			}
			if (tag instanceof FormInput)
			{
				final FormInput formInput = (FormInput) tag;
				final String value;
				
				final String valueDef = formInput.getValue();
				if (formInput.getType().isHidden())
				{
					if (null != valueDef)
					{
						value = valueDef;
					}
					else
					{
						EIMLogger.getLogger().traceWarn(EIMLogger.Loc.CREATE_ACCOUNT, "No value in hidden node " + formInput);
						value = "";
					}
				}
				else if (GtalkCreateAccount.idvAnswerField.equalsIgnoreCase(name))
				{
					// Comes from the code the user typed on page 2.
					value = (String) request.getValue(GtalkCreateAccount.verificationKey);
				}
				else if (GtalkCreateAccount.idvSubmitField.equalsIgnoreCase(name))
				{
					value = valueDef;
				}
				else
				{
					EIMLogger.getLogger().traceWarn(EIMLogger.Loc.CREATE_ACCOUNT, "Unknown <input> parameter: " + tag, false);
					value = "";
				}

				queryFields.setParam(name, value);
			}
			else
			{
				EIMLogger.getLogger().traceErr(EIMLogger.Loc.CREATE_ACCOUNT, "Unknown form node type: " + tag);
			}
		}
		
		return queryFields;
	}
}

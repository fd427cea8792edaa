/*
 * Stand-in for the web sign-up services that the account registration of this library fills in
 * (com.zalrelix.eim.account and the services' account packages): AIM (/productsweb/), ICQ
 * (/register/), Windows Live for MSN (/signup.aspx and its check-availability and create pages,
 * the captcha under /hip) and Google for GTalk (/mail/signup and /accounts/...). The real sites
 * are gone; this one serves the sign-up form, the captcha image, the availability check and the
 * result page as the client code parses them, keeps the accounts it created in memory, refuses a
 * taken name and a wrong captcha answer and computes every answer from the request. The MSN
 * password arrives encrypted by MSN_RegisterAccount_Encrypt.js; this server undoes that scheme
 * with the key it gave the page.
 *
 * Usage: java stubs/signup-server/SignupServer.java [PORT]   (0 or none: a free port)
 * Listens on 127.0.0.1, prints "port N", then "captcha WORD" for every captcha image it draws,
 * so the one who fills in the form (a person or a test) can read the answer.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class SignupServer {

    private static final String LETTERS = "abcdefghijkmnpqrstuvwxyz";

    /** "service:name" to password of every account created. */
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** Captcha token to the word its image shows. */
    private final Map<String, String> captchas = new ConcurrentHashMap<>();
    /** Google sign-ups waiting for their SMS check: token to name, password and the code sent. */
    private final Map<String, String[]> pending = new ConcurrentHashMap<>();
    /** MSN session cookie to the key, random number and captcha token it was given. */
    private final Map<String, String[]> msnSessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final String base;

    private SignupServer(final int port) {
        base = "http://127.0.0.1:" + port;
    }

    public static void main(final String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 0), 0);
        final SignupServer server = new SignupServer(http.getAddress().getPort());
        http.createContext("/", exchange -> {
            try {
                server.handle(exchange);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        http.start();
        System.out.println("port " + http.getAddress().getPort());
        System.out.flush();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            query.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        if (path.equals("/productsweb/") || path.equals("/register/")) {
            oscarForm(exchange, path.equals("/productsweb/"), null);
        } else if (path.equals("/productsweb/WordVerImage") || path.equals("/img/aa_img.php")) {
            captcha(exchange, query.getOrDefault("token", query.get("gnm")));
        } else if (path.equals("/productsweb/register") || path.equals("/register/create")) {
            oscarCreate(exchange, path.startsWith("/productsweb"), query);
        } else if (path.equals("/mail/signup")) {
            send(exchange, 200, "text/html", googleForm(null).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/accounts/Captcha")) {
            captcha(exchange, query.get("ctoken"));
        } else if (path.equals("/accounts/CheckAvailability")) {
            final String name = query.getOrDefault("Email", "");
            send(exchange, 200, "text/html", (accounts.containsKey("gtalk:" + name) || name.isEmpty()
                    ? "<html><body><div class=\"errormsg\">" + name + " is not available</div></body></html>"
                    : "<html><body><input type=\"hidden\" name=\"eu\" value=\"" + eu(name) + "\"></body></html>")
                    .getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/accounts/CreateAccount")) {
            googleCreate(exchange, query);
        } else if (path.equals("/accounts/SmsChallenge") || path.equals("/accounts/SmsVerify")) {
            googleSms(exchange, path.endsWith("Verify"), query);
        } else if (path.equals("/signup.aspx")) {
            msnForm(exchange);
        } else if (path.equals("/hip/hipImageDirect.srf")) {
            captcha(exchange, query.get("id"));
        } else if (path.equals("/checkavail.aspx")) {
            exchange.getResponseHeaders().add("Set-Cookie", "CheckAvail="
                    + (accounts.containsKey("msn:" + query.get("chkavail")) ? "Error_1002" : "Error_1006"));
            send(exchange, 200, "text/html", new byte[0]);
        } else if (path.equals("/create.aspx")) {
            msnCreate(exchange);
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    // AIM and ICQ: one form with a captcha; the result page has the closeErrorPage link on success,
    // else an error span or the error_field script variable.

    private void oscarForm(final HttpExchange exchange, final boolean aim, final String error) throws IOException {
        final String token = newCaptcha();
        final String page = "<html><body>" + (null == error ? "" : error)
                + "<form name=\"" + (aim ? "initRegistrationActionForm" : "webreg") + "\" method=\"post\" action=\""
                + (aim ? "/productsweb/register" : "/register/create") + "\">"
                + "<input type=\"hidden\" name=\"token\" value=\"" + token + "\">"
                + "<input type=\"text\" name=\"screen_name\"><input type=\"password\" name=\"password\">"
                + "<img src=\"" + (aim ? "/productsweb/WordVerImage?token=" : "/img/aa_img.php?gnm=") + token + "\">"
                + "<input type=\"text\" name=\"wordVerify\"><input type=\"submit\" name=\"submit\" value=\"Register\">"
                + "</form></body></html>";
        send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    private void oscarCreate(final HttpExchange exchange, final boolean aim, final Map<String, String> form) throws IOException {
        final String name = form.getOrDefault("screen_name", "");
        final String password = form.getOrDefault("password", "");
        final String field = name.length() < 3 ? "screen_name" : password.length() < 6 ? "password"
                : !checkCaptcha(form.get("token"), form.get("wordVerify")) ? "wordVerify" : null;
        final String service = (aim ? "aim:" : "icq:") + name.toLowerCase();
        if (null != field) {
            oscarForm(exchange, aim, "<script type=\"text/javascript\">var error_field='" + field + "';</script>");
        } else if (null != accounts.putIfAbsent(service, password)) {
            oscarForm(exchange, aim, "<span id=\"error\">The name " + name + " is already taken. Try another one.</span>");
        } else {
            send(exchange, 200, "text/html", ("<html><body>Welcome, " + name
                    + "!<a href=\"javascript:closeErrorPage()\">Close</a></body></html>").getBytes(StandardCharsets.UTF_8));
        }
    }

    // Google: the createaccount form, the availability check giving the "eu" value, the result page
    // titled "Redirecting" on success, else error DIVs and a fresh form with a new captcha. A name
    // sent without the "eu" of an availability check is created only after an SMS check: the
    // smschallenge form takes a mobile number, the code "sent" to it is printed as "sms CODE", and
    // the smsverify form takes the code.

    private String googleForm(final String error) {
        final String token = newCaptcha();
        return "<html><head><title>Create an Account</title></head><body>" + (null == error ? "" : error)
                + "<form id=\"createaccount\" name=\"createaccount\" method=\"post\" action=\"CreateAccount\">"
                + "<input type=\"hidden\" name=\"dsh\" value=\"" + token + "\"><input type=\"hidden\" name=\"ktl\" value=\"\">"
                + "<input type=\"hidden\" name=\"ktf\" value=\"\">"
                + "<input type=\"text\" name=\"FirstName\"><input type=\"text\" name=\"LastName\">"
                + "<input type=\"text\" name=\"Email\"><input type=\"password\" name=\"Passwd\">"
                + "<input type=\"password\" name=\"PasswdAgain\">"
                + "<select name=\"selection\"><option value=\"\">Choose a question ...</option>"
                + "<option value=\"pet\">What is the name of your first pet?</option>"
                + "<option value=\"city\">Where were you born?</option></select>"
                + "<input type=\"text\" name=\"IdentityAnswer\">"
                + "<select name=\"loc\"><option value=\"US\">United States</option><option value=\"DE\">Germany</option></select>"
                + "<img src=\"Captcha?ctoken=" + token + "\" alt=\"Visual verification\">"
                + "<input type=\"text\" name=\"newaccountcaptcha\">"
                + "<input type=\"submit\" name=\"submitbutton\" value=\"I accept. Create my account.\">"
                + "</form></body></html>";
    }

    private void googleCreate(final HttpExchange exchange, final Map<String, String> form) throws IOException {
        final String name = form.getOrDefault("Email", "");
        String error = null;
        for (final String field : new String[] {"FirstName", "LastName", "Email", "Passwd", "IdentityAnswer"}) {
            if (form.getOrDefault(field, "").isEmpty()) {
                error = errorDiv(field, "Required field must not be blank.");
            }
        }
        if (null == error && !form.get("Passwd").equals(form.get("PasswdAgain"))) {
            error = errorDiv("PasswdAgain", "Passwords do not match.");
        } else if (null == error && !checkCaptcha(form.get("dsh"), form.get("newaccountcaptcha"))) {
            error = errorDiv("newaccountcaptcha", "The characters you entered didn't match the word verification.");
        } else if (null == error && (null != form.get("eu") && !form.get("eu").equals(eu(name))
                || accounts.containsKey("gtalk:" + name))) {
            error = errorDiv("Email", "Sorry, " + name + " is not available.");
        } else if (null == error && null == form.get("eu")) {
            final String token = word(12);
            pending.put(token, new String[] {name, form.get("Passwd"), null});
            send(exchange, 200, "text/html", ("<html><body><form id=\"smschallenge\" method=\"post\" action=\"SmsChallenge\">"
                    + "<input type=\"hidden\" name=\"pending\" value=\"" + token + "\">"
                    + "<input type=\"text\" name=\"MobileNumber\"><select name=\"MobileCountry\">"
                    + "<option value=\"US\">United States</option><option value=\"DE\">Germany</option></select>"
                    + "<input type=\"submit\" name=\"submitbutton\" value=\"Send code\"></form></body></html>")
                    .getBytes(StandardCharsets.UTF_8));
            return;
        } else if (null == error && null != accounts.putIfAbsent("gtalk:" + name, form.get("Passwd"))) {
            error = errorDiv("Email", "Sorry, " + name + " is not available.");
        }
        send(exchange, 200, "text/html", (null == error
                ? "<html><head><title>Redirecting</title></head><body>Your account " + name + "@gmail.com is ready.</body></html>"
                : googleForm(error)).getBytes(StandardCharsets.UTF_8));
    }

    private void googleSms(final HttpExchange exchange, final boolean verify, final Map<String, String> form) throws IOException {
        final String[] account = pending.get(form.getOrDefault("pending", ""));
        final String page;
        if (null == account) {
            page = errorDiv("pending", "This sign-up has expired.");
        } else if (!verify && !form.getOrDefault("MobileNumber", "").matches("\\+?[0-9 ]{5,}")) {
            page = errorDiv("MobileNumber", "Enter a valid mobile number.");
        } else if (!verify) {
            account[2] = String.valueOf(100000 + random.nextInt(900000));
            System.out.println("sms " + account[2]);
            System.out.flush();
            page = "<form id=\"smsverify\" method=\"post\" action=\"SmsVerify\">"
                    + "<input type=\"hidden\" name=\"pending\" value=\"" + form.get("pending") + "\">"
                    + "<input type=\"text\" name=\"idvGivenAnswer\">"
                    + "<input type=\"submit\" name=\"submitbutton\" value=\"Verify\"></form>";
        } else if (!account[2].equals(form.get("idvGivenAnswer"))) {
            page = errorDiv("idvGivenAnswer", "The code you entered is not right.");
        } else if (null != accounts.putIfAbsent("gtalk:" + account[0], account[1])) {
            page = errorDiv("Email", "Sorry, " + account[0] + " is not available.");
        } else {
            pending.remove(form.get("pending"));
            page = "<title>Redirecting</title>Your account " + account[0] + "@gmail.com is ready.";
        }
        send(exchange, 200, "text/html", ("<html><body>" + page + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static String errorDiv(final String field, final String text) {
        return "<div class=\"errormsg\" id=\"errormsg_0_" + field + "\">" + text + "</div>";
    }

    private static String eu(final String name) {
        return Integer.toHexString(name.hashCode());
    }

    // MSN: the SignUpForm with its script variables, the hip captcha, the CheckAvail cookie and the
    // create page answering in the signupdata cookie.

    private void msnForm(final HttpExchange exchange) throws IOException {
        final String session = word(16);
        final String[] state = {word(16), String.valueOf(100000 + random.nextInt(900000)), newCaptcha()};
        msnSessions.put(session, state);
        final String page = "<html><body>"
                + "<script type=\"text/javascript\"><!--\n"
                + "SignUp.Hip = {cfg:\"signup\", id:" + state[2] + ", url:\"" + base + "/hip\"};\n"
                + "SignUp.SUNX = \"" + session + "\";\n"
                + "SignUp.CountryData = {US:\"United States~1~#####\",DE:\"Germany~49~#####\"};\n"
                + "var Key = \"" + state[0] + "\"; var randomNum = \"" + state[1] + "\"; var SKI = \"" + session + "\";\n"
                + "--></script>"
                + "<form id=\"SignUpForm\" name=\"SignUpForm\" method=\"post\" action=\"/create.aspx\">"
                + "<input type=\"text\" name=\"imembernamelive\">"
                + "<select name=\"idomain\"><option value=\"live.com\">live.com</option>"
                + "<option value=\"hotmail.com\">hotmail.com</option></select>"
                + "<input type=\"password\" name=\"iPwd\"><input type=\"password\" name=\"iRetypePwd\">"
                + "<select id=\"iSQ\" name=\"iSQ\"><option value=\"\">Select one</option><option value=\"1\">Mother's birthplace</option>"
                + "<option value=\"2\">Favorite teacher</option></select><input type=\"text\" name=\"iSA\">"
                + "<input type=\"text\" name=\"iFirstName\"><input type=\"text\" name=\"iLastName\">"
                + "<input type=\"radio\" name=\"profile_gender\" value=\"m\"><input type=\"radio\" name=\"profile_gender\" value=\"f\">"
                + "<input type=\"text\" name=\"iBirthYear\"><img id=\"iHipImage\" src=\"\"><input type=\"text\" name=\"iHIP\">"
                + "</form></body></html>";
        exchange.getResponseHeaders().add("Set-Cookie", "MSPRequ=" + session + "; path=/");
        send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the '$'-separated sign-up fields of the signupdata cookie (login name, -, question,
     * encrypted password and answer, SKI, captcha, country, region, postal code, birth year,
     * gender, first and last name, ...) and answers loginurl~ or error~1002 (name taken),
     * error~1033 (wrong captcha), error~1011 (password not readable). A refused form keeps its
     * captcha token, with a new word, as the client reloads the image by the same id.
     */
    private void msnCreate(final HttpExchange exchange) throws IOException {
        final Map<String, String> cookies = cookies(exchange);
        final String[] state = msnSessions.get(cookies.getOrDefault("MSPRequ", ""));
        final String[] fields = URLDecoder.decode(cookies.getOrDefault("signupdata", ""), StandardCharsets.UTF_8).split("\\$", -1);
        final String answer;
        if (null == state || fields.length < 13 || !fields[4].equals(cookies.get("MSPRequ"))) {
            answer = "error~1000";
        } else if (!checkCaptcha(state[2], fields[5])) {
            answer = "error~1033";
        } else {
            final String[] secret = decrypt(state[0], state[1], fields[3]);
            if (null == secret || secret[0].length() < 6) {
                answer = "error~1011";
            } else if (null != accounts.putIfAbsent("msn:" + fields[0], secret[0])) {
                answer = "error~1002";
            } else {
                answer = "loginurl~" + base + "/welcome?user=" + fields[0];
            }
        }
        if (null != state && !answer.startsWith("loginurl~")) {
            captchas.putIfAbsent(state[2], word(8));
        }
        exchange.getResponseHeaders().add("Set-Cookie", "signupdata=" + URLEncoder.encode(answer, StandardCharsets.UTF_8));
        send(exchange, 200, "text/html", new byte[0]);
    }

    /**
     * Undoes MSN_RegisterAccount_Encrypt.js: hex digits of the text "randomNum|password|answer",
     * each character XORed with the key's characters in turn. Null if the random number does not
     * match.
     */
    private static String[] decrypt(final String key, final String randomNum, final String hex) {
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i + 4 <= hex.length(); i += 4) {
            text.append((char) (Integer.parseInt(hex.substring(i, i + 4), 16) ^ key.charAt(text.length() % key.length())));
        }
        final String[] parts = text.toString().split("\\|", -1);
        return parts.length == 3 && parts[0].equals(randomNum) ? new String[] {parts[1], parts[2]} : null;
    }

    // Captchas: a random word per token, drawn on every request of its image.

    private String newCaptcha() {
        final String token = word(12);
        captchas.put(token, word(8));
        return token;
    }

    /**
     * A right answer uses the captcha up; a wrong one makes its word unknown until the image is
     * drawn again.
     */
    private boolean checkCaptcha(final String token, final String answer) {
        final String word = null == token ? null : captchas.get(token);
        if (null != word && word.equalsIgnoreCase(answer)) {
            captchas.remove(token);
            return true;
        }
        if (null != word) {
            captchas.put(token, word(8));
        }
        return false;
    }

    private void captcha(final HttpExchange exchange, final String token) throws IOException {
        if (null == token || !captchas.containsKey(token)) {
            send(exchange, 404, "text/plain", "no such captcha".getBytes(StandardCharsets.UTF_8));
            return;
        }
        final String word = word(8);
        captchas.put(token, word);
        final BufferedImage image = new BufferedImage(160, 40, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 160, 40);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 24));
        g.drawString(word, 10, 30);
        g.dispose();
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        System.out.println("captcha " + word);
        System.out.flush();
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private String word(final int length) {
        final StringBuilder word = new StringBuilder();
        for (int i = 0; i < length; i++) {
            word.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        }
        return word.toString();
    }

    private static Map<String, String> parse(final String encoded) {
        final Map<String, String> values = new HashMap<>();
        if (null != encoded && !encoded.isEmpty()) {
            for (final String pair : encoded.split("&")) {
                final int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static Map<String, String> cookies(final HttpExchange exchange) {
        final Map<String, String> cookies = new HashMap<>();
        final List<String> headers = exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>());
        for (final String header : headers) {
            for (final String pair : header.split(";")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
        return cookies;
    }

    private static void send(final HttpExchange exchange, final int status, final String type, final byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

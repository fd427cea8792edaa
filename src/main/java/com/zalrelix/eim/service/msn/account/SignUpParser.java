/*
 * Extracts sign-up values from an HTML page through callbacks from the HTML parser, on top of
 * FormParser's own handling, which getSignUpForm later queries. fromReader, fromFile or fromString
 * run a full parse. During that parse, script start and end tags switch inScript, and comment text
 * inside text/javascript scripts is scanned with regexes that fill the shared SignUpData. Image
 * tags with id iHipImage set a flag. After parsing, getData, hasHipImage and getSignUpForm give
 * the results, while region data comes from a separate string passed to loadRegions.
 */
package com.zalrelix.eim.service.msn.account;

import com.zalrelix.eim.util.BinaryIo;
import com.zalrelix.eim.util.bytes.Utf8Util;
import com.zalrelix.eim.util.form.Form;
import com.zalrelix.eim.util.form.FormParser;
import com.zalrelix.eim.util.text.html.HtmlParserFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;

/**
 * Parses the HIP data, the SUNX string and the script variables of the MSN
 * sign-up html
 */
final class SignUpParser extends FormParser {
    
    static final boolean DEBUG = false;
    
    private static final String SCRIPT_TYPE = "text/javascript";
    private static final String HIP_IMAGE_ID = "iHipImage";
    private static final String FORM_ID = "SignUpForm";
    
    private SignUpData data = new SignUpData();
    private boolean hipImageFound = false;
    /**
     * True between the start tag of a script typed text/javascript and the next script end tag;
     * only comments seen while it is set are scanned.
     */
    private boolean inScript = false;
    
    
    /**
     * The patterns are case-insensitive but lack DOTALL, so . stops at line ends and each captured
     * value must sit on one line.
     */
    private static final int PATTERN_FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    
    private static final String SUNX_REGEX = "SignUp\\.SUNX\\s*=\\s*\"(.*?)\";";
    private static final Pattern SUNX_PATTERN = Pattern.compile(SUNX_REGEX, PATTERN_FLAGS);
    private static final int SUNX_GROUP = 1;
    
    private static final String COUNTRY_REGEX = "SignUp\\.CountryData\\s*=\\s*\\{(.*?)};";
    private static final Pattern COUNTRY_PATTERN = Pattern.compile(COUNTRY_REGEX, PATTERN_FLAGS);
    private static final int COUNTRY_GROUP = 1;
    
    private static final String HIP_REGEX = "SignUp\\.Hip\\s*=\\s*\\{(.*?)};";
    private static final Pattern HIP_PATTERN = Pattern.compile(HIP_REGEX, PATTERN_FLAGS);
    private static final int HIP_GROUP = 1;
    /**
     * Applied with matches() to the Hip body after whitespace is removed, so the whole body must
     * be exactly these three items in this order. For cfg:"a",id:7,url:"b" the groups are a, 7 and
     * b, and id is captured without quotes being required.
     */
    private static final String HIP_ITEM_REGEX = "cfg:\"(.*?)\",id:(.*?),url:\"(.*?)\"";
    private static final Pattern HIP_ITEM_PATTERN = Pattern.compile(HIP_ITEM_REGEX, PATTERN_FLAGS);
    private static final int HIP_CFG_GROUP = 1;
    private static final int HIP_ID_GROUP = 2;
    private static final int HIP_URL_GROUP = 3;
    
    private static final String KEY_REGEX = "var\\s+Key\\s*=\\s*\"(.*?)\"\\s*;";
    private static final Pattern KEY_PATTERN = Pattern.compile(KEY_REGEX, PATTERN_FLAGS);
    private static final int KEY_GROUP = 1;
    private static final String RANDOM_REGEX = "var\\s+randomNum\\s*=\\s*\"(.*?)\"\\s*;";
    private static final Pattern RANDOM_PATTERN = Pattern.compile(RANDOM_REGEX, PATTERN_FLAGS);
    private static final int RANDOM_GROUP = 1;
    private static final String SKI_REGEX = "var\\s+SKI\\s*=\\s*\"(.*?)\"\\s*;";
    private static final Pattern SKI_PATTERN = Pattern.compile(SKI_REGEX, PATTERN_FLAGS);
    private static final int SKI_GROUP = 1;
    
    /**
     * Each find reads one id:"value" pair, with ,* eating the separator left by the previous pair.
     * For US:"A~1~f",CA:"B~2~g~x" it yields US and then CA.
     */
    private static final String COUNTRY_ENTRY_REGEX = ",*(.+?):\"(.*?)\"";
    private static final Pattern COUNTRY_ENTRY_PATTERN = Pattern.compile(COUNTRY_ENTRY_REGEX, PATTERN_FLAGS);
    private static final int ENTRY_NAME_GROUP = 1;
    private static final int ENTRY_VALUE_GROUP = 2;
    
    /**
     * The groups follow capture order: name, code, the third tilde field and the fourth. The
     * constants below therefore map group 3 to the extra part and group 4 to the sub-region list.
     */
    private static final String REGION_REGEX = "(.*?):\"(.*?)~(.*?)~(.*?)\",?";
    private static final Pattern REGION_PATTERN = Pattern.compile(REGION_REGEX, PATTERN_FLAGS);
    private static final int REGION_NAME_GROUP = 1;
    private static final int REGION_CODE_GROUP = 2;
    private static final int REGION_SUFFIX_GROUP = 4;
    private static final int REGION_EXTRA_GROUP = 3;
   
    SignUpParser() {
        
    }

    /**
     * Finds the HIP image.
     */
    public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
        super.handleSimpleTag(t,a,pos);
        if(false == HTML.Tag.IMG.equals(t)) {
            return;
        }
        String id = (String) a.getAttribute(HTML.Attribute.ID);
        if(false == HIP_IMAGE_ID.equalsIgnoreCase(id)) {
            return;
        }
        // Only the first matching image sets the flag; later images with the same id just log a
        // warning.
        if(false == hipImageFound) {
            hipImageFound = true;
        } else {
            warn("Captcha image already found");
        }
    }
    
    public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
        super.handleStartTag(t,a,pos);
        if(false == HTML.Tag.SCRIPT.equals(t)) {
            return;
        }
        String type = (String) a.getAttribute(HTML.Attribute.TYPE);
        if(SCRIPT_TYPE.equalsIgnoreCase(type)) {
            inScript = true;
        }
    }
    
    public void handleEndTag(HTML.Tag t, int pos) {
        super.handleEndTag(t,pos);
        if(false == HTML.Tag.SCRIPT.equals(t)) {
            return;
        }
        // Any script end tag clears the flag, whatever the type of the script it closes.
        inScript = false;
    }
    
    public void handleComment(char[] data, int pos) {
        super.handleComment(data,pos);
        if(false == inScript) {
            return;
        }
        
        String str = new String(data);
        
        
        // The field is reached as this.data because the parameter named data shadows it. Each
        // block below fills its field only while it is still null, so the first script comment
        // that matches wins and later matches are ignored.
        if(null == this.data.hipConfig) {
            Matcher hipMatcher = HIP_PATTERN.matcher(str);
            if(hipMatcher.find()) {
                String hipConfigStr = hipMatcher.group(HIP_GROUP);
                
                // remove all whitespace
                hipConfigStr = hipConfigStr.replaceAll("\\s", "");
                
                // Removing whitespace first lets this pattern, which allows no spaces, match a
                // body written with spaces between items.
                Matcher hipItemMatcher = HIP_ITEM_PATTERN.matcher(hipConfigStr);
                if(hipItemMatcher.matches()) {
                    String cfg = hipItemMatcher.group(HIP_CFG_GROUP);
                    String id = hipItemMatcher.group(HIP_ID_GROUP);
                    String url = hipItemMatcher.group(HIP_URL_GROUP);
                    // Empty fields leave hipConfig null, so the error below is logged as well and
                    // a later comment gets another chance to fill it.
                    if(0 == cfg.length() || 0 == id.length() || 0 == url.length()) {
                        warn("SignUp.Hip string contains empty fields : " + hipConfigStr);
                    }
                    else {
                        this.data.hipConfig = new SignUpData.HipConfig(cfg, id, url);
                    }
                }
                // Reached when the Hip assignment was found but its body did not match the item
                // pattern or had an empty field.
                if(null == this.data.hipConfig) {
                    error("SignUp.Hip " +
                                       "object could not be created from the " +
                                       "string : " + hipConfigStr);
                }
            }
        }
        if(null == this.data.sunx) {
            Matcher sunxMatcher = SUNX_PATTERN.matcher(str);
            if(sunxMatcher.find()) {
                String sunx = sunxMatcher.group(SUNX_GROUP);
                this.data.sunx = sunx;
            }
        }
        if(null == this.data.countries) {
            Matcher countryMatcher = COUNTRY_PATTERN.matcher(str);
            if(countryMatcher.find()) {
                String countryStr = countryMatcher.group(COUNTRY_GROUP);
                // parseCountries can throw IllegalArgumentException on a malformed entry, and that
                // exception leaves this callback.
                this.data.countries = parseCountries(countryStr);
            }
        }
        if(null == this.data.key) {
            Matcher keyMatcher = KEY_PATTERN.matcher(str);
            if(keyMatcher.find()) {
                String key = keyMatcher.group(KEY_GROUP);
                this.data.key = key;
            }
        }
        if(null == this.data.randomNum) {
            Matcher randomMatcher = RANDOM_PATTERN.matcher(str);
            if(randomMatcher.find()) {
                String randomNum = randomMatcher.group(RANDOM_GROUP);
                this.data.randomNum = randomNum;
            }
        }
        if(null == this.data.ski) {
            Matcher skiMatcher = SKI_PATTERN.matcher(str);
            if(skiMatcher.find()) {
                String ski = skiMatcher.group(SKI_GROUP);
                this.data.ski = ski;
            }
        }
    }
    
    public final Form getSignUpForm() {
        // Looks up the form with id SignUpForm among those gathered by the base FormParser during
        // parsing.
        return findForm(FORM_ID, true);
    }
    
    public boolean hasHipImage() {
        return hipImageFound;
    }
    
    public SignUpData getData() {
        return data;
    }
    
    /**
     * Parses and stores the region data, unless it is already loaded.
     * @param regionDataStr the region data script
     */
    public void loadRegions(String regionDataStr) {
        // Only the first call parses; later calls keep the existing map even when given different
        // text.
        if(null != data.regions) {
            return;
        }
        data.regions = parseRegions(regionDataStr);
    }
    
    static SignUpParser fromFile(File f) throws IOException {
        FileInputStream is = new FileInputStream(f);
        // The file is decoded as UTF-8, and fromReader closes the reader once parsing ends.
        return fromReader(new InputStreamReader(is, "UTF-8"));
    }
    
    static SignUpParser fromString(String htmlStr) throws IOException {
        return fromReader(new StringReader(htmlStr));
    }
    
    
    static SignUpParser fromReader(Reader reader) throws IOException {
        SignUpParser handler = new SignUpParser();
        try {
            HtmlParserFactory.getParser().parse(reader, handler, true);
        }
        finally {
            // The reader is closed even when parsing throws.
            reader.close();
        }
        return handler;
    }
    
    
    /**
     * Builds a CountryInfo from each id:"value" pair. The value is split on ~ into name, dial
     * code, format and an optional extra, and extra becomes "" when absent. Because split drops
     * trailing empty strings, "A~1~" gives two parts and throws IllegalArgumentException, as does
     * any value with fewer than three fields.
     */
    private static Set parseCountries(String str) {
        Set ret = new HashSet(242);
        Matcher m = COUNTRY_ENTRY_PATTERN.matcher(str);
        while(m.find()) {
            String id = m.group(ENTRY_NAME_GROUP);
            String details = m.group(ENTRY_VALUE_GROUP);
            String[] parts = details.split("~");
            if(parts.length < 3) throw new IllegalArgumentException("Invalid country" +
                    " info string : " + m.group());
            SignUpData.CountryInfo info  = new SignUpData.CountryInfo(id , parts[0], parts[1], parts[2], 
                    parts.length >= 4 ? parts[3] : "");
            ret.add(info);
        }
        return ret;
    }
    
    /**
     * Builds a map of RegionInfo keyed by name from the region script. For
     * AL:"01~x~a_Alpha_b_Beta" the entry is AL, with hasExtra true and sub-regions {a=Alpha,
     * b=Beta}.
     */
    private static Map parseRegions(String str) {
        // sanitize
        int firstIdx = str.indexOf('{');
        // Keeps only the text between the first { and the first } in the string, when that } comes
        // after the {. Without such a pair, the whole string is scanned untrimmed.
        int lastIdx = str.indexOf('}');
        if(-1 != firstIdx && -1 != lastIdx && firstIdx < lastIdx) {
            str = str.substring(firstIdx + 1, lastIdx).trim();
        }
        
        Map ret = new HashMap();
        Matcher matcher = REGION_PATTERN.matcher(str);
        while(matcher.find()) {
            String name = matcher.group(REGION_NAME_GROUP).trim();
            String code = matcher.group(REGION_CODE_GROUP);
            String extra = matcher.group(REGION_EXTRA_GROUP);
            String subRegionStr = matcher.group(REGION_SUFFIX_GROUP);
            
            // Entries with a blank name are dropped, and a repeated name replaces the earlier
            // entry.
            if(0 == name.length()) continue;
            boolean hasExtra = extra.length() > 0;
            
            Map subregions = null;
            if(code.length() > 0 && subRegionStr.length() > 0) {
                String[] subRegionFields = subRegionStr.split("_");
                // Sub-regions are read as id_name pairs and kept only for an even count of at
                // least two fields, so a_Alpha_b leaves the map null. An empty code also leaves it
                // null.
                if(subRegionFields.length >= 2 && 0 == subRegionFields.length % 2) {
                    subregions = new HashMap(subRegionFields.length / 2);
                    for(int i = 0; i < subRegionFields.length; i+=2) {
                        subregions.put(subRegionFields[i], subRegionFields[i + 1]);
                    }
                }
            }
            ret.put(name, new SignUpData.RegionInfo(name, subregions, hasExtra));
        }
        return ret;
    }
    
    public static void main(String[] args) throws IOException {
        // Runs the region parser over the UTF-8 text of the file named by the first argument.
        File f1 = new File(args[0]);
        byte[] rawData = BinaryIo.readFileBytes(f1);
        String utf8Data = Utf8Util.decode(rawData);
        parseRegions(utf8Data);
        System.out.println("");
    }
}

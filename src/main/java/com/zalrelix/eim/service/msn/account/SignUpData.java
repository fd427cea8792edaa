/*
 * Holds what the sign-up parser pulls out of the page: a Hip config, several script strings, a set
 * of country entries and a map of regions. The nested classes keep their fields final and reject
 * null for required ones in their constructors. The outer fields are package-visible, start null
 * and are filled in place by the parser, so a null field means the value was never found.
 */
package com.zalrelix.eim.service.msn.account;

import java.util.Map;
import java.util.Set;

final class SignUpData {
    /**
     * All three fields must be non-null, and the parser builds one only when each is also
     * non-empty.
     */
    static class HipConfig {
        final String cfg;
        final String id;
        final String url;
        HipConfig(String cfg, String id, String url) {
            if(null == cfg) {
                throw new NullPointerException("SignUp.Hip cfg cannot be NULL");
            }
            if(null == id) {
                throw new NullPointerException("SignUp.Hip id cannot be NULL");
            }
            if(null == url) {
                throw new NullPointerException("SignUp.Hip url cannot be NULL");
            }
            this.cfg = cfg;
            this.id = id;
            this.url = url;
        }
    }
    
    static class CountryInfo {
        final String id;
        final String name;
        final String dialCode;
        final String format;
        final String extra;
        
        /**
         * Builds a name-only entry through the private constructor.
         */
        static CountryInfo fromName(String name) {
            return new CountryInfo(name);
        }
        
        /**
         * Name-only entry; id, dialCode, format and extra are null.
         */
        private CountryInfo(String name) {
            if(null == name) {
                throw new NullPointerException("CountryData name cannot be NULL");
            }
            this.id = null;
            this.name = name;
            this.dialCode = null;
            this.format = null;
            this.extra = null;
        }
        
        CountryInfo(String id, String name, String dialCode, String format, String extra) {
            if(null == id) {
                throw new NullPointerException("CountryData id cannot be NULL");
            }
            if(null == name) {
                throw new NullPointerException("CountryData name cannot be NULL");
            }
            this.id = id;
            this.name = name;
            this.dialCode = dialCode;
            this.format = format;
            this.extra = extra;
        }
    }
    
    /**
     * This class does no null checks. subRegions is null when the parser found no valid sub-region
     * pairs, and hasExtra is true when the third region field is non-empty.
     */
    static class RegionInfo {
        final String name;
        final boolean hasExtra;
        final Map subRegions;
        
        RegionInfo(String name, Map subRegions, boolean hasExtra) {
            this.name = name;
            this.subRegions = subRegions;
            this.hasExtra = hasExtra;
        }
    }
    
    HipConfig hipConfig;
    String sunx;
    /**
     * Holds CountryInfo objects. CountryInfo does not override equals or hashCode, so identical
     * entries are still stored separately.
     */
    Set countries;
    Map regions;
    String key;
    String randomNum;
    String ski;
    
    SignUpData() {
        
    }

}

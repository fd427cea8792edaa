/*
 * Detects the host operating system family and the running JRE version and hands out one shared
 * descriptor. getInfo lazily calls createInfo under the class lock and caches the result.
 * createInfo reads the os.name and java.version system properties, maps the name to an OsFamily by
 * prefix and parses the version through Version.parseVersionJre. A SecurityException while reading
 * either property marks the descriptor invalid, so the next getInfo call builds it again.
 */
package com.zalrelix.commonutil.system;

import com.zalrelix.commonutil.dev.Logging;
import com.zalrelix.commonutil.lang.string.StringUtil;

public final class SystemInfo {
    public enum OsFamily {
        Windows,
        Linux,
        Mac,
        Unknown,
    }
    
    private final OsFamily family;
    private final String name;
    private final boolean valid;
    private final Version versionJre;
    
    private SystemInfo(OsFamily family, String name, Version versionJre, boolean valid)
    {
        this.family = family;
        this.name = name;
        this.versionJre = versionJre;
        this.valid = valid;
    }

    public OsFamily getFamily() {
        return family;
    }

    public String getName() {
        return name;
    }

    public boolean isWindows() {
        return family == OsFamily.Windows;
    }

    public boolean isLinux() {
        return family == OsFamily.Linux;
    }

    public boolean isMac() {
        return family == OsFamily.Mac;
    }

    public boolean isUnknown() {
        return family == OsFamily.Unknown;
    }

    /**
     * Only the Windows family counts as case-insensitive here; Mac, Linux and Unknown all report
     * false.
     */
    public boolean isCaseInSensitiveFilePath() {
        return family == OsFamily.Windows;
    }

    public Version getVersionJre() {
        return versionJre;
    }
    
    @Override
    public String toString() {
        return "OS: family=" + family + ", name=\'" + name + '\'' + " JRE: version=" + versionJre;
    }
    

    /**
     * Never throws, because each property read catches Throwable: a failed name read leaves name
     * null and the family Unknown, and a failed version read leaves versionJre as Version.UNKNOWN.
     */
    private final static SystemInfo createInfo()
    {
        String name = null;
        boolean valid = true;
        
        try {
            name = System.getProperty("os.name");
        } catch (SecurityException e) {
            Logging.getLogger().traceWarn("Sys", "No permission cannot retrieve the OS name");
            valid = false;
        } catch (Throwable t) {
            Logging.getLogger().traceErr("Sys", "cannot retrieve the OS name");
        }
        
        final OsFamily family;
        if (null != name) {
            if (StringUtil.isStartWith(name, "windows", true)) {
                family = OsFamily.Windows;
            } else if (StringUtil.isStartWith(name, "linux", true)) {
                family = OsFamily.Linux;
            } else if (StringUtil.isStartWith(name, "mac", true)) {
                family = OsFamily.Mac;
            } else {
                family = OsFamily.Unknown;
            }
        } else {
            family = OsFamily.Unknown;
        }

        Version versionJre = Version.UNKNOWN;
        try {
            // A value that does not match the three-number pattern, such as "17", makes
            // parseVersionJre throw ParseException; it is caught below and versionJre stays
            // UNKNOWN.
            versionJre = Version.parseVersionJre(System.getProperty("java.version"));
        } catch (SecurityException e) {
            Logging.getLogger().traceWarn("Sys", "No permission cannot retrieve the OS name");
            valid = false;
        } catch (Throwable t) {
            Logging.getLogger().traceErr("Sys", "cannot retrieve JRE version");
        }

        final SystemInfo si = new SystemInfo(family, name, versionJre, valid);

        // The guard skips building the message, which calls toString, when info logging is off.
        if (Logging.getLogger().canLogInfo("Sys")) {
            Logging.getLogger().traceInfo("Sys", "create descriptor: " + si);
        }

        return si;
    }
    
    /**
     * Read and written only inside the synchronized getInfo; it is null until the first call.
     */
    private static SystemInfo instance = null;
    
    // A descriptor built without permission is rebuilt on the next call.
    public final static synchronized SystemInfo getInfo()
    {
        if ((null == instance) || (false == instance.valid)) {
            instance = createInfo();
        }
            
        return instance;
    }
}

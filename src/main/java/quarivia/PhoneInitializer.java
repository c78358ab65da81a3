/*
 * Turns the raw parameter sources into settled values in the shared Common state and in the
 * QuariVia widgets, then decides which widgets are shown and how they look. Parameters are first
 * collected from two ini files, the command-line buffer and the document URL query. Later stages
 * read them back through the getParameter family, most reads passing the field's current value as
 * the default. The stages run in a fixed order because each builds on earlier results: platform
 * flags pick the API ports, the resolved server address drives the operator code and
 * auto-provisioning, and the license level gates codecs and video. The last stage starts a 100 ms
 * timer and sets phone.modulestatus to 2.
 */
package quarivia;

import java.awt.Color;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Runs the startup sequence for one QuariVia: gathers parameters from the command line, ini files
 * and the document URL, applies them to the shared Common state, then builds and styles the GUI.
 * Each stage sits in its own try block, so one failing stage is logged and the later stages still
 * run on whatever state came before.
 */
public class PhoneInitializer {
    /**
     * The QuariVia instance whose public fields, widgets and helper methods every stage reads and
     * writes. The constructor stores it and no method in this class replaces it.
     */
    QuariVia phone = null;
    /**
     * Shared Common state. It may be null when the initializer is built; loadParameters then
     * creates one, links it to the phone through setStack and also stores it on phone.common, so
     * both objects see the same instance from then on.
     */
    Common common = null;
    /**
     * Makes sure this initializer adds to the static Common.instanceCount at most once, even if
     * the counting block at the end of init were reached again.
     */
    boolean instanceCounted = false;
    /**
     * Set at the start of init rather than at the end, so a second call made while the first one
     * is still running also returns at once instead of running the stages twice.
     */
    boolean initStarted = false;

    /**
     * Only stores the two references. No parameter is read and no widget is touched until init is
     * called.
     */
    public PhoneInitializer(QuariVia phone, Common common) {
        this.phone = phone;
        this.common = common;
    }

    /**
     * Each stage failure is logged at level 5 with its own tag, OnInitInnn1 to OnInitInnn7, so the
     * log shows which stage threw while the next stage still runs. initFinished stays false for
     * the whole run and becomes true only in the final block.
     */
    public void init() {
        try {
        // runs only once per instance
        if (initStarted) {
            return;
        }
        initStarted = true;
            if (common != null) {
                // Cleared before any stage runs, so code that reads initFinished during the stages
                // sees false. For example, the push-notification check in loadAdvancedSettings
                // depends on it.
                common.initFinished = false;
            }
        } catch (Throwable t) {
            common.ErrorLog(5, "phone.OnInitInnn000", t);
        }
        try {
            // Returns at once without loading anything when phone.modulestatus is already between
            // 1 and 9. That range includes 1, set while loading, and 2, set by a finished earlier
            // run.
            loadParameters();

        } catch (Throwable t) {
            common.ErrorLog(5, "phone.OnInitInnn1", t);
        }
        try {
            // Must follow loadParameters because it reads the collected parameters. It ends by
            // calling LoadSettings and phone.jbInit.
            applySettings();

        } catch (Throwable t) {
            common.ErrorLog(5, "phone.OnInitInnn2", t);
        }
        try {
            // Reads most single-value parameters. Its results, such as the STUN and encryption
            // changes for tunnel modes and the codec flags, feed the later license and codec
            // stages.
            loadAdvancedSettings();

        } catch (Throwable t) {
            common.ErrorLog(5, "phone.OnInitInnn3", t);
        }
        try {
            // Resolves the server address and the credential fields. It may run auto-provisioning,
            // which repeats the provisioning and advanced parameter reads.
            initServerAddress();

        } catch (Throwable t) {
            common.ErrorLog(5, "phone.OnInitInnn4", t);
        }

        try {
            // Placed after initServerAddress because the tunneling decision and the own-domain
            // rule read the server and username fields that stage fills in.
            initLicenseAndTunnel();

        } catch (Throwable t) {
            common.ErrorLog(5, "phone.OnInitInnn5", t);
        }
        try {
            // Applies license gating to codecs, so it comes after the stages where the own-domain
            // rule can raise licenseLevel to 40.
            applyCodecAndColors();

        } catch (Throwable t) {
            common.ErrorLog(5, "phone.OnInitInnn6", t);
        }
        try {
            // Last stage. It fills and locks fields, shows or hides widgets, starts the UI timer
            // and sets modulestatus to 2.
            setupFields();

        } catch (Throwable t) {
            common.ErrorLog(5, "phone.OnInitInnn7", t);
        }

        try {
            // Empties the static command-line buffer that loadParameters consumed through
            // phone.commandline, so any later read of it finds an empty string.
            QuariVia.commandline = "";
            // Set only here, after every stage has run, whether or not any stage threw.
            common.initFinished = true;
            if (instanceCounted == false) {
                instanceCounted = true;
                // Static count shared by every instance in this classloader. When it goes above 1
                // the event is logged at level 2; the first instance logs at level 5 only.
                Common.instanceCount++;
                if (Common.instanceCount > 1) {
                    common.log(2, "EVENT, conncurrent instances in the same classloader: " + Common.IntToStr(Common.instanceCount));
                } else {
                    common.log(5, "EVENT, conncurrent instances in the same classloader: " + Common.IntToStr(Common.instanceCount));
                }
            }
        } catch (Throwable t) {
            common.ErrorLog(5, "phone.OnInitInnn888", t);
        }

    }

    /**
     * Collects parameters in a fixed order. A pre-parse of the command line handles loglevel and
     * resetsettings first, then come the first ini file found, the second ini file found, the full
     * command line and the document URL query. In every pass, a key already set through the API
     * keeps its API value and the competing value is only logged.
     */
    private void loadParameters() {

        // Re-entry guard stored on the phone. A second initializer for the same phone skips all
        // loading while the status is 1 or 2; only values below 1, or 10 and above, let loading
        // run.
        if (phone.modulestatus >= 1 && phone.modulestatus < 10) {
            return;
        }
        // Claimed before any work is done, so the guard above holds even if a later step throws.
        phone.modulestatus = 1;
        
        try {
            // Creates the shared state lazily and links it both ways: phone.common points at the
            // new object and setStack hands it the phone.
            if (common == null) {
                common = new Common();
                phone.common = common;
                common.setStack(phone);
                phone.PutToDebugLog(4, "EVENT,common initialized1");
            }
        } catch (Throwable t) {
            Common.logStaticError("ERROR: err424", t);
        }
        try {
            // Any Throwable from Bootstrap.init is swallowed without logging, and loading
            // continues.
            Bootstrap.init();
        } catch (Throwable t) {
        }
        
        phone.PutToDebugLog(5, "EVENT,on init");
        try {
            // The original default locale is saved once, before it is overwritten, so the locale
            // value def in applySettings can restore it. A later run keeps the first saved value
            // because the field is no longer null.
            if (phone.deflocale == null) {
                phone.deflocale = Locale.getDefault();
            }
            // Platforms other than iOS, Mac and Android run in English until applySettings reads
            // the locale parameter; those three keep the system locale.
            if (Common.isIos == false && Common.isMac == false && Common.isAndroid == false) {
                Locale.setDefault(Locale.ENGLISH);
            }
        } catch (Throwable t) {
            common.ErrorLog(5, "phone.setlocaledef", t);
        }
        try {
            // Six slots are allocated but only indexes 1 to 4 are zeroed explicitly. Java already
            // fills a new int array with zeros, so indexes 0 and 5 are 0 as well.
            phone.blinkiglines = new int[6];
            for (int i = 1; i <= 4; i++) {
                phone.blinkiglines[i] = 0;
            }
        } catch (Throwable t) {
        }
        try {
            String s = "";
            // The pre-parse pulls loglevel and resetsettings out before any ini file is read, so
            // the log level and a settings reset take effect early. The key must follow a CRLF, so
            // a key on the first line is found only if the buffer begins with CRLF.
            if (phone.commandline.length() > 0) {
                if (phone.commandline.indexOf("\r\nloglevel=") >= 0) {
                    s = common.GetBetween(phone.commandline, "\r\nloglevel=", "\r\n", false).trim();
                    // The current level is passed to strToInt as the fallback. For example,
                    // loglevel=abc is meant to leave the level where it was. applyLogLevel is
                    // called at once so the new level is used by the messages that follow.
                    common.loglevel = Common.strToInt(s, common.loglevel);
                    common.applyLogLevel();
                }
                // Only the exact text resetsettings=true between two CRLFs triggers a reset.
                // Variants such as TRUE, or a trailing space before the line break, do not match.
                if (phone.commandline.indexOf("\r\nresetsettings=true" + "\r\n") >= 0) {
                    // After resetSettings, all four in-memory setting maps are emptied. Only the
                    // cfgFileSettings values, copied back below, survive the reset.
                    common.resetSettings(true, true);
                    if (common.storedSettings != null) {
                        common.storedSettings.clear();
                    }
                    if (common.loadedSettings != null) {
                        common.loadedSettings.clear();
                    }
                    if (common.activeSettings != null) {
                        common.activeSettings.clear();
                    }
                    if (common.pendingSettings != null) {
                        common.pendingSettings.clear();
                    }
                    // Re-seeds activeSettings from cfgFileSettings, creating the map first if it
                    // is null. Entries with an empty key or an empty value are skipped and not
                    // copied.
                    if (common.cfgFileSettings != null && common.cfgFileSettings.size() > 0) {
                        phone.PutToDebugLog(5, "EVENT,merge cfg settings c");
                        if (common.activeSettings == null) {
                            common.activeSettings = new Hashtable();
                        }
                        for (Map.Entry entry : (Set<Map.Entry>) common.cfgFileSettings.entrySet()) {
                            final String key = (String) entry.getKey();
                            final String value = (String) entry.getValue();
                            if (key == null || key.length() < 1) {
                                continue;
                            }
                            if (value.length() < 1) {
                                continue;
                            }
                            common.activeSettings.put(key, value);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            common.ErrorLog(5, "phone preparse command line", t);
        }

        try {
            // The first ini file is searched for in this order: the bare file name, appDirectory,
            // shortUserDirectory, userDirectory, then altUserDirectory. The first existing file is
            // the only one read. The last two are tried only when they differ from the directory
            // checked just before them.
            String cfgPath = "";
            if (common.fileExists(Common.iniFileName)) {
                cfgPath = Common.iniFileName;
                
            } else if (common.fileExists(common.appDirectory + Common.iniFileName)) {
                cfgPath = common.appDirectory + Common.iniFileName;
                
            } else if (common.shortUserDirectory.length() > 0 && common.fileExists(common.shortUserDirectory + Common.iniFileName)) {
                cfgPath = common.shortUserDirectory + Common.iniFileName;
                
            } else if (common.userDirectory.length() > 0 && common.shortUserDirectory.equals(common.userDirectory) == false && common.fileExists(common.userDirectory + Common.iniFileName)) {
                cfgPath = common.userDirectory + Common.iniFileName;
                
            } else if (common.altUserDirectory.length() > 0 && common.altUserDirectory.equals(common.userDirectory) == false && common.fileExists(common.altUserDirectory + Common.iniFileName)) {
                cfgPath = common.altUserDirectory + Common.iniFileName;
                
            }
            if (cfgPath.length() > 0) {
                phone.PutToDebugLog(5, "EVENT,read config wpcfgini from " + cfgPath);
                final String content = common.readFile(cfgPath);
                // A CRLF is appended so that the last line is terminated and is split the same way
                // as every other line.
                String remaining = content + "\r\n";
                // At most 2000 lines are processed and anything after them is ignored. Each pass
                // cuts one line off the front of remaining, so the loop also ends once the text is
                // used up.
                for (int lineIndex = 0; lineIndex < 2000 && remaining.length() >= 1; ++lineIndex) {
                    String line = common.substringBefore(remaining, "\r\n", false);
                    remaining = common.substringAfter(remaining, "\r\n", false);
                    // Lines shorter than 3 characters cannot hold a key, a separator and a value,
                    // so they are skipped.
                    if (line.length() >= 3) {
                        String rawKey = "";
                        String rawValue = "";
                        if (line.indexOf(61) > 0) {
                            rawKey = common.substringBefore(line, "=", false);
                            rawValue = common.substringAfter(line, "=", false);
                        } else if (line.indexOf(58) > 0) {
                            rawKey = common.substringBefore(line, ":", false);
                            rawValue = common.substringAfter(line, ":", false);
                        }
                        String key = rawKey.trim();
                        String value = rawValue.trim();
                        // Keys that start with '#', '/' or '-' are treated as comment lines. Lines
                        // with an empty key or an empty value after trimming are skipped as well.
                        if (key.length() >= 1 && value.length() >= 1 && key.charAt(0) != '#' && key.charAt(0) != '/' && key.charAt(0) != '-') {
                            // A non-empty value already set through the API wins over the file.
                            // The file value is then only logged, and only when loglevel is above
                            // 5.
                            final String apiValue = common.getApiParameter(key);
                            if (apiValue.length() > 0) {
                                if (common.loglevel > 5) {
                                    phone.PutToDebugLog(6, "EVENT,keep parameter for " + key + " set by API (" + apiValue + ") instead of from ini file (" + value + ")");
                                }
                            } else {
                                // Surrounding double quotes are stripped from the value and then
                                // from the key, and the inner text is trimmed again. For example,
                                // "name" = " a b " yields key name and value a b.
                                if (value.length() > 1 && value.charAt(0) == '\"' && value.charAt(value.length() - 1) == '\"') {
                                    value = value.substring(1, value.length() - 1).trim();
                                }
                                if (key.length() > 1 && key.charAt(0) == '\"' && key.charAt(key.length() - 1) == '\"') {
                                    key = key.substring(1, key.length() - 1).trim();
                                }
                                // The value is decoded, recorded as an ini value and then applied.
                                // The last argument, 1, sets this source apart from the second ini
                                // file (111) and the command line (777).
                                value = common.decodeIniValue(value);
                                common.setIniParameter(key, value);
                                common.setParameter(key, value, false, 1);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            common.ErrorLog(5, "phone.fileparams", t);
        }

        try {
            String cfgPath = "";


            // The second ini file is searched in the bare name, appDirectory, userDirectory and
            // altUserDirectory; shortUserDirectory is not tried. It is read after the first file
            // and follows the same line rules.
            if (common.fileExists(Common.secondaryIniFileName)) {
                cfgPath = Common.secondaryIniFileName;
            } else if (common.fileExists(common.appDirectory + Common.secondaryIniFileName)) {
                cfgPath = common.appDirectory + Common.secondaryIniFileName;
            } else if (common.userDirectory.length() > 0 && common.fileExists(common.userDirectory + Common.secondaryIniFileName)) {
                cfgPath = common.userDirectory + Common.secondaryIniFileName;
            } else if (common.altUserDirectory.length() > 0 && common.altUserDirectory.equals(common.userDirectory) == false && common.fileExists(common.altUserDirectory + Common.secondaryIniFileName)) {
                    cfgPath = common.altUserDirectory + Common.secondaryIniFileName;
            } else if (common.fileExists(Common.secondaryIniFileName)) {
                cfgPath = Common.secondaryIniFileName;
            }
            if (cfgPath.length() > 0) {
                phone.PutToDebugLog(5, "EVENT,read config wpcfginisf from " + cfgPath);
                final String content = common.readFile(cfgPath);
                String remaining = content + "\r\n";
                for (int lineIndex = 0; lineIndex < 2000 && remaining.length() >= 1; ++lineIndex) {
                    String line = common.substringBefore(remaining, "\r\n", false);
                    remaining = common.substringAfter(remaining, "\r\n", false);
                    if (line.length() >= 3) {
                        String rawKey = "";
                        String rawValue = "";
                        if (line.indexOf(61) > 0) {
                            rawKey = common.substringBefore(line, "=", false);
                            rawValue = common.substringAfter(line, "=", false);
                        } else if (line.indexOf(58) > 0) {
                            rawKey = common.substringBefore(line, ":", false);
                            rawValue = common.substringAfter(line, ":", false);
                        }
                        String key = rawKey.trim();
                        String value = rawValue.trim();
                        if (key.length() >= 1 && value.length() >= 1 && key.charAt(0) != '#' && key.charAt(0) != '/' && key.charAt(0) != '-') {
                            final String apiValue = common.getApiParameter(key);
                            if (apiValue.length() > 0) {
                                if (common.loglevel > 5) {
                                    phone.PutToDebugLog(6, "EVENT,keep parameter for " + key + " set by API (" + apiValue + ") instead of from ini file2 (" + value + ")");
                                }
                            } else {
                                if (value.length() > 1 && value.charAt(0) == '\"' && value.charAt(value.length() - 1) == '\"') {
                                    value = value.substring(1, value.length() - 1).trim();
                                }
                                if (key.length() > 1 && key.charAt(0) == '\"' && key.charAt(key.length() - 1) == '\"') {
                                    key = key.substring(1, key.length() - 1).trim();
                                }
                                value = common.decodeIniValue(value);
                                common.setIniParameter(key, value);
                                // Applied with source number 111, so values from this file are
                                // kept apart from those of the first file.
                                common.setParameter(key, value, false, 111);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            common.ErrorLog(5, "phone.fileparams", t);
        }

        try {
            // Unlike the ini loops, this pass consumes phone.commandline itself, cutting one line
            // off the front of the shared buffer on each pass.
            if (phone.commandline.length() > 0) {
                common.log(5, "EVENT,read commandline parameters");
                for (int lineIndex = 0; lineIndex < 2000 && phone.commandline.length() >= 1; ++lineIndex) {
                    String line = common.substringBefore(phone.commandline, "\r\n", false);
                    phone.commandline = common.substringAfter(phone.commandline, "\r\n", false);
                    if (line.length() >= 3) {
                        String rawKey = "";
                        String rawValue = "";
                        if (line.indexOf(61) > 0) {
                            rawKey = common.substringBefore(line, "=", false);
                            rawValue = common.substringAfter(line, "=", false);
                        } else if (line.indexOf(58) > 0) {
                            rawKey = common.substringBefore(line, ":", false);
                            rawValue = common.substringAfter(line, ":", false);
                        }
                        String key = rawKey.trim();
                        String value = rawValue.trim();
                        if (key.length() >= 1 && value.length() >= 1 && key.charAt(0) != '#' && key.charAt(0) != '/' && key.charAt(0) != '-') {
                            final String apiValue = common.getApiParameter(key);
                            if (apiValue.length() > 0) {
                                if (common.loglevel > 5) {
                                    phone.PutToDebugLog(6, "EVENT,keep parameter for " + key + " set by API (" + apiValue + ") instead of cmdline (" + value + ")");
                                }
                            } else {
                                if (value.length() > 1 && value.charAt(0) == '\"' && value.charAt(value.length() - 1) == '\"') {
                                    value = value.substring(1, value.length() - 1).trim();
                                }
                                if (key.length() > 1 && key.charAt(0) == '\"' && key.charAt(key.length() - 1) == '\"') {
                                    key = key.substring(1, key.length() - 1).trim();
                                }
                                // Command-line values go through their own decoder and recorder
                                // and carry source number 777. Otherwise they are split, filtered
                                // and unquoted exactly like ini lines.
                                value = common.decodeCmdlineValue(value);
                                common.setCmdlineParameter(key, value);
                                common.setParameter(key, value, false, 777);
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            common.ErrorLog(5, "phone.commandlineparams", t);
        }

        // Unless ignoreDocParams is set, the URL comes from common.getDocumentUrl. If that returns
        // null, phone.getDocumentBase is tried, and a failure of that call is ignored.
        if (Common.ignoreDocParams == false) {
            try {
                URL url = common.getDocumentUrl();
                if (url == null) {
                    try {
                        url = phone.getDocumentBase();
                    } catch (Throwable t) {
                    }
                }
                if (url != null) {
                    final String urlString = url.toString();
                    // Only the text after the first '?' is passed on. For example,
                    // page.html?user=1&x=2 hands user=1&x=2 to parseDOCParams.
                    if (urlString != null && urlString.indexOf("?") > -1) {
                        common.log(5, "EVENT,read doc parameters");
                        phone.parseDOCParams(urlString.substring(urlString.indexOf("?") + 1));
                    }
                }
            } catch (Throwable t) {
                // A failure here is logged unless isStandaloneApp or isMac is set; in those two
                // cases it is silent.
                if (Common.isStandaloneApp == false && Common.isMac == false) {
                    common.ErrorLog(5, "phone.loadurlparams", t);
                }
            }
        }
        // Set even when some of the sources above failed, because each sits in its own try. Only
        // the early status return at the top skips it.
        common.parametersLoaded = true;
    }

    /**
     * Applies the settings that change how the later stages behave: config file names,
     * directories, logging, platform flags and API ports, locale and language. It then loads
     * stored settings, may reset the transport-detection counters and calls jbInit. Reads pass the
     * current field as the default, so absent keys leave values as they were.
     */
    private void applySettings() {
        String value = "";

        // singleinstance is lowercased and trimmed before strToBool, with the current flag as the
        // fallback.
        common.singleInstance = common.strToBool(common.getParameter("singleinstance", "").toLowerCase().trim(), common.singleInstance);
        value = common.normalizePath(common.getParameter("configfilename", ""));
        if (value.length() > 0) {
            // configFileNameEx follows configFileName. An explicit configfilenameex wins;
            // otherwise deriveConfigFileNameEx builds it from the new name. With no
            // configfilename, neither field changes.
            common.configFileName = value;
            common.configFileNameEx = common.normalizePath(common.getParameter("configfilenameex", common.deriveConfigFileNameEx(value)));
        }

        common.autoCfgSave = Common.strToInt(common.getParameter("autocfgsave", "").toLowerCase().trim(), common.autoCfgSave);
        // passPhrase is read with a mixed-case key, unlike the all-lowercase keys around it.
        Common.passPhrase = common.getParameter("passPhrase", Common.passPhrase);

        // The user directory is expanded and normalized, and a non-empty result replaces both
        // userDirectory and altUserDirectory. The ini files were searched before this point, so a
        // directory set inside an ini file affects later file use but not which ini file was read.
        value = common.normalizePath(common.expandPath(common.getParameter("userdirectory", common.userDirectory)));
        if (value.length() > 0) {
            common.userDirectory = value;
            common.altUserDirectory = value;
        }

        common.shortUserDirectory = common.normalizePath(common.expandPath(common.getParameter("shortuserdirectory", common.shortUserDirectory)));

        // storagedir and logpath are created on disk whenever they are non-empty, including values
        // that were kept from before because the key was absent.
        common.storageDir = common.normalizePath(common.expandPath(common.getParameter("storagedir", common.storageDir)));
        if (common.storageDir.length() > 0) {
            common.createDirectory(common.storageDir);
        }

        common.logPath = common.normalizePath(common.expandPath(common.getParameter("logpath", common.logPath)));
        if (common.logPath.length() > 0) {
            common.createDirectory(common.logPath);
        }

        try {
            Common.canOpenLogView = common.strToBool(common.getParameter("canopenlogview", ""), Common.canOpenLogView);
            // Both bounds and the level are read before applyLogLevel is called, so that call sees
            // all the new values together.
            Common.maxLogLevel = Common.strToInt(common.getParameter("maxloglevel", "").toLowerCase().trim(), Common.maxLogLevel);
            Common.minLogLevel = Common.strToInt(common.getParameter("minloglevel", "").toLowerCase().trim(), Common.minLogLevel);
            common.loglevel = Common.strToInt(common.getParameter("loglevel", "").toLowerCase().trim(), common.loglevel);
            common.logPolling = Common.strToInt(common.getParameter("logpolling", "").toLowerCase().trim(), common.logPolling);
            common.applyLogLevel();

            Common.fromExe = common.getBoolParameter("fromexe", Common.fromExe);
            // A non-empty platform first resets the platform flags and then sets them from the
            // name. A name not listed below still replaces Common.platform but leaves the flags as
            // the reset left them.
            value = common.getParameter("platform", "").toLowerCase().trim();
            if (value.length() > 0) {
                common.resetPlatformFlags();
                Common.platform = value;
                if (value.equals("web")) {
                    Common.isWeb = true;
                    Common.isDesktop = false;
                } else if (value.equals("desktop") || value.equals("windesktop") || value.equals("winservice") || value.equals("winsdk") || value.equals("linmacservice") || value.equals("macservice") || value.equals("linservice") || value.equals("linwinservice")) {
                    Common.isWeb = false;
                    Common.isDesktop = true;
                }
                if (value.equals("winservice")) {
                    Common.isService = true;
                }
                if (value.equals("linmacservice") || value.equals("macservice") || value.equals("linservice") || value.equals("linwinservice")) {
                    Common.isService = true;
                    Common.isUnixService = true;
                }
                if (value.equals("winsdk")) {
                    Common.isService = true;
                    Common.isSdk = true;
                }
            }

            // Port selection checks in this order: Unix service, Mac, SDK, any other service,
            // desktop, web. The first match wins. For example, platform winservice on a host where
            // isMac is false gives listen 18522, UDP 18522 and connect 18521.
            if (Common.isUnixService) {
                Common.isService = true;
                common.setServicePorts();
                phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to i1 " + Common.IntToStr(common.wpApiConnectPort));
            } else if (Common.isMac) {
                // On Mac the TCP listen port is 0 and UDP and connect use 19422 and 19421. A
                // service name additionally turns on the Unix service flags and calls
                // setServicePorts.
                common.wpApiListenPort = 0;
                common.wpApiUdpListenPort = 19422;
                common.wpApiConnectPort = 19421;
                if (value.equals("linmacservice") || value.equals("macservice") || value.equals("linservice") || value.equals("winlinservice") || value.equals("linwinservice")) {
                    Common.isService = true;
                    Common.isUnixService = true;
                    common.setServicePorts();
                    phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to m2 " + Common.IntToStr(common.wpApiConnectPort));
                } else {
                    phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to m1 " + Common.IntToStr(common.wpApiConnectPort));
                }
            } else if (Common.isSdk) {
                // SDK ports. The SDK also turns off the incoming-call popup here; the popup
                // parameters read in loadAdvancedSettings can set it again.
                common.wpApiListenPort = 18622;
                common.wpApiUdpListenPort = 18622;
                common.wpApiConnectPort = 18621;
                phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to na " + Common.IntToStr(common.wpApiConnectPort));
                common.hasIncomingCallPopup = false;
            } else if (Common.isService) {
                common.wpApiListenPort = 18522;
                common.wpApiUdpListenPort = 18522;
                common.wpApiConnectPort = 18521;
                if (value.equals("linmacservice") || value.equals("macservice") || value.equals("linservice") || value.equals("winlinservice") || value.equals("linwinservice")) {
                    Common.isUnixService = true;
                    common.setServicePorts();
                    phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to nba " + Common.IntToStr(common.wpApiConnectPort));
                } else {
                    phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to nbb " + Common.IntToStr(common.wpApiConnectPort));
                }
            } else if (Common.isDesktop && (common.wpApiListenPort == 19422 || common.wpApiUdpListenPort == 0 || common.wpApiUdpListenPort == 19422)) {
                common.wpApiListenPort = 18422;
                common.wpApiUdpListenPort = 18422;
                common.wpApiConnectPort = 18421;
                phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to o " + Common.IntToStr(common.wpApiConnectPort));
            } else if (Common.isWeb && common.wpApiListenPort == 18422) {
                common.wpApiListenPort = 19422;
                common.wpApiUdpListenPort = 0;
                common.wpApiConnectPort = 19421;
                phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to p " + Common.IntToStr(common.wpApiConnectPort));
            }

            common.encV2ProxyMode = Common.strToInt(common.getParameter("encv2_proxymode", "").toLowerCase().trim(), common.encV2ProxyMode);
            common.encV2TMode = Common.strToInt(common.getParameter("encv2_tmode", "").toLowerCase().trim(), common.encV2TMode);

            // Above level 9 the standard javax.net.debug property and HttpURLConnection logging
            // are switched on for the whole process.
            if (common.loglevel > 9) {
                Common.setSystemProperty("javax.net.debug", "all");
                Common.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level", "ALL");
            }

            if (common.loglevel > 7) {
                Common.debugMode = true;
            }

            // canLogToFile follows the level: 0 or 1 turns it off, 5 and above turns it on, and 2
            // to 4 keep it. The explicit canlogtofile parameter read just below overrides all
            // three cases.
            if (common.loglevel < 2) {
                common.canLogToFile = false;
            } else if (common.loglevel > 4) {
                common.canLogToFile = true;
            }

            // The default is the fixed value 0, not the current field, so an absent key resets
            // generatedhkeys.
            phone.generatedhkeys = Common.strToInt(common.getParameter("generatedhkeys", ""), 0);

            common.canLogToFile = common.strToBool(common.getParameter("canlogtofile", ""), common.canLogToFile);

            // The log frame is built hidden at 640 by 480, and jButton16 is shown, only when
            // debugLevel exceeds 2 and log viewing is allowed. setupFields later makes the frame
            // visible under the same test.
            if (common.debugLevel > 2 && Common.canOpenLogView) {
                phone.jButton16.setVisible(true);
                phone.logframe = new LogFrame();
                phone.logframe.setLocationRelativeTo(phone);
                phone.logframe.setTitle(common.translate("Logs"));
                phone.logframe.pack();
                phone.logframe.setSize(640, 480);
                phone.logframe.setVisible(false);
            } else {
                phone.jButton16.setVisible(false);
            }
            // Inside the same try as the log frame, so a failure while building the frame skips
            // the environment log.
            phone.LogEnvironment();
        } catch (Throwable t) {
            common.ErrorLog(1, "phone.wp.logframe", t);
        }

        try {
            String locale = "";
            // The locale parameter is lowercased. Empty forces English on platforms other than
            // iOS, Mac and Android; def restores the locale saved in loadParameters; x leaves the
            // current default alone; any other value, for example de, becomes new Locale(value).
            locale = common.getParameter("locale", "").toLowerCase().trim();
            if (locale.length() < 1) {
                if (Common.isIos == false && Common.isMac == false && Common.isAndroid == false) {
                    Locale.setDefault(Locale.ENGLISH);
                }
            } else if (locale.equalsIgnoreCase("def")) {
                Locale.setDefault(phone.deflocale);
            } else if (!locale.equals("x")) {
                Locale.setDefault(new Locale(locale));
            }
        } catch (Throwable t) {
            common.ErrorLog(4, "phone.setlocale", t);
        }

        try {
            String language = common.getParameter("language", "").toLowerCase().trim();
            // setLanguage receives an empty string when no language is configured.
            common.setLanguage(language);
        } catch (Throwable t) {
            common.ErrorLog(2, "phone.lang", t);
        }
        try {
            // Diagnostic only: a mainthread that is already set is logged, and nothing is stopped
            // or replaced.
            if (phone.mainthread != null) {
                phone.PutToDebugLog(3, "ERROR,maint thread is not null on init");
            }
        } catch (Throwable t) {
        }
        // autocfgsave is read once more here, after the locale and language steps and before
        // provisioning settings and stored settings are loaded.
        common.autoCfgSave = Common.strToInt(common.getParameter("autocfgsave", "").toLowerCase().trim(), common.autoCfgSave);
        // Provisioning addresses are read before LoadSettings runs. initServerAddress repeats this
        // read after a provisioning run that returns a server address.
        readProvisioningSettings();
        phone.PutToDebugLog(3, "EVENT," + Common.productName + " init (loglevel is " + Common.IntToStr(common.loglevel) + ")");
        common.applyLogLevel();
        // Stored settings are loaded here; the version checks below compare
        // phone.loadedcfgfileversion as it stands after this call.
        phone.LoadSettings();
        common.resetSettingsOnVersionChange = Common.strToInt(common.getParameter("resetsettingsonversionchange", "").toLowerCase().trim(), common.resetSettingsOnVersionChange);

        // With resetsettingsonversionchange above 1, settings are cleared when the loaded file
        // version differs from cfgFileVersion and lies between 10 and 100. For example, loaded 12
        // against current 14 clears them. Loaded versions below 10 are upgraded instead, except on
        // Android.
        if (common.resetSettingsOnVersionChange > 1) {
            if (phone.loadedcfgfileversion != common.cfgFileVersion && phone.loadedcfgfileversion >= 10 && phone.loadedcfgfileversion <= 100) {
                common.clearSettings(false);
            }
        }
        if (phone.loadedcfgfileversion < 10 && Common.isAndroid == false) {
            common.upgradeOldSettings();
        }

        try {
            common.startCount++;
            // startCount goes up by one on each run. With autoTransportDetect on, every 101st
            // start (101, 202 and so on), or more than 30 subscribe failures, wipes the detected
            // transport, proxy credentials and all failure counters so that detection starts
            // again.
            if (Common.autoTransportDetect && (common.startCount % 101 == 0 || common.subscribeFailCount > 30)) {
                if (common.subscribeFailCount > 30) {
                    phone.PutToDebugLog(3, "EVENT,reset counter because subs fails");
                } else {
                    phone.PutToDebugLog(3, "EVENT,reset counter because subs runs");
                }
                common.httpRecStreaming = 6;
                common.detectedTransport = -1;
                common.transportDetectState = 0;
                common.transportSwitchCount = 0;
                common.proxyUsername = "";
                common.proxyPassword = "";
                common.lastTransportInfo = "";
                common.udpFailCount = 0;
                common.tcpFailCount = 0;
                common.tlsFailCount = 0;
                common.tunnelFailCount = 0;
                common.httpFailCount = 0;
                common.proxyFailCount = 0;
                common.stunFailCount = 0;
                common.registerFailCount = 0;
                common.subscribeCount = 0;
                common.subscribeFailCount = 0;
                // After the reset, the config store is flushed when it is in use, and asynccfgsave
                // is stamped with the current time.
                if (common.useCfgStore && common.cfgStore != null) {
                    common.cfgStore.flush();
                }
                phone.asynccfgsave = Common.now();
            }
            // jbInit shares this try with the counter reset, so a Throwable in the reset block
            // skips jbInit.
            phone.jbInit();

        } catch (Throwable t) {
            common.ErrorLog(1, "jbinit", t);
        }
    }

    // The file transfer and provisioning addresses; initServerAddress reads them again after
    // auto-provisioning, whose values may set them.
    private void readProvisioningSettings() {
        // ftp_autoprovisioning defaults to empty rather than to its current value, so an absent
        // key clears it. The address keys keep their current values when absent.
        common.ftpAutoProvisioning = common.getParameter("ftp_autoprovisioning", "").trim();
        common.ftpAddr = common.getParameter("ftp_addr", common.ftpAddr).trim();
        common.httpAddr = common.getParameter("http_addr", common.httpAddr).trim();
        common.ftpContacts = common.getParameter("ftp_contacts", common.ftpContacts).trim();
        common.fAutoProvisioning = Common.strToInt(common.getParameter("fautoprovisioning", "").toLowerCase().trim(), common.fAutoProvisioning);
        common.loadContacts = Common.strToInt(common.getParameter("loadcontacts", "").toLowerCase().trim(), common.loadContacts);
        // fAutoProvisioning collapses to 3 or 0. It becomes 3 when above 3, when above 1 with
        // ftpAddr set, or when above 0 with ftp_autoprovisioning set. For example, 2 with neither
        // address set gives 0.
        if (common.fAutoProvisioning > 3 || (common.fAutoProvisioning > 1 && common.ftpAddr.length() > 0) || (common.fAutoProvisioning > 0 && common.ftpAutoProvisioning.length() > 0)) {
            common.fAutoProvisioning = 3;
        } else {
            common.fAutoProvisioning = 0;
        }
        // loadContacts becomes 4 when above 4, when above 2 with ftpAddr set, or when above 1 with
        // ftpContacts set. Otherwise any value above 1 becomes 1, and 0 or 1 stay as read. For
        // example, 3 with only ftpContacts gives 4, and 3 with nothing gives 1.
        if (common.loadContacts > 4 || (common.loadContacts > 2 && common.ftpAddr.length() > 0) || (common.loadContacts > 1 && common.ftpContacts.length() > 0)) {
            common.loadContacts = 4;
        } else if (common.loadContacts > 1) {
            common.loadContacts = 1;
        }
    }

    /**
     * Reads the bulk of single-value parameters into common and Common and derives a few dependent
     * values as it goes. It runs once from init and again from initServerAddress after
     * provisioning returns an address; the second pass reads the same keys with the first pass's
     * results as defaults. From the network block onward the reads share one try.
     */
    private void loadAdvancedSettings() {

        // A debugLevel above 4 forces file logging, enables and shows jButton29, shows jButton16
        // and hides label7.
        if (common.debugLevel > 4) {
            common.canLogToFile = true;
            phone.jButton29.setEnabled(true);
            phone.jButton29.setVisible(true);
            phone.jButton16.setVisible(true);
            phone.label7.setVisible(false);
        }

        try {
            // Below brand mode 3, label7 shows the translated brandLabel, or is hidden when there
            // is none; from mode 3 up it is left alone. Setting the text does not make visible a
            // label that was hidden above.
            if (Common.brandMode < 3) {
                if (Common.brandLabel.length() > 0) {
                    phone.label7.setText(common.translate(Common.brandLabel));
                } else {
                    phone.label7.setVisible(false);
                }
            }
        } catch (Throwable t) {
        }

        String value = "";
        String username = "";


        try {

            // The compact default depends on common.defaultCompact, and Boolean.valueOf gives true
            // only for the text true, in any case. auto_call follows compact except on the SDK,
            // where it stays off.
            if (common == null || common.defaultCompact == false) {
                phone.iscompact = Boolean.valueOf(common.getParameter("compact", "false"));
            } else {
                phone.iscompact = Boolean.valueOf(common.getParameter("compact", "true"));
            }
            phone.auto_call = phone.iscompact;
            if (Common.isSdk) {
                phone.auto_call = false;
            }
        } catch (Throwable t) {
        }

        try {
            // serveraddress falls back to the preconfigured address; initServerAddress later works
            // out the final address from several keys.
            Common.serverAddress = common.getParameter("serveraddress", Common.preconfigServerAddress).trim();
            common.displaySipUsername = common.getBoolParameter("displaysipusername", common.displaySipUsername);

            common.displayDisplayName = common.getBoolParameter("displaydisplayname", common.displayDisplayName);

            common.fastEncrypt = common.getBoolParameter("fastencrypt", common.fastEncrypt);
            Common.fastEncryptKey = common.getParameter("fastencryptkey", Common.fastEncryptKey);
            // The key bytes are derived again from whichever key is now set, so the two fields
            // stay in step.
            common.fastEncryptKeyBytes = Common.keyToBytes(Common.fastEncryptKey);

            // The auth username and display name rows are only ever hidden here, when their
            // display flags are off; nothing in this method shows them again.
            if (common.displaySipUsername == false) {
                phone.jLabel1.setVisible(false);
                phone.field_authusername.setVisible(false);
            }
            if (common.displayDisplayName == false) {
                phone.jLabel4.setVisible(false);
                phone.field_displayname.setVisible(false);
            }
        } catch (Throwable t) {
            common.ErrorLog(3, "cannot load displayauthname", t);
        }

        try {
            // The debug parameter can set or clear debugMode after applySettings raised it for a
            // loglevel above 7.
            Common.debugMode = common.getBoolParameter("debug", Common.debugMode);
            common.allowHttpUserInteraction = common.getBoolParameter("allowhttpuserinteraction", common.allowHttpUserInteraction);
        } catch (Throwable t) {
        }

        try {
            // Registration starts from the register parameter. Any value strToBool reads as true
            // raises both auto_register fields to at least 1; anything else sets both to 0 first.
            // The literal checks below then refine the result.
            common.startSipStack = common.getIntParameter("startsipstack", common.startSipStack);
            value = common.getParameter("register", "");
            if (common.strToBool(value, false)) {
                if (phone.auto_register < 1) {
                    phone.auto_register = 1;
                }
                if (common.autoRegister < 1) {
                    common.autoRegister = 1;
                }
            } else {
                phone.auto_register = 0;
                common.autoRegister = 0;
            }
            // The text false or 0 turns registration and mustConnect off. true or 2 keeps
            // registration at least 1, and 2 also sets mustConnect. Any other value, including an
            // empty one, resets registerState and decides from the credentials instead.
            if (value.equals("false") || value.equals("0")) {
                phone.auto_register = 0;
                common.autoRegister = 0;
                common.mustConnect = false;
            } else if (value.equals("true") || value.equals("2")) {
                if (phone.auto_register < 1) {
                    phone.auto_register = 1;
                }
                if (common.autoRegister < 1) {
                    common.autoRegister = 1;
                }
                if (value.equals("2")) {
                    common.mustConnect = true;
                }
            } else {
                // Username probe: the username field, then the auth field, then the username and
                // t47r41 keys, then the sip and caller keys. Each source is tried only while the
                // result is still empty.
                common.registerState = 0;
                username = phone.GetFieldUsername();
                if (username.length() < 1) {
                    username = phone.GetFieldAuthusername();
                }
                if (username.length() < 1) {
                    username = common.decodeValue(common.getParameter("username", username));
                }
                if (username.length() < 1) {
                    username = common.decodeValue(common.getParameter("t47r41", username).trim());
                }
                if (username.length() < 1) {
                    username = common.decodeValue(common.getParameter("sipusername", username));
                    if (username.length() < 1) {
                        username = common.decodeValue(common.getParameter("authusername", username));
                    }
                    if (username.length() < 1) {
                        username = common.decodeValue(common.getParameter("sipuser", username));
                    }
                    if (username.length() < 1) {
                        username = common.getParameter("user", username);
                    }
                    if (username.length() < 1) {
                        username = common.getParameter("usr", username);
                    }
                    if (username.length() < 1) {
                        username = common.decodeValue(common.getParameter("callerid", username));
                    }
                }
                // Password probe: password with defaultPassword as its default, then sippassword,
                // pwd, f83bgg63sp and md5, each tried only while the password is still empty.
                String password = common.decodeValue(common.getParameter("password", common.defaultPassword));
                if (password.length() < 1) {
                    password = common.decodeValue(common.getParameter("sippassword", password).trim());
                    if (password.length() < 1) {
                        password = common.getParameter("pwd", password).trim();
                    }
                }
                if (password.length() < 1) {
                    password = common.decodeValue(common.getParameter("f83bgg63sp", password).trim());
                }
                if (password.length() < 1) {
                    password = common.getParameter("md5", password);
                }
                // The SDK keeps registration only when it is already 2 or more. Otherwise, when
                // md5Auth or the username is missing or a placeholder, registration needs a
                // non-empty username and password that are not both placeholders. For example,
                // username alice with an empty password and no md5Auth sets both fields below 2 to
                // 0. A real md5Auth with a real username turns registration on.
                if (Common.isSdk) {
                    if (phone.auto_register < 2) {
                        phone.auto_register = 0;
                    }
                    if (common.autoRegister < 2) {
                        common.autoRegister = 0;
                    }
                } else if (username == null || common.md5Auth == null || username.length() <= 0 || common.md5Auth.length() <= 0 || username.equals("USERNAME") || common.md5Auth.equalsIgnoreCase("MD5AUTH")) {
                    if (username == null || password == null || username.length() <= 0 || password.length() <= 0 || (username.equals("USERNAME") && password.equals("PASSWORD"))) {
                        if (phone.auto_register < 2) {
                            phone.auto_register = 0;
                        }
                        if (common.autoRegister < 2) {
                            common.autoRegister = 0;
                        }
                    } else {
                        if (phone.auto_register < 1) {
                            phone.auto_register = 1;
                        }
                        if (common.autoRegister < 1) {
                            common.autoRegister = 1;
                        }
                    }
                } else {
                    if (phone.auto_register < 1) {
                        phone.auto_register = 1;
                    }
                    if (common.autoRegister < 1) {
                        common.autoRegister = 1;
                    }
                }
            }
            // phone.auto_register is copied over common.autoRegister, so the phone's value decides
            // once all the branches above have run.
            common.autoRegister = phone.auto_register;
            // Boolean.valueOf gives true only for the text true, ignoring case; other values such
            // as 1 give false.
            phone.auto_capabilityrequest = Boolean.valueOf(common.getParameter("capabilityrequest", "false"));
            phone.auto_natkeepalive = Boolean.valueOf(common.getParameter("natkeepalive", "false"));
        } catch (Throwable t) {
        }
        try {
            // These explicit API port keys are read after applySettings derived the platform
            // defaults, so they override those defaults.
            common.wpapiconnectaddr = common.getParameter("wpapiconnecttoaddress", common.wpapiconnectaddr).trim();
            common.wpApiListenPort = common.getIntParameter("wpapilistenport", common.wpApiListenPort);
            common.wpapitlslistenport = common.getIntParameter("wpapilistenporttls", common.wpapitlslistenport);
            Common.forcetls = common.getIntParameter("wpapiforcetls", Common.forcetls);
            common.wpApiUdpListenPort = common.getIntParameter("wpapiudplistenport", common.wpApiUdpListenPort);
            common.maxLogSize = common.getLongParameter("maxlogsize", common.maxLogSize);
            common.wpApiConnectPort = common.getIntParameter("wpapiconnectport", common.wpApiConnectPort);
            common.techPrefix = common.getParameter("techprefix", common.techPrefix).trim();

            // Rewrite rules start from the built-in default. filters, numpxrewrite and
            // numrewriterules are then read in turn, each with the previous result as its default,
            // so numrewriterules is consulted last.
            common.numRewriteRules = common.getDefaultRewriteRules();
            common.numRewriteRules = common.getParameter("filters", common.numRewriteRules).trim();
            common.numRewriteRules = common.getParameter("numpxrewrite", common.numRewriteRules).trim();
            common.numRewriteRules = common.getParameter("numrewriterules", common.numRewriteRules).trim();
            common.numRewriteRulesAdv = common.getParameter("numrewriterulesadv", common.numRewriteRulesAdv).trim();
            if (common.debugLevel >= 5 && (common.numRewriteRules.length() > 0 || common.numRewriteRulesAdv.length() > 0)) {
                phone.PutToDebugLog(5, "EVENT, number rewrite rules: " + common.numRewriteRules + " / " + common.numRewriteRulesAdv);
            }
            common.blacklist = common.getParameter("blacklist", common.blacklist).trim();
            common.mediaEncHext = common.getParameter("mediaenchext", common.mediaEncHext).trim();
            // The brand id is applied at once through applyBrandId, before the presence and push
            // keys are read.
            Common.brandId = common.getIntParameter("brandid", Common.brandId);
            common.applyBrandId();

            // enablePresence and enableBlf are not read again once they are 3 or more, so a
            // parameter cannot lower such a value.
            if (Common.enablePresence < 3) {
                Common.enablePresence = common.getIntParameter("enablepresence", Common.enablePresence);
            }
            common.enablePresenceSip = common.getIntParameter("enablepresencesip", common.enablePresenceSip);
            // In presence mode 1, a key whose suffix is built from resource string 75149 may
            // override enablePresenceSip.
            if (Common.enablePresence == 1) {
                common.enablePresenceSip = common.getIntParameter("enablepresencesip_" + common.toKeySuffix(common.getResourceString(75149)), common.enablePresenceSip);
            }

            if (Common.enableBlf < 3) {
                Common.enableBlf = common.getIntParameter("enableblf", Common.enableBlf);
            }

            String systemUsername = common.getParameter("systemusername", "").trim();
            // A new system username is saved only when it is non-empty, differs from the current
            // one and is not the USERNAME placeholder.
            if (systemUsername.length() > 0 && Common.systemUsername.equals(systemUsername) == false && systemUsername.equals("USERNAME") == false) {
                Common.systemUsername = systemUsername;
                common.saveSetting("systemusername", Common.systemUsername);
            }

            common.jTime = common.getParameter("jtime", common.jTime);
            // jhour and jmin default to -1 rather than to their stored values. A job is scheduled
            // only when jmin is 0 or more.
            common.jHour = common.getIntParameter("jhour", -1);
            common.jMin = common.getIntParameter("jmin", -1);
            if (common.jMin >= 0) {
                common.scheduleJob();
            }
            Common.packageName = common.getParameter("packagename", Common.packageName).trim();
            Common.fcmClientId = common.getParameter("fcmclientid", Common.fcmClientId).trim();
            Common.fcmGateway = common.getParameter("fcmgateway", Common.fcmGateway).trim();
            // -5 marks lastHasFcm as not yet known; only in that case is the parameter read.
            if (Common.lastHasFcm == -5) {
                Common.lastHasFcm = common.getIntParameter("lasthasfcm", Common.lastHasFcm);
            }
            // When init cleared initFinished beforehand, this runs during init only while push is
            // not yet configured. The mode comes from pushnotifications, with
            // defaultPushNotifications as the fallback, and 7 is passed as the second argument.
            if (common.initFinished || !common.pushConfigured) {
                common.setPushNotifications(common.getIntParameter("pushnotifications", Common.defaultPushNotifications), 7);
            }

            // brandname is read after brandnamestr, so brandname is consulted last.
            Common.brandName = common.getParameter("brandnamestr", Common.brandName).trim();
            Common.brandName = common.getParameter("brandname", Common.brandName).trim();
            Common.licenseId = common.getParameter("licenseid", Common.licenseId).trim();

            Common.tunnelServerAddress = common.getParameter("tunnelserveraddress", Common.tunnelServerAddress).trim();
            Common.preconfigServerAddress = common.getParameter("preconfig_serveraddress", Common.preconfigServerAddress).trim();

            common.opusExt = common.getParameter("opusext", common.opusExt).trim();
            // lastpresence invisible stamps invisibleSince with the current time, any other
            // non-empty value sets it to 0, and an empty value leaves both fields unchanged.
            value = common.getParameter("lastpresence", common.lastPresence);

            if (value.length() > 0) {
                common.lastPresence = value;
                if (common.lastPresence.equalsIgnoreCase("invisible")) {
                    common.invisibleSince = Common.now();
                } else {
                    common.invisibleSince = 0L;
                }
            }
            common.proxyUsername = common.getParameter("proxyusername", common.proxyUsername).trim();
            common.proxyPassword = common.getParameter("proxypassword", common.proxyPassword).trim();
            common.remoteProxyUsername = common.getParameter("remoteproxyusername", common.remoteProxyUsername).trim();
            common.remoteProxyPassword = common.getParameter("remoteproxypassword", common.remoteProxyPassword).trim();
            common.acceptText = common.getParameter("accepttext", common.acceptText).trim();
            common.rejectText = common.getParameter("rejecttext", common.rejectText).trim();

            common.getSockLocalIp = common.getIntParameter("getsocklocalip", common.getSockLocalIp);
            common.opusPayload = common.getIntParameter("opuspayload", common.opusPayload);
            common.opusWbPayload = common.getIntParameter("opuswbpayload", common.opusWbPayload);
            common.opusUwbPayload = common.getIntParameter("opusuwbpayload", common.opusUwbPayload);
            common.opusSwbPayload = common.getIntParameter("opusswbpayload", common.opusSwbPayload);
            int opusAllPayload = 0;
            opusAllPayload = common.getIntParameter("opusallpayload", opusAllPayload);
            // A positive opusallpayload replaces all four Opus payload types at once; 0 or below
            // keeps the individual values.
            if (opusAllPayload > 0) {
                common.opusPayload = opusAllPayload;
                common.opusWbPayload = opusAllPayload;
                common.opusUwbPayload = opusAllPayload;
                common.opusSwbPayload = opusAllPayload;
            }
            common.opusChannels = common.getIntParameter("opuschannels", common.opusChannels);

            Common.userAgent = common.getParameter("useragent", Common.userAgent).trim();
            common.rDeviceId = common.getParameter("rdeviceid", common.rDeviceId).trim();

            common.supportList = common.getParameter("supportlist", common.supportList).trim();
            common.deviceAddress = common.getParameter("deviceaddress", common.deviceAddress).trim();
            common.email = common.getParameter("email", common.email).trim();

            Common.sipProto = common.getParameter("sipproto", Common.sipProto).trim();

            Common.ims3gp = common.getIntParameter("ims3gp", Common.ims3gp);
            Common.ims3gpMinPhoneLen = common.getIntParameter("ims3gpminphonelen", Common.ims3gpMinPhoneLen);
            common.tlsVersion = common.getParameter("tlsversion", common.tlsVersion).trim();

            // The transport parameter is stored as read, but the active transport falls back
            // through savedTransport, the current activeTransport and finally 0 while the value is
            // negative. For example, transport -1 with savedTransport 1 gives activeTransport 1.
            // The itransport key can then set activeTransport directly.
            int transport = common.getIntParameter("transport", common.transport);
            common.transport = transport;
            if (transport < 0) {
                transport = common.savedTransport;
            }
            if (transport < 0) {
                transport = common.activeTransport;
            }
            if (transport < 0) {
                transport = 0;
            }
            common.activeTransport = transport;

            common.activeTransport = common.getIntParameter("itransport", common.activeTransport);
            common.mediaEncryption = common.getIntParameter("mediaenc", common.mediaEncryption);
            // mediaencryption is read after mediaenc, and cfgMediaEncryption keeps a copy of the
            // configured value.
            common.mediaEncryption = common.getIntParameter("mediaencryption", common.mediaEncryption);
            common.cfgMediaEncryption = common.mediaEncryption;
            common.strictSrtp = common.getIntParameter("strictsrtp", common.strictSrtp);

            common.canCreateMultipleTcpClients = common.getIntParameter("cancreatemultipletcpclients", common.canCreateMultipleTcpClients);

            common.udpPacketLoss1 = common.getIntParameter("autotransport_udppacketloss1", common.udpPacketLoss1);
            common.udpPacketLoss2 = common.getIntParameter("autotransport_udppacketloss2", common.udpPacketLoss2);
            common.translateMode = common.getIntParameter("translatemode", common.translateMode);
            common.udpReadTimeout = common.getIntParameter("udpreadtimeout", common.udpReadTimeout);

            Common.showServerInput = common.getIntParameter("showserverinput", Common.showServerInput);
            Common.autoProvisioning = common.getIntParameter("autoprovisioning", Common.autoProvisioning);
            // showserverinput 1 is resolved here: it becomes 0 when a fixed server address exists
            // and 2 otherwise.
            if (Common.showServerInput == 1) {
                if (Common.fixedServerAddress.length() > 0) {
                    Common.showServerInput = 0;
                } else {
                    Common.showServerInput = 2;
                }
            }

            Common.autoTransportDetect = common.getBoolParameter("autotransportdetect", Common.autoTransportDetect);
            common.canTransportSwitch = common.getBoolParameter("canstransportswitch", common.canTransportSwitch);
            common.canTryUdpDirectEp = common.getBoolParameter("cantryudpdirectep", common.canTryUdpDirectEp);
            Common.allowSimpleUdpEncrypt = common.getBoolParameter("allowsimpleudpencrypt", Common.allowSimpleUdpEncrypt);

            // ssidMatched is set to 1 on a case-insensitive match and is never cleared here.
            if (Common.ssidCode.length() > 0) {
                if (common.getParameter("ssidcode", "").trim().equalsIgnoreCase(Common.ssidCode)) {
                    Common.ssidMatched = 1;
                }
            }
            common.autoTransportUdp = common.getBoolParameter("autotransport_udp", common.autoTransportUdp);
            common.autoTransportTcpDirect = common.getBoolParameter("autotransport_tcpdirect", common.autoTransportTcpDirect);
            common.autoTransportTcpDirect2 = common.getBoolParameter("autotransport_tcpdirect2", common.autoTransportTcpDirect2);
            common.autoTransportTcpProxy = common.getBoolParameter("autotransport_tcpproxy", common.autoTransportTcpProxy);
            common.autoTransportTcpProxySocks = common.getBoolParameter("autotransport_tcpproxysocks", common.autoTransportTcpProxySocks);
            common.autoTransportTcpRemoteProxySocks = common.getBoolParameter("autotransport_tcpremoteproxysocks", common.autoTransportTcpRemoteProxySocks);
            common.autoTransportRemoteProxyConnect = common.getBoolParameter("autotransport_remoteproxyconnect", common.autoTransportRemoteProxyConnect);
            common.autoTransportTls = common.getBoolParameter("autotransport_tls", common.autoTransportTls);
            common.autoTransportRemoteTunnel = common.getBoolParameter("autotransport_remotetunnel", common.autoTransportRemoteTunnel);
            common.autoTransportProxyConnect = common.getBoolParameter("autotransport_proxyconnect", common.autoTransportProxyConnect);

            Common.autoTransportHttp = common.getBoolParameter("autotransport_http", Common.autoTransportHttp);

            Common.directServerAddress = common.getParameter("directserveraddress", Common.directServerAddress).trim();
            Common.directServerDomain = common.getParameter("directserverdomain", Common.directServerDomain).trim();
            Common.backupServer = common.getParameter("backupserver", Common.backupServer).trim();
            Common.backupServerDomain = common.getParameter("backupserverdomain", Common.backupServerDomain).trim();

            // serveraddressfirst is used only when no direct server address was configured.
            if (Common.directServerAddress.length() < 1) {
                Common.directServerAddress = common.getParameter("serveraddressfirst", "").trim();
            }

            common.audioDeviceIn = common.getParameter("audiodevicein", common.audioDeviceIn).trim();
            common.audioDeviceOut = common.getParameter("audiodeviceout", common.audioDeviceOut).trim();

            common.audioDeviceRing = common.getParameter("audiodevicering", common.audioDeviceRing).trim();
            common.profileStatusText = common.getParameter("profilestatustext", common.profileStatusText).trim();
            common.changeCodecForConf = common.getIntParameter("changecodecforconf", common.changeCodecForConf);
            common.allowRuntimeCodecChange = common.getIntParameter("allowruntimecodecchange", common.allowRuntimeCodecChange);

            // Tunnel modes 3 to 5 without a direct server force encryptionMode 2 and turn STUN off
            // unless useStun is 5 or more. The STUN keys read just below can still set it again.
            if (common.getTunnelMode() == 3 || common.getTunnelMode() == 4 || common.getTunnelMode() == 5) {
                if (Common.directServerAddress.length() < 1) {
                    common.encryptionMode = 2;
                    if (Common.useStun < 5) {
                        Common.useStun = 0;
                    }
                }
            }
            // userport then use_rport, and usestun, use_stun and use_fast_stun, are read in that
            // order, each with the previous result as its default.
            common.useRport = common.getIntParameter("userport", common.useRport);
            common.useRport = common.getIntParameter("use_rport", common.useRport);
            Common.useStun = common.getIntParameter("usestun", Common.useStun);
            Common.useStun = common.getIntParameter("use_stun", Common.useStun);
            Common.useStun = common.getIntParameter("use_fast_stun", Common.useStun);
            // STUN values above 5 become 2; for example, use_stun=7 gives 2.
            if (Common.useStun > 5) {
                Common.useStun = 2;
            }
            // A separate read through phone.getParameter with default 1. When the three STUN keys
            // resolve below 1, RTP STUN is switched off before rtpstun itself is read.
            int usestun = phone.getParameter("usestun", 1);
            usestun = phone.getParameter("use_stun", usestun);
            usestun = phone.getParameter("use_fast_stun", usestun);
            if (usestun < 1) {
                Common.rtpStun = 0;
            }
            Common.rtpStun = common.getIntParameter("rtpstun", Common.rtpStun);
            // With RTP STUN off, p2pRtp is cleared unless it is 2 or more. The p2prtp and ice keys
            // read below can set it again.
            if (Common.rtpStun == 0 && Common.p2pRtp < 2) {
                Common.p2pRtp = 0;
            }
            // RTP STUN mode 1 becomes -1 when the cached address for id 45561 is private, or when
            // the local address is on the same network as resource string 4555.
            if (Common.rtpStun == 1 && (common.isPrivateAddress(common.getCachedString(45561, false)) || common.isSameNetwork(common.getLocalAddress(), common.getResourceString(4555)))) {
                Common.rtpStun = -1;
                common.log(5, "EVENT, turn off rtp stun on lan");
            }
            common.dnsRecordTimeout = common.getIntParameter("dnsrecordtimeout", common.dnsRecordTimeout);
            // p2prtp, fast_ice and use_fast_ice are read in that order, each with the previous
            // result as its default.
            Common.p2pRtp = common.getIntParameter("p2prtp", Common.p2pRtp);
            Common.p2pSignaling = common.getIntParameter("p2psignaling", Common.p2pSignaling);
            Common.p2pRtp = common.getIntParameter("fast_ice", Common.p2pRtp);
            Common.p2pRtp = common.getIntParameter("use_fast_ice", Common.p2pRtp);
            Common.p2pRtpEncrypt = common.getIntParameter("p2prtpencryt", Common.p2pRtpEncrypt);
            if (Common.p2pRtp < 1) {
                common.log(5, "EVENT, not using p2prtp");
            }
            common.aqTest = common.getIntParameter("aqtest", common.aqTest);
            // A positive aqtest turns p2pRtp and STUN off after all their keys have been read, so
            // it overrides them.
            if (common.aqTest > 0) {
                Common.p2pRtp = 0;
                Common.useStun = 0;
            }
            common.waitForStun = common.getIntParameter("waitforstun", common.waitForStun);
            common.waitForMediaEncH = common.getIntParameter("waitformediaench", common.waitForMediaEncH);
            common.doubleSendRtp = common.getIntParameter("doublesendrtp", common.doubleSendRtp);
            common.disableNagle = common.getIntParameter("disablenagle", common.disableNagle);
            common.allowShortPackets = common.getIntParameter("allowshortpackets", common.allowShortPackets);
            common.allowEcho = common.getIntParameter("allowecho", common.allowEcho);
            common.checkSystemHttpProxy = common.getIntParameter("checksystemhttpproxy", common.checkSystemHttpProxy);

            common.pastMaxCallCount = common.getIntParameter("pastmaxcallcount", common.pastMaxCallCount);
            common.multipleRtp = common.getIntParameter("multiplertp", common.multipleRtp);
            common.userDirType = common.getIntParameter("userdirtype", common.userDirType);

            // Each audio codec flag is read under two spellings with the underscore form second,
            // so the underscore form is consulted last.
            common.useGsm = common.getIntParameter("usegsm", common.useGsm);
            common.useGsm = common.getIntParameter("use_gsm", common.useGsm);
            common.useIlbc = common.getIntParameter("useilbc", common.useIlbc);
            common.useIlbc = common.getIntParameter("use_ilbc", common.useIlbc);
            common.useSpeex = common.getIntParameter("usespeex", common.useSpeex);
            common.useSpeex = common.getIntParameter("use_speex", common.useSpeex);
            common.useSpeexWb = common.getIntParameter("usespeexwb", common.useSpeexWb);
            common.useSpeexWb = common.getIntParameter("use_speexwb", common.useSpeexWb);
            common.useSpeexUwb = common.getIntParameter("usespeexuwb", common.useSpeexUwb);
            common.useSpeexUwb = common.getIntParameter("use_speexuwb", common.useSpeexUwb);
            common.useOpus = common.getIntParameter("useopus", common.useOpus);
            common.useOpus = common.getIntParameter("use_opus", common.useOpus);
            common.useOpusWb = common.getIntParameter("useopuswb", common.useOpusWb);
            common.useOpusWb = common.getIntParameter("use_opuswb", common.useOpusWb);
            common.useOpusUwb = common.getIntParameter("useopusuwb", common.useOpusUwb);
            common.useOpusUwb = common.getIntParameter("use_opusuwb", common.useOpusUwb);
            common.useOpusSwb = common.getIntParameter("useopusswb", common.useOpusSwb);
            common.useOpusSwb = common.getIntParameter("use_opusswb", common.useOpusSwb);
            common.opusCfgFec = common.getIntParameter("opus_cfg_fec", common.opusCfgFec);
            common.opusAutoBiw = common.getIntParameter("opus_autobiw", common.opusAutoBiw);
            common.opusCfgDtx = common.getIntParameter("opus_cfg_dtx", common.opusCfgDtx);
            common.opusCfgVbr = common.getIntParameter("opus_cfg_vbr", common.opusCfgVbr);
            common.opusCfgLoss = common.getIntParameter("opus_cfg_loss", common.opusCfgLoss);
            common.opusCfgComplexity = common.getIntParameter("opus_cfg_complexity", common.opusCfgComplexity);
            common.opusCfgSampleRate = common.getIntParameter("opus_cfg_samplerate", common.opusCfgSampleRate);
            common.opusCfgBitrate = common.getIntParameter("opus_cfg_bitrate", common.opusCfgBitrate);
            common.opusCfgBw = common.getIntParameter("opus_cfg_bw", common.opusCfgBw);

            common.wrongPubRegDetected = common.getIntParameter("wrongpubregdetected", common.wrongPubRegDetected);
            common.strictIp = common.getBoolParameter("strictip", common.strictIp);
            common.needUnregister = common.getBoolParameter("needunregister", common.needUnregister);
            common.showToasts = common.getBoolParameter("showtoasts", common.showToasts);

            common.disableWbForPstn = common.getIntParameter("disablewbforpstn", common.disableWbForPstn);

            common.optimizeCodecOnConf = common.getIntParameter("optimizecodeconconf", common.optimizeCodecOnConf);
            common.detectLanPeers = common.getIntParameter("detectlanpeers", common.detectLanPeers);
            common.disableWbOnMac = common.getIntParameter("disablewbonmac", common.disableWbOnMac);
            common.releaseAfterWidebandCheck = common.getBoolParameter("releaseafterwidebandcheck", common.releaseAfterWidebandCheck);
            common.reopenWithDifferentSampleRate = common.getIntParameter("reopenwithdifferentsamplerate", common.reopenWithDifferentSampleRate);
            common.callRetryOnReject = common.getIntParameter("callretryonreject", common.callRetryOnReject);

            common.canLoadG729 = common.getIntParameter("canloadg729", common.canLoadG729);
            common.canLoadGsm = common.getIntParameter("canloadgsm", common.canLoadGsm);
            Common.alwaysAllowLowCodec = common.getIntParameter("alwaysallowlowcodec", Common.alwaysAllowLowCodec);
            // alwaysallowlowcodec 1 is cancelled when any of the thirteen listed codec keys has a
            // non-empty value.
            if (Common.alwaysAllowLowCodec == 1) {
                if (common.getParameter("useg729", "").length() > 0 || common.getParameter("use_g729", "").length() > 0 || common.getParameter("use_pcmu", "").length() > 0 || common.getParameter("usepcmu", "").length() > 0 || common.getParameter("use_pcma", "").length() > 0 || common.getParameter("use_opus", "").length() > 0 || common.getParameter("use_opuswb", "").length() > 0 || common.getParameter("use_opusuwb", "").length() > 0 || common.getParameter("use_speexwb", "").length() > 0 || common.getParameter("usespeex", "").length() > 0 || common.getParameter("use_speexuwb", "").length() > 0 || common.getParameter("use_gsm", "").length() > 0 || common.getParameter("use_ilbc", "").length() > 0) {
                    Common.alwaysAllowLowCodec = 0;
                }
            }
            // The G.729 keys are read after the check above, which only tests whether such keys
            // are present.
            common.useG729 = common.getIntParameter("useg729", common.useG729);
            common.useG729 = common.getIntParameter("use_g729", common.useG729);
            common.playRing = common.getIntParameter("playring", common.playRing);
            common.playDisc = common.getIntParameter("playdisc", common.playDisc);
            common.idleSeconds = common.getLongParameter("idleseconds", common.idleSeconds);
            common.usePcmu = common.getIntParameter("usepcmu", common.usePcmu);
            common.usePcmu = common.getIntParameter("use_pcmu", common.usePcmu);
            common.usePcma = common.getIntParameter("usepcma", common.usePcma);
            common.usePcma = common.getIntParameter("use_pcma", common.usePcma);

            // Video codec flags are read under the underscore spelling only.
            common.useH264 = common.getIntParameter("use_h264", common.useH264);
            common.useH261 = common.getIntParameter("use_h261", common.useH261);
            common.useH263 = common.getIntParameter("use_h263", common.useH263);
            common.useMpeg4 = common.getIntParameter("use_mpeg4", common.useMpeg4);
            common.useMpeg2 = common.getIntParameter("use_mpeg2", common.useMpeg2);
            common.useMpeg1 = common.getIntParameter("use_mpeg1", common.useMpeg1);
            common.useV8 = common.getIntParameter("use_v8", common.useV8);
            common.useTheora = common.getIntParameter("use_theora", common.useTheora);

            common.maxJitterPackets = common.getIntParameter("maxjitterpackets", common.maxJitterPackets);
            common.codecRetry = common.getBoolParameter("codecretry", common.codecRetry);
            // redialonfail defaults to 2, which changes nothing. 0 caps allowRecall at 1 and 1
            // raises it to at least 3. The allowrecall key read next overrides either case.
            int redialOnFail = common.getIntParameter("redialonfail", 2);
            if (redialOnFail == 0) {
                if (common.allowRecall > 1) {
                    common.allowRecall = 1;
                }
            } else if (redialOnFail == 1) {
                if (common.allowRecall < 3) {
                    common.allowRecall = 3;
                }
            }

            common.allowRecall = common.getIntParameter("allowrecall", common.allowRecall);

            common.jitterSize = common.getIntParameter("jittersize", common.jitterSize);
            // A jitter size outside 0 to 6 is reset to 3; for example, 9 gives 3.
            if (common.jitterSize < 0 || common.jitterSize > 6) {
                common.jitterSize = 3;
            }

            common.rtpPort = common.getIntParameter("rtpport", common.rtpPort);
            common.incRtpPort = common.getIntParameter("incrtpport", common.incRtpPort);
            common.signalingPort = common.getIntParameter("signalingport", common.signalingPort);
            common.fawLocalIp = common.getParameter("fawlocalip", common.fawLocalIp).trim();
            common.localIp = common.getParameter("localip", common.localIp).trim();
            // The configured local IP is passed to setLocalIp right after it is read, before
            // bindtolocalip and bindip.
            common.setLocalIp(common.localIp);
            common.bindToLocalIp = common.getIntParameter("bindtolocalip", common.bindToLocalIp);
            common.bindIp = common.getParameter("bindip", common.bindIp);
            common.handleSipAlg = common.getIntParameter("handlesipalg", common.handleSipAlg);
            common.disableWriteToDesktop = common.getIntParameter("disablewritetodesktop", common.disableWriteToDesktop);
            common.natOpenPackets = common.getIntParameter("natopenpackets", common.natOpenPackets);
            common.sendMediaType = common.getIntParameter("sendmedia_type", common.sendMediaType);
            common.sendMediaLine = common.getIntParameter("sendmedia_line", common.sendMediaLine);
            common.sendMediaInTo = common.getIntParameter("sendmediain_to", common.sendMediaInTo);
            common.sendMediaOutTo = common.getIntParameter("sendmediaout_to", common.sendMediaOutTo);
            common.sendMediaFrom = common.getIntParameter("sendmedia_from", common.sendMediaFrom);
            common.sendMediaToIp = common.getParameter("sendmedia_to_ip", common.sendMediaToIp);
            common.natOpenPacketType = common.getIntParameter("natopenpackettype", common.natOpenPacketType);

            common.rejectCallTo = common.getIntParameter("rejectcallto", common.rejectCallTo);
            common.setRInstance = common.getIntParameter("setrinstance", common.setRInstance);
            common.setInstanceId = common.getIntParameter("setinstanceid", common.setInstanceId);
            common.setRoutePath = common.getIntParameter("setroutepath", common.setRoutePath);
            common.ciscoTest = common.getIntParameter("ciscotest", common.ciscoTest);
            // Extra register accounts and old FCM accounts are read only when the license level is
            // above 30.
            if (common.licenseLevel > 30) {
                common.extraRegisterAccounts = common.getParameter("extraregisteraccounts", common.extraRegisterAccounts);
                common.oldFcmAccounts = common.getParameter("oldfcmaccounts", common.oldFcmAccounts);
            }
            common.acceptSrvExpire = common.getIntParameter("acceptsrvexpire", common.acceptSrvExpire);
            common.registerInterval = common.getLongParameter("registerinterval", common.registerInterval);
            common.allowList = common.getParameter("allowlist", common.allowList);
            common.blfUserList = common.getParameter("blfuserlist", common.blfUserList);

            common.presenceUserList = common.getParameter("presenceuserlist", common.presenceUserList);
            common.exContactList = common.getParameter("excontactlist", common.exContactList);

            common.authType = common.getIntParameter("authtype", common.authType);
            common.newDialogForRefer = common.getIntParameter("newdialogforrefer", common.newDialogForRefer);
            common.useServerDomainForRefer = common.getIntParameter("useserverdomainforrefer", common.useServerDomainForRefer);

            common.allowRecordRouteComma = common.getIntParameter("allowrecordroutecomma", common.allowRecordRouteComma);

            // maxlines read here also decides in setupFields how many line buttons stay visible.
            common.maxLines = common.getIntParameter("maxlines", common.maxLines);
            common.discMode = common.getIntParameter("discmode", common.discMode);
            common.checkLastSdpConnect = common.getIntParameter("checklastsdpconnect", common.checkLastSdpConnect);
            common.transferType = common.getIntParameter("transfertype", common.transferType);
            common.allowReplace = common.getIntParameter("allowreplace", common.allowReplace);
            common.enableDirectCalls = common.getIntParameter("enabledirectcalls", common.enableDirectCalls);
            common.fineTuneHistory = common.getParameter("finetunehistory", common.fineTuneHistory);
            Common.askForWhitelist = common.getIntParameter("askforwhitelist", Common.askForWhitelist);
            Common.scheduledWakeupStarted = common.getIntParameter("scheduledwakeupstarted", Common.scheduledWakeupStarted);
            Common.serviceClassName = common.getParameter("serviceclassname", Common.serviceClassName);
            Common.operationMode = common.getIntParameter("operation_mode", Common.operationMode);
            Common.runService = common.getIntParameter("runservice", Common.runService);
            Common.scheduledWakeup = common.getIntParameter("scheduledwakeup", Common.scheduledWakeup);
            common.checkViaAddress = common.getIntParameter("checkviaaddress", common.checkViaAddress);
            common.audioBufferLength = common.getIntParameter("audiobufferlength", common.audioBufferLength);
            common.enableAudioStreams = common.getIntParameter("enableaudiostreams", common.enableAudioStreams);

            // hideUsernamePwdInput makes setupFields hide the credential fields, the server field
            // and jCheckBox1.
            common.hideUsernamePwdInput = common.getBoolParameter("hideusernamepwdinput", common.hideUsernamePwdInput);
            common.transferDelay = common.getIntParameter("transferdelay", common.transferDelay);
            common.transferWithReplace = common.getIntParameter("transfwithreplace", common.transferWithReplace);
            common.inverseTransfer = common.getIntParameter("inversetransfer", common.inverseTransfer);
            common.disconIncomingRefer = common.getIntParameter("disconincomingrefer", common.disconIncomingRefer);
            common.subscribeForTransfer = common.getIntParameter("subscribefortransfer", common.subscribeForTransfer);

            Common.webrtcServerAddress = common.getParameter("webrtcserveraddress", Common.webrtcServerAddress);
            common.vcodec = common.getParameter("vcodec", common.vcodec);
            common.videoBandwidth = common.getIntParameter("video_bandwidth", common.videoBandwidth);
            common.videoWidth = common.getIntParameter("video_width", common.videoWidth);
            common.videoHeight = common.getIntParameter("video_height", common.videoHeight);
            common.videoMinWidth = common.getIntParameter("video_min_width", common.videoMinWidth);
            common.videoMinHeight = common.getIntParameter("video_min_height", common.videoMinHeight);
            common.videoMaxWidth = common.getIntParameter("video_max_width", common.videoMaxWidth);
            common.videoMaxHeight = common.getIntParameter("video_max_height", common.videoMaxHeight);

            common.holdOnTransfer = common.getIntParameter("holdontransfer", common.holdOnTransfer);
            common.waitForTransferNotify = common.getIntParameter("waitfortransfernotify", common.waitForTransferNotify);
            // holdtypeonhold is read before holdtype, so holdtype is consulted last.
            common.holdType = common.getIntParameter("holdtypeonhold", common.holdType);
            common.holdType = common.getIntParameter("holdtype", common.holdType);
            common.muteOnHold = common.getIntParameter("muteonhold", common.muteOnHold);
            common.defMute = common.getIntParameter("defmute", common.defMute);
            common.defSetMuted = common.getIntParameter("defsetmuted", common.defSetMuted);
            common.defSetHolded = common.getIntParameter("defsetholded", common.defSetHolded);

            Common.allowCallRedirect = common.getIntParameter("allowcallredirect", Common.allowCallRedirect);
            Common.upnpNat = common.getIntParameter("upnpnat", Common.upnpNat);
            Common.checkVolumeLevel = common.getIntParameter("checkvolumelevel", Common.checkVolumeLevel);
            Common.useCommDevice = common.getIntParameter("usecommdevice", Common.useCommDevice);
            // usecommdevice maps to focusAudio: 0 gives 1, 1 gives 2, and other values leave it as
            // it was. The focusaudio key read later can override the result.
            if (Common.useCommDevice == 0) {
                common.focusAudio = 1;
            } else if (Common.useCommDevice == 1) {
                common.focusAudio = 2;
            }
            Common.disableSameCall = common.getIntParameter("disablesamecall", Common.disableSameCall);

            common.forceReregister = common.getIntParameter("forcereregister", common.forceReregister);
            common.enableIpv6 = common.getBoolParameter("enableipv6", common.enableIpv6);
            common.searchForLocalAddress = common.getBoolParameter("searchforlocaladdress", common.searchForLocalAddress);
            common.acceptHoldChange = common.getIntParameter("acceptholdchange", common.acceptHoldChange);

            common.addContactToRoute = common.getIntParameter("addcontacttoroute", common.addContactToRoute);
            common.httpContentLength = common.getIntParameter("httpcontentlength", common.httpContentLength);
            common.voiceRecording = common.getIntParameter("voicerecording", common.voiceRecording);
            common.keepRecFiles = common.getIntParameter("keeprecfiles", common.keepRecFiles);
            // On Android, a given androidvoicerecording replaces voiceRecording with 1 or 0. When
            // the key is absent, the voicerecording value stands.
            if (Common.isAndroid) {
                String androidVoiceRecording = common.getParameter("androidvoicerecording", "");
                if (androidVoiceRecording.length() > 0) {
                    if (common.getBoolParameter("androidvoicerecording", false)) {
                        common.voiceRecording = 1;
                    } else {
                        common.voiceRecording = 0;
                    }
                }
            }

            String voiceRecUpload = common.getParameter("voicerecupload", "").trim();
            // setVoiceRecUpload is called only for a non-empty value, so an absent key keeps the
            // current upload setting.
            if (voiceRecUpload.length() > 0) {
                common.setVoiceRecUpload(voiceRecUpload);
            }
            common.voiceRecFormat = common.getIntParameter("voicerecformat", common.voiceRecFormat);
            common.syncVoiceRec = common.getIntParameter("syncvoicerec", common.syncVoiceRec);
            common.maxVoiceRecDiff = common.getIntParameter("maxvoicerecdiff", common.maxVoiceRecDiff);
            // Synchronized voice recording needs enableAudioStreams of 3 or more; below that it is
            // forced off.
            if (common.enableAudioStreams < 3) {
                common.syncVoiceRec = 0;
            }
            common.voiceRecordingBuff = common.getIntParameter("voicerecordingbuff", common.voiceRecordingBuff);
            common.voiceRecFileName = common.getIntParameter("voicerecfilename", common.voiceRecFileName);
            common.voiceRecordingUploadSec = common.getIntParameter("voicerecordinguploadsec", common.voiceRecordingUploadSec);
            // ftpretry is read before uploadretry, so uploadretry is consulted last.
            common.uploadRetry = common.getIntParameter("ftpretry", common.uploadRetry);
            common.uploadRetry = common.getIntParameter("uploadretry", common.uploadRetry);
            common.httpUploadMode = common.getIntParameter("httpuploadmode", common.httpUploadMode);
            common.voiceRecFileNamePrefix = common.getParameter("voicerecfilenameprefix", common.voiceRecFileNamePrefix);
            common.voiceRecFtpAddr = common.getParameter("voicerecftp_addr", common.voiceRecFtpAddr).trim();
            common.voiceRecHttpAddr = common.getParameter("voicerechttp_addr", common.voiceRecHttpAddr).trim();
            common.httpRecStreaming = common.getIntParameter("httprecstreaming", common.httpRecStreaming);

            common.waitForUnregister = common.getLongParameter("waitforunregister", common.waitForUnregister);
            common.clearCredentialsOnUnreg = common.getIntParameter("clearcredentialsonunreg", common.clearCredentialsOnUnreg);
            common.callerIdDisplay = common.getIntParameter("calleriddisplay", common.callerIdDisplay);
            Common.autoUnregister = common.getLongParameter("autounregister", Common.autoUnregister);

            common.rejectAction = common.getIntParameter("rejectaction", common.rejectAction);
            // usehttpproxy is read before use_httpproxy, which is consulted last.
            common.useHttpProxy = common.getIntParameter("usehttpproxy", common.useHttpProxy);
            common.useHttpProxy = common.getIntParameter("use_httpproxy", common.useHttpProxy);
            common.httpMode = common.getIntParameter("httpmode", common.httpMode);
            common.favorizeContactAddr = common.getIntParameter("favorizecontactaddr", common.favorizeContactAddr);
            common.contactAddress = common.getIntParameter("contactaddress", common.contactAddress);
            common.contactAddressTransport = common.getIntParameter("contactaddresstransport", common.contactAddressTransport);
            common.contactAddressFailback = common.getIntParameter("contactaddressfailback", common.contactAddressFailback);

            common.unbindBeforeReregister = common.getIntParameter("unbindbeforereregister", common.unbindBeforeReregister);
            common.audioQueueMaxSize = common.getIntParameter("audioqueuemaxsize", common.audioQueueMaxSize);
            common.audioRecThread = common.getIntParameter("audiorecthread", common.audioRecThread);
            common.audioPlayThread = common.getIntParameter("audioplaythread", common.audioPlayThread);
            common.audioPlayThread2 = common.getIntParameter("audioplaythread2", common.audioPlayThread2);
            common.asyncAudioOpen = common.getIntParameter("asyncaudioopen", common.asyncAudioOpen);

            common.discOnTransfer = common.getIntParameter("discontransfer", common.discOnTransfer);
            common.allowVendorServices = common.getIntParameter("allowmizuservices", common.allowVendorServices);
            common.checkSubscriptionState = common.getIntParameter("checksubscriptionstate", common.checkSubscriptionState);
            common.ackForAuthRequest = common.getIntParameter("ackforauthrequest", common.ackForAuthRequest);
            common.timer = common.getLongParameter("timer", common.timer);
            // A timer below 1 becomes 10. timer2 is kept within 1 to 1000, otherwise set to 10.
            // Any value other than 10 sets timer2Interval to timer2 times 12000; for example, 5
            // gives 60000.
            if (common.timer < 1) {
                common.timer = 10;
            }
            common.timer2 = common.getLongParameter("timer2", common.timer2);
            if (common.timer2 < 1 || common.timer2 > 1000) {
                common.timer2 = 10;
            }
            if (common.timer2 != 10) {
                common.timer2Interval = common.timer2 * 12000L;
            }

            common.audioRecorder = common.getIntParameter("audiorecorder", common.audioRecorder);
            common.useRoutingApi = common.getIntParameter("useroutingapi", common.useRoutingApi);
            common.audioPlayer = common.getIntParameter("audioplayer", common.audioPlayer);
            common.speakerphonePlayer = common.getIntParameter("speakerphoneplayer", common.speakerphonePlayer);
            common.speakerphoneOutput = common.getIntParameter("speakerphoneoutput", common.speakerphoneOutput);
            common.incomingCallAlert = common.getIntParameter("incomingcallalert", common.incomingCallAlert);
            common.forceWifi = common.getIntParameter("forcewifi", common.forceWifi);
            common.honorDataSaver = common.getIntParameter("honordatasaver", common.honorDataSaver);
            common.honorDnd = common.getIntParameter("honordnd", common.honorDnd);
            common.dndExceptions = common.getParameter("dndexceptions", common.dndExceptions);
            common.honorAirplane = common.getIntParameter("honorairplan", common.honorAirplane);
            common.aSpeakerMode = common.getIntParameter("aspeakermode", common.aSpeakerMode);
            common.autoUseBluetooth = common.getIntParameter("autousebluetooth", common.autoUseBluetooth);

            common.acceptHeader = common.getParameter("acceptheader", common.acceptHeader);
            common.allowEventsHeader = common.getParameter("alloweventsheader", common.allowEventsHeader);
            Common.charsetSip = common.getParameter("charset", Common.charsetSip);
            Common.charsetSip = common.getParameter("charset_sip", Common.charsetSip);
            Common.charsetBytes = common.getParameter("charset_bytes", Common.charsetBytes);
            Common.charsetMedia = common.getParameter("charset_media", Common.charsetMedia);

            // An unsupported SIP charset falls back: a requested UTF-8 becomes ISO-8859-1,
            // anything else becomes UTF-8, and if that is unsupported too the charset is cleared.
            // charset_bytes follows the same rule; charset_media is not checked.
            if (Common.charsetSip.length() > 0) {
                try {
                    if (!Charset.isSupported(Common.charsetSip)) {
                        if (Common.charsetSip.equalsIgnoreCase("UTF-8")) {
                            Common.charsetSip = "ISO-8859-1";
                        } else {
                            Common.charsetSip = "UTF-8";
                        }
                        if (!Charset.isSupported(Common.charsetSip)) {
                            Common.charsetSip = "";
                        }
                    }
                } catch (Throwable t) {
                    common.ErrorLog(5, "phone.charset_sip not supported", t);
                }
            }
            if (Common.charsetBytes.length() > 0) {
                try {
                    if (!Charset.isSupported(Common.charsetBytes)) {
                        if (Common.charsetBytes.equalsIgnoreCase("UTF-8")) {
                            Common.charsetBytes = "ISO-8859-1";
                        } else {
                            Common.charsetBytes = "UTF-8";
                        }
                        if (!Charset.isSupported(Common.charsetBytes)) {
                            Common.charsetBytes = "";
                        }
                    }
                } catch (Throwable t) {
                    common.ErrorLog(5, "phone.charset_bytes not supported", t);
                }
            }

            // focusaudio overrides the value derived from usecommdevice above.
            common.focusAudio = common.getIntParameter("focusaudio", common.focusAudio);
            common.speakerMode = common.getIntParameter("speakermode", common.speakerMode);
            common.rtcp = common.getBoolParameter("rtcp", common.rtcp);
            common.prack = common.getBoolParameter("prack", common.prack);
            common.sendRegistrationEvent = common.getBoolParameter("sendregistrationevent", common.sendRegistrationEvent);

            Common.alternateLocalPorts = common.getParameter("alternatelocalports", Common.alternateLocalPorts);
            common.hasConnect = common.getBoolParameter("hasconnect", common.hasConnect);
            // hasgui decides later whether look and feel, colours, icons, the logo and translation
            // are applied at all.
            Common.hasGui = common.getBoolParameter("hasgui", Common.hasGui);

            common.localAddrFromSock = common.getIntParameter("localaddrfromsock", common.localAddrFromSock);
            common.udpConnect = common.getIntParameter("udpconnect", common.udpConnect);
            common.optionsAnswer = common.getIntParameter("optionsanswer", common.optionsAnswer);

            common.voicemail = common.getIntParameter("voicemail", common.voicemail);
            common.voicemailFailed = common.getIntParameter("voicemailfailed", common.voicemailFailed);
            // Only the exact values 741 and 914 trigger a call. Any other value, including the
            // default 0, does nothing.
            int adbtlc = 0;
            adbtlc = common.getIntParameter("adbtlc", adbtlc);
            if (adbtlc == 741) {
                phone.API_SetBChange();
            } else if (adbtlc == 914) {
                phone.API_SetAChange();
            }
            // Below license level 30, voicemail is forced off whatever the parameter said.
            if (common.licenseLevel < 30) {
                common.voicemail = 0;
            }
            Common.voicemailNum = common.getParameter("voicemailnum", Common.voicemailNum);

            // mustconnect can override what the register values 2 or false set earlier. When it is
            // true, setupFields disables three buttons.
            common.mustConnect = common.getBoolParameter("mustconnect", common.mustConnect);
            common.preferUserSettings = common.getBoolParameter("preferusersettings", common.preferUserSettings);

            // hashold, hasmute, hasredial, hasconnect and hasaudio each hide one button in
            // setupFields when false.
            common.hasHold = common.getBoolParameter("hashold", common.hasHold);
            common.hasMute = common.getBoolParameter("hasmute", common.hasMute);

            common.checkSrvRecords = common.getIntParameter("checksrvrecords", common.checkSrvRecords);
            common.checkMultiARecords = common.getIntParameter("checkmultiarecords", common.checkMultiARecords);
            // The two failover keys both feed dnsCanFailover, and the srv key is consulted last.
            common.dnsCanFailover = common.getIntParameter("dnscanfailower", common.dnsCanFailover);
            common.dnsCanFailover = common.getIntParameter("srvcanfailower", common.dnsCanFailover);
            common.srvAllWeight = common.getIntParameter("srvallweight", common.srvAllWeight);

            common.hasRedial = common.getBoolParameter("hasredial", common.hasRedial);
            common.useAudioDevicePlayback = common.getBoolParameter("useaudiodeviceplayback", common.useAudioDevicePlayback);
            common.useAudioDeviceRecord = common.getBoolParameter("useaudiodevicerecord", common.useAudioDeviceRecord);
            common.hasConference = common.getBoolParameter("hasconference", common.hasConference);

            common.hasAudio = common.getBoolParameter("hasaudio", common.hasAudio);
            Common.logToConsole = common.getIntParameter("logtoconsole", Common.logToConsole);
            common.changeAudioDevImmediate = common.getBoolParameter("changeaudiodevimmediate", common.changeAudioDevImmediate);
            common.forceGc = common.getIntParameter("forcegc", common.forceGc);

            common.invRecordRoute = common.getBoolParameter("invrecordroute", common.invRecordRoute);
            common.changeSpToRing = common.getIntParameter("changesptoring", common.changeSpToRing);
            Common.sendSessionProgress = common.getIntParameter("sendsessionprogress", Common.sendSessionProgress);
            common.discCode = common.getIntParameter("disccode", common.discCode);
            common.disableLocalhostQuery = common.getIntParameter("disablelocalhostquery", common.disableLocalhostQuery);
            common.userRejectDiscCode = common.getIntParameter("userrejectdisccode", common.userRejectDiscCode);
            common.keepAliveInterval = common.getLongParameter("keepaliveival", common.keepAliveInterval);
            // sipkeepalive defaults to true; setting it false zeroes keepAliveInterval after
            // keepaliveival was read.
            if (common.getBoolParameter("sipkeepalive", true) == false) {
                common.keepAliveInterval = 0;
            }
            common.rtpKeepAliveInterval = common.getLongParameter("rtpkeepaliveival", common.rtpKeepAliveInterval);
            common.keepAliveType = common.getIntParameter("keepalivetype", common.keepAliveType);
            // In each pair, presenceexpiresec then presenceexpire and ringtimeot then ringtimeout,
            // the second key is consulted last.
            common.presenceExpire = common.getLongParameter("presenceexpiresec", common.presenceExpire);
            common.presenceExpire = common.getLongParameter("presenceexpire", common.presenceExpire);
            common.ringTimeout = common.getLongParameter("ringtimeot", common.ringTimeout);
            common.ringTimeout = common.getLongParameter("ringtimeout", common.ringTimeout);
            common.callTimeout = common.getLongParameter("calltimeout", common.callTimeout);
            // A callTimeout below 1 gives maxCallDuration 3600000 * 18 = 64800000; otherwise
            // maxCallDuration equals callTimeout.
            if (common.callTimeout < 1) {
                common.maxCallDuration = 3600000 * 18;
            } else {
                common.maxCallDuration = common.callTimeout;
            }

            // Three boolean spellings are read in turn. The integer incomingcallpopup then
            // overrides them: 1 or more shows the popup, 0 hides it, and the default -1 leaves the
            // boolean result.
            common.hasIncomingCallPopup = common.getBoolParameter("hasincomigcall", common.hasIncomingCallPopup);
            common.hasIncomingCallPopup = common.getBoolParameter("hasincomingcall", common.hasIncomingCallPopup);
            common.hasIncomingCallPopup = common.getBoolParameter("hasincomingcallpopup", common.hasIncomingCallPopup);
            int incomingCallPopup = -1;
            incomingCallPopup = common.getIntParameter("incomingcallpopup", incomingCallPopup);
            if (incomingCallPopup >= 1) {
                common.hasIncomingCallPopup = true;
            } else if (incomingCallPopup == 0) {
                common.hasIncomingCallPopup = false;
            }

            common.hasLogo = common.getBoolParameter("haslogo", common.hasLogo);
            common.stereoMode = common.getBoolParameter("stereomode", common.stereoMode);
            common.startRecordingFirst = common.getBoolParameter("startrecordingfirst", common.startRecordingFirst);
            common.enableAecOnMac = common.getBoolParameter("enableaeconmac", common.enableAecOnMac);
            common.opusOnMac32bit = common.getBoolParameter("opusonmac32bit", common.opusOnMac32bit);
            common.sendRtpOnMuted = common.getBoolParameter("sendrtponmuted", common.sendRtpOnMuted);
            common.checkHeadset = common.getBoolParameter("checkheadset", common.checkHeadset);
            Common.fcmSent = common.getIntParameter("fcmsent", Common.fcmSent);
            common.sendRtpOnFailed = common.getIntParameter("sendrtponfailed", common.sendRtpOnFailed);
            // A non-empty messagedlg opens a modal dialog here, so init waits until the user
            // closes it.
            String messageDlg = common.getParameter("messagedlg", "");
            if (messageDlg.length() > 0) {
                JOptionPane.showConfirmDialog(null, messageDlg, "Quarivia -Message", JOptionPane.DEFAULT_OPTION);
            }

            common.sendMac = common.getBoolParameter("sendmac", common.sendMac);
            common.sendSipLine = common.getParameter("sendsipline", common.sendSipLine);
            common.ringtone = common.getParameter("ringtone", common.ringtone);

            common.playDtmfSound = common.getIntParameter("playdtmfsound", common.playDtmfSound);
            common.beepOnConnect = common.getIntParameter("beeponconnect", common.beepOnConnect);
            common.beepOnIncoming = common.getIntParameter("beeponincoming", common.beepOnIncoming);

            common.ringInCall = common.getIntParameter("ringincall", common.ringInCall);
            common.geolocation = common.getIntParameter("geolocation", common.geolocation);
            common.altExternPublicIp = common.getIntParameter("altexternpublicip", common.altExternPublicIp);
            common.extCheckLocalIp = common.getIntParameter("extchecklocalip", common.extCheckLocalIp);
            common.beepType = common.getIntParameter("beeptype", common.beepType);
            common.vadStatInterval = common.getLongParameter("vadstat_ival", common.vadStatInterval);
            common.enableNoMicVoiceWarning = common.getIntParameter("enablenomicvoicewarning", common.enableNoMicVoiceWarning);
            common.vadStat = common.getIntParameter("vadstat", common.vadStat);
            // vadstat 1 becomes 2 on devices whose speed exceeds 1500. With vadStat above 1, vad
            // is raised to 4 unless it is 1 or already 4 or more. The vad keys read below still
            // override.
            if (common.vadStat == 1) {
                if (common.getDeviceSpeed() > 1500) {
                    common.vadStat = 2;
                }
            }
            if (common.vadStat > 1) {
                if (common.vad < 4 && common.vad != 1) {
                    common.vad = 4;
                }
            }
            // alwaysvad and then vad override the derived vad value; vad is consulted last.
            common.vad = common.getIntParameter("alwaysvad", common.vad);
            common.vad = common.getIntParameter("vad", common.vad);

            common.proximitySensor = common.getIntParameter("proximitysensor", common.proximitySensor);
            common.plc = common.getBoolParameter("plc", common.plc);

            common.aec = common.getIntParameter("aec", common.aec);

            // aec2 defaults to 1. 0 turns aecFast off, 2 sets aecFast to 2, and 3 or more also
            // sets aecVolume to 2. A value of 1 sets aecFast to 2 only when aec exceeds 2.
            int aec2 = common.getIntParameter("aec2", 1);
            if (aec2 < 1) {
                common.aecFast = 0;
            } else if (aec2 > 1) {
                common.aecFast = 2;
                if (aec2 > 2) {
                    common.aecVolume = 2;
                }
            } else {
                if (common.aec > 2) {
                    common.aecFast = 2;
                }
            }
            // An aecFast still at 1 while aec is on becomes 2 when isAecSupported returns false.
            // After aec_fast and aec_volume are read, an aecFast of 1 is cleared when aec is off.
            if (common.aecFast == 1) {
                if (common.aec > 0) {
                    if (common.isAecSupported() == false) {
                        common.aecFast = 2;
                    }
                }
            }
            common.aecFast = common.getIntParameter("aec_fast", common.aecFast);
            common.aecVolume = common.getIntParameter("aec_volume", common.aecVolume);
            if (common.aec < 1) {
                if (common.aecFast == 1) {
                    common.aecFast = 0;
                }
            }
            common.denoise = common.getIntParameter("denoise", common.denoise);

            common.silenceSupress = common.getIntParameter("silencesupress", common.silenceSupress);
            // silencesupress -1 means automatic. It becomes 1 only when device speed exceeds 1000,
            // network quality is below 1 and silenceSupressForce is not 0; otherwise 0.
            // silencesupressforce 0 or 1 then overrides the result.
            if (common.silenceSupress == -1) {
                common.silenceSupress = 0;
                if (common.getDeviceSpeed() > 1000 && common.getNetworkQuality() < 1 && common.silenceSupressForce != 0) {
                    phone.PutToDebugLog(5, "EVENT, auto enable silence supress on slow network");
                    common.silenceSupress = 1;
                }
            }
            common.silenceSupressForce = common.getIntParameter("silencesupressforce", common.silenceSupressForce);
            if (common.silenceSupressForce == 0) {
                common.silenceSupress = 0;
            } else if (common.silenceSupressForce == 1) {
                common.silenceSupress = 1;
            }
            // performanceLevel below 3 is raised to 3 when device speed exceeds 2000.
            if (Common.performanceLevel < 3) {
                if (common.getDeviceSpeed() > 2000) {
                    Common.performanceLevel = 3;
                }
            }

            // agc, and below it denoise and agc again, are read a second time after the silence
            // rules, each second read taking the first result as its default.
            common.agc = common.getIntParameter("agc", common.agc);

            common.denoise = common.getIntParameter("denoise", common.denoise);
            // silencesupress_fast falls back to silenceSupress, not to its own current value.
            common.silenceSupressFast = common.getIntParameter("silencesupress_fast", common.silenceSupress);
            common.agc = common.getIntParameter("agc", common.agc);
            common.agcFast = common.getIntParameter("agc_fast", common.agcFast);
            // Unless aec is 3 or more, an unsupported AEC also turns denoise, silence suppression
            // and AGC off.
            if (common.aec < 3) {
                if (common.isAecSupported() == false) {
                    phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 0");
                    common.aec = 0;
                    common.denoise = 0;
                    common.silenceSupress = 0;
                    common.agc = 0;
                }
            }

            common.codecFrameCount = common.getIntParameter("codecframecount", common.codecFrameCount);
            common.useLastRecvFrameCount = common.getIntParameter("uselastrecvframecount", common.useLastRecvFrameCount);
            common.ptime = common.getIntParameter("ptime", common.ptime);
            common.incCodecFrameCount = common.getIntParameter("inccodecframecount", common.incCodecFrameCount);
            common.incCodecFrameCountHttp = common.getIntParameter("inccodecframecounthttp", common.incCodecFrameCountHttp);

            common.autoServerSelect = common.getBoolParameter("autoserverselect", common.autoServerSelect);
            common.hasVolume = common.getIntParameter("hasvolume", common.hasVolume);

            // haschat and textmessaging default to -2, meaning absent. A textmessaging of -1 or
            // more wins. Otherwise haschat maps 0, 1, 2, 3 and 4 to 0, 3, 5, 6 and -1, and other
            // values leave Common.textMessaging unchanged.
            int hasChat = -2;
            hasChat = common.getIntParameter("haschat", hasChat);

            int textMessaging = -2;
            textMessaging = common.getIntParameter("textmessaging", textMessaging);

            if (textMessaging >= -1) {
                Common.textMessaging = textMessaging;
            } else if (hasChat >= 0) {
                switch (hasChat) {
                    case 1: {
                        Common.textMessaging = 3;
                        break;
                    }
                    case 2: {
                        Common.textMessaging = 5;
                        break;
                    }
                    case 3: {
                        Common.textMessaging = 6;
                        break;
                    }
                    case 4: {
                        Common.textMessaging = -1;
                        break;
                    }
                    case 0: {
                        Common.textMessaging = 0;
                        break;
                    }
                }
            }

            // hascall below 2 later hides jButton14 and button2 in setupFields.
            common.hasCall = common.getIntParameter("hascall", common.hasCall);
            common.volumeIcons = common.getIntParameter("volumeicons", common.volumeIcons);

            // pwdencrypted above 0 makes setupFields decrypt the configured password before it
            // fills the field.
            common.pwdEncrypted = common.getIntParameter("pwdencrypted", common.pwdEncrypted);
            Common.encryptionMethod = common.getIntParameter("encryptionmethod", Common.encryptionMethod);
            Common.encryptionSeries = common.getIntParameter("encryptionseries", Common.encryptionSeries);
            // An encryption series above 1 triggers initEncryptionSeries right after it is read.
            if (Common.encryptionSeries > 1) {
                common.initEncryptionSeries();
            }

            common.aecRecBuffCount = common.getIntParameter("aecrecbuffcount", common.aecRecBuffCount);
            common.stats = common.getIntParameter("stats", common.stats);
            common.stats = common.getIntParameter("jsscripstats", common.stats);
            common.rtpStat = common.getIntParameter("rtpstat", common.rtpStat);
            common.quariviaToJsMode = common.getIntParameter("webphonetojsmode", common.quariviaToJsMode);

            common.keepDeviceAwakeInCall = common.getIntParameter("keepdeviceawakeincall", common.keepDeviceAwakeInCall);
            common.httpSessionTimeout = common.getLongParameter("httpsessiontimeout", common.httpSessionTimeout);
            common.aecFilterLength = common.getIntParameter("aecfilterlength", common.aecFilterLength);
            common.checkIfSdpReceived = common.getIntParameter("checkifsdpreceived", common.checkIfSdpReceived);

            // With automatic config saving off (0), jCheckBox1 is hidden.
            if (common.autoCfgSave == 0) {
                phone.jCheckBox1.setVisible(false);
            }

            common.unlockPhone = common.getBoolParameter("unlockphone", common.unlockPhone);
            common.multilineGui = common.getBoolParameter("multilinegui", common.multilineGui);
            common.handleAppletStop = common.getBoolParameter("handleappletstop", common.handleAppletStop);

            common.cpuAlwaysPartialLock = common.getBoolParameter("cpualwayspartiallock", common.cpuAlwaysPartialLock);
            common.cpuPartialLock = common.getBoolParameter("cpupartiallock", common.cpuPartialLock);
            common.autoMute = common.getIntParameter("automute", common.autoMute);
            // The auto-accept SIP header is lowercased.
            common.autoAccept = common.getBoolParameter("autoaccept", common.autoAccept);
            common.autoAcceptSipHeader = common.getParameter("autoacceptsipheader", common.autoAcceptSipHeader).toLowerCase();
            common.autoIgnore = common.getIntParameter("autoignore", common.autoIgnore);
            common.checkNativeCall = common.getIntParameter("checknativecall", common.checkNativeCall);
            Common.nativeCallIntegration = common.getIntParameter("nativecallintegration", Common.nativeCallIntegration);
            common.hideAutoCalls = common.getIntParameter("hideautocalls", common.hideAutoCalls);
            common.useNativeAudio = common.getIntParameter("usenativeaudio", common.useNativeAudio);
            Common.checkVolumeSettings = common.getIntParameter("checkvolumesettings", Common.checkVolumeSettings);
            Common.separateChatDiag = common.getIntParameter("separatechatdiag", Common.separateChatDiag);

            common.rejectOnPhoneBusy = common.getIntParameter("rejectonphonebusy", common.rejectOnPhoneBusy);
            // rejectonvoipbusy is used only when given. 3 is automatic: 0 below device speed 770,
            // otherwise 1. The result 0 sets rejectOnBusy to true and any other value to false.
            int onvoip = 3;
            if (common.getParameter("rejectonvoipbusy", "").length() > 0) {
                onvoip = common.getIntParameter("rejectonvoipbusy", onvoip);
                if (onvoip == 3) {
                    if (common.getDeviceSpeed() < 770) {
                        onvoip = 0;
                    } else {
                        onvoip = 1;
                    }
                }
                if (onvoip == 0) {
                    common.rejectOnBusy = true;
                } else {
                    common.rejectOnBusy = false;
                }
            }

            common.callForwardOnBusy = common.getParameter("callforwardonbusy", common.callForwardOnBusy).trim();
            common.callForwardAlways = common.getParameter("callforwardalways", common.callForwardAlways).trim();
            common.callForwardOnNoAnswer = common.getParameter("callforwardonnoanswer", common.callForwardOnNoAnswer).trim();
            common.callForwardOnNoAnswerTimeout = common.getIntParameter("callforwardonnoanswertimeout", common.callForwardOnNoAnswerTimeout);
            common.allowTransferNotConnectedCalls = common.getBoolParameter("allowtransfernotconnectedcalls", common.allowTransferNotConnectedCalls);

            // rejectonbusy is read after the rejectonvoipbusy rule, so it overrides that rule.
            common.rejectOnBusy = common.getBoolParameter("rejectonbusy", common.rejectOnBusy);
            common.maxSimCalls = common.getIntParameter("maxsimcalls", common.maxSimCalls);
            common.autoHold = common.getIntParameter("autohold", common.autoHold);
            common.detectDtmf = common.getIntParameter("detectdtmf", common.detectDtmf);

            // autoanswer_forward picks one incoming-call mode and clears the others. 0 means none;
            // 1 means auto accept; 2 forwards always, filled from the busy, target, then no-answer
            // destinations; 3 forwards to the target, filled from always, then busy. 4 and 5 set
            // autoIgnore to 1 or 2. The default -1 and other values change nothing.
            int autoAnswerForward = -1;
            autoAnswerForward = common.getIntParameter("autoanswer_forward", autoAnswerForward);
            if (autoAnswerForward >= 0) {
                if (autoAnswerForward == 0) {
                    common.autoIgnore = 0;
                    common.autoAccept = false;
                    common.callForwardAlways = "";
                    common.callForwardTarget = "";
                    common.callForwardOnNoAnswer = "";
                } else if (autoAnswerForward == 1) {
                    common.autoIgnore = 0;
                    common.autoAccept = true;
                    common.callForwardAlways = "";
                    common.callForwardTarget = "";
                    common.callForwardOnNoAnswer = "";
                } else if (autoAnswerForward == 2) {
                    if (common.callForwardAlways.length() < 1) {
                        common.callForwardAlways = common.callForwardOnBusy;
                    }
                    if (common.callForwardAlways.length() < 1) {
                        common.callForwardAlways = common.callForwardTarget;
                    }
                    if (common.callForwardAlways.length() < 1) {
                        common.callForwardAlways = common.callForwardOnNoAnswer;
                    }
                    common.autoIgnore = 0;
                    common.autoAccept = false;
                    common.callForwardTarget = "";
                } else if (autoAnswerForward == 3) {
                    if (common.callForwardTarget.length() < 1) {
                        common.callForwardTarget = common.callForwardAlways;
                    }
                    if (common.callForwardTarget.length() < 1) {
                        common.callForwardTarget = common.callForwardOnBusy;
                    }
                    common.autoIgnore = 0;
                    common.autoAccept = false;
                    common.callForwardAlways = "";
                } else if (autoAnswerForward == 4) {
                    common.autoIgnore = 1;
                    common.autoAccept = false;
                    common.callForwardAlways = "";
                    common.callForwardTarget = "";
                } else if (autoAnswerForward == 5) {
                    common.autoIgnore = 2;
                    common.autoAccept = false;
                    common.callForwardAlways = "";
                    common.callForwardTarget = "";
                }
            }

            Common.xdidChange = common.getIntParameter("xdidchange", Common.xdidChange);
            if (Common.xdidChange > 0) {
                // after used decrease the value
                Common.xdidChange--;
                // For example, 3 is used and written back as 2, so the parameter takes effect on a
                // limited number of runs; 0 is neither used nor written.
                common.SetIntSetting("xdidchange", Common.xdidChange);
            }
            common.recAudioBuffers = common.getIntParameter("recaudiobuffers", common.recAudioBuffers);
            common.recAudioMode = common.getIntParameter("recaudiomode", common.recAudioMode);
            // polling is read before jsscriptpoll, and cfgPolling keeps the configured value.
            // jsEvents takes four keys, with javascriptevents consulted last.
            common.polling = common.getIntParameter("polling", common.polling);
            common.polling = common.getIntParameter("jsscriptpoll", common.polling);
            common.cfgPolling = common.polling;
            common.jsEvents = common.getIntParameter("events", common.jsEvents);
            common.jsEvents = common.getIntParameter("jsscriptevents", common.jsEvents);
            common.jsEvents = common.getIntParameter("jsscriptevent", common.jsEvents);
            common.jsEvents = common.getIntParameter("javascriptevents", common.jsEvents);
            common.setFinalCodec = common.getIntParameter("setfinalcodec", common.setFinalCodec);
            common.dtmfMode = common.getIntParameter("dtmfmode", common.dtmfMode);
            common.dtmfWait = common.getIntParameter("dtmfwait", common.dtmfWait);

            common.callReceiver = common.getIntParameter("callreceiver", common.callReceiver);
            // backgroundcalls defaults to -2, meaning absent. -1 sets callReceiver to -1, 0 sets
            // it to 1 unless it is already 0, and 1 sets it to 2. Other values leave the
            // callreceiver parameter in force.
            int backcalls = -2;
            backcalls = common.getIntParameter("backgroundcalls", backcalls);
            switch (backcalls) {
                case -1: {
                    common.callReceiver = -1;
                    break;
                }
                case 0: {
                    if (common.callReceiver != 0) {
                        common.callReceiver = 1;
                    }
                    break;
                }
                case 1: {
                    common.callReceiver = 2;
                    break;
                }
            }

            // The same key is read twice: once as raw text and once as an integer.
            common.sendEarlyDtmfStr = common.getParameter("sendearlydtmf", common.sendEarlyDtmfStr);
            common.sendEarlyDtmf = common.getIntParameter("sendearlydtmf", common.sendEarlyDtmf);
            common.pcmaEncMode = common.getIntParameter("pcmaencmode", common.pcmaEncMode);
            common.mediaTimeout = common.getLongParameter("mediatimeout", common.mediaTimeout);
            // Without a media timeout, mediatimeoutnotify defaults to 0; with one, the current
            // value is the default.
            if (common.mediaTimeout < 1) {
                common.mediaTimeoutNotify = common.getIntParameter("mediatimeoutnotify", 0);
            } else {
                common.mediaTimeoutNotify = common.getLongParameter("mediatimeoutnotify", common.mediaTimeoutNotify);
            }

            common.maxSipMessageSize = common.getIntParameter("maxsipmessagesize", common.maxSipMessageSize);
            Common.normalizeNumber = common.getIntParameter("normalizenumber", Common.normalizeNumber);
            common.canCloseAudioLine = common.getIntParameter("cancloseaudioline", common.canCloseAudioLine);
            common.noStopRing = common.getIntParameter("nostopring", common.noStopRing);
            common.stopRingBeforePlay = common.getIntParameter("stopringbeforeplay", common.stopRingBeforePlay);
            common.singleAudioStream = common.getIntParameter("singleaudiostream", common.singleAudioStream);
            common.forceSingleAudioStream = common.getIntParameter("forcesingleautiostream", common.forceSingleAudioStream);
            common.strictAudioCheck = common.getIntParameter("strictaudiocheck", common.strictAudioCheck);
            common.jsAsyncSend = common.getIntParameter("jsasyncsend", common.jsAsyncSend);
            common.separateAudioPlayerForEp = common.getIntParameter("separateaudioplayerforep", common.separateAudioPlayerForEp);
            common.dnsLookup = common.getIntParameter("dnslookup", common.dnsLookup);
            common.saveDnsResults = common.getIntParameter("savednsresults", common.saveDnsResults);
            common.waitForClose = common.getIntParameter("waitforclose", common.waitForClose);
            common.tlsPolicy = common.getIntParameter("tlspolicy", common.tlsPolicy);
            common.tlsContext = common.getParameter("tlscontext", common.tlsContext);
            common.sipDomain = common.getParameter("sipdomain", common.sipDomain);
            Common.ssidVal = common.getParameter("ssidval", Common.ssidVal);

            common.changeSpToRing = common.getIntParameter("changesptoring", common.changeSpToRing);
            common.increasePriority = common.getBoolParameter("increasepriority", common.increasePriority);

            // offlinechat is read both as an integer and as trimmed text, into two separate
            // fields.
            Common.offlineChat = common.getIntParameter("offlinechat", Common.offlineChat);
            Common.offlineChatStr = common.getParameter("offlinechat", Common.offlineChatStr).trim();
            Common.base64Chat = common.getIntParameter("base64chat", Common.base64Chat);
            // sendearlymedia true gives earlyMedia 5 and false gives 2. A number n of 0 or more
            // gives 0 for 0 and n+3 otherwise; for example, 2 gives 5. In that numeric case,
            // earlymedia is read last and can override.
            String sendEarlyMedia = common.getParameter("sendearlymedia", "");
            if (sendEarlyMedia.equals("true")) {
                common.earlyMedia = 5;
            } else if (sendEarlyMedia.equals("false")) {
                common.earlyMedia = 2;
            } else {
                int earlyMediaValue = -1;
                earlyMediaValue = common.getIntParameter("sendearlymedia", earlyMediaValue);
                if (earlyMediaValue >= 0) {
                    if (earlyMediaValue > 0) {
                        earlyMediaValue += 3;
                    }
                    common.earlyMedia = earlyMediaValue;
                }
                common.earlyMedia = common.getIntParameter("earlymedia", common.earlyMedia);
            }

        } catch (Throwable t) {
            // Any Throwable in the block stops every later read in it and records initError as 3.
            common.initError = 3;
            common.ErrorLog(3, "init 0", t);
        }
    }

    /**
     * Resolves the SIP server address from several keys and stored settings, derives the operator
     * code and may run auto-provisioning. It then fills the server, proxy, username, auth username
     * and display name fields.
     */
    private void initServerAddress() {
        // step records how far the first block got, and its value goes into the error message. For
        // example, (3) means InitJSObj threw.
        int step = 0;
        try {
            step = 1;
            if (phone == null) {
                step = 2;
                common.log(1, "ERROR, wp is null on init");
                return;
            }
            step = 3;
            phone.InitJSObj();

            step = 4;
            // Both volume settings are loaded, once with true and once with false.
            phone.LoadVolumeSettings(true);
            phone.LoadVolumeSettings(false);
        } catch (Throwable t) {
            common.ErrorLog(3, "init 43434 (" + Common.IntToStr(step) + ")", t);
        }

        try {
            // autoCallMode picks the default for auto_call: above 1 it is true, 1 gives false, and
            // 0 or below keeps the current value. The call key wins over autocall whenever it is
            // non-empty.
            if (common.autoCallMode > 0) {
                if (common.autoCallMode > 1) {
                    if (common.getParameter("call", "").length() > 0) {
                        phone.auto_call = common.getBoolParameter("call", true);
                    } else {
                        phone.auto_call = common.getBoolParameter("autocall", true);
                    }
                } else {
                    if (common.getParameter("call", "").length() > 0) {
                        phone.auto_call = common.getBoolParameter("call", false);
                    } else {
                        phone.auto_call = common.getBoolParameter("autocall", false);
                    }
                }
            } else if (common.getParameter("call", "").length() > 0) {
                phone.auto_call = common.getBoolParameter("call", phone.auto_call);
            } else {
                phone.auto_call = common.getBoolParameter("autocall", phone.auto_call);
            }
        } catch (Throwable t) {
        }

        try {
            // Upper server values are lowercased before they are compared or stored.
            common.upperServer = common.getParameter("upperserver", common.upperServer).toLowerCase().trim();
            Common.upperServerDomain = common.getParameter("upperserverdomain", Common.upperServerDomain).toLowerCase().trim();
            Common.upperProxy = common.getParameter("upperproxy", Common.upperProxy).toLowerCase().trim();
            common.log(5, "EVENT, upper server set0 to " + common.upperServer + " / " + Common.upperServerDomain + " / " + Common.upperProxy);

            // A new upper server or domain is appended to knownServers only when the list is
            // non-empty, does not contain it yet and contains uppersrv. For example, a,uppersrv,
            // with x.org becomes a,uppersrv,,x.org,.
            if (common.upperServer.length() > 0 && Common.knownServers.length() > 0) {
                if (Common.knownServers.indexOf(common.upperServer) < 0) {
                    if (Common.knownServers.indexOf("uppersrv") >= 0) {
                        Common.knownServers = Common.knownServers + "," + common.upperServer.toLowerCase() + ",";
                    }
                }
            }

            if (Common.upperServerDomain.length() > 0 && Common.knownServers.length() > 0) {
                if (Common.knownServers.indexOf(Common.upperServerDomain) < 0) {
                    if (Common.knownServers.indexOf("uppersrv") >= 0) {
                        Common.knownServers = Common.knownServers + "," + Common.upperServerDomain.toLowerCase() + ",";
                    }
                }
            }


            String userServerAddress = "";
            String origServerAddress = "";

            // Address candidates: serveraddress_orig with the preconfigured address as default,
            // then serveraddress, then serveraddress_user. The s63g45 key, when set, replaces the
            // result.
            userServerAddress = common.getParameter("serveraddress_user", "").trim();
            origServerAddress = common.getParameter("serveraddress_orig", Common.preconfigServerAddress).trim();
            if (origServerAddress.trim().length() < 1) {
                origServerAddress = common.getParameter("serveraddress", Common.preconfigServerAddress).trim();
                if (origServerAddress.trim().length() < 1) {
                    origServerAddress = userServerAddress;
                }
            }
            String serverAddress = common.getParameter("s63g45", origServerAddress).trim();

            // The word vendor is expanded to voip. followed by ownDomain.
            if (serverAddress.length() > 0 && serverAddress.equalsIgnoreCase("vendor")) {
                serverAddress = "voip." + common.ownDomain;
            }

            phone.wrongserveraddress = false;
            // Known placeholder texts count as unconfigured: the address is cleared,
            // wrongserveraddress is set and the status line reports it.
            if (serverAddress.equalsIgnoreCase("YOURSIPDOMAIN.COM") || serverAddress.equalsIgnoreCase("serveraddress") || serverAddress.equalsIgnoreCase("YOURSIPDOMAIN") || serverAddress.equalsIgnoreCase("mydomain.com") || serverAddress.indexOf("ENTER ") == 0 || serverAddress.indexOf("SERVERADDRESS") == 0) {
                phone.wrongserveraddress = true;
                serverAddress = "";
                common.log(1, "ERROR, the serveraddress is not configured");
                phone.SetStatusText("Serveraddress is not configured");
            }

            // set when the configured server is a short operator code instead of a domain
            boolean noDomainName = false;

            // The first candidate without a dot is treated as an operator code and marks
            // noDomainName. The order is user address, server address, upper server and domain,
            // then stored settings; upper values are used only when upperServerMode is above 0. If
            // every candidate has a dot, the first non-empty one still sets opCode.
            if (userServerAddress.length() > 0 && userServerAddress.indexOf(".") < 0) {
                noDomainName = true;
                common.opCode = common.getOperatorCode(userServerAddress);

            } else if (serverAddress.length() > 0 && serverAddress.indexOf(".") < 0) {
                noDomainName = true;
                common.opCode = common.getOperatorCode(serverAddress);

            } else if (common.upperServer.length() > 0 && common.upperServer.indexOf(".") < 0 && Common.upperServerMode > 0) {
                noDomainName = true;
                common.opCode = common.getOperatorCode(common.upperServer);

            } else if (Common.upperServerDomain.length() > 0 && Common.upperServerDomain.indexOf(".") < 0 && Common.upperServerMode > 0) {
                noDomainName = true;
                common.opCode = common.getOperatorCode(Common.upperServerDomain);

            } else if (common.getSetting("serveraddress").length() > 0 && common.getSetting("serveraddress").indexOf(".") < 0) {
                noDomainName = true;
                common.opCode = common.getOperatorCode(common.getSetting("serveraddress"));

            } else if (common.getSetting("upperserver").length() > 0 && common.getSetting("upperserver").indexOf(".") < 0 && Common.upperServerMode > 0) {
                noDomainName = true;
                common.opCode = common.getOperatorCode(common.getSetting("upperserver"));

            } else if (common.getSetting("upperserverdomain").length() > 0 && common.getSetting("upperserverdomain").indexOf(".") < 0 && Common.upperServerMode > 0) {
                noDomainName = true;
                common.opCode = common.getOperatorCode(common.getSetting("upperserverdomain"));

            } else if (userServerAddress.length() > 0) {
                common.opCode = common.getOperatorCode(userServerAddress);

            } else if (serverAddress.length() > 0) {
                common.opCode = common.getOperatorCode(serverAddress);

            } else if (common.upperServer.length() > 0) {
                common.opCode = common.getOperatorCode(common.upperServer);

            } else if (Common.upperServerDomain.length() > 0) {
                common.opCode = common.getOperatorCode(Common.upperServerDomain);

            }
            // A user address with a dot after its first character replaces a server address that
            // is empty or has no dot.
            if (serverAddress.length() < 1 || serverAddress.indexOf(".") < 0) {
                if (userServerAddress.length() > 0 && userServerAddress.indexOf(".") > 0) {
                    serverAddress = userServerAddress;
                }
            }
            // A fixed server address wins unless overriding is allowed and an address was already
            // found.
            if (Common.fixedServerAddress.length() > 0) {
                if (common.allowServerOverride == false || serverAddress.length() < 1) {
                    serverAddress = Common.fixedServerAddress;
                }
            }
            // The preconfigured address is the last fallback and is taken only if it has a dot
            // after its first character.
            if (serverAddress.length() < 1 || serverAddress.indexOf(".") < 0) {
                if (Common.preconfigServerAddress.length() > 0 && Common.preconfigServerAddress.indexOf(".") > 0) {
                    serverAddress = Common.preconfigServerAddress;
                }
            }

            // With a provisioning key and upperServerMode above 0, a missing or undotted upper
            // server is taken from a dotted upperServerDomain. Failing that, it comes from
            // defaultUpperServer when the mode is above 1.
            if (common.provisioningKey.length() > 0 && Common.upperServerMode > 0) {
                if (common.upperServer.length() < 1 || common.upperServer.indexOf(".") < 1) {
                    if (Common.upperServerDomain.length() > 0 && Common.upperServerDomain.indexOf(".") > 0) {
                        common.upperServer = Common.upperServerDomain;
                        common.log(5, "EVENT, upper server set1 to " + common.upperServer);
                    } else if ((common.upperServer.length() < 1 || common.upperServer.indexOf(".") < 1) && Common.defaultUpperServer.length() > 0 && Common.defaultUpperServer.indexOf(".") > 0 && Common.upperServerMode > 1) {
                        common.upperServer = Common.defaultUpperServer;
                        common.log(5, "EVENT, upper server set2 to " + common.upperServer);
                    }
                }
            }

            // autoProvisioningState starts at 0 and changes only when auto-provisioning is above 0
            // and either the name had no domain or auto-provisioning is 2 or more. For example,
            // autoProvisioning 1, serveraddress abc and no other address set give noDomainName and
            // an undotted address, so the state becomes 4 and the first provisioning call runs.
            common.autoProvisioningState = 0;
            if (Common.autoProvisioning > 0) {
                if (noDomainName || Common.autoProvisioning >= 2) {
                    common.autoProvisioningState = 1;
                    if (Common.disableAutoProvisioning || common.autoProvisioningLock == 1) {
                        common.autoProvisioningState = 0;
                    } else if (serverAddress.length() < 1 || serverAddress.indexOf(".") < 0) {
                        common.autoProvisioningState = 4;
                    } else if (Common.autoProvisioning >= 3) {
                        common.autoProvisioningState = 3;
                    } else if (common.provisioningKey.length() > 0 && Common.upperServerMode > 1 && (common.upperServer.length() < 1 || common.upperServer.indexOf(".") < 0)) {
                        common.autoProvisioningState = 3;
                    } else if (common.opCode.length() > 0) {
                        // A changed operator code, compared with the stored lastopcode, forces a
                        // run. When no code is stored, nothing is forced.
                        common.lastOpCode = common.getSetting("lastopcode");
                        if (common.lastOpCode.length() > 0) {
                            if (common.opCode.equals(common.lastOpCode) == false) {
                                common.autoProvisioningState = 3;
                            }
                        }
                    }

                    // A forced run with a provisioning key drops to state 2, so it takes the
                    // second call style below instead of the first.
                    if (common.autoProvisioningState == 3 && common.provisioningKey.length() > 0) {
                        common.autoProvisioningState = 2;
                    }
                    common.log(5, "EVENT, autoprovisioning check " + Common.IntToStr(Common.autoProvisioning) + " " + Common.IntToStr(common.autoProvisioningState) + " " + serverAddress + " " + common.upperServer);
                    // States 3 and 4 call runAutoProvisioning with true, false, 1; states 1 and 2
                    // use false, true, 2. When a provisioned address comes back, it replaces the
                    // server address and the state is lowered to 1.
                    if (common.autoProvisioningState >= 3) {
                        common.runAutoProvisioning(common.opCode, true, false, 1);
                        if (common.provisionedServerAddress.length() > 0) {
                            if (common.autoProvisioningState > 1) {
                                common.autoProvisioningState = 1;
                            }
                            serverAddress = common.provisionedServerAddress;
                            common.log(5, "EVENT, upperserver after autoprovisioning a is: " + serverAddress);
                        } else {
                            common.log(1, "ERROR, autoprovisioning failed");
                            phone.SetStatusText("Autoprovisioning failed");
                            common.log(5, "EVENT, upperserver after autoprovisioning b is: " + serverAddress);
                        }
                    } else if (common.autoProvisioningState >= 1) {
                        common.runAutoProvisioning(common.opCode, false, true, 2);
                        if (common.provisionedServerAddress.length() > 0) {
                            if (common.autoProvisioningState > 1) {
                                common.autoProvisioningState = 1;
                            }
                            serverAddress = common.provisionedServerAddress;
                            common.log(5, "EVENT, upperserver after autoprovisioning c is: " + serverAddress);
                        } else {
                            common.log(5, "EVENT, upperserver after autoprovisioning d is: " + serverAddress);
                        }
                    }
                }
            }

            // What provisioning fetched takes effect as the same values from an ini file would: the
            // settings that the earlier stages read are read again.
            if (common.provisionedServerAddress.length() > 0) {
                readProvisioningSettings();
                loadAdvancedSettings();
            }
            // After provisioning, an empty address marks wrongserveraddress, and placeholder texts
            // are rejected a second time with a different status text.
            if (serverAddress.length() < 1) {
                phone.wrongserveraddress = true;
            } else if (serverAddress.equalsIgnoreCase("YOURSIPDOMAIN.COM") || serverAddress.equalsIgnoreCase("serveraddress") || serverAddress.equalsIgnoreCase("YOURSIPDOMAIN") || serverAddress.equalsIgnoreCase("mydomain.com") || serverAddress.indexOf("ENTER ") == 0 || serverAddress.indexOf("SERVERADDRESS") == 0) {
                phone.wrongserveraddress = true;
                serverAddress = "";
                common.log(1, "ERROR, the serveraddress is not configured correctly");
                phone.SetStatusText("Serveraddress is not configured correctly");
            }

            // The tunnel server host is the fallback when no dotted address remains.
            if (serverAddress.length() < 1 || serverAddress.indexOf(".") < 0) {
                if (common.tunnelServerHost.length() > 0 && common.tunnelServerHost.indexOf(".") > 0) {
                    serverAddress = common.tunnelServerHost;
                    common.log(5, "EVENT, set serveraddr after tunnel server addr: " + serverAddress);
                }
            }
            // An address inside ownDomain sets wsptrtMode to 7 unless it is already 3 or more,
            // sets the level to 2 and raises licenseLevel to at least 40. Otherwise a mode of 7 is
            // restored from origWsptrtMode when that is 0 or more. initLicenseAndTunnel repeats
            // this check against the server field.
            if (serverAddress.indexOf(common.ownDomain) >= 0) {
                if (Common.wsptrtMode < 3) {
                    Common.wsptrtMode = 7;
                }
                Common.wsptrtLevel = 2;
                if (common.licenseLevel < 40) {
                    common.licenseLevel = 40;
                }
                common.log(5, "EVENT,set iswsptrt1 to " + Common.IntToStr(Common.wsptrtMode));
            } else if (Common.wsptrtMode == 7 && Common.origWsptrtMode >= 0) {
                Common.wsptrtMode = Common.origWsptrtMode;
                common.log(5, "EVENT,set iswsptrt2 to " + Common.IntToStr(Common.wsptrtMode));
            }

            // gateway then trough_serverdomainandport, and gatewayaddr then trough_serveraddr; in
            // each pair the second key is consulted last.
            Common.gateway = common.getParameter("gateway", Common.gateway).trim();
            Common.gateway = common.getParameter("trough_serverdomainandport", Common.gateway).trim();
            Common.gatewayAddr = common.getParameter("gatewayaddr", Common.gatewayAddr).trim();
            Common.gatewayAddr = common.getParameter("trough_serveraddr", Common.gatewayAddr).trim();
            Common.proxyAddress = common.getParameter("proxyaddress", Common.proxyAddress).trim();

            // The proxy address comes from proxyaddress, then sipproxy, then Common.proxyAddress,
            // each used only while the result is still empty.
            phone.cfgproxyaddress = common.getParameter("proxyaddress", "").trim();
            if (phone.cfgproxyaddress.length() < 1) {
                phone.cfgproxyaddress = common.getParameter("sipproxy", "").trim();
            }
            if (phone.cfgproxyaddress.length() < 1) {
                phone.cfgproxyaddress = Common.proxyAddress;
            }

            if (Common.defaultCallto.length() > 0) {
                if (phone.GetFieldCallto().length() < 1) {
                    phone.SetFieldCallto(Common.defaultCallto, true);
                }
            }
            // The configured proxy becomes the user proxy, and its original copy, when no fixed
            // server is set or when it equals Common.proxyAddress.
            if (phone.cfgproxyaddress.length() > 0) {
                if (Common.fixedServerAddress.length() < 1 || phone.cfgproxyaddress.equalsIgnoreCase(Common.proxyAddress)) {
                    phone.usr_proxydomainandport = phone.cfgproxyaddress;
                    phone.origproxyaddress = phone.usr_proxydomainandport;
                }
            }

            // With activeTransport 2, addresses without a colon get :5061 appended; for example,
            // pbx.example.org becomes pbx.example.org:5061. The server address is changed only
            // when no proxy is configured.
            if (common.activeTransport == 2) {
                if (phone.cfgproxyaddress.length() > 0 && phone.cfgproxyaddress.indexOf(58) < 0) {
                    phone.cfgproxyaddress += ":5061";
                }
                if (phone.usr_proxydomainandport.length() > 0 && phone.usr_proxydomainandport.indexOf(58) < 0) {
                    phone.usr_proxydomainandport += ":5061";
                }
                if (serverAddress.length() > 0 && serverAddress.indexOf(58) < 0 && phone.cfgproxyaddress.length() < 1) {
                    serverAddress += ":5061";
                }
            }

            // An empty result leaves the server field as it was.
            if (serverAddress.length() > 0) {
                phone.SetFieldServer(serverAddress, true);
            }

            if (common.presetUsername.length() > 0) {
                phone.SetFieldUsername(common.presetUsername);
            }

            String cfgUsername = common.decodeValue(common.getParameter("username", ""));
            String cfgSipUsername = common.decodeValue(common.getParameter("sipusername", ""));
            String oldUsername = common.getParameter("oldusername", "");
            String oldSipUsername = common.getParameter("oldsipusername", "");
            // When username and sipusername differ but their saved old values were equal, the side
            // still equal to the old value is cleared and saved. For example, both old values bob,
            // username alice and sipusername bob clear sipusername.
            if (cfgUsername.length() > 0 && cfgSipUsername.length() > 0 && cfgUsername.equals(cfgSipUsername) == false) {
                if (oldUsername.length() > 0 && oldSipUsername.length() > 0 && oldUsername.equals(oldSipUsername)) {
                    if (oldUsername.equals(cfgSipUsername)) {
                        phone.PutToDebugLog(5, "EVENT,clear old cached sipusername " + cfgSipUsername);
                        cfgSipUsername = "";
                        common.saveSetting("sipusername", cfgSipUsername);
                        common.saveSetting("oldsipusername", cfgSipUsername);

                    } else if (oldUsername.equals(cfgUsername)) {
                        phone.PutToDebugLog(5, "EVENT,clear old cached username " + cfgUsername);
                        cfgUsername = "";
                        common.saveSetting("username", cfgUsername);
                        common.saveSetting("oldusername", cfgUsername);
                    }
                }
            }

            // The display username starts from the field, then takes callerid, username and t47r41
            // in turn, each with the previous value as default. USERNAME together with a stored
            // PASSWORD and no md5Auth counts as unset.
            String callerid = phone.GetFieldUsername();
            callerid = common.decodeValue(common.getParameter("callerid", callerid));
            callerid = common.decodeValue(common.getParameter("username", callerid));
            String username = common.getParameter("t47r41", callerid).trim();
            if (username.equals("USERNAME") && common.getSetting("password").equals("PASSWORD")) {
                if (common.md5Auth.length() < 1) {
                    username = "";
                }
            }
            phone.SetFieldUsername(username);

            // The auth username comes from sipusername, then authusername. The USERNAME
            // placeholder, with PASSWORD stored and no md5Auth, is replaced by the display
            // username, and cleared if that is still the placeholder.
            callerid = phone.GetFieldAuthusername();

            callerid = common.decodeValue(common.getParameter("sipusername", phone.GetFieldAuthusername()));

            callerid = common.decodeValue(common.getParameter("authusername", callerid));
            if (callerid.equals("USERNAME") && common.getSetting("password").equals("PASSWORD")) {
                if (common.md5Auth.length() < 1) {
                    callerid = username;
                }
            }

            if (callerid.equals("USERNAME") && common.getSetting("password").equals("PASSWORD")) {
                if (common.md5Auth.length() < 1) {
                    callerid = "";
                }
            }
            // When the auth name equals the display username or is empty, and callerid holds a
            // different value, the two swap. For example, username parameter 100, no auth name and
            // callerid John give auth 100 and displayed username John.
            if (callerid.equals(username) || callerid.length() < 1) {
                if (common.getParameter("callerid", username).length() > 0) {
                    String callerid_cfg = common.decodeValue(common.getParameter("callerid", username));
                    if (callerid_cfg.equals(username) == false) {
                        callerid = username;
                        username = callerid_cfg;
                        phone.SetFieldUsername(username);
                    }
                }
            }
            phone.SetFieldAuthusername(callerid);

            phone.PutToDebugLog(5, "EVENT,sipusername (auth) is " + callerid);
            phone.PutToDebugLog(5, "EVENT,username (callerid) is " + username);
            phone.PutToDebugLog(5, "EVENT,callto is " + Common.defaultCallto + " " + phone.GetFieldCallto());

            // The displayname parameter replaces the field only when it is set.
            username = phone.GetFieldDisplayname();
            username = common.getParameter("displayname", username);
            phone.SetFieldDisplayname(username);

        } catch (Throwable t) {
        }

    }

    /**
     * Checks the license and reports the result in a dialog, settles encryption and tunneling, and
     * applies the own-domain rule again using the server field. It then reads the remaining tunnel
     * and transport extras and the video settings, and finally enables or hides the two video
     * buttons.
     */
    private void initLicenseAndTunnel() {
        try {
            phone.PutToDebugLog(5, "EVENT, " + common.instanceName + " trigger txr");
            common.checkLicense();

            // licenseCheckResult 1 shows an error, with different wording when the user aborted; 2
            // shows a success message. Both dialogs are modal and hold init until closed. Other
            // values show nothing.
            if (common.licenseCheckResult == 1) {
                if (common.userAborted == 1) {
                    JOptionPane.showMessageDialog(null, "Switched to demo mode (on user abort)", "Invalid license", JOptionPane.ERROR_MESSAGE);
                } else {
                    JOptionPane.showMessageDialog(null, "License verification failed", "Invalid license", JOptionPane.ERROR_MESSAGE);
                }
            } else if (common.licenseCheckResult == 2) {
                JOptionPane.showMessageDialog(null, "Thank you. Your license key appears to be valid at first glance.", "License Activated Successfully", JOptionPane.INFORMATION_MESSAGE);
            }
            // The tunneling default is 1. It becomes 0 when currTunneledCall exceeds 102 and
            // tunneling is not allowed, or 2 when useTunneling is already 2 or more. The
            // usetunneling key read below uses this as its default.
            int usetunnel = 1;
            if (common.currTunneledCall > 102 && Common.isTunnelingAllowed() == false) {
                usetunnel = 0;
            } else if (Common.useTunneling >= 2) {
                usetunnel = 2;
            }

            // encryptionMode 1 reads encryption from four keys, the first non-empty one winning;
            // mode 0 forces it off and mode 2 forces it on.
            if (common.encryptionMode == 1) {
                String encrypt = common.getParameter("encrypt", "");
                if (encrypt.length() < 1) {
                    encrypt = common.getParameter("encrypted", "");
                }
                if (encrypt.length() < 1) {
                    encrypt = common.getParameter("useencryption", "");
                }
                if (encrypt.length() < 1) {
                    encrypt = common.getParameter("use_encryption", "");
                }
                encrypt = encrypt.toLowerCase().trim();
                Common.useEncryption = common.strToBool(encrypt, Common.useEncryption);
            } else if (common.encryptionMode == 0) {
                Common.useEncryption = false;
            } else if (common.encryptionMode == 2) {
                Common.useEncryption = true;
            }
            // Encryption without a direct server turns STUN off unless useStun is 5 or more.
            if (Common.useEncryption) {
                if (Common.directServerAddress.length() < 1 && Common.useStun < 5) {
                    Common.useStun = 0;
                }
            }
            // currtunneledcall is read after the tunneling default above was computed, so that
            // default used the previous value.
            common.currTunneledCall = common.getIntParameter("currtunneledcall", common.currTunneledCall);
            Common.useTunneling = common.getIntParameter("usetunneling", usetunnel);
            // Tunneling 1 is dropped when no direct server is set and either the server field is
            // empty or both username fields are empty. It is kept when encryption method 21 is
            // active with encryption on and a key set.
            if (Common.useTunneling == 1) {
                if (Common.encryptionMethod != 21 || Common.useEncryption == false || common.encryptionKey.length() < 1) {
                    if (Common.directServerAddress.length() < 1) {
                        if (phone.GetFieldServer().length() < 1) {
                            Common.useTunneling = 0;
                            phone.PutToDebugLog(5, "EVENT,disable tunneling 1");
                        } else if (phone.GetFieldAuthusername().length() < 1 && phone.GetFieldUsername().length() < 1) {
                            Common.useTunneling = 0;
                            phone.PutToDebugLog(5, "EVENT,disable tunneling 1");
                        }
                    }
                }
            }
        } catch (Throwable t) {
        }

        try {
            if (phone.GetFieldServer().indexOf(common.ownDomain) >= 0) {
                if (Common.wsptrtMode < 3) {
                    Common.wsptrtMode = 7;
                }
                Common.wsptrtLevel = 2;
                if (common.licenseLevel < 40) {
                    common.licenseLevel = 40;
                }
                common.log(5, "EVENT,set iswsptrt3 to " + Common.IntToStr(Common.wsptrtMode));
            } else if (Common.wsptrtMode == 7 && Common.origWsptrtMode >= 0) {
                Common.wsptrtMode = Common.origWsptrtMode;
                common.log(5, "EVENT,set iswsptrt4 to " + Common.IntToStr(Common.wsptrtMode));
            }

            // Tunnel modes 3 to 5 force encryptionMode 2 and turn STUN and rport off without the
            // useStun limit used earlier. Otherwise encryption without a direct server turns rport
            // and STUN off.
            if (common.getTunnelMode() == 3 || common.getTunnelMode() == 4 || common.getTunnelMode() == 5) {
                common.encryptionMode = 2;
                Common.useStun = 0;
                common.useRport = 0;
            } else {
                if (Common.useEncryption && Common.directServerAddress.length() < 1) {
                    common.useRport = 0;
                    Common.useStun = 0;
                }
            }

            // cfgnetworkspeed and cfgcpuspeed are read after their plain keys, so they are
            // consulted last.
            common.networkSpeed = common.getIntParameter("networkspeed", common.networkSpeed);
            common.networkSpeed = common.getIntParameter("cfgnetworkspeed", common.networkSpeed);
            common.cpuSpeed = common.getIntParameter("cpuspeed", common.cpuSpeed);
            common.cpuSpeed = common.getIntParameter("cfgcpuspeed", common.cpuSpeed);
            common.setQos = common.getIntParameter("setqos", common.setQos);

        } catch (Throwable t) {
        }

        try {
            String header = "";
            try {
                // The custom SIP header comes from the parameters first. If that is empty, it
                // comes from the system property in standalone mode or from phone.getParameter
                // otherwise. The text null, in any case, means no header.
                header = common.getParameter("customsipheader", "").trim();
                if (header.length() > 0) {
                    common.customSipHeaders = common.addCustomSipHeader(common.customSipHeaders, header);
                } else {
                    if (phone.isStandalone) {
                        header = System.getProperty("customsipheader", "null");
                    } else if (phone.getParameter("customsipheader") != null) {
                        header = phone.getParameter("customsipheader");
                    } else {
                        header = "null";
                    }
                    if (header != null && header.equalsIgnoreCase("null") == false) {
                        common.customSipHeaders = common.addCustomSipHeader(common.customSipHeaders, header);
                    }
                }
            } catch (Throwable t) {
            }

            // These keys keep their current values when absent, unlike httpserveraddress, the
            // callto and the STUN servers below.
            common.apiKey = common.getParameter("apikey", common.apiKey).trim();
            common.serverApiKey = common.getParameter("serverapikey", common.serverApiKey).trim();
            common.serverApiUrl = common.getParameter("serverapiurl", common.serverApiUrl).trim();
            common.archive = common.getParameter("archive", common.archive).trim();
            
            // httpserveraddress, continouscallto and both STUN servers default to empty, so an
            // absent key clears them instead of keeping a previous value.
            Common.httpServerAddress = common.getParameter("httpserveraddress", "").trim();

            common.bargeInHeader = common.getParameter("bargeinheader", common.bargeInHeader).trim();
            common.wpNotificationPrefix = common.getParameter("wpnotificationprefix", common.wpNotificationPrefix).trim();
            
            common.continuousCallto = common.getParameter("continouscallto", "").trim();
            Common.stunServer = common.getParameter("stunserver", "").trim();
            Common.stunServer2 = common.getParameter("stunserver2", "").trim();
            Common.remoteHttpPort = common.getIntParameter("remotehttpport", Common.remoteHttpPort);
            Common.remoteTunnelTlsPort = common.getIntParameter("remotetunneltlsport", Common.remoteTunnelTlsPort);
            common.udpTos = common.getIntParameter("udptos", common.udpTos);

            common.doAecFastManual = common.getIntParameter("doaec_fast_manual", common.doAecFastManual);
            common.sendReinviteOnNoAudio = common.getIntParameter("sendreinviteonnoaudio", common.sendReinviteOnNoAudio);

            common.stunNotOkCount = common.getIntParameter("stunisnotokcount", common.stunNotOkCount);
            common.stunNotOkCount2 = common.getIntParameter("stunisnotokcount2", common.stunNotOkCount2);
            common.stunNotOkCount3 = common.getIntParameter("stunisnotokcount3", common.stunNotOkCount3);
            common.vibrate = common.getIntParameter("vibrate", common.vibrate);
            common.allCallCount = common.getIntParameter("allcallcount", common.allCallCount);
            common.allSuccCallCount = common.getIntParameter("allsucccallcount", common.allSuccCallCount);
            common.lastCodecUsed = common.getIntParameter("lastcodecused", common.lastCodecUsed);

            common.audioDeviceHash = common.getIntParameter("audiodevicehash", common.audioDeviceHash);
            common.audioDeviceHash2 = common.getIntParameter("audiodevicehash2", common.audioDeviceHash2);
            common.statJitterStart = common.getIntParameter("stat_jitter_start", common.statJitterStart);
            common.statJitterAll = common.getIntParameter("stat_jitter_all", common.statJitterAll);
            common.exitMethod = common.getIntParameter("exitmethod", common.exitMethod);
            Common.fastExit = common.getIntParameter("fastexit", Common.fastExit);
            Common.systemExit = common.getIntParameter("systemexit", Common.systemExit);
            common.exitUrl = common.getParameter("exiturl", common.exitUrl).trim();
            Common.knownDomain = common.getParameter("knowndomain", Common.knownDomain).trim();
            Common.knownIp = common.getParameter("knownip", Common.knownIp).trim();

            common.skipAudioDevFail = common.getBoolParameter("skipaudiodevfail", common.skipAudioDevFail);

            common.remoteTcpTunnelingRPort = common.getIntParameter("remotetcptunnelingrport", common.remoteTcpTunnelingRPort);

            // Video settings are read only when video is supported and canUseVideo allows it;
            // otherwise only the final gate below applies.
            if (Common.videoSupported) {
                if (common.canUseVideo()) {
                    Common.hasVideo = common.getBoolParameter("has_video", Common.hasVideo);
                    // When cfgvideo is absent it is derived from video: 0 gives 2, 1 gives 6 and
                    // higher gives 8. With video also absent (-1), cfgVideo stays -1.
                    Common.video = common.getIntParameter("video", -1);
                    int cfgVideo = -1;
                    cfgVideo = common.getIntParameter("cfgvideo", cfgVideo);
                    if (cfgVideo < 0) {
                        if (Common.video >= 0) {
                            if (Common.video < 1) {
                                cfgVideo = 2;
                            } else if (Common.video == 1) {
                                cfgVideo = 6;
                            } else {
                                cfgVideo = 8;
                            }
                        }
                    }
                    // Any cfgVideo of 0 or more first sets baseline send, accept and auto-send
                    // values, then switches on the mode. 2 disables video support, 4 hides video,
                    // 6 shows it, and 8 and 10 enable it with stronger auto values. Any other
                    // value, including 7, sets hasVideo to false for now.
                    if (cfgVideo >= 0) {
                        Common.cfgVideo = cfgVideo;
                        common.videoSendSdp = 1;
                        common.videoAutoAccept = 6;
                        common.videoAutoSend = 1;
                        common.videoAutoSendOnRec = 5;
                        switch (cfgVideo) {
                            case 2: {
                                Common.videoSupported = false;
                                Common.hasVideo = false;
                                break;
                            }
                            case 6: {
                                Common.hasVideo = true;
                                break;
                            }
                            case 4: {
                                Common.hasVideo = false;
                                break;
                            }
                            case 8: {
                                Common.hasVideo = true;
                                common.videoSendSdp = 1;
                                common.videoAutoAccept = 10;
                                common.videoAutoSend = 2;
                                common.videoAutoSendOnRec = 10;
                                common.videoDisabled = false;
                                common.videoEnableTime = Common.now();
                                common.videoLastFrameTime = 0;
                                common.videoEnabled = true;
                                break;
                            }
                            case 10: {
                                Common.hasVideo = true;
                                common.videoSendSdp = 2;
                                common.videoAutoAccept = 15;
                                common.videoAutoSend = 2;
                                common.videoAutoSendOnRec = 15;
                                common.videoDisabled = false;
                                common.videoEnableTime = Common.now();
                                common.videoLastFrameTime = 0;
                                common.videoEnabled = true;
                                break;
                            }
                            default: {
                                Common.hasVideo = false;
                                break;
                            }
                        }
                    }
                    // The detailed video keys are read when video is on or cfgVideo exceeds 2, so
                    // mode 7 reaches them even though the switch above turned hasVideo off.
                    if (Common.hasVideo || cfgVideo > 2) {
                        common.videoTestMode = common.getIntParameter("video_testmode", common.videoTestMode);
                        common.videoSendSdp = common.getIntParameter("video_sendsdp", common.videoSendSdp);
                        common.videoAutoAccept = common.getIntParameter("video_autoaccept", common.videoAutoAccept);
                        common.videoAutoSendOnRec = common.getIntParameter("video_autosendonrec", common.videoAutoSendOnRec);
                        common.videoAutoSend = common.getIntParameter("video_autosend", common.videoAutoSend);
                        common.videoRecorderLaunchMode = common.getIntParameter("video_recorderlaunchmode", common.videoRecorderLaunchMode);
                        common.videoPlayerLaunchMode = common.getIntParameter("video_playerlaunchmode", common.videoPlayerLaunchMode);
                        common.videoDownloadMode = common.getIntParameter("video_downloadmode", common.videoDownloadMode);
                        common.videoH264Payload = common.getIntParameter("video_h264payload", common.videoH264Payload);
                        common.videoH263Payload = common.getIntParameter("video_h263payload", common.videoH263Payload);
                        common.videoMpeg4Payload = common.getIntParameter("video_mpeg4payload", common.videoMpeg4Payload);
                        // The generic payload fields copy the video payload values just read.
                        common.h264Payload = common.videoH264Payload;
                        common.h263Payload = common.videoH263Payload;
                        common.mpeg4Payload = common.videoMpeg4Payload;

                        common.videoProfile = common.getIntParameter("video_profile", common.videoProfile);
                        common.videoExitMethod = common.getIntParameter("video_exitmethod", common.videoExitMethod);
                        common.videoExitUrl = common.getParameter("video_exiturl", common.videoExitUrl).trim();

                        common.videoMuxer = common.getParameter("video_muxer", common.videoMuxer);
                        common.videoMlibDirPlay = common.getParameter("video_mlibdirplay", common.videoMlibDirPlay);
                        common.videoMlibDirRec = common.getParameter("video_mlibdirrec", common.videoMlibDirRec);
                        common.videoSdpFilePath = common.getParameter("video_sdpfilepath", common.videoSdpFilePath);
                        common.videoSdpFileName = common.getParameter("video_sdpfilename", common.videoSdpFileName);
                        common.videoVenc = common.getParameter("video_venc", common.videoVenc);
                        common.videoCaching = common.getIntParameter("video_caching", common.videoCaching);
                        common.videoFps = common.getIntParameter("video_fps", common.videoFps);
                        common.videoLevel = common.getIntParameter("video_level", common.videoLevel);
                        common.videoVWidth = common.getIntParameter("video_vwidth", common.videoVWidth);
                        common.videoVHeight = common.getIntParameter("video_vheight", common.videoVHeight);
                        common.videoFWidth = common.getIntParameter("video_fwidth", common.videoFWidth);
                        common.videoFHeight = common.getIntParameter("video_fheight", common.videoFHeight);
                        common.videoBitrate = common.getIntParameter("video_bitrate", common.videoBitrate);
                        common.videoPayloadRewrite = common.getIntParameter("video_payloadrewrite", common.videoPayloadRewrite);
                        common.videoPayloadRewriteRtp = common.getIntParameter("video_payloadrewrite_rtp", common.videoPayloadRewriteRtp);
                        common.videoSeparateJvm = common.getIntParameter("video_separatejvm", common.videoSeparateJvm);
                        common.videoLiveCache = common.getIntParameter("video_livecache", common.videoLiveCache);
                        common.videoNetworkCache = common.getIntParameter("video_networkcache", common.videoNetworkCache);
                        common.videoNeedLocalPlayback = common.getIntParameter("video_needlocalplayback", common.videoNeedLocalPlayback);
                        common.videoSeparateLocalPlayback = common.getIntParameter("video_separatelocalplayback", common.videoSeparateLocalPlayback);
                        common.mvideLaunchType = common.getIntParameter("mvidelaunch_type", common.mvideLaunchType);
                        common.videoPort = common.getIntParameter("video_port", common.videoPort);
                        common.videoPlayerPort = common.getIntParameter("video_player_port", common.videoPlayerPort);
                        common.videoRecPort = common.getIntParameter("video_rec_port", common.videoRecPort);
                        common.videoScreenPort = common.getIntParameter("video_screen_port", common.videoScreenPort);
                        common.videoCodecUse = common.getIntParameter("video_codec_use", common.videoCodecUse);

                        common.profileLevelId = common.getParameter("profilelevelid", common.profileLevelId);
                        common.sprop = common.getParameter("sprop", common.sprop);
                        common.sprop2 = common.getParameter("sprop2", common.sprop2);
                        // A positive frame rate or level replaces both sprop values with d,
                        // whatever the sprop keys said.
                        if (common.videoFps > 0) {
                            common.sprop = "d";
                            common.sprop2 = "d";
                        }
                        if (common.videoLevel > 0) {
                            common.sprop = "d";
                            common.sprop2 = "d";
                        }
                        common.videoRecordParams = common.getParameter("video_recordparams", common.videoRecordParams);
                        common.videoCodecParams = common.getParameter("video_codecparams", common.videoCodecParams);
                        common.videoCodec = common.getParameter("video_codec", common.videoCodec);
                        common.videoIp = common.getParameter("video_ip", common.videoIp);
                        common.videoPlayerIp = common.getParameter("video_player_ip", common.videoPlayerIp);
                        common.videoRecIp = common.getParameter("video_rec_ip", common.videoRecIp);
                        common.videoScreenIp = common.getParameter("video_screen_ip", common.videoScreenIp);
                        common.videoHtmlPageName = common.getParameter("video_htmlpagename", common.videoHtmlPageName);
                        common.videoHtmlPageNameRec = common.getParameter("video_htmlpagenamerec", common.videoHtmlPageNameRec);
                        common.videoHtmlPageMode = common.getParameter("video_htmlpagemode", common.videoHtmlPageMode);
                        common.videoWebcamName = common.getParameter("video_webcamname", common.videoWebcamName);
                        // The webcam name is URL-encoded as UTF-8 right after it is read.
                        if (common.videoWebcamName.length() > 0) {
                            common.videoWebcamName = URLEncoder.encode(common.videoWebcamName, "UTF-8");
                        }
                        common.videoMrl = common.getParameter("video_mrl", common.videoMrl);
                        common.videoParam1 = common.getParameter("video_param1", common.videoParam1);
                        common.videoParam2 = common.getParameter("video_param2", common.videoParam2);
                        common.videoParam3 = common.getParameter("video_param3", common.videoParam3);
                        common.videoParam4 = common.getParameter("video_param4", common.videoParam4);
                        common.videoParam5 = common.getParameter("video_param5", common.videoParam5);
                        common.videoParam6 = common.getParameter("video_param6", common.videoParam6);
                        common.videoParam7 = common.getParameter("video_param7", common.videoParam7);
                        common.videoParam8 = common.getParameter("video_param8", common.videoParam8);
                        common.videoParam9 = common.getParameter("video_param9", common.videoParam9);

                        common.videoAddParam1 = common.getParameter("video_addparam1", common.videoAddParam1);
                        common.videoAddParam2 = common.getParameter("video_addparam2", common.videoAddParam2);
                        common.videoAddParam3 = common.getParameter("video_addparam3", common.videoAddParam3);

                        common.videoPlayerMrl = common.getParameter("video_player_mrl", common.videoPlayerMrl);
                        common.videoPlayerParam1 = common.getParameter("video_player_param1", common.videoPlayerParam1);
                        common.videoPlayerParam2 = common.getParameter("video_player_param2", common.videoPlayerParam2);
                        common.videoPlayerParam3 = common.getParameter("video_player_param3", common.videoPlayerParam3);
                        common.videoPlayerParam4 = common.getParameter("video_player_param4", common.videoPlayerParam4);
                        common.videoPlayerParam5 = common.getParameter("video_player_param5", common.videoPlayerParam5);
                        common.videoPlayerParam6 = common.getParameter("video_player_param6", common.videoPlayerParam6);
                        common.videoPlayerParam7 = common.getParameter("video_player_param7", common.videoPlayerParam7);
                        common.videoPlayerParam8 = common.getParameter("video_player_param8", common.videoPlayerParam8);
                        common.videoPlayerParam9 = common.getParameter("video_player_param9", common.videoPlayerParam9);

                        common.videoPlayerAddParam1 = common.getParameter("video_player_addparam1", common.videoPlayerAddParam1);
                        common.videoPlayerAddParam2 = common.getParameter("video_player_addparam2", common.videoPlayerAddParam2);
                        common.videoPlayerAddParam3 = common.getParameter("video_player_addparam3", common.videoPlayerAddParam3);

                        common.videoRecMrl = common.getParameter("video_rec_mrl", common.videoRecMrl);
                        common.videoRecParam1 = common.getParameter("video_rec_param1", common.videoRecParam1);
                        common.videoRecParam2 = common.getParameter("video_rec_param2", common.videoRecParam2);
                        common.videoRecParam3 = common.getParameter("video_rec_param3", common.videoRecParam3);
                        common.videoRecParam4 = common.getParameter("video_rec_param4", common.videoRecParam4);
                        common.videoRecParam5 = common.getParameter("video_rec_param5", common.videoRecParam5);
                        common.videoRecParam6 = common.getParameter("video_rec_param6", common.videoRecParam6);
                        common.videoRecParam7 = common.getParameter("video_rec_param7", common.videoRecParam7);
                        common.videoRecParam8 = common.getParameter("video_rec_param8", common.videoRecParam8);
                        common.videoRecParam9 = common.getParameter("video_rec_param9", common.videoRecParam9);

                        common.videoRecAddParam1 = common.getParameter("video_rec_addparam1", common.videoRecAddParam1);
                        common.videoRecAddParam2 = common.getParameter("video_rec_addparam2", common.videoRecAddParam2);
                        common.videoRecAddParam3 = common.getParameter("video_rec_addparam3", common.videoRecAddParam3);

                        common.videoScreenMrl = common.getParameter("video_screen_mrl", common.videoScreenMrl);
                        common.videoScreenParam1 = common.getParameter("video_screen_param1", common.videoScreenParam1);
                        common.videoScreenParam2 = common.getParameter("video_screen_param2", common.videoScreenParam2);
                        common.videoScreenParam3 = common.getParameter("video_screen_param3", common.videoScreenParam3);
                        common.videoScreenParam4 = common.getParameter("video_screen_param4", common.videoScreenParam4);
                        common.videoScreenParam5 = common.getParameter("video_screen_param5", common.videoScreenParam5);
                        common.videoScreenParam6 = common.getParameter("video_screen_param6", common.videoScreenParam6);
                        common.videoScreenParam7 = common.getParameter("video_screen_param7", common.videoScreenParam7);
                        common.videoScreenParam8 = common.getParameter("video_screen_param8", common.videoScreenParam8);
                        common.videoScreenParam9 = common.getParameter("video_screen_param9", common.videoScreenParam9);
                        common.videoScreenAddParam1 = common.getParameter("video_screen_addparam1", common.videoScreenAddParam1);
                        common.videoScreenAddParam2 = common.getParameter("video_screen_addparam2", common.videoScreenAddParam2);
                        common.videoScreenAddParam3 = common.getParameter("video_screen_addparam3", common.videoScreenAddParam3);

                        // cfgVideo is applied again after the detailed keys. Mode 7 now turns
                        // video on and raises send, accept, auto-send and on-record values to set
                        // minimums. Mode 10 fixes accept and on-record at 15 and raises the rest,
                        // so these modes win over the video_ keys.
                        if (cfgVideo >= 0) {
                            switch (cfgVideo) {
                                case 2: {
                                    Common.videoSupported = false;
                                    Common.hasVideo = false;
                                    break;
                                }
                                case 4: {
                                    Common.hasVideo = false;
                                    break;
                                }
                                case 6: {
                                    Common.hasVideo = true;
                                    break;
                                }
                                case 7: {
                                    Common.hasVideo = true;
                                    if (common.videoSendSdp < 1) {
                                        common.videoSendSdp = 1;
                                    }
                                    if (common.videoAutoAccept < 3) {
                                        common.videoAutoAccept = 5;
                                    }
                                    if (common.videoAutoSend < 2) {
                                        common.videoAutoSend = 2;
                                    }
                                    if (common.videoAutoSendOnRec < 10) {
                                        common.videoAutoSendOnRec = 10;
                                    }
                                    common.videoDisabled = false;
                                    common.videoEnableTime = Common.now();
                                    common.videoLastFrameTime = 0;
                                    common.videoEnabled = true;
                                    break;
                                }
                                case 10: {
                                    Common.hasVideo = true;
                                    if (common.videoSendSdp < 2) {
                                        common.videoSendSdp = 2;
                                    }
                                    common.videoAutoAccept = 15;
                                    if (common.videoAutoSend < 2) {
                                        common.videoAutoSend = 2;
                                    }
                                    common.videoAutoSendOnRec = 15;
                                    common.videoDisabled = false;
                                    common.videoEnableTime = Common.now();
                                    common.videoLastFrameTime = 0;
                                    common.videoEnabled = true;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }

                    }
                }
            }
        } catch (Throwable t) {
        }

        try {
            // Final gate: video needs support, license level 40 or more and isVideoLicensed. The
            // two video buttons are enabled and shown, or disabled and hidden, to match.
            if (Common.videoSupported == false) {
                Common.hasVideo = false;
            }
            if (common.licenseLevel < 40) {
                Common.hasVideo = false;
            }
            if (common.isVideoLicensed() == false) {
                Common.hasVideo = false;
            }
            if (Common.hasVideo == false) {
                phone.jButton30.setEnabled(false);
                phone.jButton30.setVisible(false);
                phone.jButton31.setEnabled(false);
                phone.jButton31.setVisible(false);
            } else {
                phone.jButton30.setEnabled(true);
                phone.jButton30.setVisible(true);
                phone.jButton31.setEnabled(true);
                phone.jButton31.setVisible(true);

                // With video on, SDP sending is at least 1. If neither auto-accept nor auto-send
                // is set, they become 5 and 1.
                if (common.videoSendSdp < 1) {
                    common.videoSendSdp = 1;
                }
                if (common.videoAutoAccept < 1 && common.videoAutoSend < 1) {
                    common.videoAutoAccept = 5;
                    common.videoAutoSend = 1;
                }
            }
        } catch (Throwable t) {
        }

    }

    /**
     * Applies the stored codec choice and derives echo cancellation, noise and gain modes from the
     * orig values and device speed. It then gates codecs by license and makes sure a fallback
     * codec is preferred. Only with a GUI does it go on to set look and feel and colours.
     */
    private void applyCodecAndColors() {
        try {
            // A stored codec is applied only when non-empty, while the preferred codec is set even
            // when empty. A vad of 0 becomes 2.
            String codec = common.getSetting("codec");
            if (codec.length() > 0) {
                phone.SetCodec(codec);
            }
            phone.SetPrefCodec(common.getSetting("prefcodec"));
            if (common.vad == 0) {
                common.vad = 2;
            }
        } catch (Throwable t) {
        }
        try {
            // plc_orig 0 turns PLC off, 1 or more turns it on, and the default -1 leaves it.
            // cfgPlc keeps the result.
            common.plcOrig = common.getIntParameter("plc_orig", -1);
            if (common.plcOrig >= 0) {
                if (common.plcOrig < 1) {
                    common.plc = false;
                } else {
                    common.plc = true;
                }
            }
            common.cfgPlc = common.plc;
            common.denoiseOrig = common.getIntParameter("denoise_orig", common.denoiseOrig);
            common.agcOrig = common.getIntParameter("agc_orig", common.agcOrig);
            common.doAecCalculated = common.getIntParameter("doaeccalculated", common.doAecCalculated);
            // aectype is read after aec_orig, so aectype is the value kept in aecType.
            common.aecType = common.getSetting("aec_orig");
            common.aecType = common.getSetting("aectype");
            // Runs only when an agc_orig parameter is given. It parses the aec_orig setting
            // wrapped in commas so that tokens match whole; for example, setting 2 gives ,2, and
            // selects hardware.
            if (common.getParameter("agc_orig", "").length() > 0) {
                String aecList = "," + common.getSetting("aec_orig") + ",";
                phone.PutToDebugLog(5, "EVENT, selected aec is " + aecList);
                boolean autoAec = false;
                boolean noAec = false;
                boolean softwareAec = false;
                boolean hardwareAec = false;
                boolean fastAec = false;
                boolean volumeAec = false;
                // Only the first matching token, in the order auto, none, software, hardware,
                // fast, volume, is taken. No match falls back to auto.
                if (aecList.indexOf(",-1,") >= 0 || aecList.indexOf(",auto,") >= 0) {
                    autoAec = true;
                } else if (aecList.indexOf(",0,") >= 0 || aecList.indexOf(",none,") >= 0) {
                    noAec = true;
                } else if (aecList.indexOf(",1,") >= 0 || aecList.indexOf(",software,") >= 0) {
                    softwareAec = true;
                } else if (aecList.indexOf(",2,") >= 0 || aecList.indexOf(",hardware,") >= 0) {
                    hardwareAec = true;
                } else if (aecList.indexOf(",3,") >= 0 || aecList.indexOf(",fast,") >= 0) {
                    fastAec = true;
                } else if (aecList.indexOf(",4,") >= 0 || aecList.indexOf(",volume,") >= 0) {
                    volumeAec = true;
                }
                if (autoAec == false && noAec == false && softwareAec == false && hardwareAec == false && fastAec == false && volumeAec == false) {
                    autoAec = true;
                }
                if (autoAec) {
                    noAec = (softwareAec = (hardwareAec = (fastAec = (volumeAec = false))));
                }
                if (noAec && (autoAec || softwareAec || hardwareAec || fastAec || volumeAec)) {
                    noAec = false;
                }

                phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 1");

                // aecOrig becomes 0 for none, 2 for software and 1 for auto. Hardware, fast and
                // volume leave it at 0 and act through aecNative, aecFast and aecVolume instead.
                common.aec = 0;
                common.aecOrig = 0;
                if (noAec) {
                    common.aecOrig = 0;
                    common.aec = 0;
                    phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 2");
                } else if (softwareAec) {
                    common.aecOrig = 2;
                    common.aec = 2;
                } else if (autoAec) {
                    common.aecOrig = 1;
                    common.aec = 1;
                }

                if (noAec) {
                    common.aecFast = 0;
                    common.aecNative = 0;
                    common.aecVolume = 0;
                } else if (fastAec) {
                    common.aecFast = 2;
                } else if (hardwareAec) {
                    common.aecNative = 2;
                }
                if (volumeAec) {
                    common.aecVolume = 2;
                }

                // aec follows aecOrig: 0 gives off and 2 gives on. In auto mode a calculated flag
                // of 1 or 2 with a matching sign decides first, then measurements of -18 or below
                // (on) or 18 or above (off), then the flag alone, then the -9 and 9 limits, and
                // finally device speed.
                if (common.aecOrig < 1) {
                    common.aec = 0;
                    phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 3");
                } else if (common.aecOrig > 1) {
                    common.aec = 1;
                } else if (common.aecMeasurement >= 0 && common.doAecCalculated == 1) {
                    common.aec = 0;
                    phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 4");
                } else if (common.aecMeasurement <= 0 && common.doAecCalculated == 2) {
                    common.aec = 1;
                } else if (common.aecMeasurement <= -18) {
                    common.aec = 1;
                } else if (common.aecMeasurement >= 18) {
                    common.aec = 0;
                    phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 5");
                } else if (common.doAecCalculated == 1) {
                    common.aec = 0;
                    phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 6");
                } else if (common.doAecCalculated == 2) {
                    common.aec = 1;
                } else if (common.aecMeasurement <= -9) {
                    common.aec = 1;
                } else if (common.aecMeasurement >= 9) {
                    common.aec = 0;
                    phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 7");
                } else {
                    // Without a verdict from measurements, speed decides. The limit is 1150 when
                    // agcOrig and denoiseOrig are both at most 1, and 850 otherwise. For example,
                    // speed 1000 with agcOrig 2 gives aec 1.
                    if (common.agcOrig <= 1 && common.denoiseOrig <= 1) {
                        if (common.getDeviceSpeed() > 1150) {
                            common.aec = 1;
                        } else {
                            common.aec = 0;
                            phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 9");
                        }
                    } else if (common.getDeviceSpeed() > 850) {
                        common.aec = 1;
                    } else {
                        common.aec = 0;
                        phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 8");
                    }
                }

                // In auto mode a pending aecFast of 1 is resolved by speed. It goes off below 1000
                // when aec is 1, or below 750 when aec is higher; otherwise it becomes 2 above
                // 750. aecNative 1 becomes 2 above speed 550 and 0 otherwise.
                if (autoAec) {
                    if (common.aecFast == 1) {
                        if (common.aec == 1 && common.getDeviceSpeed() < 1000) {
                            common.aecFast = 0;
                        } else if (common.aec > 1 && common.getDeviceSpeed() < 750) {
                            common.aecFast = 0;
                        } else if (common.getDeviceSpeed() > 750) {
                            common.aecFast = 2;
                        } else {
                            common.aecFast = 0;
                        }
                    }
                    if (common.aecNative == 1) {
                        if (common.getDeviceSpeed() > 550) {
                            common.aecNative = 2;
                        } else {
                            common.aecNative = 0;
                        }
                    }
                }
            }

            // denoise_orig 0 turns denoise off, 3 or more gives 2 and 2 gives 1; native copies
            // follow unless nativeAudioMode is 1. 1 is automatic: with aec on or agcOrig above 1,
            // the speed limits are 1450 and 1250, otherwise 1600 and 1350. For example, speed 1300
            // with aec on gives 1.
            if (common.getParameter("denoise_orig", "").length() > 0) {
                if (common.denoiseOrig < 1) {
                    common.denoise = 0;
                    common.denoiseNative = 0;
                } else if (common.denoiseOrig > 2) {
                    common.denoise = 2;
                    if (common.nativeAudioMode != 1) {
                        common.denoiseNative = 2;
                    }
                } else if (common.denoiseOrig > 1) {
                    common.denoise = 1;
                    if (common.nativeAudioMode != 1) {
                        common.denoiseNative = 1;
                    }
                } else if (common.aec > 0 || common.agcOrig > 1 || common.agcOrig > 1) {
                    if (common.getDeviceSpeed() > 1450) {
                        common.denoise = 2;
                    } else if (common.getDeviceSpeed() > 1250) {
                        common.denoise = 1;
                    } else {
                        common.denoise = 0;
                    }
                } else if (common.getDeviceSpeed() > 1600) {
                    common.denoise = 2;
                } else if (common.getDeviceSpeed() > 1350) {
                    common.denoise = 1;
                } else {
                    common.denoise = 0;
                }
            }

            // agc_orig follows the same scheme: 0 off, 3 or more gives 2, 2 gives 1. In auto mode
            // with aec on, speed above 1550 gives 2 and above 1100 gives 1; without aec the limits
            // are 1550 and 1300.
            if (common.getParameter("agc_orig", "").length() > 0) {
                if (common.agcOrig < 1) {
                    common.agcNative = 0;
                    common.agc = 0;
                } else if (common.agcOrig > 2) {
                    if (common.nativeAudioMode != 1) {
                        common.agcNative = 2;
                    }
                    common.agc = 2;
                } else if (common.agcOrig > 1) {
                    if (common.nativeAudioMode != 1) {
                        common.agcNative = 1;
                    }
                    common.agc = 1;
                } else if (common.aec > 0) {
                    if (common.denoise > 1 && common.getDeviceSpeed() > 1400) {
                        common.agc = 2;
                    }
                    if (common.getDeviceSpeed() > 1550) {
                        common.agc = 2;
                    } else if (common.getDeviceSpeed() > 1100) {
                        common.agc = 1;
                    } else {
                        common.agc = 0;
                    }
                } else if (common.getDeviceSpeed() > 1550) {
                    common.agc = 2;
                } else if (common.getDeviceSpeed() > 1300) {
                    common.agc = 1;
                } else {
                    common.agc = 0;
                }
            }
            phone.PutToDebugLog(5, "EVENT, autovalues aec: " + Common.IntToStr(common.aec) + ", aecfast: " + Common.IntToStr(common.aecFast) + ", aecnative: " + Common.IntToStr(common.aecNative) + ", aecorig: " + Common.IntToStr(common.aecOrig) + ", agc: " + Common.IntToStr(common.agc) + ", denoise: " + Common.IntToStr(common.denoise) + ", plc: " + Common.BoolToStr(common.plc));
        } catch (Throwable t) {
        }
        try {
            // Wideband codecs are capped at 1 when disableWbOnMac is positive, or negative on the
            // web. This happens only when a base codec is above 1 and shouldLimitWideband agrees;
            // live and cfg values are capped alike.
            if (common.disableWbOnMac > 0 || (common.disableWbOnMac < 0 && Common.isWeb)) {
                if ((common.useIlbc > 1 || common.usePcma > 1 || common.usePcmu > 1 || common.useG729 > 1 || common.useSpeex > 1 || common.useOpus > 1 || common.useGsm > 1) && common.shouldLimitWideband()) {
                    if (common.useSpeexWb > 1) {
                        common.useSpeexWb = 1;
                    }
                    if (common.useSpeexUwb > 1) {
                        common.useSpeexUwb = 1;
                    }
                    if (common.cfgUseSpeexWb > 1) {
                        common.cfgUseSpeexWb = 1;
                    }
                    if (common.cfgUseSpeexUwb > 1) {
                        common.cfgUseSpeexUwb = 1;
                    }
                    if (common.useOpusWb > 1) {
                        common.useOpusWb = 1;
                    }
                    if (common.useOpusUwb > 1) {
                        common.useOpusUwb = 1;
                    }
                    if (common.useOpusSwb > 1) {
                        common.useOpusSwb = 1;
                    }
                    if (common.cfgUseOpusWb > 1) {
                        common.cfgUseOpusWb = 1;
                    }
                    if (common.cfgUseOpusUwb > 1) {
                        common.cfgUseOpusUwb = 1;
                    }
                    if (common.cfgUseOpusSwb > 1) {
                        common.cfgUseOpusSwb = 1;
                    }
                }
            }
            // An unsupported AEC switches AEC, denoise, silence suppression and AGC off,
            // overriding the derivation above.
            if (common.isAecSupported() == false) {
                phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 10");
                common.aec = 0;
                common.denoise = 0;
                common.silenceSupress = 0;
                common.agc = 0;
            }

            // License gating applies unless the registered server contains ownDomain. G.729 needs
            // level 30; wideband Speex, stereo, iLBC and conferencing need 40; Speex, GSM and
            // transfer need a level above 20. Opus variants also pass with opusLicense 2 or more.
            if (phone.serverdomainandport.indexOf(common.ownDomain) < 0) {
                if (common.licenseLevel < 30) {
                    common.useG729 = 0;
                }
                if (common.licenseLevel < 40) {
                    common.useSpeexWb = 0;
                }
                if (common.licenseLevel < 40) {
                    common.useSpeexUwb = 0;
                }
                if (common.licenseLevel <= 20) {
                    common.useSpeex = 0;
                }
                if (common.licenseLevel < 40 && Common.opusLicense < 2) {
                    common.useOpusWb = 0;
                }
                if (common.licenseLevel < 40 && Common.opusLicense < 2) {
                    common.useOpusUwb = 0;
                }
                if (common.licenseLevel < 40 && Common.opusLicense < 2) {
                    common.useOpusSwb = 0;
                }
                if (common.licenseLevel <= 20 && Common.opusLicense < 2) {
                    common.useOpus = 0;
                }
                if (common.licenseLevel <= 20) {
                    common.useGsm = 0;
                }
                if (common.licenseLevel < 40) {
                    common.stereoMode = false;
                }
                if (common.licenseLevel < 40) {
                    common.useIlbc = 0;
                }
                // Below level 50, iLBC also needs the extended license, except for two named
                // brands, brand mode 3 or build type 4.
                if (common.licenseLevel < 50 && common.useIlbc > 0 && Common.brandMode != 3 && Common.buildType != 4) {
                    if (Common.brandName.equalsIgnoreCase("vendordroid") || Common.brandName.equalsIgnoreCase("vendorphone")) {
                    } else {
                        if (common.hasExtendedLicense() == false) {
                            common.useIlbc = 0;
                        }
                    }
                }
                if (common.licenseLevel <= 20) {
                    common.transferType = 0;
                }
                if (common.licenseLevel < 40) {
                    common.hasConference = false;
                }
            }

            // The cfgUse snapshots are taken after gating, so they hold the licensed values.
            common.cfgUseSpeex = common.useSpeex;
            common.cfgUseSpeexWb = common.useSpeexWb;
            common.cfgUseSpeexUwb = common.useSpeexUwb;
            common.cfgUseOpus = common.useOpus;
            common.cfgUseOpusWb = common.useOpusWb;
            common.cfgUseOpusUwb = common.useOpusUwb;
            common.cfgUseOpusSwb = common.useOpusSwb;

            // Codecs whose library is marked as not loadable are switched off.
            if (common.canLoadG729 == Common.cannotLoadValue) {
                phone.PutToDebugLog(3, "WARNING,disabling codec g729 because cannot load");
                common.useG729 = 0;
            }
            if (common.canLoadGsm == Common.cannotLoadValue) {
                common.useGsm = 0;
            }
            // If no codec flag is 2 or more, PCMU becomes 2 and PCMA at least 1, so at least one
            // codec is preferred. For example, every flag at 1 gives PCMU 2.
            if (common.useIlbc < 2 && common.usePcma < 2 && common.usePcmu < 2 && common.useG729 < 2 && common.useSpeex < 2 && common.useGsm < 2 && common.useSpeexWb < 2 && common.useSpeexUwb < 2 && common.useOpus < 2 && common.useOpusWb < 2 && common.useOpusUwb < 2 && common.useOpusSwb < 2) {
                common.usePcmu = 2;
                if (common.usePcma < 1) {
                    common.usePcma = 1;
                }
            }

        } catch (Throwable t) {
            common.ErrorLog(3, "init 0002", t);
        }

        // With preferusersettings, stored settings are loaded again here, after the codec and
        // audio derivations, so they are applied last.
        if (common.preferUserSettings) {
            phone.LoadSettings();
        }

        // Without a GUI nothing below runs, so look and feel and colours stay untouched.
        if (Common.hasGui == false) {
            return;

        }
        try {
            // Known look-and-feel names map to classes, and platform and system both choose the
            // system class. Unknown names leave the look as it is, and failures are ignored.
            String lookAndFeel = common.getParameter("lookandfeel", "").trim();
            if (lookAndFeel.length() > 0) {
                if (lookAndFeel.equalsIgnoreCase("motif")) {
                    UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
                } else if (lookAndFeel.equalsIgnoreCase("nimbus")) {
                    // Nimbus is picked from the installed looks by its name; when none matches,
                    // nothing changes.
                    for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                        if ("Nimbus".equals(info.getName())) {
                            UIManager.setLookAndFeel(info.getClassName());
                            break;
                        }
                    }
                } else if (lookAndFeel.equalsIgnoreCase("metal")) {
                    UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
                } else if (lookAndFeel.equalsIgnoreCase("windows")) {
                    UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
                } else if (lookAndFeel.equalsIgnoreCase("mac")) {
                    UIManager.setLookAndFeel("javax.swing.plaf.mac.MacLookAndFeel");
                } else if (lookAndFeel.equalsIgnoreCase("platform")) {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } else if (lookAndFeel.equalsIgnoreCase("system")) {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }
            }
        } catch (Throwable t) {
        }
        try {
            String value = "";
            // The raw colour text is stored on the phone. black also sets the default text colour
            // to white and applies it to label5. parseColor receives the current colour as its
            // fallback.
            value = common.getParameter("color_background", "");
            phone.color_background = value;
            if (value != null && value.toLowerCase().equalsIgnoreCase("black")) {
                phone.deftextcolor = Color.white;
                phone.label5.setForeground(phone.deftextcolor);
            }
            if (value.length() > 0) {
                phone.setBackground(common.parseColor(value, phone.getBackground()));
            }
        } catch (Throwable t) {
        }
        try {
            String value = "";
            value = common.getParameter("color_foreground", "");
            if (value.length() > 0) {
                phone.setForeground(common.parseColor(value, phone.getForeground()));
            }
        } catch (Throwable t) {
        }
        try {
            String value = "";
            // Each label colour key is stored on the phone and applied to the whole label set; an
            // empty value leaves the widgets unchanged.
            value = common.getParameter("color_label_background", "");
            phone.color_label_background = value;
            if (value.length() > 0) {
                phone.label1.setBackground(common.parseColor(value, phone.label1.getBackground()));
                phone.label2.setBackground(common.parseColor(value, phone.label2.getBackground()));
                phone.label3.setBackground(common.parseColor(value, phone.label3.getBackground()));
                phone.label4.setBackground(common.parseColor(value, phone.label4.getBackground()));
                phone.label5.setBackground(common.parseColor(value, phone.label5.getBackground()));
                phone.label7.setBackground(common.parseColor(value, phone.label7.getBackground()));
                
                phone.jLabel2.setBackground(common.parseColor(value, phone.jLabel2.getBackground()));
                phone.jLabel3.setBackground(common.parseColor(value, phone.jLabel3.getBackground()));
                phone.label7.setBackground(common.parseColor(value, phone.label7.getBackground()));
            }
        } catch (Throwable t) {
        }
        try {
            String value = "";
            value = common.getParameter("color_label_foreground", "");
            phone.color_label_foreground = value;
            if (value.length() > 0) {
                phone.label1.setForeground(common.parseColor(value, phone.label1.getForeground()));
                phone.label2.setForeground(common.parseColor(value, phone.label2.getForeground()));
                phone.label3.setForeground(common.parseColor(value, phone.label3.getForeground()));
                phone.label4.setForeground(common.parseColor(value, phone.label4.getForeground()));
                phone.label5.setForeground(common.parseColor(value, phone.label5.getForeground()));
                phone.label7.setForeground(common.parseColor(value, phone.label7.getForeground()));
                
                phone.jLabel2.setForeground(common.parseColor(value, phone.jLabel2.getForeground()));
                phone.jLabel3.setForeground(common.parseColor(value, phone.jLabel3.getForeground()));
                phone.label7.setForeground(common.parseColor(value, phone.label7.getForeground()));
            }
        } catch (Throwable t) {
        }
        
        try {
            String value = "";
            value = common.getParameter("color_edit_background", "");
            phone.color_edit_background = value;
            if (value.length() > 0) {
                phone.field_username.setBackground(common.parseColor(value, phone.field_username.getBackground()));
                phone.field_server.setBackground(common.parseColor(value, phone.field_server.getBackground()));
                phone.field_password.setBackground(common.parseColor(value, phone.field_password.getBackground()));
                phone.field_callto.setBackground(common.parseColor(value, phone.field_callto.getBackground()));
            }
        } catch (Throwable t) {
        }
        try {
            String value = "";
            value = common.getParameter("color_edit_foreground", "");
            phone.color_edit_foreground = value;
            if (value.length() > 0) {
                phone.field_username.setForeground(common.parseColor(value, phone.field_username.getBackground()));
                phone.field_server.setForeground(common.parseColor(value, phone.field_server.getBackground()));
                phone.field_password.setForeground(common.parseColor(value, phone.field_password.getBackground()));
                phone.field_callto.setForeground(common.parseColor(value, phone.field_callto.getBackground()));
            }
        } catch (Throwable t) {
        }
        
        try {
            String value = "";
            // The button colour keys, spelled buton, apply to the action and line buttons and are
            // stored on the phone.
            value = common.getParameter("color_buton_background", "");
            phone.color_buton_background = value;
            if (value.length() > 0) {
                phone.jButton14.setBackground(common.parseColor(value, phone.jButton14.getBackground()));
                phone.jButton15.setBackground(common.parseColor(value, phone.jButton15.getBackground()));
                phone.jButton16.setBackground(common.parseColor(value, phone.jButton16.getBackground()));
                phone.jButton23.setBackground(common.parseColor(value, phone.jButton23.getBackground()));


                phone.button1.setBackground(common.parseColor(value, phone.button1.getBackground()));
                phone.jButton20.setBackground(common.parseColor(value, phone.jButton20.getBackground()));
                phone.jButton21.setBackground(common.parseColor(value, phone.jButton21.getBackground()));
                phone.jButton22.setBackground(common.parseColor(value, phone.jButton22.getBackground()));
                phone.jButton24.setBackground(common.parseColor(value, phone.jButton24.getBackground()));


                phone.jButton13.setBackground(common.parseColor(value, phone.jButton13.getBackground()));
                phone.button2.setBackground(common.parseColor(value, phone.button2.getBackground()));
                phone.jButton18.setBackground(common.parseColor(value, phone.jButton18.getBackground()));
                phone.jButton25.setBackground(common.parseColor(value, phone.jButton25.getBackground()));


                phone.jButton17.setBackground(common.parseColor(value, phone.jButton17.getBackground()));
                phone.jButton19.setBackground(common.parseColor(value, phone.jButton19.getBackground()));




            }
        } catch (Throwable t) {
        }
        try {
            String value = "";
            value = common.getParameter("color_buton_foreground", "");
            phone.color_buton_foreground = value;
            if (value.length() > 0) {
                phone.jButton14.setForeground(common.parseColor(value, phone.jButton14.getForeground()));
                phone.jButton15.setForeground(common.parseColor(value, phone.jButton15.getForeground()));
                phone.jButton16.setForeground(common.parseColor(value, phone.jButton16.getForeground()));
                phone.jButton23.setForeground(common.parseColor(value, phone.jButton23.getForeground()));


                phone.button1.setForeground(common.parseColor(value, phone.button1.getForeground()));
                phone.jButton20.setForeground(common.parseColor(value, phone.jButton20.getForeground()));
                phone.jButton21.setForeground(common.parseColor(value, phone.jButton21.getForeground()));
                phone.jButton22.setForeground(common.parseColor(value, phone.jButton22.getForeground()));
                phone.jButton24.setForeground(common.parseColor(value, phone.jButton24.getForeground()));


                phone.jButton13.setForeground(common.parseColor(value, phone.jButton13.getForeground()));
                phone.button2.setForeground(common.parseColor(value, phone.button2.getForeground()));
                phone.jButton18.setForeground(common.parseColor(value, phone.jButton18.getForeground()));
                phone.jButton25.setForeground(common.parseColor(value, phone.jButton25.getForeground()));


                phone.jButton17.setForeground(common.parseColor(value, phone.jButton17.getForeground()));
                phone.jButton19.setForeground(common.parseColor(value, phone.jButton19.getForeground()));





            }
        } catch (Throwable t) {
        }
        try {
            String value = "";
            // Dial pad colours go to jButton1 through jButton12; unlike most colour keys they are
            // not stored on the phone.
            value = common.getParameter("color_buton_dial_background", "");
            if (value.length() > 0) {

                phone.jButton1.setBackground(common.parseColor(value, phone.jButton1.getBackground()));
                phone.jButton2.setBackground(common.parseColor(value, phone.jButton2.getBackground()));
                phone.jButton3.setBackground(common.parseColor(value, phone.jButton3.getBackground()));
                phone.jButton4.setBackground(common.parseColor(value, phone.jButton4.getBackground()));
                phone.jButton5.setBackground(common.parseColor(value, phone.jButton5.getBackground()));
                phone.jButton6.setBackground(common.parseColor(value, phone.jButton6.getBackground()));
                
                phone.jButton7.setBackground(common.parseColor(value, phone.jButton7.getBackground()));
                phone.jButton8.setBackground(common.parseColor(value, phone.jButton8.getBackground()));
                phone.jButton9.setBackground(common.parseColor(value, phone.jButton9.getBackground()));
                phone.jButton10.setBackground(common.parseColor(value, phone.jButton10.getBackground()));
                phone.jButton11.setBackground(common.parseColor(value, phone.jButton11.getBackground()));
                phone.jButton12.setBackground(common.parseColor(value, phone.jButton12.getBackground()));
                
                
                phone.jButton1.setBackground(common.parseColor(value, phone.jButton1.getBackground()));



                phone.jButton1.setBackground(common.parseColor(value, phone.jButton1.getBackground()));
                phone.jButton1.setBackground(common.parseColor(value, phone.jButton1.getBackground()));
            }
        } catch (Throwable t) {
        }
        try {
            String value = "";
            value = common.getParameter("color_buton_dial_foreground", "");
            if (value.length() > 0) {

                phone.jButton1.setForeground(common.parseColor(value, phone.jButton1.getForeground()));
                phone.jButton2.setForeground(common.parseColor(value, phone.jButton2.getForeground()));
                phone.jButton3.setForeground(common.parseColor(value, phone.jButton3.getForeground()));
                phone.jButton4.setForeground(common.parseColor(value, phone.jButton4.getForeground()));
                phone.jButton5.setForeground(common.parseColor(value, phone.jButton5.getForeground()));
                phone.jButton6.setForeground(common.parseColor(value, phone.jButton6.getForeground()));
                
                phone.jButton7.setForeground(common.parseColor(value, phone.jButton7.getForeground()));
                phone.jButton8.setForeground(common.parseColor(value, phone.jButton8.getForeground()));
                phone.jButton9.setForeground(common.parseColor(value, phone.jButton9.getForeground()));
                phone.jButton10.setForeground(common.parseColor(value, phone.jButton10.getForeground()));
                phone.jButton11.setForeground(common.parseColor(value, phone.jButton11.getForeground()));
                phone.jButton12.setForeground(common.parseColor(value, phone.jButton12.getForeground()));


                phone.jButton1.setForeground(common.parseColor(value, phone.jButton1.getForeground()));



                phone.jButton1.setForeground(common.parseColor(value, phone.jButton1.getForeground()));
                phone.jButton1.setForeground(common.parseColor(value, phone.jButton1.getForeground()));
            }
        } catch (Throwable t) {
        }
          
        
        
        try {
            String value = "";
            // color_other_background is not stored on the phone, while color_other_foreground
            // below is.
            value = common.getParameter("color_other_background", "");
            if (value.length() > 0) {
                phone.jCheckBox1.setBackground(common.parseColor(value, phone.jCheckBox1.getBackground()));
                phone.jSlider1.setBackground(common.parseColor(value, phone.jSlider1.getBackground()));
                phone.jSlider2.setBackground(common.parseColor(value, phone.jSlider2.getBackground()));
                phone.jSlider3.setBackground(common.parseColor(value, phone.jSlider3.getBackground()));
                phone.jSlider4.setBackground(common.parseColor(value, phone.jSlider4.getBackground()));
            }
        } catch (Throwable t) {
        }
        try {
            String value = "";
            value = common.getParameter("color_other_foreground", "");
            phone.color_other_foreground = value;
            if (value.length() > 0) {
                phone.jCheckBox1.setForeground(common.parseColor(value, phone.jCheckBox1.getForeground()));
                phone.jSlider1.setForeground(common.parseColor(value, phone.jSlider1.getForeground()));
                phone.jSlider2.setForeground(common.parseColor(value, phone.jSlider2.getForeground()));
                phone.jSlider3.setForeground(common.parseColor(value, phone.jSlider3.getForeground()));
                phone.jSlider4.setForeground(common.parseColor(value, phone.jSlider4.getForeground()));
            }
        } catch (Throwable t) {
        }
        try {
            // With video on, jButton23 becomes the audio and video device settings button.
            if (Common.videoSupported && Common.hasVideo) {
                phone.jButton23.setText("Settings");
                phone.jButton23.setToolTipText("Select audio and video device");
            }
            Color statusColor;
            // The status colour uses Color.yellow as the fallback. Any result other than that very
            // constant turns status colours off and colours label5 and jLabel1xx.
            statusColor = common.parseColor(common.getParameter("color_status", ""), Color.yellow);
            if (statusColor != Color.yellow) {
                phone.usestatuscolors = false;
                phone.label5.setForeground(statusColor);
                phone.jLabel1xx.setForeground(statusColor);
            }

        } catch (Throwable t) {
        }

    }

    /**
     * Fills the credentials and destination, shows or hides widgets by feature flags, applies
     * fixed overrides and loads slider volumes. It then starts the 100 ms UI timer and finally
     * sets modulestatus to 2.
     */
    private void setupFields() {
        try {
            Common.wphoneAppUrl = common.getParameter("wphoneappurl", Common.wphoneAppUrl);
            common.realm = common.getParameter("realm", common.realm);

            // The MD5AUTH placeholder counts as empty, and a stored hash clears the password
            // field. Otherwise the password comes from password, then f83bgg63sp. PASSWORD is
            // cleared when the stored username is USERNAME, the value is decrypted when
            // pwdencrypted is set, and an empty result keeps the field.
            common.md5Auth = common.getSetting("md5");
            if (common.md5Auth.equalsIgnoreCase("MD5AUTH")) {
                common.md5Auth = "";
            }
            // webphonetojs defaults to its own key name.
            common.quariviaToJs = common.getParameter("webphonetojs", "webphonetojs");
            if (common.md5Auth.length() > 0) {
                phone.SetFieldPwd("");
            } else {
                String password = common.getParameter("password", common.defaultPassword);
                password = common.getParameter("f83bgg63sp", password).trim();
                if (password != null && password.equals("PASSWORD") && common.getSetting("username").equals("USERNAME")) {
                    password = "";
                }
                if (password != null) {
                    password = password.trim();
                }
                if (common.pwdEncrypted > 0) {
                    password = common.decryptPassword(false, password);
                }
                if (password == null || password.length() < 1) {
                    password = phone.GetFieldPwd();
                }
                phone.SetFieldPwd(password);
            }

        } catch (Throwable t) {
        }
        
        
        try {
            // hasVolume 1 is resolved here: 2 with the multiline GUI and 3 otherwise.
            if (common.hasVolume == 1) {
                if (common.multilineGui) {
                    common.hasVolume = 2;
                } else {
                    common.hasVolume = 3;
                }
            }
            // Destination: the field, then pendingCallto, then callto, destination, to and
            // nwn7a3plgt. A non-empty result sets hascalltosetting.
            String callto = phone.GetFieldCallto();
            if (common.pendingCallto.length() > 0) {
                callto = common.pendingCallto;
            }
            callto = common.getParameter("callto", callto);
            callto = common.getParameter("destination", callto);
            callto = common.getParameter("to", callto);
            callto = common.getParameter("nwn7a3plgt", callto);
            if (callto.length() > 0) {
                phone.hascalltosetting = true;
            }
            phone.SetFieldCallto(callto, true);

        } catch (Throwable t) {
        }
        
        
         try {
            // mustConnect disables button2, jButton15 and jButton13.
            if (common.mustConnect) {
                phone.button2.setEnabled(false);
                phone.jButton15.setEnabled(false);
                phone.jButton13.setEnabled(false);
            }
            // Compact mode hides the server, password, username, auth and display name rows and
            // shows jButton14 and jButton15. Full mode shows the server, password and username
            // rows but not the auth and display rows. jCheckBox1 is unchecked in compact mode and
            // checked otherwise.
            if (phone.iscompact) {
                phone.jButton14.setVisible(true);
                phone.jButton15.setVisible(true);

                phone.label4.setVisible(false);
                phone.field_server.setVisible(false);
                phone.label1.setVisible(false);
                phone.field_password.setVisible(false);
                phone.jCheckBox1.setSelected(false);
                phone.label2.setVisible(false);
                phone.field_username.setVisible(false);

                phone.label1.setVisible(false);
                phone.field_password.setVisible(false);
                phone.jLabel4.setVisible(false);
                phone.jLabel1.setVisible(false);
                phone.field_displayname.setVisible(false);
                phone.field_authusername.setVisible(false);
            } else {
                phone.jButton14.setVisible(false);
                phone.jButton15.setVisible(false);

                phone.label4.setVisible(true);
                phone.field_server.setVisible(true);
                phone.label1.setVisible(true);
                phone.field_password.setVisible(true);
                phone.jCheckBox1.setSelected(true);
                phone.label2.setVisible(true);
                phone.field_username.setVisible(true);

                phone.label1.setVisible(true);
                phone.field_password.setVisible(true);

            }

            // Line buttons: none without the multiline GUI, otherwise one per allowed line up to
            // four. For example, maxLines 2 keeps jButton20 and jButton21 and hides jButton22 and
            // jButton24.
            if (common.multilineGui == false) {
                phone.jButton20.setVisible(false);
                phone.jButton21.setVisible(false);
                phone.jButton22.setVisible(false);
                phone.jButton24.setVisible(false);

            } else if (common.maxLines < 1) {
                phone.jButton20.setVisible(false);
                phone.jButton21.setVisible(false);
                phone.jButton22.setVisible(false);
                phone.jButton24.setVisible(false);

            } else if (common.maxLines < 2) {
                phone.jButton21.setVisible(false);
                phone.jButton22.setVisible(false);
                phone.jButton24.setVisible(false);

            } else if (common.maxLines < 3) {
                phone.jButton22.setVisible(false);
                phone.jButton24.setVisible(false);

            } else if (common.maxLines < 4) {
                phone.jButton24.setVisible(false);

            }

        } catch (Throwable t) {
        }
      
        // These hides run after the compact handling, so they win over it.
        if (Common.hideServerInput) {
            try {
                phone.label4.setVisible(false);
                phone.field_server.setVisible(false);

            } catch (Throwable t) {
            }
        }
        
        
        // hideUsernamePwdInput also hides the server field and jCheckBox1.
        if (common.hideUsernamePwdInput) {
            try {
                phone.field_username.setVisible(false);
                phone.field_password.setVisible(false);
                phone.field_server.setVisible(false);
                phone.jCheckBox1.setVisible(false);
                phone.label2.setVisible(false);
                phone.label1.setVisible(false);

            } catch (Throwable t) {
            }
        }
         
        
        try {
            // Feature flags only hide their buttons here; none is shown.
            if (common.hasConnect == false) {
                phone.button1.setVisible(false);
            }
            if (common.hasHold == false) {
                phone.jButton25.setVisible(false);
            }
            if (common.hasMute == false) {
                phone.jButton18.setVisible(false);
            }
            if (common.hasRedial == false) {
                phone.jButton19.setVisible(false);
            }
            if (common.hasAudio == false) {
                phone.jButton23.setVisible(false);
            }
            if (common.transferType == 0) {
                phone.jButton17.setVisible(false);
            }
        } catch (Throwable t) {
        }
        try {
            // hasVolume 0 hides every volume widget. 3 hides sliders 1 and 2 and their labels and
            // keeps sliders 3 and 4 with the icon buttons. Other values hide sliders 3 and 4 and
            // the icon buttons.
            if (common.hasVolume == 0) {
                phone.jSlider1.setVisible(false);
                phone.jSlider2.setVisible(false);
                phone.jLabel2.setVisible(false);
                phone.jLabel3.setVisible(false);
                phone.jSlider3.setVisible(false);
                phone.jSlider4.setVisible(false);
                phone.jButton26.setVisible(false);
                phone.jButton27.setVisible(false);
            } else if (common.hasVolume == 3) {
                phone.jSlider1.setVisible(false);
                phone.jSlider2.setVisible(false);
                phone.jLabel2.setVisible(false);
                phone.jLabel3.setVisible(false);
                if (common.volumeIcons >= 2 && Common.hasGui) {
                    try {
                        // Images come from the classpath through the phone's class loader. If
                        // loading fails, both icon buttons are hidden.
                        java.lang.ClassLoader loader = phone.getClass().getClassLoader();
                        java.net.URL imgURL = loader.getResource("quarivia/speaker.jpg");
                        java.net.URL imgURL2 = loader.getResource("quarivia/micro.jpg");
                        javax.swing.ImageIcon icon = new ImageIcon(imgURL);
                        phone.jButton26.setIcon(icon);
                        icon = new ImageIcon(imgURL2);
                        phone.jButton27.setIcon(icon);
                    } catch (Throwable t) {
                        common.ErrorLog(4, "phone.icons", t);
                        phone.jButton26.setVisible(false);
                        phone.jButton27.setVisible(false);
                    }
                }
            } else {
                phone.jSlider3.setVisible(false);
                phone.jSlider4.setVisible(false);
                phone.jButton26.setVisible(false);
                phone.jButton27.setVisible(false);
            }
            // Values up to 4, other than -1, hide jButton15 and jButton13. -1 and 5 or more keep
            // them; 5 also labels jButton13 SMS, since 4 is taken by the first branch.
            if (Common.textMessaging != -1 && Common.textMessaging <= 4) {
                phone.jButton15.setVisible(false);
                phone.jButton13.setVisible(false);
            } else if (Common.textMessaging == 4 || Common.textMessaging == 5) {
                phone.jButton13.setText("SMS");
            }
            
            // hasCall below 2 hides jButton14 and button2.
            if (common.hasCall < 2) {
                phone.jButton14.setVisible(false);
                phone.button2.setVisible(false);
            }


            // The logo is loaded from the classpath only with hasLogo and a GUI. Otherwise, or
            // when loading fails, jButton28 is hidden.
            if (common.hasLogo && Common.hasGui) {
                try {
                    java.lang.ClassLoader loader = phone.getClass().getClassLoader();
                    java.net.URL imgURL = loader.getResource("quarivia/logo.jpg");
                    javax.swing.ImageIcon icon = new ImageIcon(imgURL);
                    phone.jButton28.setIcon(icon);
                    phone.jButton28.setVisible(true);
                } catch (Throwable t) {
                    common.ErrorLog(4, "phone.logo", t);
                    phone.jButton28.setVisible(false);
                }
            } else {
                phone.jButton28.setVisible(false);
            }
        } catch (Throwable t) {
        }
        try {
            // Sliders 1 and 3 load the true volume and sliders 2 and 4 the false one, each with
            // its current value as fallback.
            phone.jSlider1.setValue(common.loadVolume(true, phone.jSlider1.getValue()));
            phone.jSlider2.setValue(common.loadVolume(false, phone.jSlider2.getValue()));
            phone.jSlider3.setValue(common.loadVolume(true, phone.jSlider3.getValue()));
            phone.jSlider4.setValue(common.loadVolume(false, phone.jSlider4.getValue()));
        } catch (Throwable t) {
            common.ErrorLog(2, "phone.setvol", t);
        }
        // Outside debug mode, the text area, its scroll pane and three debug buttons are hidden.
        if (Common.debugMode == false) {
            phone.jTextArea1.setVisible(false);
            phone.button5.setVisible(false);
            phone.button3.setVisible(false);
            phone.button4.setVisible(false);
            phone.jTextArea1.setVisible(false);
            phone.jScrollPane1.setVisible(false);
        }


        try {
            // Fixed values are applied last and their fields are disabled. A fixed server replaces
            // an existing field value only when overriding is not allowed. The default server
            // fills the field only when it is empty.
            if (Common.fixedServerAddress.length() > 0) {
                if (common.allowServerOverride == false || phone.GetFieldServer().length() < 1) {
                    phone.SetFieldServer(Common.fixedServerAddress, true);
                    phone.field_server.setEnabled(false);
                }
            }
            if (Common.fixedUsername.length() > 0) {
                phone.SetFieldAuthusername(Common.fixedUsername);
                phone.field_authusername.setEnabled(false);
                phone.SetFieldUsername(Common.fixedUsername);
                phone.field_username.setEnabled(false);
            }
            if (Common.fixedPassword.length() > 0) {
                phone.SetFieldPwd(Common.fixedPassword);
                phone.field_password.setEnabled(false);
            }
            if (Common.fixedCallto.length() > 0) {
                phone.SetFieldCallto(Common.fixedCallto, true);
            }
            if (Common.defaultServerAddress.length() > 0) {
                if (phone.GetFieldServer().length() < 1) {
                    phone.SetFieldServer(Common.defaultServerAddress, true);
                }
            }
        } catch (Throwable t) {
        }
        
        // The log frame built in applySettings is shown here under the same condition it was built
        // under.
        if (common.debugLevel > 2 && Common.canOpenLogView && phone.logframe != null) {
            try {
                phone.logframe.setVisible(true);
            } catch (Throwable t) {
            }
        }
        
        
       try {
            // runtimerdone is 1 while the timer is being created and 2 once it has started, so a
            // failure in between leaves it at 1. The Swing Timer fires TimerTickListener every 100
            // ms on the event thread.
            phone.runtimerdone = 1;
            final Timer timer = new Timer(100, new TimerTickListener(phone));
            timer.start();
            phone.runtimerdone = 2;
            // Translation runs only with a GUI, after the timer has started.
            if (Common.hasGui) {
                phone.TranslateGUI();
            }
        } catch (Throwable t) {
        }

        try {
            phone.PutToDebugLog(3, "EVENT," + Common.productName + " init finished2");
            // Status 2 marks init as finished; loadParameters skips its work while the status is
            // between 1 and 9.
            phone.modulestatus = 2;

            
        } catch (Throwable t) {
            common.ErrorLog(2, "phone.autoactions", t);
        }

    }

}

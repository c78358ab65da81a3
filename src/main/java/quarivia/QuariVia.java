package quarivia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import javax.swing.*;

/**
 * The phone: an applet that also runs standalone (main). It holds the window's components and the
 * settings PhoneInitializer fills, starts the SIP engine (TlsOwner) and the local API server, and
 * offers every API_ function that WpApiServer and SipApi call.
 */
public class QuariVia extends JApplet {
    public int getParameter(String key, int def) {
        // Before init the caller's default is the answer.
        if (common == null) {
            return def;
        }
        return common.getIntParameter(key, def);
    }

    // Replaces the applet's <param> lookup (there is no browser): the parameter store, with null
    // for a missing or empty value as an applet container would answer.
    public String getParameter(String key) {
        // Before init links a Common there are no parameters, so every key reads as missing.
        if (common == null) {
            return null;
        }
        String value = common.getParameter(key, "");
        // An empty value reads as missing (null), as a page's empty <param> would.
        return value.length() > 0 ? value : null;
    }

    /**
     * The program's start: each argument is one key=value. They are joined into commandline as
     * "\r\n"-separated lines with a leading and a trailing "\r\n", the form PhoneInitializer's
     * pre-scan (\r\nloglevel=N\r\n) and its line loop consume.
     */
    public static void main(String[] args) {
        // The block starts and ends with "\r\n". Arguments a=1 and b=2 give "\r\na=1\r\nb=2\r\n",
        // and no arguments give "\r\n".
        StringBuilder lines = new StringBuilder("\r\n");
        for (String arg : args) {
            lines.append(arg).append("\r\n");
        }
        commandline = lines.toString();
        // A window is shown, so the GUI parts of the start (logo, translation, look and feel) run;
        // the in-process SDK never comes through here.
        Common.hasGui = true;
        // The window is built, started, laid out and shown on the event thread: the 100 ms tick
        // that init starts runs there too (its auto register sets the fields), and a layout on
        // the main thread beside it deadlocked on the tree and document locks.
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    final QuariVia phone = new QuariVia();
                    phone.isStandalone = true;
                    JFrame frame = new JFrame("QuariVia");
                    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                    // Listeners run before EXIT_ON_CLOSE exits, so the engine can unregister first.
                    frame.addWindowListener(new WindowAdapter() {
                        // stop and then destroy: the isexiting guard lets only the first of them
                        // shut down.
                        public void windowClosing(WindowEvent e) {
                            phone.stop();
                            phone.destroy();
                        }
                    });
                    frame.getContentPane().add(phone, BorderLayout.CENTER);
                    phone.init();
                    phone.start();
                    // Packed after init, because jbInit adds the components pack measures.
                    frame.pack();
                    // null centres the window on the screen.
                    frame.setLocationRelativeTo(null);
                    frame.setVisible(true);
                }
            });
        } catch (Exception e) {
            Common.logStaticError("ERROR: QuariVia main", e);
        }
    }

    public void init() {
        try {
            // SipApi links a Common of its own before it starts the phone; a windowed start makes
            // one here.
            if (common == null) {
                // A Common that SipApi linked is kept.
                common = new Common();
            }
            common.setStack(this);
            Bootstrap.init();
            // Loads the parameters and settings and calls jbInit itself.
            new PhoneInitializer(this, common).init();
            API_StartStack();
            // The API server starts only when a TCP, UDP or TLS listen port or a connect address
            // is set; otherwise wpapi stays null, which its users check.
            if (common.wpApiListenPort > 0 || common.wpApiUdpListenPort > 0 || common.wpapitlslistenport > 0 || common.wpapiconnectaddr.length() > 0) {
                wpapi = new WpApiServer(common);
                wpapi.startThreads();
            }
            // The tick's auto register and auto call wait for this, so they follow the engine's
            // start; the API server reports it as START,api.
            afterstartdone = true;
        } catch (Throwable t) {
            Common.logStaticError("ERROR: QuariVia init", t);
        }
    }

    // A browser calls stop when its page is left; the phone keeps running then unless
    // handleappletstop asks otherwise. Closing the window goes through destroy anyway.
    public void stop() {
        if (common != null && common.handleAppletStop) {
            shutdown();
        }
    }

    public void destroy() {
        shutdown();
    }

    void shutdown() {
        // The isexiting guard makes a second call a no-op. Closing the window runs stop and then
        // destroy, and with handleappletstop both would otherwise shut down.
        if (common == null || common.isexiting) {
            return;
        }
        try {
            // The engine stops while isexiting is still clear, so it can still unregister and hang
            // up; then every thread that polls isexiting ends.
            API_Stop(true);
            // A save the tick was still delaying is done now, because the tick returns at once
            // after isexiting is set.
            if (asynccfgsave > 0) {
                common.saveSettings();
            }
            common.isexiting = true;
            if (wpapi != null) {
                wpapi.terminate();
                wpapi = null;
            }
        } catch (Throwable t) {
            common.ErrorLog(2, "QuariVia shutdown", t);
        }
    }
    public static String commandline = "";
    public static int stopfromapi;

    public boolean afterstartdone;
    public long asynccfgsave;
    public int asyncneedproxyauthui;
    public PopupCall asyncrec_call;
    public boolean asyncrec_statuschanged;
    public boolean auto_call;
    public boolean auto_capabilityrequest;
    public boolean auto_natkeepalive;
    public int auto_register;
    public int[] blinkiglines;
    public JButton button1 = new JButton();
    public JButton button2 = new JButton();
    public JButton button3 = new JButton();
    public JButton button4 = new JButton();
    public JButton button5 = new JButton();
    public String cfgproxyaddress = "";
    public String color_background = "";
    public String color_buton_background = "";
    public String color_buton_foreground = "";
    public String color_edit_background = "";
    public String color_edit_foreground = "";
    public String color_label_background = "";
    public String color_label_foreground = "";
    public String color_other_foreground = "";
    public Common common;
    public java.util.Locale deflocale;
    public java.awt.Color deftextcolor;
    public JTextField field_authusername = new JTextField();
    public JTextField field_callto = new JTextField();
    public JTextField field_displayname = new JTextField();
    public JPasswordField field_password = new JPasswordField();
    public JTextField field_server = new JTextField();
    public JTextField field_username = new JTextField();
    public int generatedhkeys;
    public boolean hascalltosetting;
    public boolean iscompact;
    public boolean isStandalone;
    public JButton jButton1 = new JButton();
    public JButton jButton10 = new JButton();
    public JButton jButton11 = new JButton();
    public JButton jButton12 = new JButton();
    public JButton jButton13 = new JButton();
    public JButton jButton14 = new JButton();
    public JButton jButton15 = new JButton();
    public JButton jButton16 = new JButton();
    public JButton jButton17 = new JButton();
    public JButton jButton18 = new JButton();
    public JButton jButton19 = new JButton();
    public JButton jButton2 = new JButton();
    public JButton jButton20 = new JButton();
    public JButton jButton21 = new JButton();
    public JButton jButton22 = new JButton();
    public JButton jButton23 = new JButton();
    public JButton jButton24 = new JButton();
    public JButton jButton25 = new JButton();
    public JButton jButton26 = new JButton();
    public JButton jButton27 = new JButton();
    public JButton jButton28 = new JButton();
    public JButton jButton29 = new JButton();
    public JButton jButton3 = new JButton();
    public JButton jButton30 = new JButton();
    public JButton jButton31 = new JButton();
    public JButton jButton4 = new JButton();
    public JButton jButton5 = new JButton();
    public JButton jButton6 = new JButton();
    public JButton jButton7 = new JButton();
    public JButton jButton8 = new JButton();
    public JButton jButton9 = new JButton();
    public JCheckBox jCheckBox1 = new JCheckBox();
    public JLabel jLabel1 = new JLabel();
    public JLabel jLabel1xx = new JLabel();
    public JLabel jLabel2 = new JLabel();
    public JLabel jLabel3 = new JLabel();
    public JLabel jLabel4 = new JLabel();
    public JScrollPane jScrollPane1 = new JScrollPane();
    public JSlider jSlider1 = new JSlider();
    public JSlider jSlider2 = new JSlider();
    public JSlider jSlider3 = new JSlider();
    public JSlider jSlider4 = new JSlider();
    public JTextArea jTextArea1 = new JTextArea();
    public JLabel label1 = new JLabel();
    public JLabel label2 = new JLabel();
    public JLabel label3 = new JLabel();
    public JLabel label4 = new JLabel();
    public JLabel label5 = new JLabel();
    public JLabel label7 = new JLabel();
    public int loadedcfgfileversion;
    public LogFrame logframe;
    public TlsOwner mainthread;
    public int modulestatus;
    public String oldstatustext = "";
    public String origproxyaddress = "";
    public String proxyaddr = "";
    public int proxyport;
    public int runtimerdone;
    public String serveraddr = "";
    public String serverdomainandport = "";
    public int serverport;
    public boolean usestatuscolors;
    public String usr_proxydomainandport = "";
    public WpApiServer wpapi;
    public InetCheckThread inetCheck;
    public boolean wrongserveraddress;

    // The call on line; -1 is the current line's call, else the ringing or first one.
    PopupCall callOn(int line) {
        // Null while no engine runs, so every line function answers as for an empty line.
        return mainthread == null ? null : mainthread.findLine(line);
    }

    public boolean API_Accept(int line) {
        PopupCall call = callOn(line);
        return call != null && call.accept();
    }

    // Only the call on exactly that line.
    public boolean API_AcceptStrict(int line) {
        PopupCall call = mainthread == null ? null : mainthread.getCall(line);
        return call != null && call.accept();
    }
    // A PhoneEntry line, or just a number or SIP address for a new entry. An existing contact
    // under that key is kept as it is.
    public boolean API_AddContact(String params) {
        try {
            PhoneEntry entry = new PhoneEntry(common);
            // A line with a tab is parsed as a whole PhoneEntry and fails if it does not parse;
            // anything else must have a non-blank number.
            if (params.indexOf('\t') >= 0 ? !entry.parseLine(params) : params.trim().length() < 1) {
                return false;
            }
            if (params.indexOf('\t') < 0) {
                entry.number = params.trim();
            }
            // A number already among the contacts is not added again, and the answer is still
            // true.
            if (common.findContact(entry.number) == null) {
                common.getContactList().add(entry);
                common.saveContactList();
            }
            return true;
        } catch (Throwable e) {
            common.ErrorLog(3, "QuariVia API_AddContact", e);
            return false;
        }
    }
    // Without a level the text goes at level 1, the API's default.
    public boolean API_AddLog(String text) {
        return API_AddLog(1, text);
    }

    // A line of the host program in the phone's log (list, window, file), at level; nothing is
    // written above the log level.
    public boolean API_AddLog(int level, String text) {
        common.log(level, text == null ? "" : text);
        return true;
    }
    public boolean API_AddToBlacklist(String number) {
        // A blank number fails; one already listed succeeds without touching the list.
        if (number.trim().length() < 1 || common.isBlacklisted(number)) {
            return number.trim().length() > 0;
        }
        // The new number is appended after a comma, or becomes the whole list when the list is
        // empty.
        return API_SetBlacklist(common.blacklist.length() > 0 ? common.blacklist + "," + number.trim() : number.trim());
    }
    public boolean API_AddVideo(int line, int calltype) {
        return !videoRefused("API_AddVideo");
    }
    // The audio device button (jButton23): what Java Sound offers, in a dialog where the window
    // shows, else on the status line. There is nothing to choose from where it offers nothing.
    public boolean API_AudioDevice() {
        String in = API_GetAudioDeviceList(1);
        String out = API_GetAudioDeviceList(0);
        final String text = "Microphones: " + (in.length() > 0 ? in : "none") + "; speakers: " + (out.length() > 0 ? out : "none");
        common.log(3, "EVENT,audio devices: " + text);
        if (isShowing()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(QuariVia.this, text, "Audio devices", JOptionPane.INFORMATION_MESSAGE);
                }
            });
        } else {
            SetStatusText(text);
        }
        return true;
    }
    public boolean API_Call(int line, String number) {
        try {
            if (number == null || number.trim().length() < 1 || !API_StartStack()) {
                return false;
            }
            PopupCall call = mainthread.call(line, number.trim());
            return call != null && call.callState != PopupCall.FINISHED;
        } catch (Throwable e) {
            common.ErrorLog(2, "QuariVia API_Call", e);
            return false;
        }
    }

    // prec (call type) has one meaning here: an audio call.
    public boolean API_CallEx(int line, String number, int prec) {
        return API_Call(line, number);
    }
    // No key can be accepted, so a key input box would be of no use.
    public boolean API_CanShowLicKeyUserInput() {
        return false;
    }
    // An OPTIONS request (RFC 3261 11) to username at server, to the server itself, or to a SIP
    // URI given as server; empty parts are our server's. The answer comes as an OPTIONS event.
    public boolean API_CapabilityRequest(String server, String username) {
        try {
            if (!API_StartStack() || !mainthread.ready()) {
                return false;
            }
            String host = server.trim().length() > 0 ? server.trim() : common.GetHost(mainthread.domain, 0);
            // A server already starting with "sip:" is used as given. Otherwise the user and "@"
            // go before the host: user 200 with no server gives "sip:200@" plus our domain's host.
            String uri = host.startsWith("sip:") ? host : "sip:" + (username.trim().length() > 0 ? username.trim() + "@" : "") + host;
            return mainthread.sendOutOfDialog("OPTIONS", uri, "", "");
        } catch (Throwable e) {
            common.ErrorLog(3, "QuariVia API_CapabilityRequest", e);
            return false;
        }
    }
    // The chat buttons: asks for the text, then sends it to peer (the callto field).
    public boolean API_Chat(final String peer) {
        if (peer == null || peer.trim().length() < 1) {
            return false;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                String text = JOptionPane.showInputDialog(QuariVia.this, "Message to " + peer.trim());
                if (text != null && text.length() > 0) {
                    API_SendChat(-1, peer.trim(), "", text);
                }
            }
        });
        return true;
    }
    // Subscribes to the call state (dialog event package) of each user in the comma-separated
    // list, else of blfuserlist; each NOTIFY comes as a BLF event. enableblf=0 turns BLF off.
    public boolean API_CheckBLF(String userlist) {
        return Common.enableBlf > 0 ? subscribeAll("dialog", userlist.trim().length() > 0 ? userlist : common.blfUserList) : featureOff("BLF", "enableblf");
    }
    // Renews the registration now, which tests the way to the server.
    public void API_CheckConnection() {
        if (mainthread != null && common.wasRegistered) {
            mainthread.register(-1);
        }
    }
    // Subscribes to the presence of each user in the comma-separated list, else of
    // presenceuserlist, else of every contact; each NOTIFY comes as a PRESENCE event and is kept
    // for API_GetContactPresence. enablepresence=0 turns presence off.
    public boolean API_CheckPresence(String userlist) {
        if (Common.enablePresence < 1) {
            return featureOff("Presence", "enablepresence");
        }
        String list = userlist.trim().length() > 0 ? userlist : common.presenceUserList;
        if (list.trim().length() < 1) {
            for (PhoneEntry entry : common.getContactList()) {
                // Each number gets a leading comma, so the list starts with an empty item, which
                // subscribeAll skips.
                list += "," + entry.number;
            }
        }
        return subscribeAll("presence", list);
    }

    boolean subscribeAll(String event, String list) {
        boolean any = false;
        // Commas and semicolons both separate users. Blank items are skipped without starting the
        // engine.
        for (String user : list.split("[,;]")) {
            if (user.trim().length() > 0 && API_StartStack()) {
                // The subscribe comes before "|| any", so it is sent for every user even after one
                // has succeeded.
                any = mainthread.subscribe(event, user.trim()) || any;
            }
        }
        return any;
    }

    // A feature its parameter turned off answers so, as refuseUnlicensed does for the licence.
    boolean featureOff(String what, String parameter) {
        common.log(3, "WARNING," + what + " is disabled (" + parameter + "=0)");
        SetStatusText(what + " is disabled");
        return false;
    }

    // Voicemail (message-summary, RFC 3842) is behind the licence: below level 30 PhoneInitializer
    // sets voicemail=0 and it answers that it is not licensed. Behind the gate it subscribes for
    // our own mailbox; each NOTIFY comes as a VOICEMAIL event.
    public boolean API_CheckVoicemail(int line) {
        if (common.voicemail < 1) {
            return refuseUnlicensed("Voicemail");
        }
        return API_StartStack() && mainthread.subscribe("message-summary", "");
    }
    // Forgets the account's names and password: the fields, the stored settings and the
    // parameters the engine falls back to for an empty field, so the next REGISTER has none.
    // The server stays.
    public boolean API_ClearCredentials() {
        try {
            // The account's registration goes first, while the engine still has its password.
            if (API_IsRegistered()) {
                // Waits up to 2000 ms for the server's answer before the password is cleared.
                API_Unregister(2000);
            }
            SetFieldUsername("");
            SetFieldAuthusername("");
            SetFieldPwd("");
            common.md5Auth = "";
            // Read first, so the save below keeps the other stored settings.
            common.getSetting("");
            // The parameters are blanked too, because the engine falls back to them for an empty
            // field.
            for (String key : new String[] {"username", "authusername", "password", "md5"}) {
                common.setParameter(key, "", false, Common.TAG_API);
                common.storedSettings.remove(key);
            }
            return common.saveSettings();
        } catch (Throwable e) {
            common.ErrorLog(2, "QuariVia API_ClearCredentials", e);
            return false;
        }
    }
    public boolean API_Conf(String toLine) {
        return API_ConfEx(-1, toLine, false);
    }

    public boolean API_ConfEx(int line, String toLine, boolean add) {
        return refuseUnlicensed("Conference");
    }
    // SipApi's credentialsChanged(auth, user): whether the host's auth name and username differ
    // from those kept with the settings (SaveSettings), so it knows to save and register anew. An
    // empty auth name stands for the username, as in the engine.
    public boolean API_CredentialsChanged(String auth, String user) {
        String storedUser = common.getSetting("username");
        String storedAuth = common.getSetting("authusername");
        user = user == null ? "" : user.trim();
        // An empty auth name compares as the username. With stored username 200 and no stored auth
        // name, (null, "200") is no change.
        auth = auth == null || auth.trim().length() < 1 ? user : auth.trim();
        // The stored auth name falls back to the stored username in the same way, so both sides
        // follow one rule.
        return !user.equals(storedUser) || !auth.equals(storedAuth.length() > 0 ? storedAuth : storedUser);
    }
    public boolean API_DelContact(String key) {
        PhoneEntry entry = common.findContact(key);
        if (entry == null) {
            return false;
        }
        common.getContactList().remove(entry);
        common.saveContactList();
        return true;
    }
    // level up to 0 (the API's default -1) clears the stored settings but keeps the credentials,
    // as a version change does; 1 clears the credentials too; 2 and up deletes the settings file,
    // as resetsettings=true does. What the phone holds now is kept until the next start.
    public boolean API_DelSettings(int level) {
        // Read first, so that clearSettings finds the credentials it keeps.
        common.getSetting("");
        if (level > 1) {
            common.resetSettings(true, true);
        } else {
            common.clearSettings(level > 0);
        }
        return true;
    }
    public boolean API_Dtmf(int line, String digits) {
        PopupCall call = callOn(line);
        return call != null && call.dtmf(digits);
    }
    // This build cannot verify a key: every key is refused and not stored, the phone stays in
    // demo mode.
    public boolean API_EnterLicKey(String lickey) {
        common.log(2, "WARNING,licence key refused: keys cannot be verified, demo mode stays");
        return false;
    }

    public void API_Exit() {
        exitAfterAnswer();
    }

    // The extended form ends the phone the same way.
    public void API_ExitEx() {
        exitAfterAnswer();
    }

    // Stops the phone as closing the window does, then ends the process, unless the phone runs
    // inside another program (SipApi), whose process is not the phone's to end. It runs once the
    // API answer is out: the stop closes the API server and the connection the request came on.
    void exitAfterAnswer() {
        new Thread("QuariVia exit") {
            public void run() {
                // 200 ms gives the API answer time to leave before the stop closes its connection.
                Common.sleepMillis(200);
                shutdown();
                // An SDK phone is only stopped; the host's process keeps running.
                if (isStandalone) {
                    System.exit(0);
                }
            }
        }.start();
    }
    // Answers the ringing call with 302 to target (a number at our server or a SIP URI).
    public boolean API_Forward(int line, String target) {
        PopupCall call = callOn(line);
        return call != null && target.length() > 0 && call.forward(target);
    }
    // The local address the SIP engine signals from ("" until it has opened its transport).
    public String API_GetAddress() {
        TlsOwner engine = mainthread;
        // A negative transport means the engine has not opened its socket, so there is no address
        // to give.
        return engine == null || engine.transport < 0 ? "" : engine.localIp + ":" + Common.IntToStr(engine.localPort);
    }
    public String API_GetAltWorkdir() {
        return common.altUserDirectory.length() > 0 ? common.altUserDirectory : common.userDirectory;
    }
    // dev 1: the microphone, 2: the ringer, else the speaker; "" is the system's default.
    public String API_GetAudioDevice(int dev) {
        return dev == 1 ? common.audioDeviceIn : dev == 2 ? common.audioDeviceRing : common.audioDeviceOut;
    }

    // The Java Sound devices with a microphone (dev 1), a speaker (0, 2) or either (other
    // values), by name, comma separated; "" where the system offers none.
    public String API_GetAudioDeviceList(int dev) {
        StringBuilder sb = new StringBuilder();
        try {
            for (javax.sound.sampled.Mixer.Info info : javax.sound.sampled.AudioSystem.getMixerInfo()) {
                javax.sound.sampled.Mixer mixer = javax.sound.sampled.AudioSystem.getMixer(info);
                boolean in = mixer.isLineSupported(new javax.sound.sampled.Line.Info(javax.sound.sampled.TargetDataLine.class));
                boolean out = mixer.isLineSupported(new javax.sound.sampled.Line.Info(javax.sound.sampled.SourceDataLine.class));
                // dev 1 lists input-capable mixers, 0 and 2 output-capable ones, and any other
                // value either kind.
                if (dev == 1 ? in : dev == 0 || dev == 2 ? out : in || out) {
                    // Names are escaped, so a device name holding a comma does not split the list.
                    sb.append(sb.length() > 0 ? "," : "").append(common.escapeComma(info.getName()));
                }
            }
        } catch (Throwable e) {
            common.ErrorLog(3, "QuariVia API_GetAudioDeviceList", e);
        }
        return sb.toString();
    }
    // Where the program runs from: the application directory, else the start directory.
    public String API_GetBindir() {
        return common.appDirectory.length() > 0 ? common.appDirectory : common.normalizePath(System.getProperty("user.dir"));
    }
    public String API_GetBlacklist() {
        common.isBlacklisted("");
        return common.blacklist;
    }
    // The API can only answer succeed/failed here: succeed when the build carries a version.
    public boolean API_GetBuildNumber() {
        return Common.version > 0;
    }
    // type 1: the display name, else the number; the last call's when the line has none.
    public String API_GetCallerID(int line, int type) {
        PopupCall call = callOn(line);
        if (call == null && mainthread != null) {
            call = mainthread.lastCall;
        }
        return call == null ? "" : type == 1 ? call.peerDisplay : call.peer;
    }
    // MD5 of the stored settings in key order, so a client can tell whether they changed since
    // it last asked.
    public String API_GetConfigHash() {
        try {
            common.getSetting("");
            // The copy is made under common's lock so the map cannot change in the middle of it.
            // TreeMap orders the keys, so the same settings always hash alike.
            synchronized (common) {
                return TlsOwner.md5(new java.util.TreeMap<Object, Object>(common.storedSettings).toString());
            }
        } catch (Throwable e) {
            common.ErrorLog(3, "QuariVia API_GetConfigHash", e);
            return "";
        }
    }
    // The contact as a PhoneEntry line, "" when there is none.
    public String API_GetContact(String key) {
        PhoneEntry entry = common.findContact(key);
        return entry == null ? "" : entry.toLine();
    }
    public String API_GetContactName(String key) {
        return contactField(key, 0, null);
    }
    public String API_GetContactPhone(String key) {
        return contactField(key, 2, null);
    }
    // The contact's presence as its last NOTIFY said: open or closed ("" when not known).
    public String API_GetContactPresence(String key) {
        return contactPresence(key, 0);
    }
    // The contact's presence status text (Online, Away, ...; "" when not known).
    public String API_GetContactPresenceStr(String key) {
        return contactPresence(key, 1);
    }

    // A field of what the presence NOTIFYs said of a contact (found by number, SIP address or
    // name) or of a user not in the list: 0 basic, 1 status, 2 profile text.
    String contactPresence(String key, int field) {
        PhoneEntry entry = common.findContact(key);
        // A contact is looked up by its number, else by the user part of its SIP address; an
        // unknown key is used as given, trimmed.
        String user = entry == null ? key.trim() : entry.number.length() > 0 ? entry.number : TlsOwner.uriUser(entry.sipAddress);
        String[] info = mainthread == null ? null : mainthread.presence.get(TlsOwner.uriUser(user));
        return info == null ? "" : info[field];
    }
    // Every contact as a PhoneEntry line, one a line.
    public String API_GetContacts() {
        StringBuilder sb = new StringBuilder();
        for (PhoneEntry entry : common.getContactList()) {
            sb.append(entry.toLine()).append('\n');
        }
        return sb.toString();
    }
    public String API_GetContactSIP(String key) {
        return contactField(key, 1, null);
    }
    public String API_GetContactSpeedDial(String key) {
        return contactField(key, 3, null);
    }
    public int API_GetCurrentConnectedCallCount() {
        return mainthread == null ? 0 : mainthread.getConnectedCallCount();
    }
    // An id for this installation, made once and kept with the settings.
    public String API_GetDeviceID() {
        // Made and saved on the first call, so every later call returns the same id.
        String id = common.getSetting("deviceid");
        if (id.length() < 1) {
            id = java.util.UUID.randomUUID().toString();
            common.saveSetting("deviceid", id);
        }
        return id;
    }
    // Why the call on line ended (the last finished call for a line with none).
    public String API_GetDiscReasonText(String line) {
        PopupCall call = callOn(Common.strToInt(line, -1));
        if (call == null && mainthread != null) {
            call = mainthread.lastCall;
        }
        return call == null ? "" : call.discReason;
    }
    // The phone runs on the JVM: there is no native executable with a version of its own.
    public boolean API_GetExeVersion() {
        return false;
    }
    public String API_GetIncomingDisplay(int line) {
        PopupCall call = callOn(line);
        return call != null && call.incoming ? call.peerDisplay : "";
    }

    // peer,direction,duration seconds,reason of the last finished call.
    public String API_GetLastCallDetails() {
        PopupCall call = mainthread == null ? null : mainthread.lastCall;
        if (call == null) {
            return "";
        }
        // 0 seconds for a call that never connected.
        long secs = call.connectTime > 0 ? (Common.now() - call.connectTime) / 1000 : 0;
        return call.peer + "," + (call.incoming ? "in" : "out") + "," + Common.longToString(secs) + "," + common.escapeComma(call.discReason);
    }
    public String API_GetLastRecFileName() {
        return common.lastRecFileName;
    }
    public String API_GetLastRecInvite() {
        return mainthread == null ? "" : mainthread.lastRecInvite;
    }

    // The last message received for a method (a request, or the answer to one we sent).
    // The last message received for that method (by its CSeq); with none given, the last of all.
    public String API_GetLastRecSIPMessage(String method) {
        // The method is upper-cased, so "register" finds REGISTER; a blank method gives the last
        // message of any method.
        String msg = mainthread == null ? null : method.trim().length() < 1 ? mainthread.lastReceived : mainthread.lastByMethod.get(method.trim().toUpperCase());
        return msg == null ? "" : msg;
    }

    public String API_GetLastSentInvite() {
        return mainthread == null ? "" : mainthread.lastSentInvite;
    }
    public int API_GetLine() {
        return mainthread == null ? -1 : mainthread.currentLine;
    }

    // line,state,status,peer,call-id
    public String API_GetLineDetails(int line) {
        PopupCall call = callOn(line);
        return call == null ? "" : Common.IntToStr(call.line) + "," + Common.IntToStr(call.callState) + "," + common.escapeComma(call.statusText) + ","
                + call.peer + "," + call.callId;
    }

    public int API_GetLineStatus(int line) {
        PopupCall call = callOn(line);
        return call == null ? 0 : call.callState;
    }

    public String API_GetLineStatusText(int line) {
        PopupCall call = callOn(line);
        return call == null ? "" : call.statusText;
    }
    // The hardware address of the first network interface that is up and not loopback, as
    // AA:BB:CC:DD:EE:FF; "" when there is none.
    public String API_GetMAC() {
        try {
            for (java.net.NetworkInterface nic : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                // Interfaces that are down or loopback are skipped; only the first that remains,
                // with a hardware address, is used.
                byte[] mac = nic.isUp() && !nic.isLoopback() ? nic.getHardwareAddress() : null;
                if (mac != null && mac.length > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : mac) {
                        // %02X prints a negative byte as its unsigned value, so the bytes 0x00,
                        // 0x1A, -1 give "00:1A:FF".
                        sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
                    }
                    return sb.toString();
                }
            }
        } catch (Throwable e) {
            common.ErrorLog(3, "QuariVia API_GetMAC", e);
        }
        return "";
    }
    // all adds the display name.
    public String API_GetMySIPURI(boolean all) {
        if (mainthread == null || mainthread.user.length() < 1) {
            return "";
        }
        String uri = "sip:" + mainthread.user + "@" + common.GetHost(mainthread.domain, 0);
        return all ? mainthread.nameAddr(uri) : uri;
    }
    // The value from whichever source set it (ini, command line, API); "" when unset.
    public String API_GetParameter(String param) {
        return common.getParameter(param, "");
    }
    // Our presence status as set (lastpresence); Online until one is set.
    public String API_GetPresenceStatus() {
        return common.lastPresence.length() > 0 ? common.lastPresence : "Online";
    }
    // Our profile text (profilestatustext) for our own user or none, else the text that user's
    // presence NOTIFYs carried.
    public String API_GetProfileStatusText(String username) {
        String user = username == null ? "" : username.trim();
        if (user.length() < 1 || mainthread == null || user.equals(mainthread.user)) {
            return common.profileStatusText;
        }
        return contactPresence(user, 2);
    }
    // extended adds the server's status line.
    public String API_GetRegFailReason(boolean extended) {
        if (mainthread == null) {
            return "";
        }
        String detail = mainthread.failDetail;
        return mainthread.failReason + (extended && detail.length() > 0 ? " (" + detail + ")" : "");
    }
    // A header of the last message received on line (or at all, with no call there).
    public String API_GetSIPHeader(int line, String name) {
        return TlsOwner.header(API_GetSIPMessage(line, 0, 0), name);
    }

    // The same from the last message the phone sent, with the headers it added itself.
    public String API_GetSIPHeaderInternal(int line, String name) {
        return TlsOwner.header(API_GetSIPMessage(line, 1, 0), name);
    }

    // dir 0: the last message received, 1: the last sent; the line's call's, else any.
    public String API_GetSIPMessage(int line, int dir, int type) {
        if (mainthread == null) {
            return "";
        }
        PopupCall call = callOn(line);
        if (call != null) {
            return dir == 1 ? call.lastSent : call.lastReceived;
        }
        return dir == 1 ? mainthread.lastSent : mainthread.lastReceived;
    }
    // The registration status for line < 1, else the status of the call on that line (strict: ""
    // when the line has no call, otherwise the registration status).
    public String API_GetStatus(int line, int strict) {
        if (mainthread == null) {
            return "Not started";
        }
        // line -1 is the current line, as in the other call functions
        PopupCall call = mainthread.findLine(line);
        // A call on the line gives its status. strict > 0 with a line above 0 gives "", and
        // anything else gives the registration status.
        return call != null ? call.statusText : (line > 0 && strict > 0 ? "" : mainthread.statusText);
    }

    public int API_GetStatusId(int line) {
        if (mainthread == null) {
            return 0;
        }
        PopupCall call = mainthread.findLine(line);
        return call != null ? call.callState : mainthread.statusId;
    }
    public String API_GetVersion() {
        return Common.IntToStr(Common.version);
    }
    public String API_GetVideoRTPAddrForPlayback() {
        videoRefused("API_GetVideoRTPAddrForPlayback");
        return "";
    }
    // dev 1: the microphone (SipApi calls it input), else the speaker; 0..100, 50 leaves the
    // audio as it is.
    public int API_GetVolume(int dev) {
        // 50 is the answer when no volume is stored.
        return common.loadVolume(dev == 1, 50);
    }
    public String API_GetWorkdir() {
        return common.userDirectory;
    }
    // "true" once the phone's window is on screen; an SDK phone (SipApi) shows none.
    public String API_GuiStarted() {
        return Common.BoolToStr(isShowing());
    }
    public boolean API_Hangup(int line, String reason) {
        PopupCall call = callOn(line);
        return call != null && call.hangup(reason == null ? "" : reason);
    }
    // Demo mode is the only mode, and it has limits.
    public boolean API_HasLicenseLimit() {
        return true;
    }
    // The window shows the current line: a call on any other line is hidden. -1 when none is.
    public int API_HiddenLine() {
        TlsOwner engine = mainthread;
        if (engine != null) {
            // The first call found on a line other than the current one; with several hidden
            // calls, only that one is named.
            for (PopupCall call : engine.calls) {
                if (call.line != engine.currentLine) {
                    return call.line;
                }
            }
        }
        return -1;
    }
    public boolean API_Hold(int line, boolean hold) {
        PopupCall call = callOn(line);
        return call != null && call.hold(hold);
    }

    public boolean API_HoldChange(int line) {
        PopupCall call = callOn(line);
        return call != null && call.hold(!call.onHold);
    }
    // The page, "" when it cannot be had.
    public String API_HTTPGet(String url) {
        String page = common.httpRequest(url, null);
        return page == null ? "" : page;
    }
    // A browser client's sign of life for its API session.
    public boolean API_HTTPKeepAlive() {
        common.lastbrowseractivity = Common.now();
        return true;
    }
    public boolean API_HTTPPost(String url, String data) {
        return common.httpRequest(url, data) != null;
    }
    // A GET, or a POST of data when there is some; the answer, "" on a failure.
    public String API_HTTPReq(String url, String data) {
        String answer = common.httpRequest(url, data == null || data.length() < 1 ? null : data);
        // Empty data means a GET, the same as null.
        return answer == null ? "" : answer;
    }
    // As API_HTTPReq, the answer comes later as the event HTTPANSWER,-1,url,answer (ERROR on a
    // failure), so the API client is not held.
    public boolean API_HTTPReqAsync(final String url, final String data) {
        new Thread("HTTPReqAsync") {
            public void run() {
                String answer = common.httpRequest(url, data == null || data.length() < 1 ? null : data);
                // The URL and the answer are escaped, so commas in them do not break the event's
                // fields.
                common.SendNotification("HTTPANSWER,-1," + common.escapeComma(url) + "," + (answer == null ? "ERROR" : common.escapeComma(answer)));
            }
        }.start();
        // Only the URL's presence is answered; whether the request worked comes with the
        // HTTPANSWER event.
        return url.length() > 0;
    }
    // The branded twin of API_HTTPReqAsync.
    public boolean API_HTTPReqAsyncFavafone(String url, String data) {
        return API_HTTPReqAsync(url, data);
    }
    // Stops alerting without answering: the caller keeps ringing until it gives up.
    public boolean API_Ignore(int line) {
        PopupCall call = callOn(line);
        return call != null && call.ignore();
    }

    public boolean API_Info(int line, String text) {
        PopupCall call = callOn(line);
        return call != null && call.info(text);
    }
    // 0: calls carry plain RTP, there is no SRTP here (SipApi keeps -1 for "no phone").
    public int API_IsEncrypted() {
        return 0;
    }
    public boolean API_IsInCall() {
        return mainthread != null && mainthread.isCallInProgress();
    }
    public boolean API_IsIncomingVideo() {
        return !videoRefused("API_IsIncomingVideo");
    }
    public int API_IsMuted(int line) {
        PopupCall call = callOn(line);
        return call != null && call.muted ? 1 : 0;
    }
    // A page reload tells the phone a new browser session began: the status is sent again.
    public void API_IsNewBrowserConnection() {
        if (wpapi != null) {
            wpapi.OnNewBrowserSession();
        }
    }
    public int API_IsOnHold(int line) {
        PopupCall call = callOn(line);
        return call != null && call.onHold ? 1 : 0;
    }
    public boolean API_IsOnline() {
        return mainthread != null && mainthread.isOnline();
    }

    public boolean API_IsRegistered() {
        return mainthread != null && mainthread.isRegistered();
    }

    // The number of registered accounts: there is one.
    public int API_IsRegisteredEx() {
        return API_IsRegistered() ? 1 : 0;
    }
    public boolean API_IsSpeaking() {
        return mainthread != null && mainthread.isCallInSpeaking();
    }
    // Sends count numbered TEST events (at most 10000), so a client can check that pushes arrive
    // complete and in order. Returns how many were sent.
    public int API_JSSendTest(int count) {
        // The count is held to 0..10000: -5 sends nothing and returns 0, 20000 sends 10000.
        int n = Math.min(Math.max(count, 0), 10000);
        for (int i = 1; i <= n; i++) {
            common.SendNotification("TEST," + Common.IntToStr(i) + "," + Common.IntToStr(n));
        }
        return n;
    }

    // Demo mode has no licence that could expire: nothing to report.
    public String API_LcExpired() {
        return "";
    }
    // A file of the work directory, "" when missing.
    public String API_LoadFile(String filename) {
        try {
            java.io.File file = new java.io.File(workFile(filename));
            return file.isFile() ? new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8") : "";
        } catch (Throwable e) {
            common.ErrorLog(3, "QuariVia API_LoadFile " + filename, e);
            return "";
        }
    }
    // Fetches the file from the HTTP address into the work directory in the background, then
    // sends LOADFILE,-1,filename,OK or ERROR; API_LoadFile reads it then.
    public boolean API_LoadFileRemote(final String filename) {
        new Thread("LoadFileRemote") {
            public void run() {
                String content = common.httpRequest(remoteFileUrl(filename), null);
                boolean ok = content != null && API_SaveFile(filename, content);
                common.SendNotification("LOADFILE,-1," + common.escapeComma(filename) + "," + (ok ? "OK" : "ERROR"));
            }
        }.start();
        // The fetch thread starts anyway; without http_addr it reports ERROR.
        return common.httpAddr.length() > 0;
    }
    public String API_LoadFileRemoteSync(String filename) {
        String content = common.httpRequest(remoteFileUrl(filename), null);
        return content == null ? "" : content;
    }
    public boolean API_Mute(int line, boolean mute) {
        return API_MuteEx(line, mute, 0);
    }

    // With no sound card the call sends silence either way; mute is kept for the state.
    public boolean API_MuteEx(int line, boolean mute, int video) {
        PopupCall call = callOn(line);
        if (call == null) {
            return false;
        }
        call.muted = mute;
        return true;
    }
    // A keep-alive now to the server the phone signals to: the NAT binding that matters is the
    // one towards it, so server only names it.
    public boolean API_NATKeepAlive(String server) {
        return API_StartStack() && mainthread.keepAlive();
    }
    // A demo phone asks for no rating.
    public boolean API_NeedRatingRequest() {
        return false;
    }
    // Another user takes the phone: the previous account's credentials go and user becomes the
    // username, kept with the settings (the password follows through API_SetCredentials). The
    // same user again changes nothing. False for an empty name.
    public boolean API_NewUser(String user) {
        user = user == null ? "" : user.trim();
        // A blank name fails, and the current user succeeds without a change.
        if (user.length() < 1 || user.equals(common.getSipUser())) {
            return user.length() > 0;
        }
        // The old account is cleared first, because the clear saves an empty username that the
        // save below then replaces.
        boolean ok = API_ClearCredentials();
        SetFieldUsername(user);
        common.saveSetting("username", user);
        return ok;
    }

    // The next API_Stop leaves the registration on the server (a host that hands over or comes
    // back soon keeps its calls reaching it); only that stop.
    public void API_NoUnregister() {
        noUnregister = true;
    }

    volatile boolean noUnregister;

    // Whether the phone has a number: a SIP username in the field or the parameters.
    public boolean API_NumExists() {
        return common.getSipUser().length() > 0;
    }
    // The far end of the call on line runs the vendor's client: its User-Agent names it.
    public boolean API_PeerIsMizu(int line) {
        return isVendorAgent(API_GetSIPHeader(line, "User-Agent"));
    }

    static boolean isVendorAgent(String agent) {
        // Case-insensitive substring test; a null agent never matches.
        return agent != null && agent.toLowerCase().indexOf("mizu") >= 0;
    }
    // A sound file (WAV, any rate: made 8 kHz mono) to the peer of the call on line, in place of
    // the microphone (toremotepeer), and/or on the local output (islocal; a beep where there is
    // no output line). looping repeats it until start 0 stops it; isring plays it as the ring
    // tone, which StopRing ends. async false waits for a single local play to end.
    public boolean API_PlaySound(int start, String file, int looping, boolean async, boolean islocal, boolean toremotepeer, int line, String audiodevice, boolean isring) {
        try {
            PopupCall call = toremotepeer ? callOn(line) : null;
            if (start == 0) {
                // Bumping the serial stops every local non-ring play started before now. The
                // call's outSound is cleared only when toremotepeer is set and the line has a
                // call.
                soundSerial++;
                if (call != null) {
                    call.outSound = null;
                }
                return true;
            }
            short[] pcm = PopupCall.readSound(common.expandPath(file));
            if (call != null && pcm != null) {
                call.outSoundPos = 0;
                // Any looping value above 0 repeats; 0 and negative values play once.
                call.outSoundLoop = looping > 0;
                call.outSound = pcm;
            }
            if (islocal) {
                // A looping play is always run in its own thread, because a synchronous loop would
                // never return to the caller.
                playLocal(pcm, looping > 0, audiodevice.length() > 0 ? audiodevice : common.audioDeviceOut, isring, async || looping > 0);
            }
            // The result is false for an unreadable file, and for toremotepeer when the line has
            // no call, even if the local play ran.
            return pcm != null && (call != null || !toremotepeer);
        } catch (Throwable e) {
            common.ErrorLog(3, "QuariVia API_PlaySound", e);
            return false;
        }
    }

    // Bumped to stop what plays locally: a player runs while the serial it started with holds.
    volatile int soundSerial, ringSerial;
    volatile boolean ringing;

    void playLocal(final short[] pcm, final boolean loop, final String device, final boolean ring, boolean async) {
        // Each play takes the next serial of its kind. A new sound stops the older sound and a new
        // ring stops the older ring, but the two never stop each other.
        final int serial = ring ? ++ringSerial : ++soundSerial;
        final java.util.function.BooleanSupplier going = new java.util.function.BooleanSupplier() {
            public boolean getAsBoolean() {
                // A player also stops at exit, even when no one bumps its serial.
                return (ring ? ringSerial : soundSerial) == serial && !common.isexiting;
            }
        };
        Runnable player = new Runnable() {
            public void run() {
                PopupCall.play(pcm, loop, device, going);
            }
        };
        if (async) {
            new Thread(player, ring ? "Ring" : "Sound").start();
        } else {
            player.run();
        }
    }
    // The events queued since the last poll, one a line; "" when none.
    public String API_Poll() {
        return common.pollNotifications(0);
    }

    // As API_Poll, but waits up to 5 s for an event first, so a client can poll in a loop
    // without spinning.
    public String API_PollSync() {
        return common.pollNotifications(5000);
    }
    // A list of numbers or SIP addresses (comma, semicolon or line separated, a JSON array of
    // strings too): each one not yet among the contacts is added.
    public boolean API_PushContactlist(String userlist) {
        boolean ok = false;
        // Brackets, quotes, commas, semicolons and line breaks all separate items, so
        // ["100","200"] gives 100 and 200.
        for (String item : userlist.split("[\\[\\]\",;\r\n]+")) {
            if (item.trim().length() > 0) {
                // "|| ok" comes after the call, so every item is tried even after one has
                // succeeded.
                ok = API_AddContact(item.trim()) || ok;
            }
        }
        return ok;
    }
    // Forgets the pending uploads; the files stay.
    public boolean API_RecFiles_Clear() {
        common.pendingUploads = "";
        common.saveSetting("pendinguploads", "");
        return true;
    }
    // Deletes the files of the pending uploads and forgets them.
    public boolean API_RecFiles_Del() {
        String[] items = common.pendingUploads.split(",", -1);
        // pendingUploads is a flat comma list of pairs whose second item is the file. An odd last
        // item has no pair and is skipped. Splitting with -1 keeps empty fields, so the pairs stay
        // aligned.
        for (int i = 0; i + 1 < items.length; i += 2) {
            common.deleteFile(items[i + 1]);
        }
        return API_RecFiles_Clear();
    }
    // Sends the pending uploads again, one after the other in a thread of their own. Each upload
    // queues its entry again as it starts, and only a failed one keeps it.
    public boolean API_RecFiles_Upload() {
        try {
            if (common.pendingUploads.length() < 1) {
                common.pendingUploads = common.getSetting("pendinguploads");
            }
            final String[] items = common.pendingUploads.split(",", -1);
            // An empty list splits to one empty item. With fewer than two items there is no pair
            // to send.
            if (items.length < 2) {
                return false;
            }
            // The list is emptied before the thread runs because each upload queues its entry
            // again. What remains at the end is exactly the failed ones.
            common.pendingUploads = "";
            new Thread("RecFilesUpload") {
                public void run() {
                    for (int i = 0; i + 1 < items.length; i += 2) {
                        // run() rather than start(): the uploads go one after another in this
                        // thread. keeprecfiles chooses the mode passed to each.
                        new HttpUploadThread(items[i + 1], items[i], common, common.keepRecFiles > 0 ? 3 : 2).run();
                    }
                    // Saved once, after the last upload, so the stored list holds only what
                    // failed.
                    common.saveSetting("pendinguploads", common.pendingUploads);
                }
            }.start();
            return true;
        } catch (Throwable e) {
            common.ErrorLog(2, "QuariVia API_RecFiles_Upload", e);
            return false;
        }
    }
    // Uploads the listed files (comma or line separated) to the given http(s) address, or to the
    // configured one when none is given. There is no FTP client, so an ftp address fails.
    public boolean API_RecFiles_UploadEx(final String filelist, final String target) {
        // Case-insensitive, so an "https" target passes too; an empty target uses the configured
        // address.
        if (target.length() > 0 && !target.toLowerCase().startsWith("http")) {
            common.log(2, "ERROR,RecFiles_UploadEx: only http(s) uploads are supported: " + target);
            return false;
        }
        new Thread("RecFilesUploadEx") {
            public void run() {
                for (String path : filelist.split("[,\r\n]+")) {
                    if (path.trim().length() > 0) {
                        (target.length() > 0 ? new HttpUploadThread(target, path.trim(), "", common)
                                : new HttpUploadThread(path.trim(), "", common, 3)).run();
                    }
                }
            }
        }.start();
        // The answer reflects only the list; the uploads' results come later from the thread.
        return filelist.trim().length() > 0;
    }
    // record 1 starts, 0 stops recording the call on the current line (only that call).
    public boolean API_Record(int record) {
        return API_VoiceRecord(record, 1, "", -1);
    }
    // Registers the account; non-empty values replace the credentials first. noOptimal has no
    // effect here: there is only the one route to the server.
    public boolean API_Register(String server, String username, String password, String authname, String displayname, boolean noOptimal) {
        try {
            // Any non-empty part counts; with all of them empty, the fields keep the account they
            // hold.
            if ((server + username + password + authname + displayname).length() > 0) {
                API_SetCredentials(server, username, password, authname, displayname);
            }
            API_StartStack();
            return mainthread.register(-1);
        } catch (Throwable e) {
            common.ErrorLog(2, "QuariVia API_Register", e);
            return false;
        }
    }

    public boolean API_Register() {
        return API_Register("", "", "", "", "", false);
    }

    public boolean API_Registered() {
        return API_IsRegistered();
    }

    // Extra accounts are not kept: the default account is registered.
    public boolean API_RegisterEx(String accounts) {
        return API_Register();
    }

    public boolean API_RegisterNoParam() {
        return API_Register();
    }
    public boolean API_Reject(int line) {
        PopupCall call = callOn(line);
        return call != null && call.reject(486, "Busy Here", "");
    }

    public boolean API_RejectEx(int line, String reason) {
        PopupCall call = callOn(line);
        return call != null && call.reject(603, reason != null && reason.length() > 0 ? reason : "Decline", "");
    }
    // A new SIP engine in place of the running one (a reset, extcmd_reset): the old one
    // unregisters and ends, and a phone that was registered registers again from the new one.
    public boolean API_ReStart() {
        // Read before the stop, which unregisters; only a phone that was registered registers
        // again.
        boolean registered = API_IsRegistered();
        API_Stop(true);
        return API_StartStack() && (!registered || API_Register());
    }
    // codec,packets sent,packets received
    public String API_RTPStat(int line) {
        PopupCall call = callOn(line);
        // RTP payload type 8 is PCMA; any other value is reported as PCMU.
        return call == null ? "" : (call.payload == 8 ? "PCMA" : "PCMU") + "," + Common.longToString(call.sentPackets) + ","
                + Common.longToString(call.receivedPackets);
    }
    // Files of the API live in the work directory; only the name part of filename counts, so a
    // client cannot write elsewhere.
    public boolean API_SaveFile(String filename, String content) {
        return writeWorkFile(filename, content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
    // bin carries one byte a character.
    public boolean API_SaveFileRaw(String filename, String bin) {
        return writeWorkFile(filename, Common.StrToBytes(bin));
    }

    boolean writeWorkFile(String filename, byte[] data) {
        try {
            common.createDirectory(common.userDirectory);
            java.nio.file.Files.write(new java.io.File(workFile(filename)).toPath(), data);
            return true;
        } catch (Throwable e) {
            common.ErrorLog(3, "QuariVia writeWorkFile " + filename, e);
            return false;
        }
    }

    String workFile(String filename) {
        // The directory is joined without a separator, so userDirectory must end with one. Only
        // the name part is used, so "../x.txt" writes x.txt.
        return common.userDirectory + common.getFileName(filename);
    }

    // The file's address on the HTTP server (http_addr): FILENAME in it is replaced, else the
    // name is appended as a path.
    String remoteFileUrl(String filename) {
        String name = common.getFileName(filename);
        String base = common.httpAddr;
        // With FILENAME, "...?f=FILENAME" and rec.wav give "...?f=rec.wav". Otherwise a "/" is
        // added between base and name unless the base already ends with one.
        return base.indexOf("FILENAME") >= 0 ? common.ReplaceStr(base, "FILENAME", name, true) : base + (base.endsWith("/") ? "" : "/") + name;
    }
    public boolean API_SaveFileRemote(String filename, String content) {
        return common.httpAddr.length() > 0 && common.httpRequest(remoteFileUrl(filename), content) != null;
    }
    // Screen sharing is sent as video: refused with it.
    public boolean API_ScreenShare(String peer) {
        return !videoRefused("API_ScreenShare");
    }

    public boolean API_ScreenShareAccept(String peer) {
        return !videoRefused("API_ScreenShareAccept");
    }

    public boolean API_ScreenShareReject(String peer) {
        return !videoRefused("API_ScreenShareReject");
    }
    // A SIP MESSAGE to peer, or to the other side of the call on line when peer is empty. Group
    // chat is not built: group is not used.
    public boolean API_SendChat(int line, String peer, String group, String message) {
        String to = chatPeer(line, peer);
        return to.length() > 0 && mainthread.sendOutOfDialog("MESSAGE", to, "text/plain;charset=UTF-8", message);
    }

    // RFC 3994 "is composing" state, sent as a MESSAGE.
    public boolean API_SendChatIsComposing(int line, String peer) {
        String to = chatPeer(line, peer);
        return to.length() > 0 && mainthread.sendOutOfDialog("MESSAGE", to, "application/im-iscomposing+xml",
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<isComposing xmlns=\"urn:ietf:params:xml:ns:im-iscomposing\"><state>active</state></isComposing>\r\n");
    }

    String chatPeer(int line, String peer) {
        if (!API_StartStack()) {
            return "";
        }
        PopupCall call = peer == null || peer.trim().length() < 1 ? callOn(line) : null;
        return call != null ? call.remoteUri : peer == null ? "" : peer.trim();
    }

    public boolean API_SendSIP(String message) {
        return message != null && message.trim().length() > 0 && API_StartStack() && mainthread.sendRaw(message);
    }
    public boolean API_SendVideoRTP(byte[] enc, int length) {
        return !videoRefused("API_SendVideoRTP");
    }
    // What it would set up at address is not in this build (the callers only pass it on), so it
    // does nothing rather than guess.
    public boolean API_ServerInit(String address) {
        return notKnown("API_ServerInit");
    }

    // For functions whose work is not in this build: nothing done, and the log says why.
    boolean notKnown(String function) {
        common.log(2, "WARNING," + function + " is not available in this build (what it does is not known): nothing done");
        return false;
    }
    // The SIP server runs the vendor's server: the answer to the last REGISTER names it.
    public boolean API_ServerIsMizu() {
        String answer = API_GetLastRecSIPMessage("REGISTER");
        // Both headers are tested, since an answer may carry either one.
        return isVendorAgent(TlsOwner.header(answer, "Server") + TlsOwner.header(answer, "User-Agent"));
    }
    // Asked for by the hidden adbtlc codes 914 (A) and 741 (B) beside the licence reads, and by the
    // API. What they switch is not in the code; in demo mode they change nothing and say so.
    public void API_SetAChange() { PutToDebugLog(2, "WARNING,API_SetAChange not available (demo mode): nothing changed"); }
    public boolean API_SetAudioDevice(int dev, String name) {
        return API_SetAudioDevice(dev, name, 0);
    }

    // dev as in API_GetAudioDevice; "" chooses the system's default. The name must be one Java
    // Sound offers. Kept with the settings (the audiodevice* parameters at the next start); the
    // lines a call opens at its start use it, so immediate cannot switch a call in progress.
    public boolean API_SetAudioDevice(int dev, String name, int immediate) {
        name = name == null ? "" : name.trim();
        // "" skips the check and selects the system default.
        if (name.length() > 0 && PopupCall.mixer(name) == null) {
            common.log(3, "WARNING,SetAudioDevice: no audio device " + name);
            return false;
        }
        if (dev == 1) {
            common.audioDeviceIn = name;
        } else if (dev == 2) {
            common.audioDeviceRing = name;
        } else {
            common.audioDeviceOut = name;
        }
        // The key follows dev: 1 audiodevicein, 2 audiodevicering, anything else audiodeviceout.
        common.saveSetting(dev == 1 ? "audiodevicein" : dev == 2 ? "audiodevicering" : "audiodeviceout", name);
        return true;
    }
    public void API_SetBChange() { PutToDebugLog(2, "WARNING,API_SetBChange not available (demo mode): nothing changed"); }
    // Kept with the settings, so the list survives a restart.
    public boolean API_SetBlacklist(String list) {
        common.blacklist = list.trim();
        common.saveSetting("blacklist", common.blacklist);
        return true;
    }
    // Replaces the fields of the contact key names (made when missing) with a PhoneEntry line.
    public boolean API_SetContact(String key, String params) {
        PhoneEntry entry = common.findContact(key);
        PhoneEntry parsed = new PhoneEntry(common);
        // A line that does not parse leaves the list as it was.
        if (!parsed.parseLine(params)) {
            return false;
        }
        if (entry != null) {
            // The old entry is removed and the new one added at the end, so the contact moves to
            // the end of the list.
            common.getContactList().remove(entry);
        }
        common.getContactList().add(parsed);
        parsed.updateState();
        common.saveContactList();
        return true;
    }
    public boolean API_SetContactName(String key, String value) {
        return contactField(key, 0, value) != null;
    }
    public boolean API_SetContactPhone(String key, String value) {
        return contactField(key, 2, value) != null;
    }
    // Replaces the whole list with PhoneEntry lines, one a line; lines that don't parse are left
    // out.
    public boolean API_SetContacts(String contacts) {
        try {
            java.util.ArrayList<PhoneEntry> list = common.getContactList();
            // The list is emptied even when nothing parses, and the empty list is saved.
            list.clear();
            for (String line : contacts.split("\r?\n")) {
                PhoneEntry entry = new PhoneEntry(common);
                if (entry.parseLine(line)) {
                    list.add(entry);
                }
            }
            common.saveContactList();
            return true;
        } catch (Throwable e) {
            common.ErrorLog(3, "QuariVia API_SetContacts", e);
            return false;
        }
    }
    public boolean API_SetContactSIP(String key, String value) {
        return contactField(key, 1, value) != null;
    }
    public boolean API_SetContactSpeedDial(String key, String value) {
        return contactField(key, 3, value) != null;
    }
    public boolean API_SetContactStatus(String key, String value) {
        return contactField(key, 4, value) != null;
    }

    // One field of the contact key names: 0 name, 1 SIP address, 2 phone number, 3 speed dial,
    // 4 status. With a value it is set (the contact is made when missing, with key as its number)
    // and the list saved; without, it is read ("" when there is no such contact).
    String contactField(String key, int field, String value) {
        try {
            PhoneEntry entry = common.findContact(key);
            if (value == null) {
                // A read leaves the list unchanged; a missing contact reads as "".
                return entry == null ? "" : new String[] {entry.name, entry.sipAddress, entry.number, entry.speedDial, Common.IntToStr(entry.status)}[field];
            }
            if (entry == null && key.trim().length() < 1) {
                // an empty key names no contact, so none is made for it
                return null;
            }
            if (entry == null) {
                // The key names the contact by its number, or by its name when the number is set.
                entry = new PhoneEntry(common);
                // When the number is the field being set, the key becomes the new contact's name
                // instead.
                if (field == 2) {
                    entry.name = key.trim();
                } else {
                    entry.number = key.trim();
                }
                common.getContactList().add(entry);
            }
            switch (field) {
                case 0: entry.name = value; break;
                case 1: entry.sipAddress = value; break;
                case 2: entry.number = value; break;
                case 3: entry.speedDial = value; break;
                // Any field number above 3 sets the status, and a non-numeric value is converted
                // by strToInt.
                default: entry.status = Common.strToInt(value); break;
            }
            entry.updateState();
            common.saveContactList();
            // A non-null return is what the API_SetContact* setters count as success.
            return value;
        } catch (Throwable e) {
            common.ErrorLog(3, "QuariVia contactField " + key, e);
            return null;
        }
    }
    // The fields hold the account the engine registers; empty values leave a field as it is.
    public boolean API_SetCredentials(String server, String username, String password, String authname, String displayname) {
        try {
            if (server.length() > 0) {
                SetFieldServer(server, true);
            }
            if (username.length() > 0) {
                SetFieldUsername(username);
            }
            if (password.length() > 0) {
                SetFieldPwd(password);
                // A new password drops a stored HA1 digest, so the password is what authenticates.
                common.md5Auth = "";
            }
            if (authname.length() > 0) {
                SetFieldAuthusername(authname);
            }
            if (displayname.length() > 0) {
                SetFieldDisplayname(displayname);
            }
            return true;
        } catch (Throwable e) {
            common.ErrorLog(2, "QuariVia API_SetCredentials", e);
            return false;
        }
    }

    // The default credentials: those the parameters (command line, ini files) give.
    public boolean API_SetCredentials() {
        return API_SetCredentials(Common.serverAddress, common.getParameter("username", ""), common.getParameter("password", ""),
                common.getParameter("authusername", ""), common.getParameter("displayname", ""));
    }

    // md5 is the digest HA1 (MD5 of username:realm:password), used in place of the password.
    public boolean API_SetCredentialsMD5(String server, String username, String md5, String realm) {
        boolean ok = API_SetCredentials(server, username, "", "", "");
        // Set after API_SetCredentials, which is passed no password and so leaves md5Auth as it
        // was.
        common.md5Auth = md5;
        common.realm = realm;
        return ok;
    }
    // No part of the phone uses a DID (the xdidchange counter PhoneInitializer keeps only counts
    // down), so a change would have no effect: it is refused as API_SetAChange is.
    public boolean API_SetDIDChange(String did1, String did2, String fromcode) {
        return notKnown("API_SetDIDChange");
    }
    public boolean API_SetLine(int line) {
        // Line numbers start at 1; without an engine there is no line to choose.
        if (mainthread == null || line < 1) {
            return false;
        }
        mainthread.currentLine = line;
        return true;
    }

    public boolean API_SetLineEx(String line) {
        return API_SetLine(Common.strToInt(line, -1));
    }
    // Set through the API, the value outranks the ini files and the command line; it is not
    // saved. False for an empty name.
    public boolean API_SetParameter(String param, String value) {
        if (param == null || param.trim().length() < 1 || value == null) {
            return false;
        }
        common.setParameter(param, value, false, Common.TAG_API);
        return true;
    }

    public boolean API_SetParameter(String param, int value) {
        return API_SetParameter(param, Common.IntToStr(value));
    }

    public boolean API_SetParameter(String param, long value) {
        return API_SetParameter(param, Common.longToString(value));
    }

    public boolean API_SetParameter(String param, boolean value) {
        return API_SetParameter(param, Common.BoolToStr(value));
    }

    // key=value lines; true when at least one was set.
    public boolean API_SetParameters(String parameters) {
        boolean any = false;
        for (String line : (parameters == null ? "" : parameters).split("[\r\n]+")) {
            // Lines without '=', or starting with it, are skipped. "|=" evaluates both sides, so
            // every line is set.
            if (line.indexOf('=') > 0) {
                any |= API_SetParameter(common.substringBefore(line, "=", false), common.substringAfter(line, "=", false).trim());
            }
        }
        return any;
    }
    // Sets and keeps our presence status (Online, Away, DND, Offline, Invisible, ...). The engine
    // sees the change on its tick and notifies every subscriber.
    public boolean API_SetPresenceStatus(String status) {
        if (Common.enablePresence < 1) {
            return featureOff("Presence", "enablepresence");
        }
        common.lastPresence = status == null ? "" : status.trim();
        // Going invisible records the start time, any other value clears it (as PhoneInitializer does).
        common.invisibleSince = common.lastPresence.equalsIgnoreCase("invisible") ? Common.now() : 0L;
        common.saveSetting("lastpresence", common.lastPresence);
        return true;
    }
    // Adds a header to every later request; an empty one removes those added so far.
    public boolean API_SetSIPHeader(int line, String header) {
        if (header == null || header.trim().length() < 1) {
            // An empty header clears every custom header, not only those for line.
            common.customSipHeaders = "";
        } else {
            common.customSipHeaders = common.addCustomSipHeader(common.customSipHeaders, header);
        }
        return true;
    }
    // A desktop has one output, the sound card's speaker; there is no earpiece to switch to.
    public boolean API_SetSpeakerMode(boolean on) {
        if (!on) {
            common.log(3, "WARNING,SetSpeakerMode: no earpiece on this device");
        }
        return on;
    }
    // The Wi-Fi network's name as the host sees it (Java cannot read it): Common.ssidVal, as
    // the ssidval parameter sets it at the start, which API_GetParameter then answers too.
    public boolean API_SetSSID(String ssidval) {
        // Set in both places, so the field and API_GetParameter agree.
        Common.ssidVal = ssidval == null ? "" : ssidval.trim();
        return API_SetParameter("ssidval", Common.ssidVal);
    }
    // dev as in API_GetVolume.
    public boolean API_SetVolume(int dev, int volume) {
        return storeVolume(dev == 1, volume);
    }
    // Microphone and speaker volume, 0..100: kept with the settings, where the sliders and the
    // calls' audio read it (loadVolume).
    public boolean API_SetVolumeIn(int volume) {
        return storeVolume(true, volume);
    }

    public boolean API_SetVolumeOut(int volume) {
        return storeVolume(false, volume);
    }

    boolean storeVolume(boolean input, int volume) {
        // Out of range fails without saving; 0 and 100 are allowed.
        if (volume < 0 || volume > 100) {
            return false;
        }
        common.SetIntSetting(input ? "volumein" : "volumeout", volume);
        // The sliders follow the stored value at once.
        LoadVolumeSettings(input);
        return true;
    }
    // 1 when the SIP engine should be restarted (API_Stop, then API_Start): its thread ended by
    // an error, or the address it signals from has gone (a network change) so its Via and
    // Contact reach nobody. A stopped or not yet started engine is no reason: a start makes it.
    public int API_ShouldReset() {
        TlsOwner engine = mainthread;
        if (engine == null || common.isexiting) {
            return 0;
        }
        // The engine thread has ended; a restart makes a new one.
        if (!engine.isAlive()) {
            return 1;
        }
        try {
            // localIp no longer belongs to any local interface.
            if (engine.transport >= 0 && java.net.NetworkInterface.getByInetAddress(java.net.InetAddress.getByName(engine.localIp)) == null) {
                return 1;
            }
        } catch (Throwable e) {
            common.ErrorLog(3, "QuariVia API_ShouldReset", e);
        }
        return 0;
    }

    // A call made now would fail for the same reasons.
    public boolean API_ShouldResetBeforeCall() {
        return API_ShouldReset() > 0;
    }
    // Opens the log window PhoneInitializer made; false where there is none (no GUI) or the
    // build forbids the log view.
    public boolean API_ShowLog() {
        // The build's flag is checked on each call, and API_StartStack turns it off for an SDK
        // phone.
        if (logframe == null || !Common.canOpenLogView) {
            return false;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                logframe.setVisible(true);
            }
        });
        return true;
    }
    public boolean API_SoftphoneScreenshare(String peer) {
        return !videoRefused("API_SoftphoneScreenshare");
    }

    public boolean API_SoftphoneVideoCall(String peer) {
        return !videoRefused("API_SoftphoneVideoCall");
    }
    // Init and start: SipApi's initializeAndStart comes here with a phone that init() has not
    // set up yet; API_StartStack runs init() for it.
    public boolean API_Start() {
        return API_StartStack();
    }
    // A second start whose difference from API_Start is not in this build.
    public boolean API_Start2() {
        return notKnown("API_Start2");
    }
    // The ring tone (the ringtone file, else a 425 Hz tone) on the ring device until StopRing; a
    // beep where there is no output line. The ringing state holds either way.
    public boolean API_StartRing(int line) {
        // An unreadable ringtone file falls back to the built-in tone.
        short[] tone = common.ringtone.length() > 0 ? PopupCall.readSound(common.expandPath(common.ringtone)) : null;
        // Set before the player starts, so API_StopRing reports true even when no output line
        // plays.
        ringing = true;
        common.log(3, "EVENT,ring started for line " + Common.IntToStr(line));
        playLocal(tone != null ? tone : PopupCall.ringTone(), true, common.audioDeviceRing, true, true);
        return true;
    }
    // Creates and starts the SIP engine once; it is mainthread and common.callmanager.
    public boolean API_StartStack() {
        try {
            if (modulestatus == 0) {
                // SipApi's phone (initialize, then startStack or initializeAndStart) has not run
                // init() yet, whose PhoneInitializer loads the parameters the engine needs and
                // comes back here. It shows no window, so the log window stays shut too (getLogs
                // has the log). startTime marks the start done for SipApi's push state changes.
                Common.canOpenLogView = false;
                init();
                // The start time is set only when init ran here, for SipApi's phone.
                common.startTime = Common.now();
            }
            // Only one engine exists at a time: a second start returns true without making
            // another. After API_Stop the field is null, so the next start builds a fresh one.
            if (mainthread == null) {
                mainthread = new TlsOwner(common);
                // The call manager is published before the thread starts, so code reached from the
                // engine's first steps finds it.
                common.callmanager = mainthread;
                // running is set before start(), so the new thread's loop never sees it clear.
                mainthread.running = true;
                mainthread.start();
                // The internet check runs beside the engine until it stops; "inetcheck=0" turns
                // it off.
                common.netCheckEnabled = common.getBoolParameter("inetcheck", true);
                inetCheck = new InetCheckThread(common);
                inetCheck.start();
            }
            return true;
        } catch (Throwable e) {
            common.ErrorLog(2, "QuariVia API_StartStack", e);
            return false;
        }
    }

    // Stops the engine; gentle unregisters and hangs up first. A later start makes a new engine.
    // Synchronized so that API_WaitFor can wait for a stop in progress to finish.
    public synchronized void API_Stop(boolean gentle) {
        try {
            // mainthread is cleared before the engine stops. API calls made during the stop then
            // see no engine, and API_WaitFor's poll ends. The lock this method holds keeps the
            // waiter out until stopEngine returns.
            TlsOwner engine = mainthread;
            mainthread = null;
            if (engine != null) {
                common.callmanager = null;
                // The unregister request is spent by this stop only. It stays set when no engine
                // was running, so it still applies to the next stop.
                engine.stopEngine(gentle && !noUnregister);
                noUnregister = false;
            }
            if (inetCheck != null) {
                // The internet check belongs to the engine it was started with, so it goes with
                // it; the next API_StartStack makes a new one.
                inetCheck.requestStop();
                inetCheck = null;
            }
        } catch (Throwable e) {
            common.ErrorLog(2, "QuariVia API_Stop", e);
        }
    }
    // False when it was not ringing.
    public boolean API_StopRing(int line) {
        boolean was = ringing;
        ringing = false;
        // The bump stops every ring player now running; other local sounds keep playing.
        ringSerial++;
        return was;
    }
    public boolean API_StopVideo(int line) {
        return !videoRefused("API_StopVideo");
    }

    // The program's own audio to the peer of the call on line, in place of the microphone, on
    // API_PlaySound's path (the call's outSound): 8 kHz 16-bit signed little-endian mono PCM.
    // Each piece is queued after what is still unsent, so audio can come in pieces;
    // API_PlaySound with start 0 drops the rest. The callers give mode no meaning: not used.
    public boolean API_StreamSoundBuff(int line, int mode, byte[] data, int length) {
        PopupCall call = callOn(line);
        // A length of 0 still succeeds and only drops nothing.
        if (call == null || data == null || length < 0) {
            return false;
        }
        // The call's sender takes frames under the call's lock.
        synchronized (call) {
            // Only the unsent tail from outSoundPos is kept, so nothing already played is
            // repeated. A looping sound has no end to append to, so it is dropped and the stream
            // replaces it.
            short[] rest = call.outSound == null || call.outSoundLoop ? new short[0] : java.util.Arrays.copyOfRange(call.outSound, call.outSoundPos, call.outSound.length);
            // Each sample takes two bytes, so an odd trailing byte is dropped and never carried
            // into the next piece. For example, length 3201 gives 1600 new samples, and a length
            // past data.length is cut to data.length.
            short[] pcm = java.util.Arrays.copyOf(rest, rest.length + Math.min(length, data.length) / 2);
            for (int i = rest.length; i < pcm.length; i++) {
                int at = 2 * (i - rest.length);
                // Little-endian: the low byte is masked to 0..255 and the high byte keeps its
                // sign. Bytes 0x34, 0x12 give 0x1234, and 0x00, 0xFF give -256.
                pcm[i] = (short) ((data[at] & 0xff) | (data[at + 1] << 8));
            }
            // The merged buffer starts at its first unsent sample and plays once; a loop set by
            // API_PlaySound ends here.
            call.outSoundPos = 0;
            call.outSoundLoop = false;
            call.outSound = pcm;
        }
        return true;
    }

    // The same read from in (until it ends) in the background, a piece each 200 ms of audio.
    public boolean API_StreamSoundStream(final int line, final int mode, final InputStream in) {
        if (callOn(line) == null || in == null) {
            return false;
        }
        new Thread("StreamSound") {
            public void run() {
                try {
                    // 3200 bytes are 1600 16-bit samples, which at 8000 samples a second is 200 ms
                    // of audio.
                    byte[] piece = new byte[3200];
                    int n;
                    // readNBytes blocks until the piece is full or the stream ends, so only the
                    // last piece can be short. A 0 at the end stops the loop.
                    while ((n = in.readNBytes(piece, 0, piece.length)) > 0) {
                        if (!API_StreamSoundBuff(line, mode, piece, n)) {
                            // API_StreamSoundBuff fails once the line has no call, which ends the
                            // thread; the stream is not closed here.
                            break;   // the call has ended
                        }
                    }
                } catch (Throwable e) {
                    common.ErrorLog(3, "QuariVia API_StreamSoundStream", e);
                }
            }
        }.start();
        return true;
    }
    // The API reaches the phone.
    public boolean API_Test() {
        return true;
    }

    public String API_TestEcho(String echo) {
        return echo;
    }

    // Text holding the API's own separators and quotes, so a client can check that its
    // decoding leaves them intact.
    public String API_TestEncoded() {
        return "encoded test: a,b;c=d&e?f \"g\" 'h' <i>";
    }

    // Beyond API_Test: the SIP engine runs as well.
    public boolean API_TestEx() {
        return mainthread != null && mainthread.isAlive();
    }

    // A marker line in the log (level 1 also reaches the console), to find a client's steps.
    public void API_TestPrint() {
        common.log(1, "EVENT,API_TestPrint");
    }

    public String API_TestService() {
        return "OK: " + (Common.isService ? "service" : "application") + " version " + Common.IntToStr(Common.version);
    }
    public boolean API_Transfer(int line, String target) {
        return refuseUnlicensed("Transfer");
    }

    // Conference and transfer sit behind the licence gate (level above 20). Demo mode stays
    // below it, so they answer not licensed; neither is built beyond the gate.
    boolean refuseUnlicensed(String what) {
        // Above level 20 the feature is described as missing rather than unlicensed.
        String why = common.licenseLevel > 20 ? " is not available" : " is not licensed";
        common.log(3, "WARNING," + what + why);
        SetStatusText(what + why);
        return false;
    }
    public boolean API_TransferDialog() {
        return refuseUnlicensed("Transfer");
    }
    // Removes the registration (Expires 0); waitfor > 0 waits that many ms for the server's answer.
    public boolean API_Unregister(int waitfor) {
        try {
            if (mainthread == null || !mainthread.register(0)) {
                return false;
            }
            // The loop polls every 50 ms until the answer changes registerState or waitfor runs
            // out. With waitfor 0 or less it never waits, and a timeout still answers true because
            // the request went out.
            for (long end = Common.now() + waitfor; Common.now() < end && common.registerState == TlsOwner.REG_PENDING; ) {
                Common.sleepMillis(50);
            }
            return true;
        } catch (Throwable e) {
            common.ErrorLog(2, "QuariVia API_Unregister", e);
            return false;
        }
    }
    // Ends every presence, BLF and voicemail subscription this phone made.
    public boolean API_Unsubscribe() {
        return mainthread != null && mainthread.unsubscribe();
    }
    // Voice activity of the call on the current line as its RTP path last saw it: line,local,
    // remote, 1 where the last 20 ms sent (local) or received (remote) carried voice, 0 for
    // silence or hold. "" without a call in progress.
    public String API_VAD() {
        PopupCall call = callOn(-1);
        // Only a call in SPEAKING state is reported.
        if (call == null || call.callState != PopupCall.SPEAKING) {
            return "";
        }
        boolean held = call.onHold || call.remoteHold;
        return Common.IntToStr(call.line) + "," + (!held && voiced(call.sentFrame) ? "1" : "0") + "," + (!held && voiced(call.lastFrame) ? "1" : "0");
    }

    // Voice, not silence: a mean level above about -40 dBFS.
    static boolean voiced(short[] frame) {
        long sum = 0;
        // The null test sits in the loop condition, so a missing frame adds nothing instead of
        // throwing.
        for (int i = 0; frame != null && i < frame.length; i++) {
            sum += Math.abs(frame[i]);
        }
        // 328 is about 32768 / 100, so the mean absolute sample must pass 1% of full scale (-40
        // dBFS). A 160-sample frame (20 ms at 8 kHz) needs a sum above 52480. A null frame is
        // never voiced.
        return frame != null && sum > 328L * frame.length;
    }
    public void API_VideoAccept(int line, boolean accept) {
        videoRefused("API_VideoAccept");
    }

    public boolean API_VideoDisplayAccept() {
        return !videoRefused("API_VideoDisplayAccept");
    }

    public String API_VideoGetCodec() {
        videoRefused("API_VideoGetCodec");
        return "";
    }

    public String API_VideoGetCointainer() {
        videoRefused("API_VideoGetCointainer");
        return "";
    }

    // -1: no video payload type is in use.
    public int API_VideoGetPayload() {
        videoRefused("API_VideoGetPayload");
        return -1;
    }

    // This build has no video: below the licence gate it is refused as not licensed,
    // above it (never in demo mode) as missing. Always true: the caller refuses.
    boolean videoRefused(String function) {
        common.log(3, "WARNING," + function + ": video " + (common.canUseVideo() ? "is not available in this build" : "not licensed"));
        return true;
    }
    // SipApi's voiceRecord(line, record, filename): record 0 stops, else starts.
    public boolean API_VoiceRecord(int line, int record, String filename) {
        return API_VoiceRecord(record, 0, filename, line);
    }

    // Records calls (PopupCall: WAV, both directions as voicerecording says). startstop 0 stops,
    // other values start (3 is the API's default). now 0 also sets voicerecording for the calls
    // that follow; otherwise only the calls in progress change. filename "" takes the name the
    // voicerecfilename* parameters make. line -2: every call, -1: the current line's.
    public boolean API_VoiceRecord(int startstop, int now, String filename, int line) {
        try {
            if (now == 0) {
                // Starting keeps a voicerecording mode above 1 and raises 0 to 1; stopping sets 0.
                common.voiceRecording = startstop == 0 ? 0 : Math.max(1, common.voiceRecording);
            }
            // now 0 succeeds even when no call changes, because the setting itself changed.
            boolean done = now == 0;
            TlsOwner engine = mainthread;
            if (engine != null) {
                PopupCall current = callOn(line);
                for (PopupCall call : engine.calls) {
                    // Line -2 means every call; otherwise only the call callOn finds for line.
                    if (line == -2 || call == current) {
                        done |= startstop == 0 ? call.stopRecording() : call.startRecording(filename == null ? "" : filename);
                    }
                }
            }
            return done;
        } catch (Throwable e) {
            common.ErrorLog(3, "QuariVia API_VoiceRecord", e);
            return false;
        }
    }
    // Blocks until the phone has stopped: an API_Stop from any thread (SipApi's stopAsync,
    // shutdownAsync) or the exit. API_Stop clears mainthread first and holds the phone's lock
    // until the engine is down (unregistered), so taking the lock after that waits for the end.
    public void API_WaitFor() {
        try {
            // The 50 ms poll waits for API_Stop to clear mainthread; exiting ends the wait as
            // well.
            while (mainthread != null && !common.isexiting) {
                Common.sleepMillis(50);
            }
            // Entering the lock waits for a stop still inside API_Stop.
            synchronized (this) {
                common.log(4, "EVENT,waitfor: phone stopped");
            }
        } catch (Throwable e) {
            common.ErrorLog(2, "QuariVia API_WaitFor", e);
        }
    }
    public int CallIDToLine(String callId) {
        PopupCall call = mainthread == null ? null : mainthread.findCall(callId);
        return call == null ? -1 : call.line;
    }
    public String GetFieldAuthusername() { return field_authusername.getText().trim(); }
    public String GetFieldCallto() { return field_callto.getText().trim(); }
    public String GetFieldDisplayname() { return field_displayname.getText().trim(); }
    public String GetFieldPwd() { return new String(field_password.getPassword()).trim(); }
    public String GetFieldServer() { return field_server.getText().trim(); }
    public String GetFieldUsername() { return field_username.getText().trim(); }
    // A page's JavaScript bridge; there is no browser around the standalone phone.
    public void InitJSObj() {
        PutToDebugLog(5, "EVENT,no browser: no JavaScript object");
    }

    // Dial pad keys in order: jButton1 is "1", jButton3 "3", jButton6 "6", jButton12 "#".
    static final String DIALKEYS = "123456789*0#";
    JButton[] dialpad;
    String lastcallto = "";
    boolean autocalldone;
    long startedat;
    int ticks;
    Color[] linebg = new Color[5];
    // Shown beside the call button while a call rings in (rejecttext).
    JButton rejectButton = new JButton();
    // The incoming call popup and the call it shows.
    JDialog popup;
    PopupCall popupFor;

    /**
     * Lays out the phone (JBuilder style: the components exist from the field initialisers, since
     * PhoneInitializer touches some of them before calling this). Which parts show is left to
     * PhoneInitializer (compact mode, the has* options, the licence).
     */
    public void jbInit() throws Exception {
        label7.setText("QuariVia");
        JPanel top = new JPanel(new BorderLayout());
        top.add(label7, BorderLayout.CENTER);
        top.add(jButton28, BorderLayout.EAST);

        JPanel form = new JPanel(new GridBagLayout());
        JLabel[] labels = {label4, label2, label1, jLabel1, jLabel4, label3};
        JTextField[] fields = {field_server, field_username, field_password, field_authusername, field_displayname, field_callto};
        String[] names = {"Server", "Username", "Password", "Auth username", "Display name", "Call to"};
        for (int i = 0; i < fields.length; i++) {
            labels[i].setText(names[i]);
            fields[i].setColumns(14);
            form.add(labels[i], cell(0, i, 0));
            form.add(fields[i], cell(1, i, 1));
        }

        // The order must match DIALKEYS: jButton10 is "*", jButton11 "0" and jButton12 "#".
        dialpad = new JButton[] {jButton1, jButton2, jButton3, jButton4, jButton5, jButton6, jButton7, jButton8, jButton9, jButton10, jButton11, jButton12};
        // Splitting on "" gives the 12 single characters, one for each key.
        setTexts(dialpad, DIALKEYS.split(""));
        setTexts(new JButton[] {button1, button2, jButton14, jButton15, jButton25, jButton18, jButton17, jButton19, jButton13, jButton23, jButton16, jButton20, jButton21, jButton22, jButton24},
                new String[] {"Connect", "Call", "Call", "Chat", "Hold", "Mute", "Transfer", "Redial", "Chat", "Audio", "Logs", "Line 1", "Line 2", "Line 3", "Line 4"});
        jButton23.setToolTipText("Select audio device");
        jCheckBox1.setText("Save settings");
        jLabel2.setText("Mic");
        jLabel3.setText("Speaker");

        JPanel volume = new JPanel(new GridBagLayout());
        JComponent[] volumes = {jLabel2, jSlider1, jLabel3, jSlider2, jButton27, jSlider3, jButton26, jSlider4};
        for (int i = 0; i < volumes.length; i++) {
            // Even items (the labels and jButton26/27) go in column 0 with no width weight;
            // sliders go in column 1 and stretch. Row i / 2 puts one pair on each row.
            volume.add(volumes[i], cell(i % 2, i / 2, i % 2));
        }
        JPanel tools = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        for (JComponent c : new JComponent[] {jCheckBox1, jButton16, jButton29, jButton30, jButton31, button3, button4, button5}) {
            tools.add(c);
        }
        // Shown only where PhoneInitializer asks for them (high log level, video licence).
        jButton29.setVisible(false);
        jButton30.setVisible(false);
        jButton31.setVisible(false);
        JPanel status = new JPanel(new BorderLayout());
        status.add(jLabel1xx, BorderLayout.WEST);
        status.add(label5, BorderLayout.CENTER);
        jTextArea1.setRows(4);
        jScrollPane1.getViewport().add(jTextArea1);

        rejectButton.setVisible(false);
        Component[] rows = {top, form, grid(5, button1, button2, rejectButton, jButton14, jButton15), grid(3, dialpad),
                grid(3, jButton25, jButton18, jButton17, jButton19, jButton13, jButton23),
                grid(4, jButton20, jButton21, jButton22, jButton24), volume, tools, status, jScrollPane1};
        JPanel main = new JPanel(new GridBagLayout());
        main.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        for (int i = 0; i < rows.length; i++) {
            GridBagConstraints c = cell(0, i, 1);
            // Only the log area takes the extra height when the window grows.
            if (rows[i] == jScrollPane1) {
                c.fill = GridBagConstraints.BOTH;
                c.weighty = 1;
            }
            main.add(rows[i], c);
        }
        getContentPane().add(main, BorderLayout.CENTER);

        jButton3.addActionListener(new Jbutton3Listener(this));
        jButton6.addActionListener(new Jbutton6Listener(this));
        jButton21.addActionListener(new Jbutton21Listener(this));
        ActionListener buttons = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                buttonAction(e.getSource());
            }
        };
        // jButton3, jButton6 and jButton21 are left out because they have listeners of their own;
        // adding them here would run their action twice.
        for (JButton b : new JButton[] {jButton1, jButton2, jButton4, jButton5, jButton7, jButton8, jButton9, jButton10, jButton11, jButton12,
                button1, button2, rejectButton, jButton14, jButton15, jButton25, jButton18, jButton17, jButton19, jButton13, jButton23, jButton16, jButton20, jButton22, jButton24}) {
            b.addActionListener(buttons);
        }
        // The volume sliders (1 and 3 the microphone, 2 and 4 the speaker) set it through the
        // API, once let go; the value loaded from the settings comes back unchanged and is skipped.
        for (final JSlider slider : new JSlider[] {jSlider1, jSlider2, jSlider3, jSlider4}) {
            slider.addChangeListener(new javax.swing.event.ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent e) {
                    boolean input = slider == jSlider1 || slider == jSlider3;
                    // Setting the slider from the settings fires this listener too. Comparing with
                    // the stored volume skips that echo and avoids a save loop through
                    // LoadVolumeSettings.
                    if (!slider.getValueIsAdjusting() && slider.getValue() != API_GetVolume(input ? 1 : 0)) {
                        API_SetVolume(input ? 1 : 0, slider.getValue());
                    }
                }
            });
        }
    }

    static GridBagConstraints cell(int x, int y, double weightx) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        c.weightx = weightx;
        // Only cells with a width weight stretch; weight 0 keeps a label at its preferred size.
        c.fill = weightx > 0 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(1, 2, 1, 2);
        return c;
    }

    // A grid of equal buttons; GridBagLayout (unlike GridLayout) leaves no gap for a hidden one.
    static JPanel grid(int columns, JComponent... items) {
        JPanel panel = new JPanel(new GridBagLayout());
        for (int i = 0; i < items.length; i++) {
            // Items fill row by row: with 3 columns, item 4 is at x 1, y 1.
            panel.add(items[i], cell(i % columns, i / columns, 1));
        }
        return panel;
    }

    static void setTexts(AbstractButton[] items, String[] texts) {
        for (int i = 0; i < items.length; i++) {
            items[i].setText(texts[i]);
        }
    }

    // The call button (button2, jButton14 in compact mode) answers a call ringing in, else hangs
    // up while a call is up: the tick keeps its text in step. Connect likewise unregisters when
    // registered.
    void buttonAction(Object source) {
        try {
            // -1 for any button outside the dial pad; otherwise the index into DIALKEYS.
            int key = java.util.Arrays.asList(dialpad).indexOf(source);
            // Read once before the branches, so the call and reject buttons act on the same
            // ringing call.
            PopupCall ringing = mainthread == null ? null : mainthread.GetIncomingCall();
            if (key >= 0) {
                dialKey(DIALKEYS.substring(key, key + 1));
            } else if (source == button1) {
                if (API_IsRegistered()) {
                    API_Unregister(0);
                } else {
                    // With autocfgsave the Save settings box shows: ticked, the account typed in
                    // is kept for the next start.
                    if (common.autoCfgSave > 0 && jCheckBox1.isSelected()) {
                        SaveSettings();
                    }
                    register();
                }
            } else if (source == rejectButton) {
                if (ringing != null) {
                    API_RejectEx(ringing.line, "");
                }
            } else if ((source == button2 || source == jButton14) && ringing != null) {
                API_Accept(ringing.line);
            } else if (source == button2 || source == jButton14) {
                if (API_IsInCall()) {
                    API_Hangup(-1, "");
                } else {
                    call(GetFieldCallto());
                }
            } else if (source == jButton19) {
                call(lastcallto);
            } else if (source == jButton25) {
                API_Hold(-1, API_IsOnHold(-1) < 1);
            } else if (source == jButton18) {
                API_Mute(-1, API_IsMuted(-1) < 1);
            } else if (source == jButton17) {
                // The transfer target is typed into the callto field during the call.
                API_Transfer(-1, GetFieldCallto());
            } else if (source == jButton13 || source == jButton15) {
                API_Chat(GetFieldCallto());
            } else if (source == jButton23) {
                API_AudioDevice();
            } else if (source == jButton16) {
                if (logframe != null) {
                    logframe.setVisible(true);
                }
            } else if (source == jButton20 || source == jButton22 || source == jButton24) {
                API_SetLine(source == jButton20 ? 1 : source == jButton22 ? 3 : 4);
            }
        } catch (Throwable t) {
            common.ErrorLog(3, "QuariVia buttonAction", t);
        }
    }

    // Line -1 is the current line, as in the API's defaults.
    boolean call(String number) {
        // An empty number neither dials nor becomes the redial number.
        if (number.length() < 1) {
            return false;
        }
        // Kept before the call, so Redial repeats even a call that failed.
        lastcallto = number;
        return API_Call(-1, number);
    }

    boolean register() {
        return API_Register(GetFieldServer(), GetFieldUsername(), GetFieldPwd(), GetFieldAuthusername(), GetFieldDisplayname(), false);
    }

    // Before a call a key builds the number; in a call it is sent as DTMF.
    void dialKey(String key) {
        try {
            if (API_IsInCall()) {
                API_Dtmf(-1, key);
            } else {
                // Outside a call the digit is appended to the callto field.
                field_callto.setText(field_callto.getText() + key);
            }
        } catch (Throwable t) {
            common.ErrorLog(3, "QuariVia dialKey", t);
        }
    }

    public void jButton21_actionPerformed(ActionEvent e) {
        try {
            API_SetLine(2);
        } catch (Throwable t) {
            common.ErrorLog(3, "QuariVia line2", t);
        }
    }
    public void jButton3_actionPerformed(ActionEvent e) { dialKey("3"); }
    public void jButton6_actionPerformed(ActionEvent e) { dialKey("6"); }
    public String LineToCallID(int line) {
        PopupCall call = callOn(line);
        return call == null ? "" : call.callId;
    }
    // Stored settings rank above the ini files and below the command line (tag 500), so a start
    // with an explicit server or user is not overridden by the last session's values.
    public void LoadSettings() {
        try {
            common.loadSettingsFile();
            loadedcfgfileversion = Common.strToInt(common.getSetting("cfgversion"), 0);
            common.pendingUploads = common.getSetting("pendinguploads");
            for (Object key : common.storedSettings.keySet().toArray()) {
                common.setParameter((String) key, common.getSetting((String) key), false, 500);
            }
        } catch (Throwable e) {
            common.ErrorLog(3, "LoadSettings", e);
        }
    }
    // Sliders 1 and 3 show the input volume, 2 and 4 the output volume.
    public void LoadVolumeSettings(boolean input) {
        try {
            JSlider first = input ? jSlider1 : jSlider2;
            JSlider second = input ? jSlider3 : jSlider4;
            // The slider's own value is the default when no volume is stored.
            first.setValue(common.loadVolume(input, first.getValue()));
            second.setValue(common.loadVolume(input, second.getValue()));
        } catch (Throwable e) {
            common.ErrorLog(3, "LoadVolumeSettings", e);
        }
    }
    public void LogEnvironment() {
        PutToDebugLog(5, "EVENT,environment: java " + System.getProperty("java.version") + " " + System.getProperty("java.vendor")
                + ", os " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch")
                + ", dir " + System.getProperty("user.dir"));
    }
    // The query of the hosting page's URL: key=value pairs joined by '&', URL-encoded.
    public void parseDOCParams(String query) {
        try {
            for (String pair : query.split("&")) {
                int pos = pair.indexOf('=');
                if (pos > 0) {
                    // Keys and values are both URL-decoded ("a+b" becomes "a b"); pairs with no
                    // '=' or an empty key are skipped.
                    common.setParameter(java.net.URLDecoder.decode(pair.substring(0, pos), "UTF-8"), java.net.URLDecoder.decode(pair.substring(pos + 1), "UTF-8"), false, 800);
                }
            }
        } catch (Throwable e) {
            common.ErrorLog(3, "parseDOCParams", e);
        }
    }
    public void PutToDebugLog(int level, String msg) {
        if (common != null) {
            common.log(level, msg);
        }
    }
    // Keeps the account the phone holds (the fields, which API_SetCredentials fills) with the
    // stored settings, which the next start's LoadSettings takes as parameters.
    public void SaveSettings() {
        try {
            String[] keys = {"serveraddress", "username", "password", "authusername", "displayname"};
            String[] values = {GetFieldServer(), GetFieldUsername(), GetFieldPwd(), GetFieldAuthusername(), GetFieldDisplayname()};
            for (int i = 0; i < keys.length; i++) {
                // Empty fields are not saved, so the stored value of each is kept.
                if (values[i].length() > 0) {
                    common.saveSetting(keys[i], values[i]);
                }
            }
        } catch (Throwable e) {
            common.ErrorLog(2, "QuariVia SaveSettings", e);
        }
    }
    // The stored codec choices ("codec", "prefcodec" settings), kept for the engine's SDP.
    public String codec = "";
    public String prefcodec = "";
    public void SetCodec(String value) { codec = value == null ? "" : value.trim(); }
    public void SetFieldAuthusername(String value) { field_authusername.setText(value == null ? "" : value.trim()); }
    // Every caller passes true for the flag; there is no other form to tell apart.
    public void SetFieldCallto(String value, boolean always) { field_callto.setText(value == null ? "" : value.trim()); }
    public void SetFieldDisplayname(String value) { field_displayname.setText(value == null ? "" : value.trim()); }
    public void SetFieldPwd(String value) { field_password.setText(value == null ? "" : value.trim()); }
    public void SetFieldServer(String value, boolean always) { field_server.setText(value == null ? "" : value.trim()); }
    public void SetFieldUsername(String value) { field_username.setText(value == null ? "" : value.trim()); }
    public void SetPrefCodec(String value) { prefcodec = value == null ? "" : value.trim(); }
    public void SetStatusText(String text) { label5.setText(text == null ? "" : text); }

    /**
     * The 100 ms tick (TimerTickListener): once init has finished, auto register and then auto call
     * once; call and connect button texts; blinking line buttons; the deferred settings save.
     */
    public void timerTick() {
        try {
            if (!afterstartdone || common == null || common.isexiting) {
                return;
            }
            long now = Common.now();
            ticks++;
            // startedat is 0 only on the first tick after init has finished, so auto register runs
            // once.
            if (startedat == 0) {
                startedat = now;
                if (auto_register > 0) {
                    register();
                }
            }
            // The auto call waits for the registration (or 10 s of trying) and happens once, so
            // digits typed later never start a call by themselves.
            if (auto_call && !autocalldone && (auto_register < 1 || API_IsRegistered() || now - startedat > 10000)) {
                autocalldone = true;
                call(GetFieldCallto());
            }
            changeText(button1, API_IsRegistered() ? "Disconnect" : "Connect");
            // While a call rings in, the call button answers it and the button beside it rejects.
            PopupCall ringing = mainthread == null ? null : mainthread.GetIncomingCall();
            // A ringing call outranks a call in progress: the call button then answers instead of
            // hanging up.
            String calltext = API_IsInCall() ? "Hangup" : "Call";
            if (ringing != null) {
                calltext = answerText(true);
            }
            changeText(button2, calltext);
            changeText(jButton14, calltext);
            changeText(rejectButton, answerText(false));
            rejectButton.setVisible(ringing != null);
            // mustconnect (register=2) keeps the call and chat buttons off until registered.
            if (common.mustConnect && API_IsRegistered()) {
                button2.setEnabled(true);
                jButton15.setEnabled(true);
                jButton13.setEnabled(true);
            }
            // The popup shows a new call ringing in where hasincomingcallpopup is on, and the call
            // extcmd_popup names; it closes once its call stops ringing.
            if (common.popupcall) {
                // The request is cleared before the popup opens, so each extcmd_popup shows once.
                common.popupcall = false;
                showPopup(asyncrec_call);
            } else if (ringing != null && ringing != popupFor && common.hasIncomingCallPopup) {
                showPopup(ringing);
            }
            // popupFor is always set while popup is non-null, because showPopup sets both. The
            // popup closes as soon as its call leaves RINGING, whether it was answered, rejected
            // or given up.
            if (popup != null && popupFor.callState != PopupCall.RINGING) {
                popup.dispose();
                popup = null;
            }
            // A line with a call ringing in blinks.
            for (int i = 1; blinkiglines != null && i < blinkiglines.length; i++) {
                PopupCall call = mainthread == null ? null : mainthread.getCall(i);
                blinkiglines[i] = call != null && call.incoming && call.callState == PopupCall.RINGING ? 1 : 0;
            }
            // Every 5 ticks of 100 ms is 500 ms.
            if (ticks % 5 == 0) {
                blinkLines();
            }
            // TlsConnectionThread waits for the proxy credentials while this is 1: 3 answers
            // with them, 4 is a cancel.
            if (asyncneedproxyauthui == 1) {
                // The state moves to 2 before the dialog opens. A tick that runs while the modal
                // dialog waits then does not open a second one.
                asyncneedproxyauthui = 2;
                askProxyCredentials();
            }
            // Cleared first, so a failing save is not retried every tick.
            if (asynccfgsave > 0 && now - asynccfgsave > 2000) {
                asynccfgsave = 0;
                common.saveSettings();
            }
        } catch (Throwable t) {
            common.ErrorLog(3, "QuariVia timerTick", t);
        }
    }

    // Runs on the Swing thread from the tick, so the dialog waits there and the tick goes on later.
    void askProxyCredentials() {
        JTextField user = new JTextField(common.proxyUsername);
        JPasswordField pwd = new JPasswordField();
        Object[] fields = {tr("Username"), user, tr("Password"), pwd};
        if (JOptionPane.showConfirmDialog(this, fields, tr("Proxy authentication"), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            common.proxyUsername = user.getText().trim();
            // The proxy password is kept as typed, spaces included; only the username is trimmed.
            common.proxyPassword = new String(pwd.getPassword());
            // 3 and 4 are set only after the dialog closes, so the waiting connection sees the
            // credentials stored before the answer.
            asyncneedproxyauthui = 3;
        } else {
            asyncneedproxyauthui = 4;
        }
    }

    // The answer and reject buttons' texts: accepttext and rejecttext where given.
    String answerText(boolean accept) {
        String text = accept ? common.acceptText : common.rejectText;
        if (text.length() > 0) {
            return text;
        }
        return accept ? "Accept" : "Reject";
    }

    // The incoming call popup: the caller, and buttons that answer or reject the call. Only a
    // shown window pops one up.
    void showPopup(final PopupCall call) {
        // A hidden window pops nothing up, and the call is not remembered as shown.
        if (call == null || !isShowing()) {
            return;
        }
        // Only one popup at a time: a new call replaces the one shown.
        if (popup != null) {
            popup.dispose();
        }
        popupFor = call;
        popup = new JDialog(SwingUtilities.getWindowAncestor(this), tr("Incoming call"));
        // final so the listener can tell the accept button from the reject button.
        final JButton accept = new JButton(tr(answerText(true)));
        JButton reject = new JButton(tr(answerText(false)));
        ActionListener answer = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() == accept) {
                    API_Accept(call.line);
                } else {
                    API_RejectEx(call.line, "");
                }
            }
        };
        accept.addActionListener(answer);
        reject.addActionListener(answer);
        JPanel panel = new JPanel(new BorderLayout(4, 4));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        panel.add(new JLabel(tr("Incoming call from") + " " + call.peerDisplay), BorderLayout.NORTH);
        panel.add(grid(2, accept, reject), BorderLayout.CENTER);
        popup.getContentPane().add(panel);
        popup.pack();
        popup.setLocationRelativeTo(this);
        popup.setVisible(true);
    }

    // A chat message received, shown in the window (the API clients get it as a CHAT event).
    public void chatReceived(final String from, final String text) {
        if (isShowing()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(QuariVia.this, "Message from " + from + ":\n" + text, "Chat", JOptionPane.INFORMATION_MESSAGE);
                }
            });
        }
    }

    void changeText(AbstractButton button, String text) {
        text = tr(text);
        // The text is set only when it changes; every tick asks for both texts, and setText on
        // each tick would redo the layout.
        if (!text.equals(button.getText())) {
            button.setText(text);
        }
    }

    // A line with blinkiglines set (a call waiting there) flashes its button every 500 ms; the
    // button gets its own colour back when it stops.
    void blinkLines() {
        JButton[] lines = {null, jButton20, jButton21, jButton22, jButton24};
        for (int i = 1; i < lines.length; i++) {
            boolean blink = blinkiglines != null && blinkiglines[i] > 0;
            // The button's own colour is taken once, when blinking starts. Taking it later could
            // take the orange.
            if (blink && linebg[i] == null) {
                linebg[i] = lines[i].getBackground();
            }
            if (linebg[i] != null) {
                // (ticks / 5) % 2 flips every 500 ms: at ticks 10 the button is orange and at
                // ticks 15 it has its own colour, so one blink takes 1 s.
                lines[i].setBackground(blink && (ticks / 5) % 2 == 0 ? Color.ORANGE : linebg[i]);
                if (!blink) {
                    // Forgotten once restored, so the next blink takes the colour afresh.
                    linebg[i] = null;
                }
            }
        }
    }

    String tr(String text) {
        String translated = common.translate(text);
        // A missing or empty translation keeps the original text.
        return translated == null || translated.length() < 1 ? text : translated;
    }

    public void TranslateGUI() {
        try {
            translateTexts(getContentPane());
        } catch (Throwable t) {
            common.ErrorLog(3, "QuariVia TranslateGUI", t);
        }
    }

    void translateTexts(Container parent) {
        for (Component c : parent.getComponents()) {
            // Buttons and labels are Containers too, so they must be tested first; otherwise the
            // walk would descend into them and leave their own text untranslated.
            if (c instanceof AbstractButton) {
                AbstractButton button = (AbstractButton) c;
                if (button.getText() != null && button.getText().length() > 0) {
                    button.setText(tr(button.getText()));
                }
            } else if (c instanceof JLabel) {
                JLabel label = (JLabel) c;
                if (label.getText() != null && label.getText().length() > 0) {
                    label.setText(tr(label.getText()));
                }
            } else if (c instanceof Container) {
                translateTexts((Container) c);
            }
        }
    }
}

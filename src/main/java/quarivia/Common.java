package quarivia;

import java.awt.Color;
import java.io.*;
import java.net.*;
import java.util.Hashtable;

/**
 * The state every part of the phone shares: the parameters and stored settings, the log, the
 * values PhoneInitializer derives from them, and the helpers all classes call. One Common belongs
 * to one phone (QuariVia links it both ways); the static members are process-wide.
 * The fields below are the ones the classes read and write.
 */
public class Common {
    public static int allowCallRedirect;
    public static boolean allowSimpleUdpEncrypt;
    public static String alternateLocalPorts = "";
    public static int alwaysAllowLowCodec;
    public static int askForWhitelist;
    public static int autoProvisioning;
    public static boolean autoTransportDetect;
    public static boolean autoTransportHttp;
    public static long autoUnregister;
    public static String backupServer = "";
    public static String backupServerDomain = "";
    public static int base64Chat;
    public static int brandId;
    public static String brandLabel = "";
    public static int brandMode;
    public static String brandName = "";
    public static int buildType;
    public static int cannotLoadValue;
    public static boolean canOpenLogView = true;
    public static int cfgVideo;
    public static String charsetBytes = "";
    public static String charsetMedia = "";
    public static String charsetSip = "";
    public static int chatState = -1;
    public static int checkVolumeLevel;
    public static int checkVolumeSettings;
    public static boolean clearlogonconnect;
    public static boolean debugMode;
    public static String defaultCallto = "";
    public static int defaultPushNotifications;
    public static String defaultServerAddress = "";
    public static String defaultUpperServer = "";
    public static String directServerAddress = "";
    public static String directServerDomain = "";
    public static boolean disableAutoProvisioning;
    public static int disableSameCall;
    public static int enableBlf;
    public static int enablePresence;
    public static int encryptionMethod;
    public static int encryptionSeries;
    public static String fastEncryptKey = "";
    public static int fastExit;
    public static String fcmClientId = "";
    public static String fcmGateway = "";
    public static int fcmSent;
    public static String fixedCallto = "";
    public static String fixedPassword = "";
    public static String fixedServerAddress = "";
    public static String fixedUsername = "";
    public static int forcetls;
    public static boolean fromExe;
    public static String gateway = "";
    public static String gatewayAddr = "";
    public static boolean hasGui;
    public static boolean hasVideo;
    public static boolean hideServerInput;
    public static String httpServerAddress = "";
    public static boolean ignoreDocParams;
    public static int ims3gp;
    public static int ims3gpMinPhoneLen;
    /**
     * A bare file name, resolved by whoever reads it. The second ini (secondaryIniFileName) ranks
     * above it in the parameter store.
     */
    public static String iniFileName = "quarivia.ini";
    public static int instanceCount;
    public static boolean isAndroid;
    public static boolean isDesktop = true;
    public static boolean isembedded;
    public static boolean isIos;
    public static boolean isMac;
    public static boolean isSdk;
    public static boolean isService;
    public static boolean isStandaloneApp = true;
    public static boolean isUnixService;
    public static boolean isWeb;
    public static int keyOffset;
    public static String knownDomain = "";
    public static String knownIp = "";
    public static String knownServers = "";
    public static int lastHasFcm;
    public static String licenseId = "";
    public static int logToConsole;
    /**
     * The upper bound applyLogLevel holds loglevel to; 0 or less means no bound.
     */
    public static int maxLogLevel = 10;
    public static int minLogLevel;
    public static int nativeCallIntegration;
    public static int normalizeNumber;
    public static int offlineChat;
    public static String offlineChatStr = "";
    public static int operationMode;
    public static int opusLicense;
    public static int origWsptrtMode;
    public static int p2pRtp;
    public static int p2pRtpEncrypt;
    public static int p2pSignaling;
    public static String packageName = "";
    public static String passPhrase = "";
    public static int performanceLevel;
    public static String platform = "";
    public static String preconfigServerAddress = "";
    public static String productName = "QuariVia";
    public static String proxyAddress = "";
    public static boolean pushDisabled;
    public static int pushState;
    public static int remoteHttpPort;
    public static int remoteTunnelTlsPort;
    public static int rtpStun;
    public static int runService;
    public static int scheduledWakeup;
    public static int scheduledWakeupStarted;
    public static String secondaryIniFileName = "quarivia_sf.ini";
    public static int sendSessionProgress;
    public static int separateChatDiag;
    public static String serverAddress = "";
    public static String serviceClassName = "";
    public static int showServerInput;
    public static boolean shuttingDown;
    public static String sipProto = "";
    public static String ssidCode = "";
    public static int ssidMatched;
    public static String ssidVal = "";
    public static String stunServer = "";
    public static String stunServer2 = "";
    public static int systemExit;
    public static String systemUsername = "";
    public static int textMessaging;
    public static String tunnelServerAddress = "";
    public static boolean unregisteronexit;
    public static int uploadCounter;
    public static int upnpNat;
    public static String upperProxy = "";
    public static String upperServerDomain = "";
    public static int upperServerMode;
    public static int useCommDevice;
    public static boolean useEncryption;
    public static String userAgent = "";
    public static int useStun;
    public static int useTunneling;
    public static int version = 1;
    public static int video;
    public static boolean videoSupported;
    public static String voicemailNum = "";
    public static String webrtcServerAddress = "";
    public static String wphoneAppUrl = "";
    public static int wsptrtLevel;
    public static int wsptrtMode;
    public static int xdidChange;
    public static int xorMode;

    public String acceptHeader = "";
    public int acceptHoldChange;
    public int acceptSrvExpire;
    public String acceptText = "";
    public int ackForAuthRequest;
    public int activeCallCount;
    public Hashtable activeSettings = new Hashtable();
    public int activeTransport;
    public int addContactToRoute;
    public int aec;
    public int aecFast;
    public int aecFilterLength;
    public int aecMeasurement;
    public int aecNative;
    public int aecOrig;
    public int aecRecBuffCount;
    public String aecType = "";
    public int aecVolume;
    public int agc;
    public int agcFast;
    public int agcNative;
    public int agcOrig;
    public int allCallCount;
    public int allowEcho;
    public String allowEventsHeader = "";
    public boolean allowHttpUserInteraction;
    public String allowList = "";
    public int allowRecall;
    public int allowRecordRouteComma;
    public int allowReplace;
    public int allowRuntimeCodecChange;
    public boolean allowServerOverride;
    public int allowShortPackets;
    public boolean allowTransferNotConnectedCalls;
    public int allowVendorServices;
    public int allSuccCallCount;
    public int altExternPublicIp;
    public String altUserDirectory = "";
    public int apiconnected;
    public String apiKey = "";
    /**
     * Ends with the separator, so a file name can be appended directly.
     */
    public String appDirectory = System.getProperty("user.dir") + File.separator;
    public int aqTest;
    public String archive = "";
    public int aSpeakerMode;
    public int asyncAudioOpen;
    public int audioBufferLength;
    public int audioDeviceHash2;
    public int audioDeviceHash;
    public String audioDeviceIn = "";
    public String audioDeviceOut = "";
    public String audioDeviceRing = "";
    public int audioPlayer;
    public int audioPlayThread2;
    public int audioPlayThread;
    public int audioQueueMaxSize;
    public int audioRecorder;
    public int audioRecThread;
    public int authType;
    public boolean autoAccept;
    public String autoAcceptSipHeader = "";
    public int autoCallMode;
    public int autoCfgSave;
    public int autoHold;
    public int autoIgnore;
    public int autoMute;
    public int autoProvisioningLock;
    public int autoProvisioningState;
    public int autoRegister;
    public boolean autoServerSelect;
    public boolean autoTransportProxyConnect;
    public boolean autoTransportRemoteProxyConnect;
    public boolean autoTransportRemoteTunnel;
    public boolean autoTransportTcpDirect2;
    public boolean autoTransportTcpDirect;
    public boolean autoTransportTcpProxy;
    public boolean autoTransportTcpProxySocks;
    public boolean autoTransportTcpRemoteProxySocks;
    public boolean autoTransportTls;
    public boolean autoTransportUdp;
    public int autoUseBluetooth;
    public String bargeInHeader = "";
    public int beepOnConnect;
    public int beepOnIncoming;
    public int beepType;
    public String bindIp = "";
    public String bindir = "";
    public int bindToLocalIp;
    public String blacklist = "";
    public String blfUserList = "";
    public long browsersessionstart;
    public StringBuilder cachednotifications;
    public int callerIdDisplay;
    public String callForwardAlways = "";
    public String callForwardOnBusy = "";
    public String callForwardOnNoAnswer = "";
    public int callForwardOnNoAnswerTimeout;
    public String callForwardTarget = "";
    public TlsOwner callmanager;
    public int callReceiver;
    public int callRetryOnReject;
    public long callTimeout;
    public int canCloseAudioLine;
    public int canCreateMultipleTcpClients;
    public int canLoadG729;
    public int canLoadGsm;
    public boolean canLogToFile;
    public boolean canTransportSwitch;
    public boolean canTryUdpDirectEp;
    public Hashtable cfgFileSettings = new Hashtable();
    /**
     * The stamp upgradeOldSettings writes as "cfgversion".
     */
    public int cfgFileVersion = 20;
    public int cfgMediaEncryption;
    public boolean cfgPlc;
    public int cfgPolling;
    public java.util.prefs.Preferences cfgStore;
    public int cfgUseOpus;
    public int cfgUseOpusSwb;
    public int cfgUseOpusUwb;
    public int cfgUseOpusWb;
    public int cfgUseSpeex;
    public int cfgUseSpeexUwb;
    public int cfgUseSpeexWb;
    public boolean changeAudioDevImmediate;
    public int changeCodecForConf;
    public int changeSpToRing;
    public boolean checkHeadset;
    public int checkIfSdpReceived;
    public int checkLastSdpConnect;
    public int checkMultiARecords;
    public int checkNativeCall;
    public int checkSrvRecords;
    public int checkSubscriptionState;
    public int checkSystemHttpProxy;
    public int checkViaAddress;
    public int ciscoTest;
    public int clearCredentialsOnUnreg;
    public int codecFrameCount;
    public boolean codecRetry;
    public String configFileName = "quarivia.cfg";
    public String configFileNameEx = "";
    public int connectionStatus;
    public int contactAddress;
    public int contactAddressFailback;
    public int contactAddressTransport;
    public String continuousCallto = "";
    public boolean cpuAlwaysPartialLock;
    public boolean cpuPartialLock;
    public int cpuSpeed;
    public String language = "";
    public int currTunneledCall;
    public String customSipHeaders = "";
    public int debugLevel;
    public boolean defaultCompact;
    public int defaultLocalPort;
    public String defaultPassword = "";
    public int defMute;
    public int defSetHolded;
    public int defSetMuted;
    public int denoise;
    public int denoiseNative;
    public int denoiseOrig;
    public int detectDtmf;
    public int detectedTransport;
    public int detectLanPeers;
    public String deviceAddress = "";
    public int disableLocalhostQuery;
    public int disableNagle;
    public int disableWbForPstn;
    public int disableWbOnMac;
    public int disableWriteToDesktop;
    public int discCode;
    public int discMode;
    public int disconIncomingRefer;
    public int discOnTransfer;
    public boolean displayDisplayName;
    public boolean displaySipUsername;
    public String dndExceptions = "";
    public int dnsCanFailover;
    public int dnsLookup;
    public int dnsRecordTimeout;
    public int doAecCalculated;
    public int doAecFastManual;
    public String domain = "";
    public int doubleSendRtp;
    public int dtmfMode;
    public int dtmfWait;
    public int earlyMedia;
    public String email = "";
    public boolean enableAecOnMac;
    public int enableAudioStreams;
    public int enableDirectCalls;
    public boolean enableIpv6;
    public int enableNoMicVoiceWarning;
    public int enablePresenceSip;
    public String encryptionKey = "";
    public int encryptionMode;
    public int encV2ProxyMode;
    public int encV2TMode;
    public int errorcount;
    public String exContactList = "";
    public int exitMethod;
    public long exittime;
    public String exitUrl = "";
    public int extCheckLocalIp;
    public String extraRegisterAccounts = "";
    public boolean fastEncrypt;
    public byte[] fastEncryptKeyBytes;
    public int fAutoProvisioning;
    public int favorizeContactAddr;
    public String fawLocalIp = "";
    public String fineTuneHistory = "";
    public long firstConnectTime;
    public int focusAudio;
    public int forceGc;
    public int forceReregister;
    public int forceSingleAudioStream;
    public int forceWifi;
    public String ftpAddr = "";
    public String ftpAutoProvisioning = "";
    public String ftpContacts = "";
    public int geolocation;
    public int getSockLocalIp;
    public int h263Payload;
    public int h264Payload;
    public boolean handleAppletStop;
    public int handleSipAlg;
    public boolean hasAudio = true;
    public int hasCall = 2;
    public boolean hasConference = true;
    public boolean hasConnect = true;
    public boolean hasHold = true;
    public boolean hasIncomingCallPopup;
    public boolean hasLogo;
    public boolean hasMute = true;
    public boolean hasRedial = true;
    public int hasVolume = 1;
    public int hideAutoCalls;
    public boolean hideUsernamePwdInput;
    public int holdOnTransfer;
    public int holdType;
    public int honorAirplane;
    public int honorDataSaver;
    public int honorDnd;
    public String httpAddr = "";
    public int httpContentLength;
    public int httpFailCount;
    public int httpMode;
    public String httpProxyAddress = "";
    public int httpProxyPort;
    public int httpRecStreaming;
    public long httpSessionTimeout;
    public int httpUploadMode;
    public long idleSeconds;
    public int incCodecFrameCount;
    public int incCodecFrameCountHttp;
    public int incomingCallAlert;
    public boolean increasePriority;
    public int incRtpPort;
    public boolean inetCheckWakeup;
    // Hosts a connection failed to (host -> time), the idle flag of the SDK and the connections'
    // power mode (0 active, 1 idle, 2 background).
    public Hashtable failedHosts = new Hashtable();
    public boolean idleMode;
    public int powerMode;
    public int initError;
    public boolean initFinished;
    public String instanceName = "";
    public int inverseTransfer;
    public long invisibleSince;
    public boolean invRecordRoute;
    public boolean isexiting;
    public int jHour;
    public int jitterSize;
    public int jMin;
    public int jsAsyncSend;
    public int jsEvents;
    public String jTime = "";
    public long keepAliveInterval;
    public int keepAliveType;
    public int keepDeviceAwakeInCall;
    public int keepRecFiles;
    public long lastActivityTime;
    public long lastapitime;
    public long lastbrowseractivity;
    public long lastChatTime;
    public int lastCodecUsed;
    public long lastModified;
    public String lastOpCode = "";
    public String lastPresence = "";
    public long lastReceiveTime;
    public String lastRecFileName = "";
    public long lastRegisterTime;
    public String lastTransportInfo = "";
    public long lastUploadTime;
    public int licenseCheckResult;
    public int licenseLevel;
    // The lines the phone offers (maxLines; refresh() takes a later maxlines over).
    public int lineCount = 4;
    public int loadContacts;
    public Hashtable loadedSettings = new Hashtable();
    public int localAddrFromSock;
    public String localIp = "";
    public StringBuilder logbuffer;
    public int logCount;
    public int logfilemode;
    /**
     * Only level-1 lines are logged until something raises the level.
     */
    public int loglevel = 1;
    public java.util.List<String> logList = new java.util.ArrayList<String>();
    public String logPath = "";
    public int logPolling;
    public long mainThreadId;
    public long maxCallDuration;
    public int maxJitterPackets;
    public int maxLines = 4;
    public long maxLogSize;
    public int maxSimCalls;
    public int maxSipMessageSize;
    public int maxVoiceRecDiff;
    public String md5Auth = "";
    public String mediaEncHext = "";
    public int mediaEncryption;
    public long mediaTimeout;
    public long mediaTimeoutNotify;
    public int mpeg4Payload;
    public boolean multilineGui = true;
    public int multipleRtp;
    public boolean mustConnect;
    public int muteOnHold;
    public int mvideLaunchType;
    public int nativeAudioMode;
    public int natOpenPackets;
    public int natOpenPacketType;
    public boolean needUnregister;
    public boolean needwpapirestart;
    public boolean netCheckEnabled;
    public int netCheckState;
    public int networkSpeed;
    public int networkUnreachable;
    public int newDialogForRefer;
    public int noStopRing;
    public String numRewriteRules = "";
    public String numRewriteRulesAdv = "";
    public String oldFcmAccounts = "";
    public String opCode = "";
    public int optimizeCodecOnConf;
    public int optionsAnswer;
    public int opusAutoBiw;
    public int opusCfgBitrate;
    public int opusCfgBw;
    public int opusCfgComplexity;
    public int opusCfgDtx;
    public int opusCfgFec;
    public int opusCfgLoss;
    public int opusCfgSampleRate;
    public int opusCfgVbr;
    public int opusChannels;
    public String opusExt = "";
    public boolean opusOnMac32bit;
    public int opusPayload;
    public int opusSwbPayload;
    public int opusUwbPayload;
    public int opusWbPayload;
    /**
     * ".invalid" is a reserved top-level domain, so this name never resolves to a real host.
     */
    public String ownDomain = "quarivia.invalid";
    public boolean parametersLoaded;
    public int pastMaxCallCount;
    public int pcmaEncMode;
    public String pendingCallto = "";
    public Hashtable pendingSettings = new Hashtable();
    public String pendingUploads = "";
    public boolean persistentConnection;
    public int pgState;
    public int playDisc;
    public int playDtmfSound;
    public int playRing = 1;
    public boolean plc;
    public int plcOrig;
    public int polling;
    public boolean popupcall;
    public boolean prack;
    public boolean preferProxy;
    public boolean preferUserSettings;
    public long presenceExpire;
    public String presenceUserList = "";
    public String presetUsername = "";
    public String profileLevelId = "";
    public String profileStatusText = "";
    public String provisionedServerAddress = "";
    public String provisioningKey = "";
    public int proximitySensor;
    public String proxyAuthHeader = "";
    public int proxyFailCount;
    public String proxyHost = "";
    public String proxyPassword = "";
    public String proxyUsername = "";
    public int ptime;
    public boolean pushConfigured;
    public boolean pushDirty;
    public int pushLineState;
    public int pushLineStateAlt;
    public int pwdEncrypted;
    public QuariVia quariVia;
    public String quariviaToJs = "";
    public int quariviaToJsMode;
    public boolean quietErrors;
    public boolean randomizeChecks;
    public String rDeviceId = "";
    public String realm = "";
    public int recAudioBuffers;
    public int recAudioMode;
    public int registerFailCount;
    public long registerInterval;
    public int registerState;
    public int rejectAction;
    public int rejectCallTo;
    public boolean rejectOnBusy;
    public int rejectOnPhoneBusy;
    public String rejectText = "";
    public boolean releaseAfterWidebandCheck;
    public String remoteProxyPassword = "";
    public String remoteProxyUsername = "";
    public int remoteTcpTunnelingRPort;
    public int reopenWithDifferentSampleRate;
    public int resetSettingsOnVersionChange;
    public int ringInCall;
    public long ringTimeout;
    public String ringtone = "";
    public boolean rtcp;
    public long rtpKeepAliveInterval;
    public int rtpPort;
    public int rtpStat;
    public int saveDnsResults;
    public int savedTransport;
    public boolean searchForLocalAddress;
    public int sendEarlyDtmf;
    public String sendEarlyDtmfStr = "";
    public byte sendKey;
    public boolean sendMac;
    public int sendMediaFrom;
    public int sendMediaInTo;
    public int sendMediaLine;
    public int sendMediaOutTo;
    public String sendMediaToIp = "";
    public int sendMediaType;
    public boolean sendRegistrationEvent;
    public int sendReinviteOnNoAudio;
    public int sendRtpOnFailed;
    public boolean sendRtpOnMuted;
    public String sendSipLine = "";
    public int sendState;
    public int separateAudioPlayerForEp;
    public int separatorByte;
    public int sepMask2;
    public int sepMask3;
    public int sepMask4;
    public int sepMask5;
    public String serverApiKey = "";
    public String serverApiUrl = "";
    public int setFinalCodec;
    public int setInstanceId;
    public int setQos;
    public int setRInstance;
    public int setRoutePath;
    public String shortUserDirectory = "";
    public boolean showToasts;
    public int signalingPort;
    public int silenceSupress;
    public int silenceSupressFast;
    public int silenceSupressForce;
    public int singleAudioStream;
    public boolean singleInstance;
    public String sipDomain = "";
    public boolean sipstarted;
    public boolean skipAudioDevFail;
    public int speakerMode;
    public int speakerphoneOutput;
    public int speakerphonePlayer;
    public String sprop = "";
    public String sprop2 = "";
    public int srvAllWeight;
    public int startCount;
    public boolean startRecordingFirst;
    public int startSipStack;
    public long startTime;
    public int bluetoothState;
    public int statJitterAll;
    public int statJitterStart;
    public int stats;
    public int statuscount;
    public boolean statusreported;
    public boolean stereoMode;
    public int stopRingBeforePlay;
    public String storageDir = "";
    public Hashtable storedSettings = new Hashtable();
    public int strictAudioCheck;
    public boolean strictIp;
    public int strictSrtp;
    public int stunFailCount;
    public int stunNotOkCount2;
    public int stunNotOkCount3;
    public int stunNotOkCount;
    public int subscribeCount;
    public int subscribeFailCount;
    public int subscribeForTransfer;
    public String supportList = "";
    public int syncVoiceRec;
    public java.net.Proxy systemProxy;
    public int tcpFailCount;
    public int tcpNoDelay;
    public String techPrefix = "";
    public long timer2;
    public long timer2Interval;
    public long timer;
    public String tlscertreason = "";
    public String tlsContext = "";
    public int tlsFailCount;
    public int tlsPolicy;
    public String tlsProtocol = "";
    public int tlsSecurityLevel;
    public String tlsVersion = "";
    public int transferDelay;
    public int transferType;
    public int transferWithReplace;
    public int translateMode;
    public int transport;
    public int transportDetectState;
    public int transportSwitchCount;
    public int tunnelFailCount;
    public int tunnelPort;
    public String tunnelServerHost = "";
    public int udpConnect;
    public int udpFailCount;
    public int udpPacketLoss1;
    public int udpPacketLoss2;
    public int udpReadTimeout;
    public int udpTos;
    public int unbindBeforeReregister;
    public boolean unlockPhone;
    // Level of the upload start/result lines: an event, not an error for the console.
    public int uploadLogLevel = 3;
    public int uploadRetry;
    public String upperServer = "";
    public boolean useAudioDevicePlayback;
    public boolean useAudioDeviceRecord;
    public boolean useCfgStore;
    public int useG729;
    public int useGsm;
    public int useH261;
    public int useH263;
    public int useH264;
    public int useHttpProxy;
    public int useIlbc;
    public int useLastRecvFrameCount;
    public int useMpeg1;
    public int useMpeg2;
    public int useMpeg4;
    public int useNativeAudio;
    public int useOpus;
    public int useOpusSwb;
    public int useOpusUwb;
    public int useOpusWb;
    // G.711 is on unless usepcmu / usepcma turn it off (0).
    public int usePcma = 2;
    public int usePcmu = 2;
    public boolean useProxy;
    public int userAborted;
    /**
     * Ends with the separator, because settingsPath and BasicLog append file names to it directly.
     */
    public String userDirectory = System.getProperty("user.home") + File.separator + ".quarivia" + File.separator;
    public int userDirType;
    public int useRoutingApi;
    public int useRport;
    public int userRejectDiscCode;
    public int useServerDomainForRefer;
    public int useSpeex;
    public int useSpeexUwb;
    public int useSpeexWb;
    public int useTheora;
    public int useV8;
    public int vad;
    public int vadStat;
    public long vadStatInterval;
    public String vcodec = "";
    public int vibrate;
    public String videoAddParam1 = "";
    public String videoAddParam2 = "";
    public String videoAddParam3 = "";
    public int videoAutoAccept;
    public int videoAutoSend;
    public int videoAutoSendOnRec;
    public int videoBandwidth;
    public int videoBitrate;
    public int videoCaching;
    public String videoCodec = "";
    public String videoCodecParams = "";
    public int videoCodecUse;
    public boolean videoDisabled;
    public int videoDownloadMode;
    public boolean videoEnabled;
    public long videoEnableTime;
    public int videoExitMethod;
    public String videoExitUrl = "";
    public int videoFHeight;
    public int videoFps;
    public int videoFWidth;
    public int videoH263Payload;
    public int videoH264Payload;
    public int videoHeight;
    public String videoHtmlPageMode = "";
    public String videoHtmlPageName = "";
    public String videoHtmlPageNameRec = "";
    public String videoIp = "";
    public long videoLastFrameTime;
    public int videoLevel;
    public int videoLiveCache;
    public int videoMaxHeight;
    public int videoMaxWidth;
    public int videoMinHeight;
    public int videoMinWidth;
    public String videoMlibDirPlay = "";
    public String videoMlibDirRec = "";
    public int videoMpeg4Payload;
    public String videoMrl = "";
    public String videoMuxer = "";
    public int videoNeedLocalPlayback;
    public int videoNetworkCache;
    public String videoParam1 = "";
    public String videoParam2 = "";
    public String videoParam3 = "";
    public String videoParam4 = "";
    public String videoParam5 = "";
    public String videoParam6 = "";
    public String videoParam7 = "";
    public String videoParam8 = "";
    public String videoParam9 = "";
    public int videoPayloadRewrite;
    public int videoPayloadRewriteRtp;
    public String videoPlayerAddParam1 = "";
    public String videoPlayerAddParam2 = "";
    public String videoPlayerAddParam3 = "";
    public String videoPlayerIp = "";
    public int videoPlayerLaunchMode;
    public String videoPlayerMrl = "";
    public String videoPlayerParam1 = "";
    public String videoPlayerParam2 = "";
    public String videoPlayerParam3 = "";
    public String videoPlayerParam4 = "";
    public String videoPlayerParam5 = "";
    public String videoPlayerParam6 = "";
    public String videoPlayerParam7 = "";
    public String videoPlayerParam8 = "";
    public String videoPlayerParam9 = "";
    public int videoPlayerPort;
    public int videoPort;
    public int videoProfile;
    public String videoRecAddParam1 = "";
    public String videoRecAddParam2 = "";
    public String videoRecAddParam3 = "";
    public String videoRecIp = "";
    public String videoRecMrl = "";
    public int videoRecorderLaunchMode;
    public String videoRecordParams = "";
    public String videoRecParam1 = "";
    public String videoRecParam2 = "";
    public String videoRecParam3 = "";
    public String videoRecParam4 = "";
    public String videoRecParam5 = "";
    public String videoRecParam6 = "";
    public String videoRecParam7 = "";
    public String videoRecParam8 = "";
    public String videoRecParam9 = "";
    public int videoRecPort;
    public String videoScreenAddParam1 = "";
    public String videoScreenAddParam2 = "";
    public String videoScreenAddParam3 = "";
    public String videoScreenIp = "";
    public String videoScreenMrl = "";
    public String videoScreenParam1 = "";
    public String videoScreenParam2 = "";
    public String videoScreenParam3 = "";
    public String videoScreenParam4 = "";
    public String videoScreenParam5 = "";
    public String videoScreenParam6 = "";
    public String videoScreenParam7 = "";
    public String videoScreenParam8 = "";
    public String videoScreenParam9 = "";
    public int videoScreenPort;
    public String videoSdpFileName = "";
    public String videoSdpFilePath = "";
    public int videoSendSdp;
    public int videoSeparateJvm;
    public int videoSeparateLocalPlayback;
    public int videoTestMode;
    public String videoVenc = "";
    public int videoVHeight;
    public int videoVWidth;
    public String videoWebcamName = "";
    public int videoWidth;
    public int voicemail;
    public int voicemailFailed;
    public int voiceRecFileName;
    public String voiceRecFileNamePrefix = "";
    public int voiceRecFormat;
    public String voiceRecFtpAddr = "";
    public String voiceRecHttpAddr = "";
    public int voiceRecUpload;
    public int voiceRecording;
    public int voiceRecordingBuff;
    public int voiceRecordingUploadSec;
    public int volumeIcons;
    public int waitForClose;
    public int waitForMediaEncH;
    public int waitForStun;
    public int waitForTransferNotify;
    public long waitForUnregister;
    public boolean wasRegistered;
    public String workdir = "";
    public String wpapiconnectaddr = "";
    public int wpApiConnectPort;
    public int wpApiListenPort;
    public int wpapitlslistenport;
    public int wpApiUdpListenPort;
    public String wpNotificationPrefix = "";
    public int wrongPubRegDetected;

    // An internal happening worth a trace (as "wpapirestart"); unlike SendNotification it is not
    // sent to the API clients.
    public void AddEvent(String name) {
        // Level 3 goes to the log only. No API client and no poll sees it.
        log(3, "EVENT,event: " + name);
    }

    // The numeric form: a reverse DNS lookup could block the API's receive loop.
    public String AddressToStr(InetAddress address) {
        // null gives "" so callers can concatenate without a check.
        return address == null ? "" : address.getHostAddress();
    }
    // Takes a debugLevel set from outside (SipApi.setDebugLevel) as the log level, kept within
    // the configured bounds.
    public void apply() {
        // debugLevel is taken as the wish; applyLogLevel may clamp it and writes the clamped value
        // back to debugLevel.
        loglevel = debugLevel;
        applyLogLevel();
    }
    // The brand tables (what each brand id sets: names, labels, servers) do not ship with this
    // build, and nothing else in the code follows brandId (brandname, brandlabel and brandmode are
    // parameters of their own): an id is only reported.
    public void applyBrandId() {
        if (brandId != 0) {
            log(3, "WARNING,brandid " + IntToStr(brandId) + ": no brand tables in this build, nothing applied");
        }
    }
    // The tunnel handshake's bytes rest on what the code hides (no code builds or reads them, and
    // sendKey, xorMode and keyOffset are never set): empty, so nothing is written. TlsConnectionThread
    // writes the result's length, so it must not be negative. (The three options, always
    // false/false/true at the call sites, are not used.)
    public int buildHandshake(byte[] out, byte key, boolean option1, boolean option2, boolean option3) {
        return 0;
    }
    // Only a shown window can ask for proxy credentials; the SDK and services cannot.
    public boolean canAskProxyAuth() {
        return quariVia != null && quariVia.isShowing();
    }
    // A re-register after a reconnect or a network change is wanted while the engine runs and the
    // phone is not closing.
    public boolean canReregister() {
        return !isexiting && !shuttingDown && callmanager != null && callmanager.running;
    }
    // Last connectivity result (-1 none yet, 2 reachable, 1 not), when it was taken, and the
    // local addresses seen by the last network change check.
    public int inetState = -1;
    public long lastInetCheck;
    String networkBaseline = "";

    // Probes the SIP server, or the address the "inetcheckaddr" setting names (never a fixed
    // outside host): 2 when it answers, 1 when not. A change of a known state is shown, and
    // every change is sent as an event. When the network comes back, or force says the network
    // changed under a working link, a registered phone registers again. async is not needed: the
    // caller is a thread.
    public int checkInternet(boolean async, boolean force) {
        try {
            // The state before this probe. It is -1 on the first call, so the first result always
            // counts as a change (event sent), but the status line is left alone.
            int prev = inetState;
            // The probe blocks for up to 3 s on TCP and 3 s more on UDP, plus any DNS lookup. That
            // is why it belongs on a worker thread.
            inetState = probeServer() ? 2 : 1;
            // Stamped after the probe, so the 30 s of lastCheckValid start when the answer is
            // known.
            lastInetCheck = now();
            if (prev != inetState) {
                log(3, "EVENT,internet check: network " + (inetState == 2 ? "up" : "down"));
                // Only a change of a known state goes to the status line: the first check would
                // overwrite what the registration shows.
                if (quariVia != null && prev >= 0) {
                    quariVia.SetStatusText(inetState == 2 ? "Network available" : "Network unavailable");
                }
                SendNotification("NETSTATUS,-1," + (inetState == 2 ? "UP" : "DOWN"));
            }
            // prev == 1 means a failed probe came before. A first check (prev -1) re-registers
            // only when force is set, and only for a phone that was registered before.
            if (inetState == 2 && (prev == 1 || force) && wasRegistered && callmanager != null && canReregister()) {
                callmanager.reregister(5, null, -2, "", "network back");
            }
        } catch (Throwable e) {
            ErrorLog(3, "Common checkInternet", e);
        }
        return inetState;
    }

    // One probe: a TCP connect to the server, then a SIP OPTIONS over UDP for servers that
    // listen on UDP only (any answer counts; a refused or silent port does not).
    boolean probeServer() {
        String target = getParameter("inetcheckaddr", "").trim();
        if (target.length() < 1 && quariVia != null) {
            // The engine's server once it has one, else the server the start settled on.
            target = quariVia.serverdomainandport.length() > 0 ? quariVia.serverdomainandport : quariVia.GetFieldServer();
        }
        if (target.length() < 1) {
            target = serverAddress;
        }
        // Strips user, scheme and parameters. For example "sip:user@host:5070;transport=tcp"
        // becomes "host:5070", and "sip:host" becomes "host".
        target = substringBefore(ReplaceStr(substringAfter(target, "@", true), "sip:", "", true), ";", true).trim();
        if (target.length() < 1) {
            return false;
        }
        String host = target;
        int port = 5060;
        // Splits at the last colon: "host:5070" gives host and 5070. A port that is not a number
        // falls back to 5060.
        if (target.lastIndexOf(':') > 0) {
            host = target.substring(0, target.lastIndexOf(':'));
            port = strToInt(target.substring(target.lastIndexOf(':') + 1), 5060);
        }
        // A completed TCP connect within 3 s is enough; nothing is sent. try-with-resources closes
        // the socket on every path.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 3000);
            return true;
        } catch (Throwable e) {
            log(5, "EVENT,internet check tcp " + host + ":" + IntToStr(port) + " " + e.getMessage());
        }
        // A connected datagram socket only receives from that host and port, so an unrelated
        // packet cannot count as an answer.
        try (DatagramSocket ds = new DatagramSocket()) {
            ds.connect(new InetSocketAddress(host, port));
            ds.setSoTimeout(3000);
            // branch, tag and Call-ID carry now(), so every probe is a new SIP transaction. The
            // branch starts with the RFC 3261 "z9hG4bK" cookie.
            String opt = "OPTIONS sip:" + host + " SIP/2.0\r\nVia: SIP/2.0/UDP " + getLocalAddress() + ";branch=z9hG4bK" + now()
                    + "\r\nFrom: <sip:check@" + host + ">;tag=" + now() + "\r\nTo: <sip:" + host + ">\r\nCall-ID: inetcheck" + now()
                    + "\r\nCSeq: 1 OPTIONS\r\nMax-Forwards: 70\r\nContent-Length: 0\r\n\r\n";
            byte[] data = StrToBytes(opt);
            ds.send(new DatagramPacket(data, data.length));
            // Any datagram within 3 s counts. A timeout or an ICMP refusal on the connected socket
            // throws and gives false.
            ds.receive(new DatagramPacket(new byte[2048], 2048));
            return true;
        } catch (Throwable e) {
            log(5, "EVENT,internet check udp " + host + ":" + IntToStr(port) + " " + e.getMessage());
            return false;
        }
    }

    // init takes the baseline (the addresses of every interface that is up, loopback included).
    // Otherwise the current addresses are compared with it: a difference is a network change,
    // reported, sent as an event and taken as the new baseline.
    public boolean checkNetworkChanged(boolean init) {
        try {
            StringBuilder sb = new StringBuilder();
            // Sorted, so the order in which the OS lists interfaces cannot look like a change. A
            // duplicate address counts once.
            java.util.TreeSet<String> addrs = new java.util.TreeSet<String>();
            for (NetworkInterface ni : java.util.Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp()) {
                    for (InetAddress a : java.util.Collections.list(ni.getInetAddresses())) {
                        addrs.add(ni.getName() + "/" + a.getHostAddress());
                    }
                }
            }
            for (String a : addrs) {
                sb.append(a).append(' ');
            }
            String current = sb.toString();
            // networkBaseline starts as "". A first call without init therefore reports a change
            // unless no interface is up.
            if (init || current.equals(networkBaseline)) {
                networkBaseline = current;
                return false;
            }
            log(3, "EVENT,network change detected: " + current);
            networkBaseline = current;
            // Makes lastCheckValid false, so the next internet check runs instead of trusting a
            // result from the old network.
            lastInetCheck = 0;
            SendNotification("NETSTATUS,-1,CHANGED");
            return true;
        } catch (Throwable e) {
            ErrorLog(3, "Common checkNetworkChanged", e);
            return false;
        }
    }
    // The API's TLS key is the packaged localhost key (quarivia/wpcert.properties) unless a
    // wpcert.dat is put in the work or program folder. mode 1: the server starts; mode 2: a TLS
    // client failed before its first command. A restart would load the same key, so no check
    // asks for one (true would make WpApiServer restart).
    public boolean CheckTlsCert(int mode) {
        // Every mode other than 1 is treated as a failed TLS session.
        tlscertreason = mode == 1 ? "server start" : "tls session failed";
        log(mode == 1 ? 6 : 3, "EVENT,tls cert check: " + tlscertreason);
        return false;
    }
    // Stamps for file names and URLs, so they carry no spaces, colons or slashes.
    public static String dateStr() {
        // A new formatter on each call, because SimpleDateFormat must not be shared between
        // threads. It uses the local time zone, for example "yyyyMMdd" gives eight digits.
        return new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
    }

    public static String dateTimeStr() {
        return new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new java.util.Date());
    }
    // The scheme of "encrypted__" API commands is hidden: nothing is decoded, so such a command
    // arrives empty and is answered as one without a function.
    public String Decrypt(String s) {
        return "";
    }
    // A missing file is no error: callers delete every sibling extension blindly.
    public boolean deleteFile(String path) {
        try {
            File f = new File(path);
            // isFile is false for a directory, so a directory path is never deleted and gives
            // false.
            return f.isFile() && f.delete();
        } catch (Throwable e) {
            ErrorLog(4, "Common deleteFile " + path, e);
            return false;
        }
    }
    // Plain SIP data (transports 0-2) never holds the tunnel handshake: an answer above 0 would
    // swallow the message and write a handshake to the SIP server.
    public int detectHandshake(byte[] data, int len) {
        return 0;
    }
    // null on an unknown charset: WpApiServer then sends the text unconverted.
    public static byte[] EncodeStr(String s, String charset) {
        try {
            // A null string encodes as no bytes rather than failing.
            return (s == null ? "" : s).getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            logStaticError("EncodeStr " + charset, e);
            return null;
        }
    }
    // Events are comma-separated lines, so a value put in one field must hold no comma or line
    // break.
    public String escapeComma(String s) {
        // For example "a,b\r\nc" becomes "a;b  c", one field on one line.
        return s == null ? "" : s.replace(',', ';').replace('\r', ' ').replace('\n', ' ');
    }
    // A browser script passes a missing argument as the text "undefined" or "null": that means
    // the default.
    public String ExpandParam(String value, String def) {
        // Compared case-sensitively: "Undefined" and "" pass through as values.
        if (value == null || value.equals("undefined") || value.equals("null")) {
            return def;
        }
        return value;
    }
    // Another address of the host (its next DNS record) that has not failed yet, "" if none.
    public String getAlternateIp(String host) {
        try {
            // The lookup can block on DNS. An IP literal resolves to itself and is skipped by the
            // equals test, so it gives "".
            for (InetAddress a : InetAddress.getAllByName(host)) {
                String ip = a.getHostAddress();
                if (!ip.equals(host) && !failedHosts.containsKey(ip)) {
                    return ip;
                }
            }
        } catch (Throwable e) {
            log(5, "EVENT,no alternate address for " + host);
        }
        return "";
    }
    // The answer to a Basic challenge as the whole header line: Proxy-Authorization for a proxy's
    // Proxy-Authenticate (transport 5's CONNECT), Authorization for a WWW-Authenticate.
    public String getBasicAuthHeader(String challenge, String user, String pass) {
        // The challenge prefix is matched in any case. For example user "a" and pass "b" give
        // "Basic YTpi", the Base64 of "a:b" in UTF-8.
        String name = challenge.toLowerCase().startsWith("proxy-") ? "Proxy-Authorization: " : "Authorization: ";
        return name + "Basic " + java.util.Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
    // Above 1 WpApiServer downloads its TLS key before it looks at local files; the key is
    // packaged, so never.
    public int GetCertLoadMode(int purpose) {
        return 0;
    }
    // The Common made last; for code that is handed no instance (HttpUploadThread's two-argument
    // constructor, static logging).
    static volatile Common defaultCommon;
    {
        // An instance initializer runs for each new Common, so the latest one wins. volatile lets
        // other threads see it at once.
        defaultCommon = this;
    }

    public static Common getDefault() {
        return defaultCommon;
    }
    // The answer to a Digest challenge as the whole header line, the engine's digest with a fresh
    // client nonce.
    public String getDigestAuthHeader(String challenge, String uri, String method, String user, String pass) {
        // A hex nanoTime value serves as the client nonce, with nonce count 1. A reused challenge
        // still gets a new cnonce.
        return TlsOwner.digest(challenge, uri, method, user, pass, "", Long.toHexString(System.nanoTime()), 1);
    }
    // The name part of a path, with either separator.
    public String getFileName(String path) {
        if (path == null) {
            return "";
        }
        // Takes whichever separator comes last: "C:\\dir/file.txt" gives "file.txt". With no
        // separator, -1 + 1 = 0 keeps the whole path.
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    // -1 when the file is missing.
    public long getFileSize(String path) {
        File f = new File(path);
        // A directory also gives -1, so -1 cannot tell "missing" from "not a file".
        return f.isFile() ? f.length() : -1L;
    }
    // The host of "host", "host:port" or "[v6addr]:port" (after NormalizeAddress); the port is
    // GetPort's, so defPort plays no part here.
    public String GetHost(String address, int defPort) {
        String a = NormalizeAddress(address);
        if (a.startsWith("[")) {
            return GetBetween(a, "[", "]", true);
        }
        // "host:5060" gives "host". An address with no colon, or with two or more (bare IPv6), is
        // returned whole.
        return a.indexOf(':') == a.lastIndexOf(':') ? substringBefore(a, ":", true) : a;
    }
    // How the line reaches the server for the push mode (SipApi's push calls): 0 no push mode
    // set, 1 a direct registration (modes 1 automatic and 2 direct), 2 through the push gateway,
    // -1 the gateway is asked for (mode 3) and there is none in this build.
    public int getLineState() {
        if (pushState < 1) {
            return 0;
        }
        if (pushState < 3) {
            return 1;
        }
        // Mode 3 gives -1 here, since isGatewayAvailable is always false in this class.
        return isGatewayAvailable() ? 2 : -1;
    }

    // 2 online (the engine has a live link to the server, or the last internet check reached
    // it), 1 not, or not known yet.
    public int getOnlineState() {
        if (callmanager != null && callmanager.isOnline()) {
            return 2;
        }
        // inetState may be up to any age here; lastCheckValid is not consulted.
        return inetState == 2 ? 2 : 1;
    }
    // A server address without a dot is a short operator code (port and "sip:" dropped); a real
    // domain has none.
    public String getOperatorCode(String address) {
        String code = substringBefore(ReplaceStr(address == null ? "" : address.trim(), "sip:", "", true), ":", true);
        // "sip:ACME:5060" gives "acme", and a dotted domain gives "". An empty or null address
        // also gives "".
        return code.indexOf('.') < 0 ? code.toLowerCase() : "";
    }
    // defPort when the address names no port (a bare IPv6 address has colons but no port).
    public int GetPort(String address, int defPort) {
        String a = NormalizeAddress(address);
        if (a.startsWith("[")) {
            // "[::1]:5070" leaves ":5070" and then 5070. A bare "[::1]" leaves "", which becomes
            // defPort.
            a = substringAfter(a, "]", false);
        } else if (a.indexOf(':') != a.lastIndexOf(':')) {
            return defPort;
        }
        int port = strToInt(substringAfter(a, ":", false), -1);
        // 0, negatives and values of 65536 or more fall back to defPort.
        return port > 0 && port < 65536 ? port : defPort;
    }
    // The HTTP proxy towards target: the one asked for (preferred), else the configured one, else
    // the JVM's (https.proxyHost/https.proxyPort); transport 5's CONNECT asks with preferred "".
    public String getProxyAddress(String preferred, String target) {
        String a = preferred == null || preferred.trim().length() < 1 ? httpProxyAddress : preferred.trim();
        // Only the https.* properties are read, because the tunnel uses HTTPS-style CONNECT. An
        // empty result means no proxy.
        return a.length() > 0 ? a : System.getProperty("https.proxyHost", "");
    }

    public int getProxyPort(int preferred, String target) {
        int port = preferred > 0 ? preferred : httpProxyPort;
        // 0 when neither setting nor property gives a port; a non-numeric property also gives 0.
        return port > 0 ? port : strToInt(System.getProperty("https.proxyPort", ""), 0);
    }
    // The push state in the mobile build's numbers: 0 off, 12 direct, 13 direct but not
    // registered (told apart only when extended), 23 through the gateway, 1 asked for but not in
    // effect (the gateway this build lacks).
    public int getPushStateValue(boolean extended) {
        int line = getLineState();
        if (line == 0) {
            return 0;
        }
        if (line == 2) {
            return 23;
        }
        if (line == 1) {
            // With no engine the line counts as not registered.
            return extended && (callmanager == null || !callmanager.isRegistered()) ? 13 : 12;
        }
        return 1;
    }
    // Socket buffers for the signalling and API sockets: room for several of the largest
    // datagrams the API reads (40 KB) and for SIP bursts.
    public int getReceiveBufferSize() {
        // 256 KB each way is a request only; the OS may grant a different size.
        return 256 * 1024;
    }

    public int getSendBufferSize() {
        return 256 * 1024;
    }
    // The account's SIP user: the username field (API_SetCredentials fills it), else the
    // parameter; "" when none.
    public String getSipUser() {
        String user = quariVia == null ? "" : quariVia.GetFieldUsername();
        // The field wins over the parameter, so credentials set at run time override the start's.
        return user.length() > 0 ? user : getParameter("username", "").trim();
    }
    // The short timeout while connections work, the long one after failures.
    public int getTimeout(int fast, int slow) {
        // One registration failure or one unreachable report is enough to switch every caller to
        // the slow timeout.
        return registerFailCount > 0 || networkUnreachable > 0 ? slow : fast;
    }

    // Power modes of the connections (0 active, 1 idle, 2 background): a desktop has no power
    // saving, so they are only noted for the log.
    public void goActive(String from) {
        setPowerMode(0, from);
    }

    public void goBackground(String from) {
        setPowerMode(2, from);
    }

    public void goIdle(String from) {
        setPowerMode(1, from);
    }

    void setPowerMode(int mode, String from) {
        // Only a real change is logged, so repeated calls with the same mode stay quiet.
        if (powerMode != mode) {
            powerMode = mode;
            log(6, "EVENT,power mode " + IntToStr(mode) + " from " + from);
        }
    }
    // A call exists on some line.
    public boolean hasActiveSession() {
        return callmanager != null && callmanager.getCallCount() > 0;
    }
    // The host as given (name or literal), without a reverse lookup.
    public static String hostOf(InetSocketAddress address) {
        return address == null ? "" : address.getHostString();
    }
    // Series above 1 belong to the hidden encryption, which has no decoder here.
    public void initEncryptionSeries() {
        log(2, "WARNING,encryption series " + IntToStr(encryptionSeries) + " is not available in this build");
    }
    // Called before TLS sockets and HTTPS uploads are made. The JVM's own trust store and
    // protocols are kept: no trust-all is installed, which would accept any server for uploads.
    public void initSecurity() {
    }
    // A call is being set up: background network work waits so it doesn't delay the signalling.
    public boolean isBusy() {
        return callmanager != null && callmanager.isCallInProgress();
    }

    // The engine asks this for each incoming call and rejects a listed caller. Entries are
    // separated by commas, semicolons, spaces or line breaks and compared by their user part,
    // so "sip:555@host" matches the entry "555". The list survives a restart in the settings.
    public boolean isBlacklisted(String caller) {
        if (blacklist.length() < 1) {
            // An empty field is refilled from the stored setting on every call. A list put in the
            // field wins over the stored one.
            blacklist = getSetting("blacklist");
        }
        String user = TlsOwner.uriUser(caller).trim();
        for (String entry : blacklist.split("[,;\\s]+")) {
            // The user.length() test keeps an empty caller from matching an empty entry.
            if (user.length() > 0 && TlsOwner.uriUser(entry).trim().equalsIgnoreCase(user)) {
                return true;
            }
        }
        return false;
    }


    // The contacts: PhoneEntry lines kept in the "contacts" setting, read on first use.
    java.util.ArrayList<PhoneEntry> contacts;

    public synchronized java.util.ArrayList<PhoneEntry> getContactList() {
        // Built once under the lock. A line parseLine rejects, such as the empty one after the
        // last '\n', is dropped.
        if (contacts == null) {
            contacts = new java.util.ArrayList<PhoneEntry>();
            for (String line : getSetting("contacts").split("\n")) {
                PhoneEntry entry = new PhoneEntry(this);
                if (entry.parseLine(line)) {
                    contacts.add(entry);
                }
            }
        }
        return contacts;
    }

    // Stores the list at once, so a change made through the API outlives a crash or kill too.
    public synchronized void saveContactList() {
        StringBuilder sb = new StringBuilder();
        for (PhoneEntry entry : getContactList()) {
            sb.append(entry.toLine()).append('\n');
        }
        lastModified = now();
        // saveSetting rewrites the whole settings file, so every contact change costs a file
        // write.
        saveSetting("contacts", sb.toString());
    }

    // The contact whose number, SIP address or name is key, or null.
    public synchronized PhoneEntry findContact(String key) {
        String k = key == null ? "" : key.trim();
        // an empty key names no contact (it would match a contact's empty fields)
        if (k.length() < 1) {
            return null;
        }
        for (PhoneEntry entry : getContactList()) {
            // Case-insensitive, first match in list order wins. A key equal to one contact's name
            // and another's number returns whichever comes first.
            if (k.equalsIgnoreCase(entry.number) || k.equalsIgnoreCase(entry.sipAddress) || k.equalsIgnoreCase(entry.name)) {
                return entry;
            }
        }
        return null;
    }
    // The push gateway is a mobile service (FCM wake-ups) this desktop build has no client for,
    // so there is never one to use.
    public boolean isGatewayAvailable() {
        return false;
    }
    public boolean isIdle() {
        return idleMode;
    }

    // The window is hidden.
    public boolean isInBackground() {
        // invisibleSince holds when the window was hidden; 0 means shown.
        return invisibleSince > 0;
    }
    // The licence's limit on tunnelled calls: demo mode grants nothing past it.
    public static boolean isTunnelingAllowed() {
        return false;
    }
    // A usable target: an IP literal or a host name, checked by its form only (no DNS lookup,
    // which could block the API's receive loop). The wildcard 0.0.0.0 is no target.
    public boolean IsValidAddress(String address) {
        String a = address == null ? "" : address.trim();
        if (a.length() < 1 || a.equals("0.0.0.0") || a.equals("::")) {
            return false;
        }
        return a.matches("[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*") || a.matches("[A-Za-z0-9]([A-Za-z0-9.-]*[A-Za-z0-9])?");
    }
    // A result stays trustworthy for 30 s, unless a network change reset it or the transport
    // reported "network unreachable" since.
    public boolean lastCheckValid() {
        long age = now() - lastInetCheck;
        // age >= 0 rejects a result stamped in the future after the clock was set back. A check at
        // t is trusted until t + 29999 ms.
        return inetState > 0 && lastInetCheck > 0 && age >= 0 && age < 30000 && networkUnreachable < 1;
    }
    // Noted so that getAlternateIp passes over the host.
    public boolean markHostFailed(String host) {
        if (host == null || host.length() < 1) {
            return false;
        }
        // The value is the time in ms; marking a host again updates it.
        failedHosts.put(host, Long.valueOf(now()));
        return true;
    }
    // "host[:port]" from an address that may carry a scheme ("sip:", "tcp://"), a user part, a
    // path or ";params".
    public String NormalizeAddress(String address) {
        String a = address == null ? "" : address.trim();
        if (a.indexOf("://") > 0) {
            a = substringAfter(a, "://", false);
        } else if (a.toLowerCase().startsWith("sip:") || a.toLowerCase().startsWith("sips:")) {
            a = substringAfter(a, ":", false);
        }
        a = substringAfter(a, "@", true);
        a = substringBefore(substringBefore(a, "/", true), ";", true);
        return a.trim();
    }

    // Each API command counts as activity of the browser session.
    public void OnApiCommand() {
        lastbrowseractivity = now();
    }

    // A desktop phone started for an API client that sent nothing on UDP within 30 s: the
    // client probably uses another transport or never started. Only worth a warning.
    public void OnUdpTimeout(String source) {
        log(3, "WARNING," + source + ": no api client within 30 s");
    }
    // What the push settings hold, for notes and logs; the client token only by its length.
    public static String pushInfo() {
        return "gateway=" + fcmGateway + " clientid=" + IntToStr(fcmClientId.length()) + " chars package=" + packageName;
    }

    // A name for an internal push state (getPushStateValue) or an API push mode (0..3).
    public static String pushStateName(int state) {
        switch (state) {
            case 12: return "direct";
            case 13: return "direct (not registered)";
            case 23: return "gateway";
            default: return pushStateText(state);
        }
    }

    // The API push modes (SipApi.setPushNotifications).
    public static String pushStateText(int state) {
        switch (state) {
            case 0: return "off";
            case 1: return "automatic";
            case 2: return "direct";
            case 3: return "gateway";
            default: return "unknown " + IntToStr(state);
        }
    }
    public long randomBetween(int min, int max) {
        // Both ends are included: (1, 3) gives 1, 2 or 3, since Math.random() is below 1.
        return min + (long) (Math.random() * (max - min + 1));
    }
    // SipApi.refreshState: the line count follows maxlines, and the engine sends its status
    // events again for the poll.
    public void refresh() {
        lineCount = maxLines;
        if (callmanager != null) {
            callmanager.RefreshStatus();
        }
    }
    // A network failure: the internet check runs now instead of at its interval.
    public void wakeInetCheck() {
        inetCheckWakeup = true;
    }

    public void registerThread(String name) {
        log(5, "EVENT,thread started " + name);
    }
    // The same path with another extension; a name without one gets it appended.
    public String replaceExtension(String path, String ext) {
        int dot = path.lastIndexOf('.');
        // A dot at or before the last separator belongs to a folder: "dir.v2/file" gets ".ext"
        // appended, while "a/b.txt" with "wav" gives "a/b.wav".
        if (dot <= Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'))) {
            return path + "." + ext;
        }
        return path.substring(0, dot + 1) + ext;
    }
    // Fetches the operator's settings in ini line format from the provisioning address (the
    // "provisioningurl" setting; OPCODE in it is replaced by the code, else the code is added as
    // a query) and applies them above the ini files but below the command line; their
    // serveraddress fills provisionedServerAddress. Without force, the result the last run saved
    // for the same code is used as is; useStored also falls back to it when the fetch fails.
    public void runAutoProvisioning(String code, boolean force, boolean useStored, int from) {
        try {
            // Cleared first, so an address from an earlier run is never reported or saved for a
            // different code.
            provisionedServerAddress = "";
            boolean sameCode = code.equals(getSetting("lastopcode"));
            String url = getParameter("provisioningurl", "").trim();
            // Fetches only when forced, when the code changed, or when nothing is stored, and only
            // if a URL is configured.
            if ((force || !sameCode || getSetting("provisionedserver").length() < 1) && url.length() > 0) {
                String enc = URLEncoder.encode(code, "UTF-8");
                // The code is URL-encoded ("a b" becomes "a+b"). Without OPCODE it goes in
                // "?opcode=" or, when the URL already has a query, "&opcode=".
                url = url.indexOf("OPCODE") >= 0 ? ReplaceStr(url, "OPCODE", enc, true) : url + (url.indexOf('?') > 0 ? "&" : "?") + "opcode=" + enc;
                String ini = httpRequest(url, null);
                for (String line : (ini == null ? "" : ini).split("\r?\n")) {
                    String key = substringBefore(line, "=", false).trim().toLowerCase();
                    String value = substringAfter(line, "=", false).trim();
                    // Lines without "=" give an empty key and are skipped, as are comment lines
                    // starting with '#', '/' or '-'. An empty value is skipped too, so
                    // provisioning cannot clear a parameter.
                    if (key.length() > 0 && value.length() > 0 && "#/-".indexOf(key.charAt(0)) < 0) {
                        setParameter(key, value, false, 500);
                        if (key.equals("serveraddress")) {
                            provisionedServerAddress = value;
                        }
                    }
                }
            }
            // A fetch that found no server address falls back to the stored one only for the same
            // code, and only when not forced or when useStored allows it.
            if (provisionedServerAddress.length() < 1 && sameCode && (useStored || !force)) {
                provisionedServerAddress = getSetting("provisionedserver");
            }
            // Saved only when an address is known, so a failed fetch leaves the stored pair as it
            // was.
            if (provisionedServerAddress.length() > 0) {
                saveSetting("lastopcode", code);
                saveSetting("provisionedserver", provisionedServerAddress);
            }
            log(3, "EVENT,autoprovisioning " + IntToStr(from) + " for " + code + ": " + provisionedServerAddress);
        } catch (Throwable e) {
            ErrorLog(2, "Common runAutoProvisioning", e);
        }
    }

    // GET, or POST when body is given; the answer text, or null on a failure or an error status.
    public String httpRequest(String url, String body) {
        try {
            if (url.toLowerCase().startsWith("https")) {
                // Runs before an https URL is opened, so the JVM's trust settings are in place for
                // the connection.
                initSecurity();
            }
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // 10 s to connect and 20 s per read, so a dead provisioning server cannot hold the
            // caller longer.
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            int code = c.getResponseCode();
            // Status 400 and up gives null without reading the error body.
            if (code >= 400) {
                log(3, "WARNING,http " + url + " answered " + IntToStr(code));
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), "UTF-8");
            }
        } catch (Throwable e) {
            ErrorLog(3, "Common httpRequest " + url, e);
            return null;
        }
    }
    // jhour:jmin (every hour at jmin when jhour is -1), with jtime, asks for a job; what the job
    // runs is not in this build, so nothing is scheduled, and the log says so.
    public void scheduleJob() {
        log(2, "WARNING,job (jhour " + IntToStr(jHour) + ", jmin " + IntToStr(jMin) + ", jtime " + jTime + ") not scheduled: what it runs is not in this build");
    }
    // Events not yet taken by API_Poll/API_PollSync; the oldest go first when nobody polls.
    final java.util.LinkedList<String> notifications = new java.util.LinkedList<String>();

    // Every event line goes two ways: queued for polling, and pushed to the
    // API clients as WPNOTIFICATION,<line>,NEOL. WpApiServer caches what no client can take yet
    // in cachednotifications and sends it with the first successful send (FirstResend).
    public void SendNotification(String line) {
        try {
            if (line == null || line.length() < 1) {
                return;
            }
            log(5, "EVENT,notification " + line);
            synchronized (notifications) {
                // At most 1000 queued lines. When nobody polls, the 1001st drops the oldest.
                if (notifications.size() >= 1000) {
                    notifications.removeFirst();
                }
                notifications.add(line);
                // Wakes a pollNotifications caller that is waiting for the first event.
                notifications.notifyAll();
            }
            WpApiServer wpapi = quariVia == null ? null : quariVia.wpapi;
            if (wpapi != null) {
                // Sent outside the lock, so a slow API client cannot hold up pollers or other
                // senders.
                wpapi.sendString("WPNOTIFICATION," + line + ",NEOL\r\n");
            }
        } catch (Throwable e) {
            ErrorLog(3, "Common SendNotification", e);
        }
    }

    // The queued events, one a line, and the queue emptied. Waits up to waitMs for a first one
    // (API_PollSync); "" when none came.
    public String pollNotifications(long waitMs) {
        StringBuilder sb = new StringBuilder();
        try {
            synchronized (notifications) {
                // A waitMs of 0 or less does not wait at all and returns what is queued.
                long until = now() + waitMs;
                while (notifications.isEmpty() && now() < until) {
                    // The loop re-checks after spurious wakeups. Math.max(1, ...) keeps the
                    // argument above 0, because wait(0) would wait with no time limit.
                    notifications.wait(Math.max(1, until - now()));
                }
                for (String line : notifications) {
                    sb.append(line).append("\r\n");
                }
                notifications.clear();
            }
        } catch (Throwable e) {
            ErrorLog(3, "Common pollNotifications", e);
        }
        return sb.toString();
    }
    // Idle (paused) mode, asked for by the host (reason 10: SipApi's setIdle, pauseAsync and
    // resumeAsync). The registration stays; with check set, leaving idle renews it, so a resume
    // also finds out whether the server still has the phone. True: the mode is as asked.
    public boolean setIdleMode(boolean idle, int reason, boolean check) {
        if (idleMode != idle) {
            // A repeated request with the same mode logs nothing and never triggers
            // API_CheckConnection.
            idleMode = idle;
            log(3, "EVENT,idle mode " + (idle ? "on" : "off") + " (reason " + IntToStr(reason) + ")");
            if (!idle && check && quariVia != null) {
                quariVia.API_CheckConnection();
            }
        }
        return true;
    }

    // A note kept with the settings (what last changed a mode, and when), for support.
    public void setNote(String key, String text) {
        saveSetting(key, new java.util.Date() + " " + text);
    }
    // The pushnotifications parameter (source 7: the start): 0 off, 1 automatic, 2 direct,
    // 3 gateway. The push gateway is an outside service this build lacks, so the mode is kept
    // only, as SipApi's setPushNotifications keeps it. Other values leave it as it is.
    public void setPushNotifications(int value, int source) {
        if (value >= 0 && value <= 3) {
            setPushState(value, source);
        }
    }
    // The API push mode (0 off, 1 automatic, 2 direct, 3 gateway); source tells who set it
    // (5: the SDK). getLineState and getPushStateValue follow it.
    public void setPushState(int state, int source) {
        if (pushState != state) {
            log(3, "EVENT,push mode " + pushStateText(pushState) + " -> " + pushStateText(state) + " (source " + IntToStr(source) + ")");
        }
        // Stored even when unchanged; only the log line depends on a change.
        pushState = state;
        // A mode the SDK set before the start stands: the start's parameter does not reset it.
        pushConfigured |= source == 5;
    }
    // The other half of the two-way link: the phone holds this Common, and this points back to it.
    public void setStack(QuariVia phone) { quariVia = phone; }
    // voicerecupload is on/off, or the upload address itself (which turns it on).
    public void setVoiceRecUpload(String value) {
        // A value with a scheme is taken as the upload address and turns uploads on.
        if (value.indexOf("://") > 0) {
            voiceRecHttpAddr = value.trim();
            voiceRecUpload = 1;
        } else {
            // A value strToBool does not know keeps the current on/off state.
            voiceRecUpload = strToBool(value, voiceRecUpload > 0) ? 1 : 0;
        }
    }
    // SIP text in the SIP charset (the "charset_sip" parameter), UTF-8 when none or unknown.
    public static byte[] stringToBytesEncoded(String s) {
        byte[] b = charsetSip.length() > 0 ? EncodeStr(s, charsetSip) : null;
        return b != null ? b : (s == null ? "" : s).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }
    public static String timeStr() {
        return new java.text.SimpleDateFormat("HHmmss").format(new java.util.Date());
    }
    // A breadcrumb: shows in a verbose log how far a thread got.
    public void trace(String point) {
        log(6, "TRACE," + point);
    }
    // Plain payload: appended as it is (tunnel payloads are decoded by the tunnel transports).
    public int unpack(byte[] dst, int dstOff, byte[] src, int srcLen) {
        // Copies only what fits and returns the next write offset. With dst of 10, dstOff 8 and
        // srcLen 5, 2 bytes go and 10 is returned.
        int n = Math.min(srcLen, dst.length - dstOff);
        System.arraycopy(src, 0, dst, dstOff, n);
        return dstOff + n;
    }

    // ---- Parameter store -------------------------------------------------------------------
    // Every source (ini files, command line, document URL, API) lands in one table. The source
    // tag of the value is kept beside it, so a lower-ranked source read later can't override a
    // higher one: ini (1) < second ini (111) < command line (777) < document URL (800) < API.
    static final int TAG_API = 1000;
    /**
     * Hashtable synchronizes each call. A get and a put of one key are still two steps.
     */
    Hashtable<String, String> params = new Hashtable<String, String>();
    Hashtable<String, Integer> paramTags = new Hashtable<String, Integer>();

    public void setParameter(String key, String value, boolean save, int tag) {
        try {
            if (key == null || value == null) {
                return;
            }
            key = key.trim().toLowerCase();
            Integer prev = paramTags.get(key);
            // Only a strictly higher tag keeps its value. An equal tag is overwritten, so the
            // later of two reads from the same source wins.
            if (prev != null && prev.intValue() > tag) {
                log(6, "EVENT,keep parameter " + key + " from source " + IntToStr(prev.intValue()));
                return;
            }
            // Keys are trimmed and lower-cased, values are kept as given (untrimmed).
            params.put(key, value);
            paramTags.put(key, Integer.valueOf(tag));
            if (save) {
                saveSetting(key, value);
            }
        } catch (Throwable e) {
            ErrorLog(3, "setParameter " + key, e);
        }
    }

    public String getParameter(String key, String def) {
        String value = key == null ? null : params.get(key.trim().toLowerCase());
        if (value == null) {
            // A null default still gives "", so callers never get null.
            return def == null ? "" : def;
        }
        return value;
    }

    public int getIntParameter(String key, int def) {
        return strToInt(getParameter(key, ""), def);
    }

    public long getLongParameter(String key, long def) {
        try {
            String value = getParameter(key, "").trim();
            // Blank or not a whole number gives def, as does a value outside the long range.
            return value.length() > 0 ? Long.parseLong(value) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean getBoolParameter(String key, boolean def) {
        return strToBool(getParameter(key, ""), def);
    }

    // Only values set through the API count here: the ini and command-line loops skip a key
    // whose API value is non-empty.
    public String getApiParameter(String key) {
        Integer tag = key == null ? null : paramTags.get(key.trim().toLowerCase());
        // A value set through the API at TAG_API or above; anything from lower sources reads as
        // "".
        return tag != null && tag.intValue() >= TAG_API ? getParameter(key, "") : "";
    }

    public void setIniParameter(String key, String value) {
        // cfgFileSettings keeps the deployed configuration, merged back after a settings reset.
        cfgFileSettings.put(key.toLowerCase(), value);
    }

    // The value itself goes through setParameter with the command line's tag; only the key is
    // logged, since values can be passwords.
    public void setCmdlineParameter(String key, String value) {
        log(5, "EVENT,commandline parameter " + key);
    }

    // Values arrive as plain text. No encoded form is decoded here, so they pass unchanged.
    public String decodeIniValue(String value) {
        return value == null ? "" : value;
    }

    public String decodeCmdlineValue(String value) {
        return value == null ? "" : value;
    }

    public String decodeValue(String value) {
        return value == null ? "" : value;
    }

    // An encrypted password can't be read back without its key, which this build doesn't have.
    public String decryptPassword(boolean quiet, String value) {
        return "";
    }

    // A standalone phone has no hosting page, so there is no document URL.
    public java.net.URL getDocumentUrl() {
        return null;
    }

    // ---- Stored settings -------------------------------------------------------------------
    // Settings are kept as key=value lines in configFileName in the user directory, so a value
    // saved by one start is read by the next.
    boolean settingsLoaded = false;

    String settingsPath() {
        return userDirectory + configFileName;
    }

    public synchronized void loadSettingsFile() {
        try {
            // Set before reading, so a failed or absent file is not read again on every
            // getSetting.
            settingsLoaded = true;
            if (!fileExists(settingsPath())) {
                return;
            }
            // Split on "\r\n", which readFile guarantees. A line with no '=' or an empty key is
            // skipped, and a value may contain further '='.
            for (String line : readFile(settingsPath()).split("\r\n")) {
                int pos = line.indexOf('=');
                if (pos > 0) {
                    storedSettings.put(line.substring(0, pos), line.substring(pos + 1).replace("\\n", "\n").replace("\\r", "\r").replace("\\\\", "\\"));
                }
            }
            // loadedSettings keeps what the file held at load time, apart from later saveSetting
            // changes.
            loadedSettings.putAll(storedSettings);
        } catch (Throwable e) {
            ErrorLog(3, "loadSettingsFile", e);
        }
    }

    public synchronized boolean saveSettings() {
        try {
            if (!settingsLoaded) {
                // Loads first, so a save made before any read cannot replace the stored file with
                // only the new keys.
                loadSettingsFile();
            }
            createDirectory(userDirectory);
            // The upload queue is kept with the settings, so a restart retries what is pending.
            storedSettings.put("pendinguploads", pendingUploads);
            StringBuilder sb = new StringBuilder();
            // Keys are sorted, so the file's line order is stable from save to save.
            for (Object key : new java.util.TreeSet<Object>(storedSettings.keySet())) {
                String value = String.valueOf(storedSettings.get(key));
                sb.append(key).append('=').append(value.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n")).append("\r\n");
            }
            // The whole file is rewritten on each save.
            java.nio.file.Files.write(new File(settingsPath()).toPath(), StrToBytes(sb.toString()));
            if (quariVia != null) {
                quariVia.asynccfgsave = 0;
            }
            return true;
        } catch (Throwable e) {
            ErrorLog(2, "saveSettings " + settingsPath(), e);
            return false;
        }
    }

    public synchronized String getSetting(String key) {
        if (!settingsLoaded) {
            loadSettingsFile();
        }
        Object value = storedSettings.get(key);
        return value == null ? "" : value.toString();
    }

    public synchronized void saveSetting(String key, String value) {
        if (!settingsLoaded) {
            loadSettingsFile();
        }
        // A null value is stored as "", which getSetting cannot tell from a missing key.
        storedSettings.put(key, value == null ? "" : value);
        // Each single setting rewrites the file, so a burst of saveSetting calls is a burst of
        // file writes.
        saveSettings();
    }

    public int GetIntSetting(String key, int def) {
        return strToInt(getSetting(key), def);
    }

    public void SetIntSetting(String key, int value) {
        saveSetting(key, IntToStr(value));
    }

    public int loadVolume(boolean input, int def) {
        return GetIntSetting(input ? "volumein" : "volumeout", def);
    }

    // Drops every stored value; with deleteFile the settings file goes too.
    public synchronized void resetSettings(boolean deleteFile, boolean log) {
        storedSettings.clear();
        // Marked loaded, so a later getSetting does not read the old file back. Without
        // deleteFile, the next save overwrites that file with what remains.
        settingsLoaded = true;
        if (deleteFile) {
            new File(settingsPath()).delete();
        }
        if (log) {
            log(3, "EVENT,settings reset");
        }
    }

    // Clears the stored values; credentials stay unless all is set.
    public synchronized void clearSettings(boolean all) {
        // Read before clear, so the credentials survive a partial reset. A missing password
        // becomes "".
        Object user = storedSettings.get("username");
        Object pwd = storedSettings.get("password");
        storedSettings.clear();
        if (!all && user != null) {
            storedSettings.put("username", user);
            storedSettings.put("password", pwd == null ? "" : pwd);
        }
        saveSettings();
    }

    // A file from before the version stamp holds the same keys, so upgrading means stamping it.
    public void upgradeOldSettings() {
        saveSetting("cfgversion", IntToStr(cfgFileVersion));
    }

    public String deriveConfigFileNameEx(String cfgName) {
        int dot = cfgName.lastIndexOf('.');
        // "quarivia.cfg" gives "quarivia_ex.cfg". A name whose only dot is first, such as ".cfg",
        // gives ".cfg_ex".
        return dot > 0 ? cfgName.substring(0, dot) + "_ex" + cfgName.substring(dot) : cfgName + "_ex";
    }

    // ---- Logging ---------------------------------------------------------------------------
    public void log(int level, String msg) {
        // Lower numbers are more important: a line is kept when its level is at most loglevel.
        if (level <= loglevel) {
            BasicLog(level, msg, false);
        }
    }

    public void ErrorLog(int level, String ctx, Throwable e) {
        if (level <= loglevel) {
            BasicLog(level, "ERROR," + ctx + " " + e, false);
            // Stack traces appear only from loglevel 5 up, at the error's own level.
            if (loglevel >= 5 && e != null) {
                java.io.StringWriter sw = new java.io.StringWriter();
                e.printStackTrace(new java.io.PrintWriter(sw));
                BasicLog(level, sw.toString(), false);
            }
        }
    }

    // Writes one line to every log target: the list getLogs drains, the console, the log
    // window and, when allowed, the log file.
    public void BasicLog(int level, String msg, boolean force) {
        try {
            String line = new java.text.SimpleDateFormat("HH:mm:ss.SSS").format(new java.util.Date()) + " " + IntToStr(level) + " " + msg;
            synchronized (logList) {
                // Checked before adding, so the list holds up to 5001 lines. The oldest goes
                // first.
                if (logList.size() > 5000) {
                    logList.remove(0);
                }
                // Bare lines: SipApi.getLogs ends each one itself.
                logList.add(line);
                logCount = logList.size();
            }
            // Level-1 lines and forced ones reach the console even with logToConsole off.
            if (logToConsole > 0 || level <= 1 || force) {
                System.out.println(line);
            }
            if (quariVia != null && quariVia.logframe != null && quariVia.logframe.isVisible()) {
                quariVia.logframe.addLine(line);
            }
            if (canLogToFile) {
                String dir = logPath.length() > 0 ? logPath : userDirectory;
                createDirectory(dir);
                File file = new File(dir + "quarivia_log.txt");
                // Past maxLogSize the file is deleted and started over, not rotated. 0 or less
                // means no limit.
                if (maxLogSize > 0 && file.length() > maxLogSize) {
                    file.delete();
                }
                // Opened and closed for each line, so nothing is lost in a buffer if the process
                // dies.
                try (FileWriter w = new FileWriter(file, true)) {
                    w.write(line + System.lineSeparator());
                }
            }
        } catch (Throwable e) {
            // Reported straight to stderr: logging the failure through log() could fail the same
            // way again.
            System.err.println("log failed: " + e);
        }
    }

    // Used where no Common is at hand yet, so the console is the only target.
    public static void logStaticError(String msg, Throwable e) {
        System.err.println(msg + " " + e);
    }

    public static void fatal(String msg) {
        System.err.println(msg);
        Common c = getDefault();
        if (c != null) {
            c.log(1, msg);
        }
    }

    // Keeps the level inside the configured bounds; debugLevel follows it.
    public void applyLogLevel() {
        // The minimum is applied last, so it wins when minLogLevel is above maxLogLevel.
        if (maxLogLevel > 0 && loglevel > maxLogLevel) {
            loglevel = maxLogLevel;
        }
        if (loglevel < minLogLevel) {
            loglevel = minLogLevel;
        }
        debugLevel = loglevel;
    }

    public static void setSystemProperty(String key, String value) {
        try {
            System.setProperty(key, value);
        } catch (Throwable e) {
            logStaticError("setSystemProperty " + key, e);
        }
    }

    // ---- Strings and numbers -----------------------------------------------------------------
    // With whole set, a missing separator gives the whole string; otherwise it gives "".
    public String substringBefore(String s, String sep, boolean whole) {
        int pos = s == null ? -1 : s.indexOf(sep);
        // substringBefore("a:b", ":") gives "a". For "ab" it gives "ab" with whole set, else "".
        return pos >= 0 ? s.substring(0, pos) : (whole && s != null ? s : "");
    }

    public String substringAfter(String s, String sep, boolean whole) {
        int pos = s == null ? -1 : s.indexOf(sep);
        return pos >= 0 ? s.substring(pos + sep.length()) : (whole && s != null ? s : "");
    }

    // The text between the first from and the next to; with toEnd a missing to gives the rest.
    public String GetBetween(String s, String from, String to, boolean toEnd) {
        String after = substringAfter(s, from, false);
        // Checked after substringAfter, which is null-safe, so a null s or a missing from gives
        // "".
        if (s == null || s.indexOf(from) < 0) {
            return "";
        }
        int pos = after.indexOf(to);
        return pos >= 0 ? after.substring(0, pos) : (toEnd ? after : "");
    }

    public String ReplaceStr(String s, String what, String with, boolean all) {
        if (s == null || what == null || what.length() < 1) {
            return s == null ? "" : s;
        }
        if (all) {
            return s.replace(what, with);
        }
        int pos = s.indexOf(what);
        // Replaces only the first occurrence when all is false.
        return pos < 0 ? s : s.substring(0, pos) + with + s.substring(pos + what.length());
    }

    public static int strToInt(String s, int def) {
        try {
            // Input is trimmed. A value outside the int range, or any non-number, gives def.
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static int strToInt(String s) {
        return strToInt(s, 0);
    }

    public boolean strToBool(String s, boolean def) {
        s = s == null ? "" : s.trim().toLowerCase();
        // Matched after trim and lower-casing, so " YES " counts as true. Any other word gives
        // def.
        if (s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("on")) {
            return true;
        }
        if (s.equals("false") || s.equals("0") || s.equals("no") || s.equals("off")) {
            return false;
        }
        return def;
    }

    public static String IntToStr(int value) {
        return Integer.toString(value);
    }

    public static String longToString(long value) {
        return Long.toString(value);
    }

    public static String BoolToStr(boolean value) {
        return value ? "true" : "false";
    }

    // SIP and the API count bytes as characters, so one byte maps to one char both ways.
    public static String BytesToStr(byte[] data, int offset, int len) {
        // ISO-8859-1 maps bytes 0-255 to chars U+0000-U+00FF one for one, so lengths match. Chars
        // above U+00FF become '?' in StrToBytes.
        return data == null ? "" : new String(data, offset, len, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public static byte[] StrToBytes(String s) {
        return (s == null ? "" : s).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    public static byte[] keyToBytes(String key) {
        return StrToBytes(key);
    }

    public String toKeySuffix(String s) {
        // "My-Key 1" gives "mykey1".
        return s == null ? "" : s.toLowerCase().replaceAll("[^a-z0-9]", "");
    }

    // There are no translation tables, so every text shows as written.
    public String translate(String s) {
        return s == null ? "" : s;
    }

    // Colour names (the java.awt.Color constants), #rrggbb / 0xrrggbb, "r,g,b" or a decimal RGB.
    public java.awt.Color parseColor(String s, Color def) {
        try {
            s = s == null ? "" : s.trim();
            if (s.length() < 1) {
                return def;
            }
            if (s.indexOf(',') > 0) {
                String[] p = s.split(",");
                // "r,g,b" needs three parts, each in 0-255. Fewer parts or an out-of-range part
                // throws, and the catch returns def.
                return new Color(strToInt(p[0], 0), strToInt(p[1], 0), strToInt(p[2], 0));
            }
            if (s.startsWith("#") || s.toLowerCase().startsWith("0x")) {
                // "#ff0000" and "0xff0000" give red. The Color(int) constructor ignores any alpha
                // bits, so the colour is opaque.
                return new Color(Integer.parseInt(s.substring(s.startsWith("#") ? 1 : 2), 16));
            }
            if (Character.isDigit(s.charAt(0))) {
                return new Color(Integer.parseInt(s));
            }
            // Looks up a static field of java.awt.Color by the lower-cased name, such as "red". An
            // unknown name gives def.
            return (Color) Color.class.getField(s.toLowerCase()).get(null);
        } catch (Throwable e) {
            return def;
        }
    }

    // No number rewriting unless the filters/numrewriterules parameters give some.
    public String getDefaultRewriteRules() {
        return "";
    }

    public String addCustomSipHeader(String headers, String header) {
        // The duplicate test is a substring search, so a header already contained in another line
        // counts as present. headers must not be null.
        if (header == null || header.trim().length() < 1 || headers.indexOf(header.trim()) >= 0) {
            return headers;
        }
        // Lines are joined with CRLF, the SIP header separator.
        return headers.length() > 0 ? headers + "\r\n" + header.trim() : header.trim();
    }

    // ---- Files and paths ---------------------------------------------------------------------
    public String normalizePath(String path) {
        path = path == null ? "" : path.trim();
        // Adds the platform separator unless the path already ends in '/' or in it. An empty path
        // stays empty.
        if (path.length() > 0 && !path.endsWith("/") && !path.endsWith(File.separator)) {
            path += File.separator;
        }
        return path;
    }

    public String expandPath(String path) {
        path = path == null ? "" : path.trim();
        if (path.startsWith("~")) {
            // Only a leading "~" is expanded, to user.home.
            path = System.getProperty("user.home") + path.substring(1);
        }
        return path;
    }

    public boolean fileExists(String path) {
        return path != null && path.length() > 0 && new File(path).isFile();
    }

    // Lines come back "\r\n"-separated whatever the file used, as the ini parsing splits on it.
    public String readFile(String path) {
        try {
            String s = new String(java.nio.file.Files.readAllBytes(new File(path).toPath()), java.nio.charset.StandardCharsets.UTF_8);
            // CRLF and lone LF both become CRLF. A lone CR is left as it is.
            return s.replace("\r\n", "\n").replace("\n", "\r\n");
        } catch (Throwable e) {
            ErrorLog(4, "readFile " + path, e);
            return "";
        }
    }

    public void createDirectory(String path) {
        if (path != null && path.length() > 0) {
            // mkdirs' result is not checked; an existing folder is fine.
            new File(path).mkdirs();
        }
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static void sleepMillis(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, so a caller's loop can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    // ---- Platform and network ----------------------------------------------------------------
    public void resetPlatformFlags() {
        isWeb = false;
        isDesktop = false;
        isService = false;
        isUnixService = false;
        isSdk = false;
    }

    // Services listen on their own API ports so a desktop phone on the same host keeps its own.
    public void setServicePorts() {
        // The service's ports differ from a desktop phone's, so both can listen on one host.
        wpApiListenPort = 18522;
        wpApiUdpListenPort = 18522;
        wpApiConnectPort = 18521;
    }

    public void setLocalIp(String ip) {
        localIp = ip == null ? "" : ip.trim();
    }

    // The configured local IP, else the first non-loopback IPv4 address, else loopback.
    public String getLocalAddress() {
        if (localIp.length() > 0) {
            return localIp;
        }
        try {
            for (NetworkInterface ni : java.util.Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : java.util.Collections.list(ni.getInetAddresses())) {
                    // The first match in the OS's interface order is taken, and an interface that
                    // is down is passed over.
                    if (a instanceof Inet4Address && !a.isLoopbackAddress() && ni.isUp()) {
                        return a.getHostAddress();
                    }
                }
            }
        } catch (Throwable e) {
            ErrorLog(4, "getLocalAddress", e);
        }
        return "127.0.0.1";
    }

    public boolean isPrivateAddress(String ip) {
        try {
            if (ip == null || ip.length() < 7 || !Character.isDigit(ip.charAt(0))) {
                return false;
            }
            InetAddress a = InetAddress.getByName(ip);
            return a.isSiteLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress();
        } catch (Throwable e) {
            return false;
        }
    }

    // Two IPv4 addresses in the same /24 are taken as the same LAN.
    public boolean isSameNetwork(String ip1, String ip2) {
        if (ip1 == null || ip2 == null || ip1.lastIndexOf('.') < 1 || ip2.lastIndexOf('.') < 1) {
            return false;
        }
        return ip1.substring(0, ip1.lastIndexOf('.')).equals(ip2.substring(0, ip2.lastIndexOf('.')));
    }

    public int getTunnelMode() {
        return useTunneling;
    }

    // Rough speed class of this machine (the thresholds the callers use run from 550 to 2000).
    public int getDeviceSpeed() {
        if (cpuSpeed <= 0) {
            // Worked out once and cached: 2 processors give 1600, 4 would give 3200 and are capped
            // at 3000.
            cpuSpeed = Math.min(3000, 800 * Runtime.getRuntime().availableProcessors());
        }
        return cpuSpeed;
    }

    // 1 is usable, 0 poor: poor once the measured packet loss passes a fifth.
    public int getNetworkQuality() {
        // Either loss counter above 20 marks the network poor; at 21 quality is 0.
        return udpPacketLoss1 > 20 || udpPacketLoss2 > 20 ? 0 : 1;
    }

    public void setLanguage(String language) {
        this.language = language == null ? "" : language.trim();
    }

    // There is no native echo canceller in this build.
    public boolean isAecSupported() {
        return false;
    }

    public boolean shouldLimitWideband() {
        // Same threshold as the slowest callers: below 550, or on a poor network, wideband is
        // limited.
        return getDeviceSpeed() < 550 || getNetworkQuality() < 1;
    }

    // ---- Licence -------------------------------------------------------------------------------
    // No key can be verified by this build, so the phone runs in demo mode at a level that passes
    // none of the gates above 20. A given key is reported as failed; no key leaves the result at 0.
    public void checkLicense() {
        // Demo level 20 is set first; a key only changes the result code, never the level.
        licenseLevel = 20;
        if (getParameter("licensekey", "").trim().length() > 0) {
            licenseCheckResult = 1;
        }
        log(3, "EVENT,licence check: demo mode, level " + IntToStr(licenseLevel));
    }

    public boolean hasExtendedLicense() {
        return false;
    }

    public boolean isVideoLicensed() {
        // After checkLicense the level is 20, so this is false until something sets licenseLevel
        // to 40 or more.
        return licenseLevel >= 40 && hasVideo;
    }

    public boolean canUseVideo() {
        return isVideoLicensed() && videoSupported;
    }

    // Hidden strings and keys are not decoded: they answer what an empty table gives.
    public String getResourceString(int id) {
        return "";
    }

    public String getCachedString(int id, boolean refresh) {
        return "";
    }
}

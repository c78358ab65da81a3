package quarivia;

import java.awt.Color;
import java.io.*;
import java.net.*;
import java.util.Hashtable;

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
    public static boolean canOpenLogView;
    public static int cfgVideo;
    public static String charsetBytes = "";
    public static String charsetMedia = "";
    public static String charsetSip = "";
    public static int chatState;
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
    public static String iniFileName = "";
    public static int instanceCount;
    public static boolean isAndroid;
    public static boolean isDesktop;
    public static boolean isembedded;
    public static boolean isIos;
    public static boolean isMac;
    public static boolean isSdk;
    public static boolean isService;
    public static boolean isStandaloneApp;
    public static boolean isUnixService;
    public static boolean isWeb;
    public static int keyOffset;
    public static String knownDomain = "";
    public static String knownIp = "";
    public static String knownServers = "";
    public static int lastHasFcm;
    public static String licenseId = "";
    public static int logToConsole;
    public static int maxLogLevel;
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
    public static String productName = "";
    public static String proxyAddress = "";
    public static boolean pushDisabled;
    public static int pushState;
    public static int remoteHttpPort;
    public static int remoteTunnelTlsPort;
    public static int rtpStun;
    public static int runService;
    public static int scheduledWakeup;
    public static int scheduledWakeupStarted;
    public static String secondaryIniFileName = "";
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
    public static int version;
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
    public String appDirectory = "";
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
    public int cfgFileVersion;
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
    public String configFileName = "";
    public String configFileNameEx = "";
    public int connectionStatus;
    public int contactAddress;
    public int contactAddressFailback;
    public int contactAddressTransport;
    public String continuousCallto = "";
    public boolean cpuAlwaysPartialLock;
    public boolean cpuPartialLock;
    public int cpuSpeed;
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
    public boolean hasAudio;
    public int hasCall;
    public boolean hasConference;
    public boolean hasConnect;
    public boolean hasHold;
    public boolean hasIncomingCallPopup;
    public boolean hasLogo;
    public boolean hasMute;
    public boolean hasRedial;
    public int hasVolume;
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
    public int lineCount;
    public int loadContacts;
    public Hashtable loadedSettings = new Hashtable();
    public int localAddrFromSock;
    public String localIp = "";
    public StringBuilder logbuffer;
    public int logCount;
    public int logfilemode;
    public int loglevel;
    public java.util.List<String> logList;
    public String logPath = "";
    public int logPolling;
    public long mainThreadId;
    public long maxCallDuration;
    public int maxJitterPackets;
    public int maxLines;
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
    public boolean multilineGui;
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
    public String ownDomain = "";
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
    public int playRing;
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
    public int state;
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
    public int uploadLogLevel;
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
    public int usePcma;
    public int usePcmu;
    public boolean useProxy;
    public int userAborted;
    public String userDirectory = "";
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

    public String addCustomSipHeader(String a0, String a1) { return ""; }
    public void AddEvent(String a0) { }
    public String AddPathSeparator(String a0) { return ""; }
    public String AddressToStr(InetAddress a0) { return ""; }
    public void apply() { }
    public void applyBrandId() { }
    public void applyLogLevel() { }
    public void BasicLog(int a0, String a1, boolean a2) { }
    public static String BoolToStr(boolean a0) { return ""; }
    public int buildHandshake(byte[] a0, byte a1, boolean a2, boolean a3, boolean a4) { return -1; }
    public static String BytesToStr(byte[] a0, int a1, int a2) { return ""; }
    public boolean canAskProxyAuth() { return false; }
    public boolean canReregister() { return false; }
    public boolean canUseVideo() { return false; }
    public int checkInternet(boolean a0, boolean a1) { return -1; }
    public void checkLicense() { }
    public boolean checkNetworkChanged(boolean a0) { return false; }
    public boolean CheckTlsCert(int a0) { return false; }
    public void clearSettings(boolean a0) { }
    public void createDirectory(String a0) { }
    public static String dateStr() { return ""; }
    public static String dateTimeStr() { return ""; }
    public String decodeCmdlineValue(String a0) { return ""; }
    public String decodeIniValue(String a0) { return ""; }
    public String decodeValue(String a0) { return ""; }
    public String Decrypt(String a0) { return ""; }
    public String decryptPassword(boolean a0, String a1) { return ""; }
    public boolean deleteFile(String a0) { return false; }
    public String deriveConfigFileNameEx(String a0) { return ""; }
    public int detectHandshake(byte[] a0, int a1) { return -1; }
    public static byte[] EncodeStr(String a0, String a1) { return null; }
    public void ErrorLog(int a0, String a1, Throwable a2) { }
    public String escapeComma(String a0) { return ""; }
    public String ExpandParam(String a0, String a1) { return ""; }
    public String expandPath(String a0) { return ""; }
    public static void fatal(String a0) { }
    public boolean fileExists(String a0) { return false; }
    public String getAlternateIp(String a0) { return ""; }
    public String getApiParameter(String a0) { return ""; }
    public String getBasicAuthHeader(String a0, String a1, String a2) { return ""; }
    public String GetBetween(String a0, String a1, String a2, boolean a3) { return ""; }
    public boolean getBoolParameter(String a0, boolean a1) { return false; }
    public String getCachedString(int a0, boolean a1) { return ""; }
    public int GetCertLoadMode(int a0) { return -1; }
    public static Common getDefault() { return null; }
    public String getDefaultRewriteRules() { return ""; }
    public int getDeviceSpeed() { return -1; }
    public String getDigestAuthHeader(String a0, String a1, String a2, String a3, String a4) { return ""; }
    public java.net.URL getDocumentUrl() { return null; }
    public String getFileName(String a0) { return ""; }
    public long getFileSize(String a0) { return -1L; }
    public String GetHost(String a0, int a1) { return ""; }
    public int getIntParameter(String a0, int a1) { return -1; }
    public int GetIntSetting(String a0, int a1) { return -1; }
    public int getLineState() { return -1; }
    public String getLocalAddress() { return ""; }
    public long getLongParameter(String a0, long a1) { return -1L; }
    public int getNetworkQuality() { return -1; }
    public int getOnlineState() { return -1; }
    public String getOperatorCode(String a0) { return ""; }
    public String getParameter(String a0, String a1) { return ""; }
    public int GetPort(String a0, int a1) { return -1; }
    public String getProxyAddress(String a0, String a1) { return ""; }
    public int getProxyPort(int a0, String a1) { return -1; }
    public int getPushStateValue(boolean a0) { return -1; }
    public int getReceiveBufferSize() { return -1; }
    public String getResourceString(int a0) { return ""; }
    public int getSendBufferSize() { return -1; }
    public String getSetting(String a0) { return ""; }
    public String getSipUser() { return ""; }
    public int getTimeout(int a0, int a1) { return -1; }
    public int getTunnelMode() { return -1; }
    public void goActive(String a0) { }
    public void goBackground(String a0) { }
    public void goIdle(String a0) { }
    public boolean hasActiveSession() { return false; }
    public boolean hasExtendedLicense() { return false; }
    public static String hostOf(InetSocketAddress a0) { return ""; }
    public void initEncryptionSeries() { }
    public void initSecurity() { }
    public static String IntToStr(int a0) { return ""; }
    public static String IntToStr(byte a0) { return ""; }
    public boolean isAecSupported() { return false; }
    public boolean isBusy() { return false; }
    public boolean isGatewayAvailable() { return false; }
    public boolean isIdle() { return false; }
    public boolean isInBackground() { return false; }
    public boolean isPrivateAddress(String a0) { return false; }
    public boolean isSameNetwork(String a0, String a1) { return false; }
    public static boolean isTunnelingAllowed() { return false; }
    public boolean IsValidAddress(String a0) { return false; }
    public boolean isVideoLicensed() { return false; }
    public static byte[] keyToBytes(String a0) { return null; }
    public boolean lastCheckValid() { return false; }
    public int loadVolume(boolean a0, int a1) { return -1; }
    public void log(int a0, String a1) { }
    public static void logStaticError(String a0, Throwable a1) { }
    public static String longToString(long a0) { return ""; }
    public boolean markHostFailed(String a0) { return false; }
    public String NormalizeAddress(String a0) { return ""; }
    public String normalizePath(String a0) { return ""; }
    public static long now() { return -1L; }
    public void OnApiCommand() { }
    public void OnUdpTimeout(String a0) { }
    public java.awt.Color parseColor(String a0, Color a1) { return null; }
    public static String pushInfo() { return ""; }
    public static String pushStateName(int a0) { return ""; }
    public static String pushStateText(int a0) { return ""; }
    public long randomBetween(int a0, int a1) { return -1L; }
    public String readFile(String a0) { return ""; }
    public void refresh() { }
    public void reg() { }
    public void registerThread(String a0) { }
    public String replaceExtension(String a0, String a1) { return ""; }
    public String ReplaceStr(String a0, String a1, String a2, boolean a3) { return ""; }
    public void resetPlatformFlags() { }
    public void resetSettings(boolean a0, boolean a1) { }
    public void runAutoProvisioning(String a0, boolean a1, boolean a2, int a3) { }
    public void saveSetting(String a0, String a1) { }
    public void scheduleJob() { }
    public void SendNotification(String a0) { }
    public void setCmdlineParameter(String a0, String a1) { }
    public boolean setIdleMode(boolean a0, int a1, boolean a2) { return false; }
    public void setIniParameter(String a0, String a1) { }
    public void SetIntSetting(String a0, int a1) { }
    public void setLanguage(String a0) { }
    public void setLocalIp(String a0) { }
    public void setNote(String a0, String a1) { }
    public void setParameter(String a0, String a1, boolean a2, int a3) { }
    public void setPushNotifications(int a0, int a1) { }
    public void setPushState(int a0, int a1) { }
    public void setServicePorts() { }
    public void setStack(QuariVia a0) { }
    public static void setSystemProperty(String a0, String a1) { }
    public void setVoiceRecUpload(String a0) { }
    public boolean shouldLimitWideband() { return false; }
    public static void sleepMillis(long a0) { }
    public static void sleepMillis(int a0) { }
    public static byte[] stringToBytesEncoded(String a0) { return null; }
    public boolean strToBool(String a0, boolean a1) { return false; }
    public static byte[] StrToBytes(String a0) { return null; }
    public static int strToInt(String a0, int a1) { return -1; }
    public static int strToInt(String a0) { return -1; }
    public String substringAfter(String a0, String a1, boolean a2) { return ""; }
    public String substringBefore(String a0, String a1, boolean a2) { return ""; }
    public static String timeStr() { return ""; }
    public String toKeySuffix(String a0) { return ""; }
    public void trace(String a0) { }
    public String translate(String a0) { return ""; }
    public int unpack(byte[] a0, int a1, byte[] a2, int a3) { return -1; }
    public void upgradeOldSettings() { }
}

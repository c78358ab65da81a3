package quarivia;

import java.awt.event.ActionEvent;
import java.io.InputStream;
import javax.swing.*;

public class QuariVia extends JApplet {
    public int getParameter(String key, int def) {
        return def;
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
    public boolean wrongserveraddress;

    public boolean API_Accept(int a0) { return false; }
    public boolean API_AcceptStrict(int a0) { return false; }
    public boolean API_AddContact(String a0) { return false; }
    public boolean API_AddLog(String a0) { return false; }
    public boolean API_AddLog(int a0, String a1) { return false; }
    public boolean API_AddToBlacklist(String a0) { return false; }
    public boolean API_AddVideo(int a0, int a1) { return false; }
    public boolean API_AudioDevice() { return false; }
    public boolean API_Call(int a0, String a1) { return false; }
    public boolean API_CallEx(int a0, String a1, int a2) { return false; }
    public boolean API_CanShowLicKeyUserInput() { return false; }
    public boolean API_CapabilityRequest(String a0, String a1) { return false; }
    public boolean API_Chat(String a0) { return false; }
    public boolean API_CheckBLF(String a0) { return false; }
    public void API_CheckConnection() { }
    public boolean API_CheckPresence(String a0) { return false; }
    public boolean API_CheckVoicemail(int a0) { return false; }
    public boolean API_ClearCredentials() { return false; }
    public boolean API_Conf(String a0) { return false; }
    public boolean API_ConfEx(int a0, String a1, boolean a2) { return false; }
    public boolean API_CredentialsChanged(String a0, String a1) { return false; }
    public boolean API_DelContact(String a0) { return false; }
    public boolean API_DelSettings(int a0) { return false; }
    public boolean API_Dtmf(int a0, String a1) { return false; }
    public boolean API_EnterLicKey(String a0) { return false; }
    public void API_Exit() { }
    public void API_ExitEx() { }
    public boolean API_Forward(int a0, String a1) { return false; }
    public String API_GetAddress() { return ""; }
    public String API_GetAltWorkdir() { return ""; }
    public String API_GetAudioDevice(int a0) { return ""; }
    public String API_GetAudioDeviceList(int a0) { return ""; }
    public String API_GetBindir() { return ""; }
    public String API_GetBlacklist() { return ""; }
    public boolean API_GetBuildNumber() { return false; }
    public String API_GetCallerID() { return ""; }
    public String API_GetCallerID(int a0) { return ""; }
    public String API_GetCallerID(int a0, int a1) { return ""; }
    public String API_GetConfigHash() { return ""; }
    public String API_GetContact(String a0) { return ""; }
    public String API_GetContactName(String a0) { return ""; }
    public String API_GetContactPhone(String a0) { return ""; }
    public String API_GetContactPresence(String a0) { return ""; }
    public String API_GetContactPresenceStr(String a0) { return ""; }
    public String API_GetContacts() { return ""; }
    public String API_GetContactSIP(String a0) { return ""; }
    public String API_GetContactSpeedDial(String a0) { return ""; }
    public int API_GetCurrentConnectedCallCount() { return -1; }
    public String API_GetDeviceID() { return ""; }
    public String API_GetDiscReasonText(String a0) { return ""; }
    public boolean API_GetExeVersion() { return false; }
    public String API_GetIncomingDisplay(int a0) { return ""; }
    public String API_GetLastCallDetails() { return ""; }
    public String API_GetLastRecFileName() { return ""; }
    public String API_GetLastRecInvite() { return ""; }
    public String API_GetLastRecSIPMessage(String a0) { return ""; }
    public String API_GetLastSentInvite() { return ""; }
    public int API_GetLine() { return -1; }
    public String API_GetLineDetails(int a0) { return ""; }
    public int API_GetLineStatus(int a0) { return -1; }
    public String API_GetLineStatusText(int a0) { return ""; }
    public String API_GetMAC() { return ""; }
    public String API_GetMySIPURI(boolean a0) { return ""; }
    public String API_GetParameter(String a0) { return ""; }
    public String API_GetPresenceStatus() { return ""; }
    public String API_GetProfileStatusText(String a0) { return ""; }
    public String API_GetRegFailReason(boolean a0) { return ""; }
    public String API_GetSIPHeader(int a0, String a1) { return ""; }
    public String API_GetSIPHeaderInternal(int a0, String a1) { return ""; }
    public String API_GetSIPMessage(int a0, int a1, int a2) { return ""; }
    public String API_GetStatus(int a0) { return ""; }
    public String API_GetStatus(int a0, int a1) { return ""; }
    public int API_GetStatusId(int a0) { return -1; }
    public String API_GetVersion() { return ""; }
    public String API_GetVideoRTPAddrForPlayback() { return ""; }
    public int API_GetVolume(int a0) { return -1; }
    public String API_GetWorkdir() { return ""; }
    public String API_GuiStarted() { return ""; }
    public boolean API_Hangup() { return false; }
    public boolean API_Hangup(int a0) { return false; }
    public boolean API_Hangup(int a0, String a1) { return false; }
    public boolean API_HasLicenseLimit() { return false; }
    public int API_HiddenLine() { return -1; }
    public boolean API_Hold(int a0, boolean a1) { return false; }
    public boolean API_HoldChange(int a0) { return false; }
    public String API_HTTPGet(String a0) { return ""; }
    public boolean API_HTTPKeepAlive() { return false; }
    public boolean API_HTTPPost(String a0, String a1) { return false; }
    public String API_HTTPReq(String a0, String a1) { return ""; }
    public boolean API_HTTPReqAsync(String a0, String a1) { return false; }
    public boolean API_HTTPReqAsyncFavafone(String a0, String a1) { return false; }
    public boolean API_Ignore(int a0) { return false; }
    public boolean API_Info(int a0, String a1) { return false; }
    public int API_IsEncrypted() { return -1; }
    public boolean API_IsInCall() { return false; }
    public boolean API_IsIncomingVideo() { return false; }
    public int API_IsMuted(int a0) { return -1; }
    public void API_IsNewBrowserConnection() { }
    public int API_IsOnHold(int a0) { return -1; }
    public boolean API_IsOnline() { return false; }
    public boolean API_IsRegistered() { return false; }
    public int API_IsRegisteredEx() { return -1; }
    public boolean API_IsSpeaking() { return false; }
    public int API_JSSendTest(int a0) { return -1; }
    public String API_LcExpired() { return ""; }
    public String API_LoadFile(String a0) { return ""; }
    public boolean API_LoadFileRemote(String a0) { return false; }
    public String API_LoadFileRemoteSync(String a0) { return ""; }
    public boolean API_Mute(int a0, boolean a1) { return false; }
    public boolean API_MuteEx(int a0, boolean a1, int a2) { return false; }
    public boolean API_NATKeepAlive(String a0) { return false; }
    public boolean API_NeedRatingRequest() { return false; }
    public boolean API_NewUser(String a0) { return false; }
    public void API_NoUnregister() { }
    public boolean API_NumExists() { return false; }
    public boolean API_PeerIsMizu(int a0) { return false; }
    public boolean API_PlaySound(int a0, String a1, int a2, boolean a3, boolean a4, boolean a5, int a6, String a7, boolean a8) { return false; }
    public String API_Poll() { return ""; }
    public String API_PollSync() { return ""; }
    public boolean API_PushContactlist(String a0) { return false; }
    public boolean API_RecFiles_Clear() { return false; }
    public boolean API_RecFiles_Del() { return false; }
    public boolean API_RecFiles_Upload() { return false; }
    public boolean API_RecFiles_UploadEx(String a0, String a1) { return false; }
    public boolean API_Record(int a0) { return false; }
    public boolean API_Register(String a0, String a1, String a2, String a3, String a4, boolean a5) { return false; }
    public boolean API_Register() { return false; }
    public boolean API_Register(String a0, String a1, String a2, String a3, String a4) { return false; }
    public boolean API_Registered() { return false; }
    public boolean API_RegisterEx(String a0) { return false; }
    public boolean API_RegisterNoParam() { return false; }
    public boolean API_Reject(int a0) { return false; }
    public boolean API_RejectEx(int a0, String a1) { return false; }
    public boolean API_ReStart() { return false; }
    public String API_RTPStat(int a0) { return ""; }
    public boolean API_SaveFile(String a0, String a1) { return false; }
    public boolean API_SaveFileRaw(String a0, String a1) { return false; }
    public boolean API_SaveFileRemote(String a0, String a1) { return false; }
    public boolean API_ScreenShare(String a0) { return false; }
    public boolean API_ScreenShareAccept(String a0) { return false; }
    public boolean API_ScreenShareReject(String a0) { return false; }
    public boolean API_SendChat(int a0, String a1, String a2) { return false; }
    public boolean API_SendChat(int a0, String a1, String a2, String a3) { return false; }
    public boolean API_SendChatIsComposing(int a0, String a1) { return false; }
    public boolean API_SendSIP(String a0) { return false; }
    public boolean API_SendVideoRTP(byte[] a0, int a1) { return false; }
    public boolean API_ServerInit(String a0) { return false; }
    public boolean API_ServerIsMizu() { return false; }
    public void API_SetAChange() { }
    public boolean API_SetAudioDevice(int a0, String a1) { return false; }
    public boolean API_SetAudioDevice(int a0, String a1, int a2) { return false; }
    public void API_SetBChange() { }
    public boolean API_SetBlacklist(String a0) { return false; }
    public boolean API_SetContact(String a0, String a1) { return false; }
    public boolean API_SetContactName(String a0, String a1) { return false; }
    public boolean API_SetContactPhone(String a0, String a1) { return false; }
    public boolean API_SetContacts(String a0) { return false; }
    public boolean API_SetContactSIP(String a0, String a1) { return false; }
    public boolean API_SetContactSpeedDial(String a0, String a1) { return false; }
    public boolean API_SetContactStatus(String a0, String a1) { return false; }
    public boolean API_SetCredentials(String a0, String a1, String a2) { return false; }
    public boolean API_SetCredentials(String a0, String a1, String a2, String a3, String a4) { return false; }
    public boolean API_SetCredentials() { return false; }
    public boolean API_SetCredentialsMD5(String a0, String a1, String a2, String a3) { return false; }
    public boolean API_SetDIDChange(String a0, String a1, String a2) { return false; }
    public boolean API_SetLine(int a0) { return false; }
    public boolean API_SetLineEx(String a0) { return false; }
    public boolean API_SetParameter(String a0, String a1) { return false; }
    public boolean API_SetParameter(String a0, int a1) { return false; }
    public boolean API_SetParameter(String a0, long a1) { return false; }
    public boolean API_SetParameter(String a0, boolean a1) { return false; }
    public boolean API_SetParameters(String a0) { return false; }
    public boolean API_SetPresenceStatus(String a0) { return false; }
    public boolean API_SetSIPHeader(int a0, String a1) { return false; }
    public boolean API_SetSpeakerMode(boolean a0) { return false; }
    public boolean API_SetSSID(String a0) { return false; }
    public boolean API_SetVolume(int a0, int a1) { return false; }
    public boolean API_SetVolumeIn(int a0) { return false; }
    public boolean API_SetVolumeOut(int a0) { return false; }
    public int API_ShouldReset() { return -1; }
    public boolean API_ShouldResetBeforeCall() { return false; }
    public boolean API_ShowLog() { return false; }
    public boolean API_SoftphoneScreenshare(String a0) { return false; }
    public boolean API_SoftphoneVideoCall(String a0) { return false; }
    public boolean API_Start() { return false; }
    public boolean API_Start2() { return false; }
    public boolean API_StartRing(int a0) { return false; }
    public boolean API_StartStack() { return false; }
    public void API_Stop(boolean a0) { }
    public void API_Stop(int a0) { }
    public boolean API_StopRing(int a0) { return false; }
    public boolean API_StopVideo(int a0) { return false; }
    public boolean API_StreamSoundBuff(int a0, int a1, byte[] a2, int a3) { return false; }
    public boolean API_StreamSoundStream(int a0, int a1, InputStream a2) { return false; }
    public boolean API_Test() { return false; }
    public String API_TestEcho(String a0) { return ""; }
    public String API_TestEncoded() { return ""; }
    public boolean API_TestEx() { return false; }
    public void API_TestPrint() { }
    public String API_TestService() { return ""; }
    public boolean API_Transfer(int a0, String a1) { return false; }
    public boolean API_TransferDialog() { return false; }
    public boolean API_Unregister(int a0) { return false; }
    public boolean API_Unsubscribe() { return false; }
    public String API_VAD() { return ""; }
    public void API_VideoAccept(int a0, boolean a1) { }
    public boolean API_VideoDisplayAccept() { return false; }
    public String API_VideoGetCodec() { return ""; }
    public String API_VideoGetCointainer() { return ""; }
    public int API_VideoGetPayload() { return -1; }
    public boolean API_VoiceRecord(int a0, int a1, String a2) { return false; }
    public boolean API_VoiceRecord(int a0, int a1, String a2, int a3) { return false; }
    public void API_WaitFor() { }
    public int CallIDToLine(String a0) { return -1; }
    public String GetFieldAuthusername() { return ""; }
    public String GetFieldCallto() { return ""; }
    public String GetFieldDisplayname() { return ""; }
    public String GetFieldPwd() { return ""; }
    public String GetFieldServer() { return ""; }
    public String GetFieldUsername() { return ""; }
    public void InitJSObj() { }
    public void jbInit() { }
    public void jButton21_actionPerformed(ActionEvent a0) { }
    public void jButton3_actionPerformed(ActionEvent a0) { }
    public void jButton6_actionPerformed(ActionEvent a0) { }
    public String LineToCallID(int a0) { return ""; }
    public void LoadSettings() { }
    public void LoadVolumeSettings(boolean a0) { }
    public void LogEnvironment() { }
    public void parseDOCParams(String a0) { }
    public void PutToDebugLog(int a0, String a1) { }
    public void SaveSettings() { }
    public void SetCodec(String a0) { }
    public void SetFieldAuthusername(String a0) { }
    public void SetFieldCallto(String a0, boolean a1) { }
    public void SetFieldDisplayname(String a0) { }
    public void SetFieldPwd(String a0) { }
    public void SetFieldServer(String a0, boolean a1) { }
    public void SetFieldUsername(String a0) { }
    public void SetPrefCodec(String a0) { }
    public void SetStatusText(String a0) { }
    public void timerTick() { }
    public void TranslateGUI() { }
}

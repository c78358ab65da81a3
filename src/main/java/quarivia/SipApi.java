package quarivia;

import java.io.InputStream;

// API wrapper around the SIP stack
public class SipApi
{
    // Reference to stack
    public QuariVia stack=null;

    // Reference to common
    public Common common=null;

    // Singleton helper
    private static SipApi instance=null;

    // Log buffer for GetLogs
    StringBuilder logBuffer=null;

    // Constructor
    public SipApi()
    {
        // Set singleton
        instance=this;

        // Clear shutdown flag
        Common.shuttingDown=false;
    }

    // Init the SIP stack object
    // Returns true on success, false if an error occurred.
    public boolean initialize()
    {
        try
        {
            // Create instance
            if (stack==null)
            {
                // Create main stack object
                stack=new QuariVia();
            }

            // Create common
            if (stack.common==null)
            {
                // The new Common is linked back to the stack so both reference each other before
                // the API is used.
                stack.common=new Common();
                stack.common.setStack(stack);
            }

            // Set main thread
            stack.common.mainThreadId=Thread.currentThread().getId();
            // The instance field points to the same Common as the stack, so both paths reach one
            // shared object.
            common=stack.common;

            // Done
            return true;
        }
        catch (Throwable t)
        {
            // logError returns early when the stack or common is missing, so a failure before
            // common exists is not logged.
            logError(1,"SIPStack Init",t);
            return false;
        }
    }

    // Combined call to initialize and start
    public boolean initializeAndStart()
    {
        try
        {
            // Create instance
            if (stack==null)
            {
                // Create main stack object
                stack=new QuariVia();
            }

            // Create common
            if (stack.common==null)
            {
                // Same setup as initialize, repeated so this method also works without a prior
                // initialize call.
                stack.common=new Common();
                stack.common.setStack(stack);
            }

            // Set main thread
            stack.common.mainThreadId=Thread.currentThread().getId();
            // Must be set before API_Start, since stopAsync and related methods pass this field to
            // their threads.
            common=stack.common;

            // Initialize and start
            stack.API_Start();

            // Done
            return true;
        }
        catch (Throwable t)
        {
            // Returns false even if the stack was created before the start failed; the partial
            // stack stays assigned.
            logError(1,"SIPStack Start",t);
            return false;
        }
    }

    // Start the stack after init
    public boolean startStack()
    {
        // Check stack
        if (stack==null) return false;

        // Call stack method
        return stack.API_StartStack();
    }

    // Get instance
    // Returns the Common object instance.
    public Common getCommon()
    {
        // Check stack
        if (stack!=null)
        {
            // Check common
            if (stack.common!=null)
            {
                // Return it
                return stack.common;
            }

            // Fallback: create common for the stack
            stack.common=new Common();
            // The thread id is set here before setStack, while initialize sets it after; both
            // leave the same result.
            stack.common.mainThreadId=Thread.currentThread().getId();
            stack.common.setStack(stack);
            return stack.common;
        }

        // Otherwise use or create our own common
        if (common!=null) return common;
        // Without a stack a standalone Common is created with a null stack and cached, so later
        // calls return it.
        common=new Common();
        common.mainThreadId=Thread.currentThread().getId();
        common.setStack(stack);
        return common;
    }

    // Get singleton instance
    public static SipApi getInstance()
    {
        // Check instance
        if (instance!=null) return instance;

        // Init and return
        instance=new SipApi();
        // This check-then-assign is not synchronized; two threads could each create an instance
        // and the last one assigned wins.
        return instance;
    }

    // Get the stack of the singleton instance, creating it if needed
    public static QuariVia getStack()
    {
        // Do
        try
        {
            // Check instance
            if (instance==null) return null;

            // Check stack
            if (instance.stack!=null) return instance.stack;

            // Create instance
            instance.stack=new QuariVia();
            // A new QuariVia may already have a common, so one is created only when it is
            // missing.
            if (instance.stack.common==null)
            {
                instance.stack.common=new Common();
                instance.stack.common.setStack(instance.stack);
            }
            // The calling thread is recorded as the main thread, even when this is not the thread
            // that created the instance.
            instance.stack.common.mainThreadId=Thread.currentThread().getId();
            // The cached Common is kept in step with the new stack's common.
            instance.common=instance.stack.common;

            // Return
            return instance.stack;
        }
        catch (Throwable t)
        {
            // Errors give null, the same as having no instance, and are not logged.
            return null;
        }
    }

    // Restart the stack
    public boolean restart()
    {
        // Check ready
        checkReady();

        // Check stack
        if (stack==null) return false;

        // Restart
        return stack.API_ReStart();
    }

    // Stop the stack asynchronous
    // Stops the stack non-blocking.
    public void shutdownAsync()
    {
        // Do
        try
        {
            // Set shutdown flag
            Common.shuttingDown=true;

            // Stop in new thread
            new ServerThread(common,11);

            // Clear singleton instance
            if (instance==this) instance=null;
        }
        catch (Throwable t)
        {
        }
    }

    // Stop the stack asynchronous
    // Stops the stack non-blocking.
    public void stopAsync()
    {
        // Do
        try
        {
            // Stop in new thread
            new ServerThread(common,10,this);

            // Clear singleton instance
            if (instance==this) instance=null;
        }
        catch (Throwable t)
        {
        }
    }

    // Stop the stack
    // Stops the stack (blocking).
    public void stop(boolean gentle)
    {
        // Do
        try
        {
            // Check ready
            checkReady();

            // Check stack
            if (stack==null) return;

            // Stop
            stack.API_Stop(gentle);

            // Clear
            common=null;

            // Clear singleton instance
            if (instance==this) instance=null;
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack Stop",t);
        }
    }

    // Pause the stack
    // Pauses non-blocking.
    public void pauseAsync()
    {
        // Do
        try
        {
            // Pause in new thread; the SDK stays live, so the singleton is kept
            new ServerThread(common,12,this);
        }
        catch (Throwable t)
        {
        }
    }

    // Resume the stack
    // Resumes non-blocking.
    public void resumeAsync()
    {
        // Do
        try
        {
            // Resume in new thread; the SDK stays live, so the singleton is kept
            new ServerThread(common,13,this);
        }
        catch (Throwable t)
        {
        }
    }

    // Wait for termination
    public void waitFor()
    {
        // Do
        try
        {
            // Check stack
            if (stack==null) return;

            // Call method in stack
            stack.API_WaitFor();
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack WaitFor",t);
        }
    }

    // Saves the stack settings
    public void saveSettings()
    {
        // Do
        try
        {
            // Check stack
            if (stack==null) return;

            // Call method in stack
            stack.SaveSettings();
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack SaveSettings",t);
        }
    }

    // Refresh the state in common
    public void refreshState()
    {
        // Check stack
        if (stack==null) return;

        // Check common
        if (stack.common==null) return;

        // Call common method
        stack.common.refresh();
    }

    // Get version of the stack
    public String getVersion()
    {
        // Check stack
        if (stack==null) return "Unknown";

        // Call method in stack
        return stack.API_GetVersion();
    }

    // Get status string
    public String getStatus(int line)
    {
        // Check stack
        if (stack==null) return "Not Initialized";

        // Call method in stack
        return stack.API_GetStatus(line,0);
    }

    // Get status ID
    public int getStatusId(int line)
    {
        // Check stack
        if (stack==null)
        {
            return 0;
        }

        // Call method in stack
        return stack.API_GetStatusId(line);
    }

    // Get status string including sub id
    public String getStatusWithSub(int line,int subid)
    {
        // Check stack
        if (stack==null) return "Not Initialized";

        // Call method in stack
        return stack.API_GetStatus(line,subid);
    }

    // Determines whether voice recording is enabled
    public boolean voiceRecord(int line,int record,String filename)
    {
        // Check stack
        if (stack==null)
        {
            return false;
        }

        // Result
        return stack.API_VoiceRecord(line,record,filename);
    }

    // Determines if and when voice recording is enabled
    public boolean voiceRecordEx(int line,int record,String filename,int msecs)
    {
        // Check stack
        if (stack==null)
        {
            return false;
        }

        // Result
        // The four-argument form is the API's (startstop,now,filename,line): msecs set means now
        return stack.API_VoiceRecord(record,msecs,filename,line);
    }

    // Add credentials in MD5 hashed form
    public boolean setCredentialsMd5(String user,String auth,String md5,String flags)
    {
        // Check stack
        if (stack==null)
        {
            return false;
        }

        // Call method in stack
        return stack.API_SetCredentialsMD5("",user,md5,"");
    }

    // Add credentials
    public boolean setCredentials(String user,String auth,String password)
    {
        // Check stack
        if (stack==null)
        {
            return false;
        }

        // Call method in stack
        return stack.API_SetCredentials("",user,password,auth,"");
    }

    // Add credentials
    public boolean setCredentialsEx(String user,String auth,String password,String registrar,String flags)
    {
        // Check stack
        if (stack==null)
        {
            return false;
        }

        // Call method in stack
        return stack.API_SetCredentials(registrar,user,password,auth,"");
    }

    // Set default credentials
    public boolean setDefaultCredentials()
    {
        // Check stack
        if (stack==null)
        {
            return false;
        }

        // Call method in stack
        return stack.API_SetCredentials();
    }

    // Register to SIP server
    public boolean registerEx(String useSips)
    {
        // Check stack
        if (stack==null)
        {
            return false;
        }

        // Set to stack
        return stack.API_RegisterEx(useSips);
    }

    // Register to SIP server, with empty values for the two remaining string parameters
    public boolean register(String server, String username, String password, boolean noOptimal)
    {
        // Check stack
        if (stack==null)
        {
            return false;
        }

        // Set to stack
        return stack.API_Register(server,username,password,"","",noOptimal);
    }

    // Register with full parameters
    public boolean registerFull(String server,String username,String password,String authname,String displayname,boolean noOptimal)
    {
        // Check stack
        if (stack==null)
        {
            return false;
        }

        // Set to stack
        return stack.API_Register(server,username,password,authname,displayname,noOptimal);
    }

    // Register to SIP server
    public boolean registerDefault()
    {
        // Check stack
        if (stack==null)
        {
            return false;
        }

        // Call method in stack
        return stack.API_Register();
    }

    // Unregister from SIP server
    public boolean unregister()
    {
        // Do
        try
        {
            // Check stack
            if (stack==null) return false;

            // Unregister
            return stack.API_Unregister(0);
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack Unregister",t);
            return false;
        }
    }

    // Check connection status
    public void checkConnection()
    {
        // Do
        try
        {
            // Check stack
            if (stack==null) return;

            // Check connection
            stack.API_CheckConnection();
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack API_CheckConnection",t);
        }
    }

    // Unregister single line from SIP server
    public boolean unregisterLine(int line)
    {
        // Do
        try
        {
            // Check stack
            if (stack==null) return false;

            // Unregister
            return stack.API_Unregister(line);
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack Unregister",t);
            return false;
        }
    }

    // HTTP keep-alive
    public boolean httpKeepAlive()
    {
        // Do
        try
        {
            // Check stack
            if (stack==null) return false;

            // Call method in stack
            return stack.API_HTTPKeepAlive();
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack HTTPKeepAlive",t);
            return false;
        }
    }

    // Stop ringing
    public boolean stopRing(int line)
    {
        // Check stack
        if (stack==null)
        {
            return false;
        }

        // Stop ringing
        return stack.API_StopRing(line);
    }

    // Start ringing
    public boolean startRing(int line)
    {
        // Check stack
        if (stack==null) return false;

        // Start ringing
        return stack.API_StartRing(line);
    }

    // Start NAT keep alive
    public boolean natKeepAlive(String sipsOnly)
    {
        // Check stack
        if (stack==null) return false;

        // Start NAT keep-alives
        return stack.API_NATKeepAlive(sipsOnly);
    }

    // Send out capability request
    public boolean capabilityRequest(String remoteuri,String username)
    {
        // Check stack
        if (stack==null) return false;

        // Capability request
        return stack.API_CapabilityRequest(remoteuri,username);
    }

    // Get callid from line
    // Converts the provided line index to the corresponding call id.
    // Returns: The call id or an empty string if unavailable.
    public String lineToCallId(int line)
    {
        // Do
        try
        {
            // Check stack
            if (stack==null) return "";

            // Return result
            return stack.LineToCallID(line);
        }
        catch (Throwable t)
        {
            logError(2,"API_LineToCallID",t);
            return "";
        }
    }

    // Get line from callid
    // Converts the provided call id to the corresponding line.
    // Returns: The line index or -1 if unavailable.
    public int callIdToLine(String callid)
    {
        // Do
        try
        {
            // Check stack
            if (stack==null) return -1;

            // Return result
            return stack.CallIDToLine(callid);
        }
        catch (Throwable t)
        {
            logError(2,"API_CallIDToLine",t);
            return -1;
        }
    }

    // Select line
    // Instructs the stack to change to the provided line number.
    public boolean setLine(int line)
    {
        // Do
        try
        {
            // Check stack
            if (stack==null) return false;

            // Change line
            return stack.API_SetLine(line);
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack SetLine",t);
            return false;
        }
    }

    // Change line by the provided parameter
    public boolean setLineEx(String line)
    {
        // Do
        try
        {
            // Check stack
            if (stack==null) return false;

            // Set line
            return stack.API_SetLineEx(line);
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack SetLineEx",t);
            return false;
        }
    }

    // Get selected line
    public int getLine()
    {
        // Check reference
        if (stack==null || stack.common==null) return -1;

        // Return line
        return stack.API_GetLine();
    }

    // Call
    // Tries to call the provided number on the provided line.
    public boolean call(int line,String number)
    {
        // Do
        try
        {
            // Check stack
            if (stack==null) return false;

            // Set to stack
            return stack.API_Call(line,number);
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack Call",t);
            return false;
        }
    }

    // Call (the flag is not used)
    public boolean callWithFlag(int line,String number,boolean addPrefix)
    {
        // Do
        try
        {
            // Check stack
            if (stack==null) return false;

            // Set to stack
            return stack.API_Call(line,number);
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack Call",t);
            return false;
        }
    }

    // Call
    // Sends a call to the provided number on the provided line.
    public boolean callEx(int line,String number,int prec)
    {
        // Check stack
        if (stack==null) return false;

        // Set to stack
        return stack.API_CallEx(line,number,prec);
    }

    // Parameter check stub, always false
    private boolean validateParam(String param)
    {
        // Call method
        return checkParam(param,"");
    }

    // Parameter check stub, always false
    private boolean checkParam(String param,String ctx)
    {
        // Always false, so validateParam is also always false whatever the input.
        return false;
    }

    // Readiness check, always false
    public boolean checkReady()
    {
        // Always false; restart and stop call it but ignore the result.
        return false;
    }

    // Add video
    // Try to add video for given line.
    public boolean addVideo(int line,int keyFrame)
    {
        // Check stack
        if (stack==null) return false;

        // Add video
        return stack.API_AddVideo(line,keyFrame);
    }

    // Accept video
    private void videoAccept(int line,boolean accept)
    {
        // Check stack
        if (stack==null) return;

        // Accept video
        stack.API_VideoAccept(line,accept);
    }

    // Video display accept
    private boolean isVideoDisplayAccepted()
    {
        // Check stack
        if (stack==null) return false;

        // Call stack
        return stack.API_VideoDisplayAccept();
    }

    // Get negotiated video codec name
    private String getVideoCodec()
    {
        // Check stack
        if (stack==null) return "";

        // Return codec
        return stack.API_VideoGetCodec();
    }

    // Get negotiated video container name
    private String getVideoContainer()
    {
        // Check stack
        if (stack==null) return "";

        // Return container
        return stack.API_VideoGetCointainer();
    }

    // Get the pgState value of common
    private int getPGState()
    {
        // Check stack
        if (stack==null || stack.common==null)
        {
            return 0;
        }

        // Return Common PGState
        return stack.common.pgState;
    }

    // Get negotiated video payload
    // Returns 126 when there is no stack.
    private int getVideoPayload()
    {
        // Check stack
        if (stack==null) return 126;

        // Get payload
        return stack.API_VideoGetPayload();
    }

    // Stop video
    private boolean stopVideo(int line)
    {
        // Check stack
        if (stack==null) return false;

        // Stop video
        return stack.API_StopVideo(line);
    }

    // Get the RTP address for video playback
    private String getVideoRtpAddress()
    {
        // Check stack
        if (stack==null) return "";

        // Call stack method
        return stack.API_GetVideoRTPAddrForPlayback();
    }

    // Send video RTP data
    private boolean sendVideoRtp(byte [] enc,int length)
    {
        // Check stack
        if (stack==null) return false;

        // Send to stack
        return stack.API_SendVideoRTP(enc,length);
    }

    // Accept
    // Accept the ringing call on the provided line.
    public boolean accept(int line)
    {
        // Error
        int error=0;

        // Check stack
        if (stack==null) return false;

        // Set to stack
        boolean res=stack.API_Accept(line);

        // Set default result
        if (error==0 && !res) error=1;

        // Result
        if (error>0) return false;
        // The error flag only reflects res, so the result equals the stack's return value.
        return true;
    }

    // Accept strict
    public boolean acceptStrict(int line)
    {
        // Error
        int error=0;

        // Check stack
        if (stack==null) return false;

        // Set to stack
        boolean res=stack.API_AcceptStrict(line);

        // Set default result
        if (error==0 && !res) error=1;

        // Result
        if (error>0) return false;
        return true;
    }

    // Reject
    // Rejects the provided line.
    public boolean reject(int line)
    {
        // Error
        int error=0;

        // Check stack
        if (stack==null) return false;

        // Set to stack
        boolean res=stack.API_Reject(line);

        // Set default result
        if (error==0 && !res) error=1;

        // Result
        if (error>0) return false;
        return true;
    }

    // Reject with reason
    public boolean rejectEx(int line,String reason)
    {
        // Error
        int error=0;

        // Check stack
        if (stack==null) return false;

        // Set to stack
        boolean res=stack.API_RejectEx(line,reason);

        // Set default result
        if (error==0 && !res) error=1;

        // Result
        if (error>0) return false;
        return true;
    }

    // Hangup current line
    public boolean hangup()
    {
        // Do
        try
        {
            // Check stack
            if (stack==null) return false;

            // Hangup
            return stack.API_Hangup(-1,"");
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack Hangup",t);
            return false;
        }
    }

    // Hangup provided line
    public boolean hangupLine(int line)
    {
        // Do
        try
        {
            // Check stack
            if (stack==null) return false;

            // Hangup
            return stack.API_Hangup(line,"");
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack Hangup",t);
            return false;
        }
    }

    // Hangup with reason
    public boolean hangupEx(int line,String reason)
    {
        // do
        try
        {
            // Check stack
            if (stack==null) return false;

            // Hangup with reason
            return stack.API_Hangup(line,reason);
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack Hangup",t);
            return false;
        }
    }

    // Blind transfer to given number.
    public boolean transfer(int line,String number)
    {
        // Check stack
        if (stack==null) return false;

        // Transfer
        return stack.API_Transfer(line,number);
    }

    // Conference (the line is not used)
    public boolean conf(int line,String toLine)
    {
        // Check stack
        if (stack==null) return false;

        // Conference to line
        return stack.API_Conf(toLine);
    }

    // Conference extended
    public boolean confEx(int line,String toLine,boolean withVideo)
    {
        // Check stack
        if (stack==null) return false;

        // Conference to line extended
        return stack.API_ConfEx(line,toLine,withVideo);
    }

    // Mute
    public boolean mute(int line,boolean mute,int mutevideo)
    {
        // Check stack
        if (stack==null) return false;
        // Same stack call as muteEx; both methods behave the same.
        return stack.API_MuteEx(line,mute,mutevideo);
    }

    // Mute
    // Mutes the provided line.
    public boolean muteEx(int line,boolean mute,int mutevideo)
    {
        // Check stack
        if (stack==null) return false;
        return stack.API_MuteEx(line,mute,mutevideo);
    }

    // Is muted
    // Check line if muted.
    public int isMuted(int line)
    {
        // Check stack
        if (stack==null) return -1;
        // -1 means no stack, separate from the values the stack returns.
        return stack.API_IsMuted(line);
    }

    // Is on hold
    // Check line if on hold.
    public int isOnHold(int line)
    {
        // Check stack
        if (stack==null) return -1;
        return stack.API_IsOnHold(line);
    }

    // Ignore
    // Ignores the provided line.
    public boolean ignore(int line)
    {
        // Check stack
        if (stack==null) return false;
        return stack.API_Ignore(line);
    }

    // Forward
    // Specifies which URI to forward the provided line to.
    public boolean forward(int line,String number)
    {
        // Check stack
        if (stack==null) return false;
        return stack.API_Forward(line,number);
    }

    // Hold
    // Puts the provided line on / off hold.
    public boolean hold(int line, boolean holdon)
    {
        // Check stack
        if (stack==null) return false;
        return stack.API_Hold(line,holdon);
    }

    // Hold change
    public boolean holdChange(int line)
    {
        // Check stack
        if (stack==null) return false;
        return stack.API_HoldChange(line);
    }

    // Send DTMF
    // Sends the provided DTMF tone to the appropriate line.
    public boolean dtmf(int line,String tone)
    {
        // Check stack
        if (stack==null) return false;
        return stack.API_Dtmf(line,tone);
    }

    // Send INFO
    public boolean info(int line,String text)
    {
        // Check stack
        if (stack==null) return false;
        return stack.API_Info(line,text);
    }

    // Send chat
    public boolean sendChat(int line,String callid,String msg)
    {
        // Check stack
        if (stack==null) return false;

        // Reset last msg time
        if (stack.common!=null) stack.common.lastChatTime=0;

        // Do not send in chat state 0 or 2
        if (Common.chatState==0 || Common.chatState==2)
        {
            // Return false
            return false;
        }

        // Send to stack
        return stack.API_SendChat(line,callid,"",msg);
    }

    // Send chat extended
    public boolean sendChatEx(int line,String callid,String to,String msg)
    {
        // Check stack
        if (stack==null) return false;

        // Reset last msg time
        if (stack.common!=null) stack.common.lastChatTime=0;

        // Do not send in chat state 0 or 2
        if (Common.chatState==0 || Common.chatState==2)
        {
            // Return false
            return false;
        }

        // Send to stack
        return stack.API_SendChat(line,to,"",msg);
    }

    // Send chat timed
    public boolean sendChatTimed(int line,String callid,String msg)
    {
        // Check stack
        if (stack==null) return false;

        // Update last msg time
        if (stack.common!=null) stack.common.lastChatTime=Common.now();

        // Do not send in chat state 0 or 2
        if (Common.chatState==0 || Common.chatState==2)
        {
            // Return false
            return false;
        }

        // Reset chat state 6
        if (Common.chatState==6)
        {
            // Set to none
            Common.chatState=-1;
        }

        // Send to stack
        return stack.API_SendChat(line,callid,"",msg);
    }

    // Send chat: send isComposing message
    public boolean sendChatIsComposing(int line,String callid)
    {
        // Check stack
        if (stack==null) return false;

        // Send
        return stack.API_SendChatIsComposing(line,callid);
    }

    // Set in volume
    public boolean setVolumeIn(int value)
    {
        // Check stack
        if (stack==null) return false;

        // Change in volume
        return stack.API_SetVolumeIn(value);
    }

    // Set out volume
    public boolean setVolumeOut(int value)
    {
        // Check stack
        if (stack==null) return false;

        // Change out volume
        return stack.API_SetVolumeOut(value);
    }

    // Set volume
    public boolean setVolume(int input,int value)
    {
        // Check stack
        if (stack==null) return false;

        // Set volume
        return stack.API_SetVolume(input,value);
    }

    // Get volume
    public int getVolume(int input)
    {
        // Check stack
        if (stack==null) return -1;

        // Get volume
        return stack.API_GetVolume(input);
    }

    // Set debug level
    // Sets the debug log level.
    public boolean setDebugLevel(int level)
    {
        // Check stack
        if (stack==null) return false;

        // Set level in common
        stack.common.debugLevel=level;

        // Apply
        stack.common.apply();

        // Ok
        return true;
    }

    // Has call in progress
    public boolean hasCallInProgress()
    {
        // Do
        try
        {
            // Check stack
            if (stack==null) return false;

            // Check main
            if (stack.mainthread==null) return false;

            // Check progress
            return stack.mainthread.isCallInProgress();
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack HasCallInProgress",t);
            return false;
        }
    }

    // Has call in speaking
    public boolean hasCallInSpeaking()
    {
        // Do
        try
        {
            // Check stack
            if (stack==null) return false;

            // Check main
            if (stack.mainthread==null) return false;

            // Check speaking
            return stack.mainthread.isCallInSpeaking();
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack HasCallInSpeaking",t);
            return false;
        }
    }

    // Get in call count
    public int isInCall()
    {
        // Do
        try
        {
            // Check stack
            if (stack==null) return 0;

            // Check main
            if (stack.mainthread==null) return 0;

            // Get count
            return stack.mainthread.getCallCount();
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack IsInCall",t);
            return 0;
        }
    }

    // Is speaking
    public boolean isSpeaking()
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Call stack method
        return stack.API_IsSpeaking();
    }

    // Get connected call count
    public int getConnectedCallCount()
    {
        // Do
        try
        {
            // Check stack
            if (stack==null) return 0;

            // Check main
            if (stack.mainthread==null) return 0;

            // Get count
            return stack.mainthread.getConnectedCallCount();
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack GetCurrentConnectedCallCount",t);
            return 0;
        }
    }

    // Set idle
    // Sets the SipStack in or out of idle mode.
    public boolean setIdle(boolean idle)
    {
        // Do
        try
        {
            // Check stack
            if (stack==null || stack.common==null) return false;

            // Set idle mode in common
            return stack.common.setIdleMode(idle,10,true);
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack SetIdle",t);
            return false;
        }
    }

    // Is Idle?
    // Check if Idle
    public boolean isIdle()
    {
        // Do
        try
        {
            // Check stack
            if (stack==null || stack.common==null) return false;

            // Check idle
            return stack.common.isIdle();
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack IsIdle",t);
            return false;
        }
    }

    // Is online?
    public boolean isOnline()
    {
        // Do
        try
        {
            // Use property in stack
            if (stack!=null && stack.common!=null) return stack.API_IsOnline();

            // No stack
            return false;
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack IsOnline",t);
            // An undetermined state is not online, as having no stack is not.
            return false;
        }
    }

    // Get online state
    public int getOnlineState()
    {
        // Do
        try
        {
            // Check stack
            if (stack==null || stack.common==null) return 1;

            // Get state
            return stack.common.getOnlineState();
        }
        catch (Throwable t)
        {
            // The context text matches isOnline; 1 is returned both with no stack and on error.
            logError(2,"SIPStack IsOnline",t);
            return 1;
        }
    }

    // Need rating
    public boolean needRatingRequest()
    {
        // Do
        try
        {
            // Check stack
            if (stack==null) return true;

            // Check for rate
            return stack.API_NeedRatingRequest();
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack NeedRatingRequest",t);
            // With no stack or on error a rating request is reported as needed.
            return true;
        }
    }

    // Register failed
    // Returns the reason why the registration failed.
    public String getRegFailReason(boolean extended)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Call stack method
        return stack.API_GetRegFailReason(extended);
    }

    // Determine peer
    public boolean peerIsVendorClient(int line)
    {
        // Check stack
        if (stack==null)
        {
            return false;
        }

        // Determine peer
        return stack.API_PeerIsMizu(line);
    }

    // Determine server
    public boolean serverIsVendorServer()
    {
        // Check stack
        if (stack==null)
        {
            return false;
        }

        // Determine server
        return stack.API_ServerIsMizu();
    }

    // Get disc reason text from reason string
    public String getDiscReasonText(String reason)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Call stack method
        return stack.API_GetDiscReasonText(reason);
    }

    // Should reset
    public int shouldReset()
    {
        // Do
        try
        {
            // Check stack
            if (stack==null) return 0;

            // Call method in stack
            return stack.API_ShouldReset();
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack ShouldReset",t);
            return 0;
        }
    }

    // Should reset before next call attempt
    public boolean shouldResetBeforeCall()
    {
        // Do
        try
        {
            // Check stack
            if (stack==null) return true;

            // Call method in stack
            return stack.API_ShouldResetBeforeCall();
        }
        catch (Throwable t)
        {
            // With no stack this returns true, but on an exception it returns false.
            logError(2,"SIPStack ShouldResetBeforeCall",t);
            return false;
        }
    }

    // Bluetooth active
    public boolean isBluetoothActive()
    {
        // Check for bluetooth
        if (stack==null || stack.common==null) return false;
        // Bluetooth counts as active for any state of 8 or above, which includes 10.
        if (stack.common.bluetoothState<8) return false;

        // Bluetooth state
        return true;
    }

    // Bluetooth on
    public boolean isBluetoothOn()
    {
        // Check for bluetooth
        if (stack==null || stack.common==null) return false;
        // Same rule as isBluetoothActive, so both methods always agree.
        if (stack.common.bluetoothState<8) return false;

        // Bluetooth state
        return true;
    }

    // Play sound
    public boolean playSound(int line,
            String filename,
            boolean fallbackToBeep,
            boolean cycle,
            int volume)
    {
        // Check stack
        if (stack==null)
        {
            return false;
        }

        // Call stack
        // The API's order is (start,file,looping,async,islocal,toremotepeer,line,device,isring);
        // fallbackToBeep and volume have no slot there: a sound that cannot play locally beeps
        return stack.API_PlaySound(1,filename,cycle?1:0,true,true,false,line,"",false);
    }

    // Stream sound stream
    public boolean streamSoundStream(int line,int mode,InputStream in)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Call stack method
        return stack.API_StreamSoundStream(line,mode,in);
    }

    // Stream sound buffer
    public boolean streamSoundBuffer(int line,int mode,byte [] data,int length)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Call method in stack
        return stack.API_StreamSoundBuff(line,mode,data,length);
    }

    // Noop
    public boolean noOpIntInts(int line,int p2,int p3)
    {
        // Check stack
        if (stack==null)
        {
            return false;
        }

        // Not supported
        return false;
    }

    // Noop
    public boolean noOpString(String param)
    {
        // Check stack
        if (stack==null)
        {
            return false;
        }

        // Not supported
        return false;
    }

    // Noop
    public boolean noOpStringFlag(String param1,boolean param2)
    {
        // Check stack
        if (stack==null)
        {
            return false;
        }

        // Not supported
        return false;
    }

    /* Accessor methods */

    // Accessor: set bluetooth
    public void setBluetooth(boolean on)
    {
        // Do
        try
        {
            // Check stack
            if (stack==null || stack.common==null) return;

            // Info
            stack.common.log(5,"EVENT,apicall SetBluetooth "+(on?"true":"false"));

            // Set on
            if (on)
            {
                // Set state 8 unless it is 10
                if (stack.common.bluetoothState!=10) stack.common.bluetoothState=8;
            }

            // Set off
            else
            {
                // Set to 4
                if (stack.common.bluetoothState>=8) stack.common.bluetoothState=4;
            }
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack SetBluetooth",t);
        }
    }

    // Has multiple lines
    public boolean hasMultipleLines()
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Return true if line count exceeds 1
        if (stack.common.lineCount>1) return true;

        // False
        return false;
    }

    // Speakermode
    // Switches the output between speaker/earpiece.
    public boolean setSpeakerMode(boolean on)
    {
        // Do
        try
        {
            // Check stack
            if (stack==null || stack.common==null) return false;

            // Call stack method
            return stack.API_SetSpeakerMode(on);
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack SetSpeakerMode",t);
            return false;
        }
    }

    // Get incoming display
    public String getIncomingDisplay(int line)
    {
        // Do
        try
        {
            // Check stack
            if (stack==null) return "";

            // Call stack method
            return stack.API_GetIncomingDisplay(line);
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack GetIncomingDisplay",t);
            return "";
        }
    }

    // Get logs
    // Returns the collected log lines (one per line) and clears them.
    public String getLogs()
    {
        // Do
        try
        {
            // Check stack
            if (stack==null || stack.common==null || stack.common.logCount<1 || stack.common.logList==null) return "";

            // Concat
            if (stack.common.logList.size()>0)
            {
                // Ensure buffer
                if (logBuffer==null) logBuffer=new StringBuilder();
                // The buffer is reused between calls and must be emptied first, or old log text
                // would be returned again.
                logBuffer.setLength(0);

                // Process
                synchronized (stack.common.logList)
                {
                    // Concat from trace list
                    for (int i=0; i<stack.common.logList.size(); i++)
                    {
                        // Reading and clearing happen under one lock on the list, so an entry
                        // added during the copy cannot be cleared without being returned.
                        logBuffer.append(stack.common.logList.get(i));
                        logBuffer.append('\n');
                    }
                    // The list is cleared after reading, so each log line is returned only once.
                    stack.common.logList.clear();
                }

                // Return buffer
                return logBuffer.toString();
            }

            // Empty
            return "";
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack GetLogs",t);
            return "";
        }
    }

    // Log error
    private void logError(int level,String ctx,Throwable t)
    {
        // Do
        try
        {
            // Check common
            if (stack==null || stack.common==null) return;

            // Log error
            stack.common.ErrorLog(level,ctx,t);
        }
        catch (Throwable t2)
        {
        }
    }

    /* Events */

    // Poll event
    public String poll()
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return result
        return stack.API_Poll();
    }

    // Poll event synchronously
    public String pollSync()
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return result
        return stack.API_PollSync();
    }

    // Poll events
    public String pollEvents()
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return result
        return stack.API_Poll();
    }

    /* Methods with return information */

    // Get address
    public String getAddress()
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return result
        return stack.API_GetAddress();
    }

    // Get last file
    // Returns the last recorded file name.
    public String getLastRecFileName()
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return result
        return stack.API_GetLastRecFileName();
    }

    // Test method
    public boolean test()
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Call test method in stack
        return stack.API_Test();
    }

    // Echo method
    public String testEcho(String param)
    {
        // Check stack
        if (stack==null || stack.common==null) return "Not started";

        // Call testEcho method in stack
        return stack.API_TestEcho(param);
    }

    /* Settings */

    // Configure parameters
    public boolean setParameters(String param)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Set to stack
        return stack.API_SetParameters(param);
    }

    // Set config parameter string
    public boolean setParameter(String name,String value)
    {
        // Check stack
        if (stack==null)
        {
            return false;
        }

        // Set parameter
        return stack.API_SetParameter(name,value);
    }

    // Set config parameter int
    public boolean setIntParameter(String name,int value)
    {
        // Check stack
        if (stack==null)
        {
            return false;
        }

        // Set parameter
        return stack.API_SetParameter(name,value);
    }

    // Set config parameter long
    public boolean setLongParameter(String name,long value)
    {
        // Check stack
        if (stack==null)
        {
            return false;
        }

        // Set parameter
        return stack.API_SetParameter(name,value);
    }

    // Set config parameter boolean
    public boolean setBoolParameter(String name,boolean value)
    {
        // Check stack
        if (stack==null)
        {
            return false;
        }

        // Set parameter
        return stack.API_SetParameter(name,value);
    }

    // Get config parameter
    public String getParameter(String param)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return result
        return stack.API_GetParameter(param);
    }

    // Set SSID
    public boolean setSsid(String param)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Return result
        return stack.API_SetSSID(param);
    }

    // Delete settings
    public boolean deleteSettings(int level)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Delete settings
        return stack.API_DelSettings(level);
    }

    // Config hash
    public String getConfigHash()
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Call method in stack
        return stack.API_GetConfigHash();
    }

    // Is encrypted
    public int isEncrypted()
    {
        // Check stack
        if (stack==null || stack.common==null) return -1;

        // Call method in stack
        return stack.API_IsEncrypted();
    }

    // Get bindir
    public String getBindir()
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return
        return stack.API_GetBindir();
    }

    // Workdir
    public String getWorkdir()
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return
        return stack.API_GetWorkdir();
    }

    // Alternative workdir
    public String getAltWorkdir()
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return
        return stack.API_GetAltWorkdir();
    }

    /* Recording */

    // Delete rec files
    public boolean deleteRecFiles()
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Return result
        return stack.API_RecFiles_Del();
    }

    // Clear rec files
    public boolean clearRecFiles()
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Return result
        return stack.API_RecFiles_Clear();
    }

    // Upload rec files
    public boolean uploadRecFiles()
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Return result
        return stack.API_RecFiles_Upload();
    }

    // VAD - Get Voice Activity Detection info
    public String getVad()
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Get VAD info
        return stack.API_VAD();
    }

    // RTP stats
    public String getRtpStat(int line)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Get RTP stats info
        return stack.API_RTPStat(line);
    }

    // Check registration
    public boolean isRegistered()
    {
        // Check stack
        if (stack==null || stack.common==null) return  false;

        // Return registered info
        return stack.API_IsRegistered();
    }

    // Check registration
    public boolean checkRegistered()
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Check
        return stack.API_Registered();
    }

    // Check registration extended
    public int getRegisteredCount()
    {
        // Check stack
        if (stack==null || stack.common==null) return 0;

        // Check and return
        return stack.API_IsRegisteredEx();
    }

    // Save file
    public boolean saveFile(String filename,String text)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Return result
        return stack.API_SaveFile(filename,text);
    }

    // Save file raw
    public boolean saveFileRaw(String filename,String bin)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Return result
        return stack.API_SaveFileRaw(filename,bin);
    }

    // Save remote file
    public boolean saveFileRemote(String filename,String enc)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Return result
        return stack.API_SaveFileRemote(filename,enc);
    }

    // Load file
    // Returns the contents or an empty string when there is no stack.
    public String loadFile(String filename)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return result
        return stack.API_LoadFile(filename);
    }

    // Load remote file
    public boolean loadFileRemote(String filename)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Return result
        return stack.API_LoadFileRemote(filename);
    }

    // Load remote file synchronously
    public String loadFileRemoteSync(String filename)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return result
        return stack.API_LoadFileRemoteSync(filename);
    }

    // HTTP get method
    public String httpGet(String url)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return result
        return stack.API_HTTPGet(url);
    }

    // HTTP post method
    public boolean httpPost(String url,String data)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Return result
        return stack.API_HTTPPost(url,data);
    }

    // HTTP request
    public String httpRequest(String url,String data)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return result
        return stack.API_HTTPReq(url,data);
    }

    // HTTP request async
    public boolean httpRequestAsync(String url,String data)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Return result
        return stack.API_HTTPReqAsync(url,data);
    }

    // Clear credentials
    public boolean clearCredentials()
    {
        // Check stack
        if (stack==null)
        {
            return false;
        }

        // Call method in stack
        return stack.API_ClearCredentials();
    }

    // Send SIP
    public boolean sendSip(String sipMessage)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Return result
        return stack.API_SendSIP(sipMessage);
    }

    // Get SIP header
    public String getSipHeader(int line,String header)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return result
        return stack.API_GetSIPHeader(line,header);
    }

    // Get SIP message
    public String getSipMessage(int line,int dir,int type)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return result
        return stack.API_GetSIPMessage(line,dir,type);
    }

    // Set SIP header
    public boolean setSipHeader(int line,String header)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Return result
        return stack.API_SetSIPHeader(line,header);
    }

    // Line status
    public int getLineStatus(int line)
    {
        // Check stack
        if (stack==null || stack.common==null) return -1;

        // Return result
        return stack.API_GetLineStatus(line);
    }

    // Line status text
    public String getLineStatusText(int line)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return result
        return stack.API_GetLineStatusText(line);
    }

    // Get call details
    public String getLastCallDetails()
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return result
        return stack.API_GetLastCallDetails();
    }

    // Get own SIP URI
    public String getMySipUri(boolean withDisplay)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return result
        return stack.API_GetMySIPURI(withDisplay);
    }

    // Profile status text
    public String getProfileStatusText(String attribute)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return result
        return stack.API_GetProfileStatusText(attribute);
    }

    // Is incoming video?
    public boolean isIncomingVideo()
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Return result
        return stack.API_IsIncomingVideo();
    }

    // Get last rec invite
    public String getLastRecInvite()
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return result
        return stack.API_GetLastRecInvite();
    }

    // Get last sent invite
    public String getLastSentInvite()
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return result
        return stack.API_GetLastSentInvite();
    }

    // Get last rec sip message
    public String getLastRecSipMessage(String method)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return result
        return stack.API_GetLastRecSIPMessage(method);
    }

    // Add log
    public boolean addLog(String text)
    {
        // Check stack
        if (stack==null || stack.common==null)
        {
            return false;
        }

        // Add
        return stack.API_AddLog(text);
    }

    // Add log with level
    public boolean addLogLevel(int level,String text)
    {
        // Check stack
        if (stack==null || stack.common==null)
        {
            return false;
        }

        // Add
        return stack.API_AddLog(level,text);
    }

    // Push contactlist
    public boolean pushContactList(String listJson)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Push
        return stack.API_PushContactlist(listJson);
    }

    // Get presence status
    public String getPresenceStatus()
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return presence
        return stack.API_GetPresenceStatus();
    }

    // Set presence status
    public boolean setPresenceStatus(String status)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Set
        return stack.API_SetPresenceStatus(status);
    }

    // Check presence
    public boolean checkPresence(String number)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Presence
        return stack.API_CheckPresence(number);
    }

    // Check BLF
    public boolean checkBlf(String userlist)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Check BLF
        return stack.API_CheckBLF(userlist);
    }

    // Unsubscribe
    public boolean unsubscribe()
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Unsubscribe
        return stack.API_Unsubscribe();
    }

    // New user
    public boolean newUser(String data)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // New user
        return stack.API_NewUser(data);
    }

    // Set blacklist
    public boolean setBlacklist(String blacklistData)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Set blacklist
        return stack.API_SetBlacklist(blacklistData);
    }

    // Add to blacklist
    public boolean addToBlacklist(String number)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Add
        return stack.API_AddToBlacklist(number);
    }

    // Get blacklist
    public String getBlacklist()
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return result
        return stack.API_GetBlacklist();
    }

    // Number exists
    public boolean numExists()
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Check and return
        return stack.API_NumExists();
    }

    // Set contact
    public boolean setContact(String uri,String data)
    {
        // Check stack
        if (stack==null || stack.common==null) return  false;

        // Set contact
        return stack.API_SetContact(uri,data);
    }

    // Set contact phone
    public boolean setContactPhone(String uri,String value)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Set
        return stack.API_SetContactPhone(uri,value);
    }

    // Set contact sip
    public boolean setContactSip(String uri,String value)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Set
        return stack.API_SetContactSIP(uri,value);
    }

    // Set contact name
    public boolean setContactName(String uri,String value)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Set
        return stack.API_SetContactName(uri,value);
    }

    // Set contact speeddial
    public boolean setContactSpeedDial(String uri,String value)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Set
        return stack.API_SetContactSpeedDial(uri,value);
    }

    // Set contact status
    public boolean setContactStatus(String uri,String value)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Set
        return stack.API_SetContactStatus(uri,value);
    }

    // Get contact phone
    public String getContactPhone(String uri)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Get
        return stack.API_GetContactPhone(uri);
    }

    // Get contact sip
    public String getContactSip(String uri)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Get
        return stack.API_GetContactSIP(uri);
    }

    // Get contact name
    public String getContactName(String uri)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Get
        return stack.API_GetContactName(uri);
    }

    // Get contact speeddial
    public String getContactSpeedDial(String uri)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Get
        return stack.API_GetContactSpeedDial(uri);
    }

    // Add contact
    public boolean addContact(String uri)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Add
        return stack.API_AddContact(uri);
    }

    // Delete contact
    public boolean deleteContact(String uri)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Delete a contact
        return stack.API_DelContact(uri);
    }

    // Get contact
    public String getContact(String uri)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return contact
        return stack.API_GetContact(uri);
    }

    // Get contact presence
    public String getContactPresence(String uri)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Get
        return stack.API_GetContactPresence(uri);
    }

    // Get contact presence str
    public String getContactPresenceStr(String uri)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Get
        return stack.API_GetContactPresenceStr(uri);
    }

    // Set contacts
    public boolean setContacts(String contactlist)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Set contacts
        return stack.API_SetContacts(contactlist);
    }

    // Get contacts
    public String getContacts()
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return contacts
        return stack.API_GetContacts();
    }

    // Check voicemail
    public boolean checkVoicemail(int line)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;
        // The stack's result is passed through unchanged.
        return stack.API_CheckVoicemail(line);
    }

    // Record
    public boolean record(int line)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;
        // API_Record takes start/stop for the current line: the line's own call is recorded here
        return stack.API_VoiceRecord(1,1,"",line);
    }

    // Get mac
    public String getMac()
    {
        // Check stack
        if (stack==null || stack.common==null) return  "";
        return stack.API_GetMAC();
    }

    // Get audio device list
    public String getAudioDeviceList(int dev)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return result
        return stack.API_GetAudioDeviceList(dev);
    }

    // Set audio device
    public boolean setAudioDevice(int dev,String name)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Return result
        return stack.API_SetAudioDevice(dev,name);
    }

    // Get audio devices
    public String getAudioDevices(int dev)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Return result
        return stack.API_GetAudioDeviceList(dev);
    }

    // Set audio device ex
    public boolean setAudioDeviceEx(int dev,String name,int immediate)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;

        // Return result
        return stack.API_SetAudioDevice(dev,name,immediate);
    }

    // Get callerid
    public String getCallerId()
    {
        // Check stack
        if (stack==null || stack.common==null) return "";
        return stack.API_GetCallerID(-1,0);
    }

    // Get callerid for line
    public String getCallerIdForLine(int line)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";
        return stack.API_GetCallerID(line,0);
    }

    // Get callerid ex
    public String getCallerIdEx(int line,int type)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";
        return stack.API_GetCallerID(line,type);
    }

    // Get line details
    public String getLineDetails(int line)
    {
        // Check stack
        if (stack==null || stack.common==null) return "";
        return stack.API_GetLineDetails(line);
    }

    // Hidden line
    public int getHiddenLine()
    {
        // Check stack
        if (stack==null || stack.common==null) return -1;
        return stack.API_HiddenLine();
    }

    // Credentials changed
    public boolean credentialsChanged(String auth,String user)
    {
        // Check stack
        if (stack==null || stack.common==null) return false;
        return stack.API_CredentialsChanged(auth,user);
    }

    // No unreg
    public void noUnregister()
    {
        // Check stack
        if (stack==null || stack.common==null) return;
        stack.API_NoUnregister();
    }

    // Get device Id
    public String getDeviceId()
    {
        // Check stack
        if (stack==null || stack.common==null) return "";

        // Get deviceID
        return stack.API_GetDeviceID();
    }

    // Get push notifications
    public int getPushNotifications()
    {
        // Do
        try
        {
            // Check stack
            if (stack==null || stack.common==null) return 1;

            // Get state
            int state=stack.common.getPushStateValue(true);
            // The debug name is logged from the raw state before it is mapped to the smaller API
            // range.
            if (stack.common.debugLevel>=5) stack.common.log(5,"apireq2 "+Common.pushStateName(state));

            // Map internal state to API value
            if (state==0) return 0;
            if (state==23) return 3;
            if (state==12 || state==13) return 2;
            // Also the result when there is no stack or an exception occurs, so 1 cannot tell "no
            // stack" apart from a real state.
            return 1;
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack API_GetPushNotifications",t);
            return 1;
        }
    }

    // Get push notifications (extended)
    public int getPushNotificationsEx(boolean extended)
    {
        // Do
        try
        {
            // Check stack
            if (stack==null || stack.common==null) return -1;

            // Get state
            int state=stack.common.getPushStateValue(extended);
            if (stack.common.debugLevel>=5) stack.common.log(5,"apireq1 "+Common.BoolToStr(extended)+" "+Common.pushStateName(state));
            // The raw state is returned unmapped, and -1 means no stack or an error.
            return state;
        }
        catch (Throwable t)
        {
            logError(2,"SIPStack API_GetPushNotificationsEx",t);
            return -1;
        }
    }

    // Set push notifications
    public boolean setPushNotifications(int state,String clientId,String packageName,String gateway)
    {
        // Do
        try
        {
            // Check stack
            if (stack==null || stack.common==null) return false;

            // Refuse enabling while push is disabled
            if (state!=0 && Common.pushDisabled) {return false;}

            // Info
            if (stack.common.debugLevel>=5) stack.common.log(5,"EVENT,apicall API_SetPushNotifications "+Common.pushStateText(state)+" / "+clientId+" / "+packageName+" / "+gateway);

            // Get old state
            int oldState=Common.pushState;

            // Get regstate
            int regState=stack.common.getLineState();

            // Fall back to the old state when out of range
            if (state<0 || state>3) state=oldState;

            // Sanity
            if (state<-1 || state>3)
            {
                if (stack.common.debugLevel>=5) stack.common.log(5,"WARNING,invalid push state "+Common.pushStateText(state));
                return false;
            }

            // Set sync
            stack.common.pushDirty=true;

            // Check parameters
            if (clientId==null) clientId="";
            if (packageName==null) packageName="";
            if (gateway==null) gateway="";

            // Check client id
            if (clientId.length()>0 && clientId.length()<4)
            {
                // Log
                if (stack.common.debugLevel>=5) stack.common.log(5,"WARNING,invalid clientid / token: "+clientId);

                // Use empty
                clientId="";
            }

            // Check package name
            if (packageName.length()>0 && packageName.length()<3)
            {
                // Log
                if (stack.common.debugLevel>=5) stack.common.log(5,"WARNING,invalid packagename: "+packageName);

                // Use empty
                packageName="";
            }

            // Check end semicolon for package name
            if (packageName.length()>0 && packageName.charAt(packageName.length()-1)==';') packageName=packageName.substring(0,packageName.length()-1);

            // Switch state 1 to 3 when gateway, client id and package name are available
            if (state==1 && gateway.length()>0 && (clientId.length()>0 || Common.fcmClientId.length()>0) && (packageName.length()>0 || stack.common.getSipUser().length()>0) && Common.pushState!=2 && stack.common.pushLineState!=12 && stack.common.pushLineState!=23 && stack.common.pushLineStateAlt!=12 && stack.common.pushLineStateAlt!=23) state=3;

            // Set gateway if not empty
            if (gateway.length()>0 && state>0 && state!=2)
            {
                // Check change
                if (!gateway.equals(Common.fcmGateway))
                {
                    // Update gateway
                    Common.fcmGateway=gateway;
                    stack.API_SetParameter("fcmgateway",gateway);
                }
            }

            // Set clientid if not empty
            if (clientId.length()>0)
            {
                // Check change
                if (!clientId.equals(Common.fcmClientId))
                {
                    // Update clientid
                    Common.fcmClientId=clientId;
                    stack.API_SetParameter("fcmclientid",clientId);
                }
            }

            // Set packagename if not empty
            if (packageName.length()>0)
            {
                // Check change
                if (!packageName.equals(Common.packageName))
                {
                    // Update packagename
                    Common.packageName=packageName;
                    stack.API_SetParameter("packagename",packageName);
                }
            }

            // Log push change
            if (Common.pushState!=state) stack.common.setNote("note_lastpushapiset","from "+Common.pushStateText(Common.pushState)+" to "+Common.pushStateText(state)+"  "+Common.pushInfo());

            // Update push state
            stack.common.setPushState(state,5);

            // Log
            if (stack.common.debugLevel>=5) stack.common.log(5,"EVENT,push notification fcm state set to "+Common.pushStateName(state)+" "+Common.pushStateName(stack.common.getPushStateValue(false)));

            // Check if startup has completed, then handle level changes
            if (state>0 && stack.common.startTime!=0 && stack.mainthread!=null && stack.common.pushLineState<10)
            {
                // Init via gateway
                if ((state==1 || state==3) && regState==0 && stack.common.getLineState()==2 && stack.common.isGatewayAvailable() && !stack.mainthread.newCall)
                {
                    // Log
                    if (stack.common.debugLevel>=5) stack.common.log(5,"runtime init via gateway");

                    // Continue with runtime init
                    stack.mainthread.sendEvent(34,null,-1,"","");
                }

                // Init via direct registration
                else if ((state==1 || state==2) && regState==0 && stack.common.getLineState()==1)
                {
                    // Log
                    if (stack.common.debugLevel>=5) stack.common.log(5,"runtime init via direct");

                    // Register
                    stack.API_Register();
                }
            }

            // Check startup failure
            if (state>0 && stack.common.getLineState()<1) {if (stack.common.debugLevel>=5) stack.common.log(5,"WARNING,unable to set push"); return false;}

            // Ok
            return true;
        }
        catch (Throwable t)
        {
            // Any exception, including a null common, returns false after push state fields may
            // already have been partly updated.
            logError(2,"SIPStack API_SetPushNotifications",t);
            return false;
        }
    }
}

/*
 * Keeps one TLS socket to a signalling server open on its own thread, for either the main owner or
 * a single call endpoint. Outgoing data goes through send(), which masks it with a one byte xor
 * key on transports 4 and 5 and writes it to the socket. When send() is called while disconnected
 * or for another host, it only records the target in connecthost and connectport, and run() later
 * reconnects through connect(). connect() builds sockets with initSocket() and, on transport 5,
 * opens an HTTP CONNECT tunnel with proxyConnect(), which uses tlsRequest(). run() reads, answers
 * handshakes, unmasks, and frames packets with parseReceived()/parseInner() or
 * parseStream()/parsePacket(), which pass them to owner.processPacket or lastrtpep.processRtp.
 */
package quarivia;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * send() runs on the caller's thread while run() reads and reconnects on this one. The two share
 * only plain fields such as connected, sock, connecthost and connectport.
 */
public class TlsConnectionThread extends Thread {
	
	/**
	 * Set to the socket's local port after a successful connect, or 8888 when that is below 1. It
	 * is cleared to 0 by closeStreams and set to -1 when securing fails at tlsSecurityLevel above
	 * 2. send() treats any value below 1 as not connected.
	 */
	public int local_port = 0; 
	URL server_url = null; 
	SSLSocket sock = null;
	SSLSocketFactory factory = null; 
	InetAddress local_address = null; 
	/**
	 * Always the endpoint most recently passed to setSession.
	 */
	PopupCall currEp = null;
	/**
	 * Endpoint that receives RTP payloads, in both framing paths. setSession replaces it only
	 * under the call state rule described there.
	 */
	PopupCall lastrtpep = null;
	TlsOwner owner = null; 
	QuariVia phone = null; 
	
	/**
	 * fromsep is true only for the endpoint constructor. stopRequested is checked by run(),
	 * connect() and the proxy and request loops.
	 */
	boolean connected = false,stopRequested = false,fromsep = false;
	
	Common common = null; 
	InputStream stream = null; 
	OutputStream outstream = null;
	
	/**
	 * Key xored into outgoing bytes on transports 4 and 5, where 0 means not chosen yet. It is
	 * taken from common.sendKey on the first send or on the peer's handshake, and connect() resets
	 * it to 0.
	 */
	byte xorkey = 0;
	
	/**
	 * Key for incoming bytes, derived from the peer's handshake in run(). While it is below 1,
	 * received data is not unmasked and is still checked for a handshake.
	 */
	byte recvxorkey = 0; 
	
	/**
	 * firstpacket makes send() write a handshake before the first masked message of each
	 * connection. hasconnect becomes true once any bytes were written or read; before that,
	 * failures mark the host as failed.
	 */
	boolean firstpacket = true, hasconnect = false; 
	
	/**
	 * Host and port of the current connection. connect() overwrites them with the resolved target,
	 * and the framing code passes them to the packet handlers.
	 */
	String remotehost = "";
	int remoteport = 1;
	/**
	 * Fallback target for connect() when no host or port is given. It is captured while
	 * defaultport is below 9; with the initial 1, the first connect to port 5061 sets it, and
	 * later connects no longer change it.
	 */
	String defaulthost = "";
	int defaultport = 1;
	/**
	 * Passed as the third argument to connect() by run(); connect() stores retrybase, which is 0,
	 * in it.
	 */
	int reconnectmode = 0;
	/**
	 * Largest message send() accepts and largest read run() asks for. The receive buffers are 350
	 * bytes longer, so terminators and the masked first bytes fit past it.
	 */
	int bufferlen = 10000;
	static int cthreads = 0; 
	/**
	 * Reconnect request written by send(). run() reconnects when connectport is above 0 and
	 * differs from the current target, and connect() sets connectport back to 0.
	 */
	String connecthost = ""; 
	int connectport = 0;
	int connectlport = 0;
	/**
	 * Filled by initProxySettings when the server is reached through a separate proxy;
	 * proxyConnect uses a local of the same name instead.
	 */
	String destination = "";
	/**
	 * currp is the socket kind chosen in the current attempt: 0 for NO_PROXY, 1 for initSocket(),
	 * 2 for initSocket(host, port), and -1 when the branch chose none. connectmode keeps the kind
	 * that last succeeded, so later connects use it directly; -1 means none has succeeded yet.
	 */
	int currp = -1,connectmode = -1;
	/**
	 * Set after a failed attempt or before an eof reconnect. The next successful connect then may
	 * re-register through owner.reregister and clears it.
	 */
	boolean isfirstconnect = false; 
	/**
	 * tls_protocol is the name given to SSLContext.getInstance. currtls_protocol is the name that
	 * last connected; once set, it pins the protocol and stops the alternation in connect().
	 */
	String tls_protocol = "",currtls_protocol = "";
	/**
	 * Throttles the not-connected warnings in send(), and the huntcount increments, to at most one
	 * every 5000 ms.
	 */
	long last_connect_attempt = 0L;
	/**
	 * Counts how often send() asked for a switch to another host or port; at 5 such requests it
	 * stops asking.
	 */
	int huntcount = 0;
	boolean closing = false;
	boolean hadtraffic = false;
	/**
	 * Set when a read fails, ends, or times out too often. The tail of run()'s loop reconnects
	 * when it sees it and clears it again.
	 */
	boolean eof = false;
	/**
	 * Counts consecutive SocketTimeoutExceptions. With the 60000 ms read timeout set in connect(),
	 * the sixth one, after about 360 s without data, sets eof.
	 */
	int timeoutcounter = 0;
	/**
	 * Bytes received but not yet framed, valid up to recvbufflen. It is shared by the separator
	 * framing in parseReceived and the Content-Length framing in parseStream/parsePacket.
	 */
	byte recvbuff[] = new byte[bufferlen + 350];
	int recvbufflen = 0; 
	/**
	 * Holds the one packet parsePacket extracted, with its length in currbufflen.
	 */
	byte packetbuff[] = new byte[bufferlen + 350];
	int currbufflen = 0; 
	/**
	 * Receives one separator-delimited segment from parseReceived, so segments longer than 3200
	 * bytes cannot be copied in.
	 */
	byte segmentbuff[] = new byte[3200];
	int off = 0;
	/**
	 * Time of the previous receive. Buffered partial data older than 8000 ms is discarded instead
	 * of being joined with new bytes.
	 */
	long recv_last_time = 0L; 
	/**
	 * Scratch output for common.unpack; its result is copied back into the caller's buffer.
	 */
	byte unpackbuff[] = new byte[bufferlen + 350]; 

	/**
	 * Builds a thread for one call endpoint. The owner is taken from the endpoint's engine, and
	 * setSession makes the endpoint the RTP target at once. The endpoint must have a non-null
	 * common, since common.quariVia is read here.
	 */
	public TlsConnectionThread(PopupCall endpoint) {
		setName("TTLSep");
		local_port = 0;
		setSession(endpoint);
		this.owner = endpoint.engine;
		connected = false; 
		stopRequested = false; 
		fromsep = true;
		this.common = endpoint.common;
		phone = common.quariVia;
		initProxySettings();
	}

	/**
	 * Builds the main thread for an owner, with no session yet. RTP then reaches an endpoint only
	 * after setSession has been called through send().
	 */
	public TlsConnectionThread(TlsOwner owner) {
		setName("TTLSmain");
		local_port = 0; 
		this.owner = owner;
		connected = false; 
		stopRequested = false; 
		fromsep = false;
		this.common = owner.common;
		phone = common.quariVia;
		initProxySettings();
	}
	
	/**
	 * destination is set only when the server domain, server address and proxy address are all
	 * non-empty and the proxy differs from the server by address (ignoring case) or by port. Any
	 * exception, such as a null field, is logged and not thrown.
	 */
	public void initProxySettings() {
		try {
			if (phone.serverdomainandport.length() > 0 && phone.serveraddr.length() > 0 && phone.proxyaddr.length() > 0
					&& (!phone.serveraddr.equalsIgnoreCase(phone.proxyaddr) || phone.serverport != phone.proxyport)) {
				destination = phone.serverdomainandport;
			}
		} catch(Throwable exc) {
			common.ErrorLog(3,"tls Init0",exc);
		}
	}

	/**
	 * Setting stopRequested stops run() and any connect or request loop at its next check.
	 */
	public void terminate() {
		stopRequested = true; 
		closeStreams(); 
	}

	/**
	 * Unlike closeSocket, it also clears local_port and connected, so send() treats the thread as
	 * disconnected until connect() succeeds. Each close is wrapped in its own try, so one failure
	 * does not skip the rest.
	 */
	public void closeStreams() {
		try {
			local_port = 0;
			if (stream != null) {
				try {
					stream.close();
				} catch(Throwable exc) { }
			}
			if (outstream != null) {
				try { 
					outstream.close();
				} catch(Throwable exc) { }
			}
			if (sock != null) {
				try {
					sock.close();
				} catch(Throwable exc) { }
			}
			connected = false;
			server_url = null; 
			sock = null; 
			factory = null; 
			stream = null; 
			outstream = null;
			connected = false;
		} catch(Throwable exc) {
			common.ErrorLog(3,"tls destroy",exc);
		}
	}

	/**
	 * Closes and drops the socket and streams but leaves connected and local_port unchanged.
	 * connect() and proxyConnect use it between attempts without signalling a disconnect to
	 * send().
	 */
	void closeSocket() {
		try {
			if (stream != null) {
				try {
					stream.close();
				} catch(Throwable exc) { }
			}
			if (outstream != null) {
				try { 
					outstream.close();
				} catch(Throwable exc) { }
			}
			if (sock != null) {
				try {
					sock.close();
				} catch(Throwable exc) { }
			}
			stream = null; 
			outstream = null;
			sock = null;
			factory = null;
		} catch(Throwable exc) { }
	}

	/**
	 * Writes contents once and collects the reply as a string, reusing sock when it is open and
	 * connected, and otherwise opening a new TLS socket to proxyAddr:proxyPort. It returns "" when
	 * nothing arrived or setup failed. Failures inside are logged, not thrown.
	 */
	String tlsRequest(String proxyAddr,int proxyPort,String contents,int timeout) {

		String res = "";
		try {
			byte data[] = Common.StrToBytes(contents);
			boolean closerequested = false;
	
			try {
				if (common.loglevel > 3) {
					common.log(4, "EVENT, tls tls req " + Common.IntToStr(contents.length()) + " bytes\r\n" + contents);
				}
				byte buff[] = new byte[9000];
				
				// A fresh socket is created through initSocket(Proxy.NO_PROXY), which returns it
				// unconnected, so it is connected explicitly below with the request timeout.
				if (sock == null || (stream == null) || (outstream == null) || (!sock.isConnected())) {
					initSocket(Proxy.NO_PROXY);
					
					sock.setTrafficClass(0x10);
					sock.setPerformancePreferences(1, 5,1 );
					if (common.tcpNoDelay != 0) {
						sock.setTcpNoDelay(true); 
					}
					sock.setSoTimeout(timeout);
					sock.setReceiveBufferSize(common.getReceiveBufferSize()); 
					sock.setSendBufferSize(common.getSendBufferSize()); 
				
					// A port below 7 is treated as unset and replaced by 5061.
					if (proxyPort < 7) {
						proxyPort = 5061;
					}
					common.log(5,"EVENT,tls connecting to " + proxyAddr+ ":" + Common.IntToStr(proxyPort));
					sock.connect(new InetSocketAddress(proxyAddr, proxyPort), timeout); 
					stream = sock.getInputStream();
					outstream = sock.getOutputStream();
					common.log(5,"EVENT,tls connected");
				}

				if (stream == null || outstream == null) {
					common.log(4,"WARNING, tls tls no input/output");
					common.wakeInetCheck(); 
					closeSocket();
					return "";
				}

				// timeout serves three purposes here: read timeout, connect timeout, and the wall
				// clock limit of the read loop measured from after this write.
				outstream.write(data, 0 , data.length);
				hasconnect = true;
				long starttime = Common.now();

				// At most 100 reads, with a 100 ms pause after each chunk, so a reply is collected
				// for at most about 10 s plus read time even with a large timeout.
				for (int i = 0; i < 100; i++) {

					if (stopRequested) {
						break;
					}

					// Reads up to 8997 bytes, leaving room for the 0 written after the data.
					int numread = stream.read(buff , 0 , buff.length - 3);

					if (numread == -1) {
						common.log(4,"EVENT, tls tcp read eof j");
						break;
					}

					if (numread > 0) {

						buff[numread] = 0;
						common.lastReceiveTime = Common.now();
						common.networkUnreachable = 0;

						res += Common.BytesToStr(buff, 0 , numread);
						// Once "Connection: close" has been seen past index 0, the next chunk is
						// the last, and the socket is closed after the loop.
						if (closerequested) {
							common.log(4,"EVENT, tls tls close request2");
							break;
						} else {
							if (res.indexOf("Connection: close") > 0)  {
								closerequested = true;  
							}
						}
						Common.sleepMillis(100L); 
					} else {
						if (res.length() < 1) {
							common.log(4,"EVENT, tls tls read eof");
						}
						break;
					}

					// The loop ends as soon as no further bytes are already buffered after the
					// pause, so one reply normally ends the request.
					if (stream.available() < 1) {
						common.log(4,"EVENT, tls tls close request1");
						break;
					}

					long endtime = Common.now();
					if (endtime - starttime > timeout) {
						if (res.length() < 1) {
							common.log(4,"EVENT, tls tls read timeout");
						}
						break;
					}
				}
			} catch (Throwable exc) {
				common.ErrorLog(4,"TTLSTLSRequest1",exc) ;
			}

			// An empty reply, whether from timeout, eof or exception, asks the network check to
			// run.
			if (res.length() < 1) {
				common.wakeInetCheck(); 
			}

			if (closerequested) {
				closeSocket();
			}

			if (common.loglevel > 3) {
				if (res.length() < 1) {
					common.log(4,"EVENT, tls tls nothing received");
					return res;
				}
				common.log(4,"EVENT, tls tls rec " + Common.IntToStr(res.length()) + " bytes\r\n" + res);
			}
			return res;
		} catch (Throwable exc) {
			common.ErrorLog(3,"TLSTLSRequest2",exc) ;
			return res;
		}
	}
	
	/**
	 * Opens an HTTP CONNECT tunnel to remotehost:tunnelPort through the proxy chosen for that
	 * destination, sending the requests with tlsRequest. It returns true on a 200 or 202 status,
	 * after up to 3 authenticated retries when the proxy answers with a challenge. On any failure
	 * the socket is closed and false is returned.
	 */
	boolean proxyConnect() {
		try {
			// Timeout in ms for each CONNECT request.
			int autht = 7000; 

			String destination = remotehost + ":" + Common.IntToStr(common.tunnelPort);
			String proxyAddr = common.getProxyAddress("",destination),end = "\r\n"; 
			int proxyPort = common.getProxyPort(0,destination);
			// An address shorter than 2 characters or a port below 1 counts as no proxy
			// configured.
			if (proxyPort < 1 || proxyAddr.length() < 2) {
				common.log(5,"EVENT,tls proxyconnect no proxy address found");
				return false;
			}
			
			// A stored common.proxyAuthHeader from an earlier success is sent right away, which
			// can avoid a challenge round.
			String connectreq = "CONNECT " + destination + " HTTP/1.0\r\n"; 
			if (common.proxyAuthHeader.length() > 0) {
				connectreq += common.proxyAuthHeader + end;
			}
			connectreq += "User-agent: httpswebphone\r\n";
			connectreq += end;

			boolean connectok = false;
			String response = tlsRequest(proxyAddr,proxyPort,connectreq,autht);
			// The status must start within the first 6 characters of the reply. For example
			// "HTTP/1.1 200 Connection established" at index 0 passes, while a 200 line found
			// further in is rejected.
			int pos1 = response.indexOf("HTTP/1.0 200");
			if (pos1 < 0 || pos1 > 5) {
				pos1 = response.indexOf("HTTP/1.1 200");
			}
			if (pos1 < 0 || pos1 > 5) {
				pos1 = response.indexOf("HTTP/1.0 202");
			}
			if (pos1 < 0 || pos1 > 5) {
				pos1 = response.indexOf("HTTP/1.1 202");
			}
			if (pos1 < 0 || pos1 > 5) {
				pos1 = response.indexOf("HTTP/1.0 200");
			}
			if (pos1 >= 0 && pos1 <= 5) {
				connectok = true;
				// connectionStatus is only lowered, to at most 10, and never raised here.
				if (common.connectionStatus > 10) {
					common.connectionStatus = 10;
				}
				common.log(3,"WARNING,tls proxyconnect connect capability succeeed without auth");
			}

			boolean challengereceived = false; 

			if (!connectok) {
				for (int i = 0; i < 3; i++) {

					if (stopRequested) {
						break;
					}
					// Requiring authpos of at least 1 means the challenge header must follow a
					// newline, so it cannot be the status line.
					int authpos = response.toLowerCase().indexOf("\nproxy-authenticate:");
					if (authpos < 1) {
						authpos = response.toLowerCase().indexOf("\nwww-authenticate:");
					}
					if (authpos < 1) {
						common.log(3,"WARNING,tls proxyconnect no ok and no auth request");
						break;
					}
					common.log(3,"WARNING,tls proxyconnect auth try");

					// ask the user for proxy credentials when none are known or the previous ones failed
					if ((challengereceived || !(common.proxyPassword.length() > 0 && common.proxyUsername.length() > 0)) && common.canAskProxyAuth()) {
						if (common.connectionStatus > 18) {
							common.connectionStatus = 18;
						}
						// Signals the UI to collect credentials, then polls every 100 ms for up to
						// 2800 rounds, about 280 s. The UI ends the wait by setting 0 for an
						// error, 3 when done, or 4 when canceled.
						phone.asyncneedproxyauthui = 1;

						for (int ii = 0; ii < 28 * 100; ii++) {
							Common.sleepMillis(100L);

							if (phone.asyncneedproxyauthui == 0) {
								common.log(3,"WARNING,tls proxyconnect auth ui err");
								break;
							}
							if (phone.asyncneedproxyauthui == 3) {
								common.log(3,"WARNING,tls proxyconnect auth done");
								break;
							}
							if (phone.asyncneedproxyauthui == 4) {
								common.log(3,"WARNING,tls proxyconnect auth canceled");
								break;
							}
						}				
					}

					// Whether or not the UI ran, both a username and a password are needed to
					// continue.
					if (common.proxyPassword.length() < 1 || common.proxyUsername.length() < 1) {
						common.log(3,"WARNING,tls proxyconnect auth done but no result");
						break;
					}
					// Takes the challenge line from after its newline up to the next CR found at
					// least 10 characters past authpos. A reply without that CR makes substring
					// throw, and the outer catch returns false.
					String auth = response.substring(authpos + 1,response.indexOf(13,authpos + 10)).trim();
					String authheader; 
					// A challenge mentioning digest gets a Digest header for method CONNECT; any
					// other gets a Basic header.
					if (auth.toLowerCase().indexOf("digest") >= 0) {
						authheader = common.getDigestAuthHeader(auth,"","CONNECT",common.proxyUsername,common.proxyPassword);
					} else {
						authheader = common.getBasicAuthHeader(auth,common.proxyUsername,common.proxyPassword); 
					}

					if (authheader.length() <= 0) {
						common.log(3,"WARNING,tls proxyconnect auth alg ret null");
						break;
					}

					connectreq = "CONNECT " + destination + " HTTP/1.0\r\n"; 
					connectreq += authheader + end;
					connectreq += "User-agent: httpswebphone\r\n";
					connectreq += end;

					// The authorized CONNECT goes out on a new connection, since tlsRequest opens
					// one when sock is null.
					closeSocket();
					response = tlsRequest(proxyAddr,proxyPort,connectreq,autht);

					pos1 = response.indexOf("HTTP/1.0 200");
					if (pos1 < 0 || pos1 > 5) {
						pos1 = response.indexOf("HTTP/1.1 200");
					}
					if (pos1 < 0 || pos1 > 5) {
						pos1 = response.indexOf("HTTP/1.0 202");
					}
					if (pos1 < 0 || pos1 > 5) {
						pos1 = response.indexOf("HTTP/1.1 202");
					}
					if (pos1 < 0 || pos1 > 5) {
						pos1 = response.indexOf("HTTP/1.0 200");
					}
					if (pos1 >= 0 && pos1 <= 5) {
						// The working header is kept in common, so later CONNECTs send it on their
						// first try.
						common.proxyAuthHeader = authheader;
						if (common.connectionStatus > 10) {
							common.connectionStatus = 10;
						}
						common.log(3,"WARNING,tls proxyconnect connect capability succeeed with auth");
						connectok = true;
						break;
					}
					common.log(3,"WARNING,tls proxyconnect auth failed " + Common.IntToStr(i));
					// After a rejected attempt, the next round asks the user again, even when
					// stored credentials exist.
					challengereceived = true; 
				}
			}

			if (!connectok) {
				closeSocket();
				common.log(3,"WARNING,tls proxyconnect connect not connected");
				return false;
			}

			common.log(3,"EVENT,tls proxyconnect connect succeed");
			return true;
		} catch(Throwable exc) {
			common.ErrorLog(3,"TCPProxyConnectDetect",exc);
			closeSocket();
			return false;
		}
	}		
	
	/**
	 * Same as passing Proxy.NO_PROXY: both null and NO_PROXY skip the proxy branch and return an
	 * unconnected socket.
	 */
	boolean initSocket() {
		return initSocket(null,"",0); 
	}

	boolean initSocket( Proxy proxy ) {
		return initSocket( proxy,"", 0); 
	}

	/**
	 * chost and cport are used only in the log line here, because the proxy argument is null; the
	 * caller connects the socket itself.
	 */
	boolean initSocket( String chost,int cport) {
		return initSocket(null,chost,cport); 
	}

	/**
	 * Creates a new SSLSocket after closing any old one, and returns false only if creation fails.
	 * With proxy null or NO_PROXY the socket is unconnected and checks that the server certificate
	 * names the host. With a real proxy it is layered over a plain socket already connected
	 * through that proxy to connhost:connport. at records the stage reached, for the error log.
	 */
	boolean initSocket( Proxy proxy , String connhost,int connport)
	{
		int at = 0;

		try {
			
			at = 1;

			if (sock != null) {
				try {
					sock.close();
				} catch(Throwable exc) { }
			}
			sock = null; 
			factory = null; 
			
			at = 2;
			// Empty host or a port below 1 falls back to remotehost:remoteport.
			if (connhost.length() < 1 || connport < 1) {
				at = 3;
				connhost = remotehost;
				connport = remoteport;
			}
			
			common.log(5,"EVENT, TLS connect to " + connhost + ":" + Common.IntToStr(connport));

			at = 5;

			// Below level 3 a dedicated SSLContext is built with the default key and trust
			// managers. At level 3 and above, or when both protocol names fail, the platform
			// default factory is used.
			if (common.tlsSecurityLevel < 3) {
				try {
					common.initSecurity();

					boolean success = false;

					try {
						// The protocol is chosen in this order: the pinned currtls_protocol, then
						// common.tlsProtocol, then any earlier tls_protocol, else "TLS".
						if (currtls_protocol.length() > 0) {
							tls_protocol = currtls_protocol;
						} else if (common.tlsProtocol.length() > 0) {
							tls_protocol = common.tlsProtocol;
						} else if (tls_protocol.length() < 1) {
							tls_protocol = "TLS";
						}
						SSLContext sslContext = SSLContext.getInstance(tls_protocol);
						sslContext.init(null, null, new SecureRandom());

						factory = sslContext.getSocketFactory();
						success = true;
					} catch(Throwable exc) {
						common.ErrorLog(5,"SSLInstallTrustedCert1",exc);
					}

					// A single retry with the other of "TLSv1.2" and "TLS"; the name it leaves in
					// tls_protocol is the one pinned on success.
					if (!success) {
						try {
							// retry with the other protocol name
							if (tls_protocol.equalsIgnoreCase("TLSv1.2")) { 
								tls_protocol = "TLS";
							} else {
								tls_protocol = "TLSv1.2";
							}
							SSLContext sslContext = SSLContext.getInstance(tls_protocol);
							sslContext.init(null, null, new SecureRandom());
							factory = sslContext.getSocketFactory(); 
						} catch(Throwable exc) {
							common.ErrorLog(5,"SSLInstallTrustedCert1b",exc);
						}
					}

				} catch(Throwable exc) {
					common.ErrorLog(5,"SSLInstallTrustedCert2",exc);
				}
			}

			at = 10;

			if (factory == null) {
				factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
			}

			at = 11;
			
			if (proxy != null && proxy != Proxy.NO_PROXY) {
				at = 1112; 
				common.log(5,"EVENT, TLS using proxy " + connhost + ":" + Common.IntToStr(connport));
				Socket unsecuredSocket = new Socket(proxy);
				// The plain socket connects with common.getTimeout(6000, 25000). The TLS layer
				// closes it when closed (autoClose true), and is told the proxy's own address and
				// port as its peer.
				unsecuredSocket.connect(new InetSocketAddress(connhost, connport), common.getTimeout(6000, 25000));  
				InetSocketAddress address = (InetSocketAddress) proxy.address();
				sock = (SSLSocket) factory.createSocket(unsecuredSocket, Common.hostOf(address), address.getPort(), true);  
			} else {
				at = 1111; 
				sock = (SSLSocket) factory.createSocket(); 
				// the certificate must name the host connected to, not only be trusted
				SSLParameters params = sock.getSSLParameters();
				params.setEndpointIdentificationAlgorithm("HTTPS");
				sock.setSSLParameters(params);
			}
			
			try {
				at = 51141;
				// Failures setting client mode or client auth are logged, but the socket is still
				// returned.
				sock.setUseClientMode(true);
				at = 51142;
				sock.setNeedClientAuth(false);
				at = 51143;
				sock.setWantClientAuth(false);
				at = 51144;
				
			} catch(Throwable exc) {
				common.ErrorLog(3,"tlssetparams",exc);
			}
		} catch(Throwable exc) {
			common.ErrorLog(3,"InitTLSSocket (" + Common.IntToStr(at) + ")",exc);
			return false;
		}
		at = 12;
		return true;
	}

	
	/**
	 * Shorthand for the four-argument connect with fromport 0.
	 */
	public int connect(String connhost, int connport , int flags ) {
		return connect(connhost,connport,flags,0); 
	}


	/**
	 * Returns the new local port (above 0) or -1. It resolves the target and stores it in
	 * remotehost/remoteport, then makes at most 30 attempts, for i from 0 to 58 in steps of 2.
	 * Between attempts it may switch to an alternate IP, alternate the TLS protocol name, fall
	 * back from transport 5 to 4, and choose among socket kinds. It returns early with -1 when the
	 * session check fails at tlsSecurityLevel above 2.
	 */
	public int connect(String connhost, int connport , int flags , int fromport ) {
		// Starts by closing everything, so during the whole connect send() sees the thread as not
		// connected and only records its target.
		closeStreams();
		int at = 100;
		// On tunnelled transports the port given is ignored and common.tunnelPort is used.
		if (common.tunnelPort > 0 && (common.transport == 4 || common.transport == 5)) {
			connport = common.tunnelPort;
		}
		if (common.firstConnectTime == 0L) {
			common.firstConnectTime = Common.now();
		}
		int retrybase = 0;
		// An empty host or a port below 1 falls back first to the current target, then to the
		// defaults.
		if (connport < 1) {
			connport = remoteport; 
		}
		if (connhost.length() < 1) {
			connhost = remotehost; 
		}
		if (connport < 1) {
			connport = defaultport; 
		}
		if (connhost.length() < 1) {
			connhost = defaulthost; 
		}
		remotehost = connhost;
		remoteport = connport;

		if (!hasconnect && connected) {
			String potential_host = common.getAlternateIp(connhost);
			if (potential_host.length() > 0) {
				common.log(3, "EVENT,change connect ip from " + connhost + " to " + potential_host);
				connhost = potential_host; 
			}
		}
		if (defaultport < 9) {
			defaulthost = connhost;
			defaultport = connport;
		}
		// retrybase is 0 here, so reconnectmode is reset to 0 and only the retrybase 0 branches of
		// the schedule below apply.
		reconnectmode = retrybase;
		connectport = 0;
		int attempt = 0;
		// A new connection starts with no keys and will send a fresh handshake before its first
		// masked message.
		xorkey = 0; 
		recvxorkey = 0;
		firstpacket = true;
		eof = false;

		String chost = remotehost;
		int cport = remoteport;
		at = 101;
		// On transport 5 the socket first goes to the HTTP proxy and is tunnelled with CONNECT
		// later. If no proxy is found, the server is connected directly.
		if (common.transport == 5) {
			at = 102;
			chost = common.getProxyAddress(common.httpProxyAddress,remotehost);
			cport = common.getProxyPort(common.httpProxyPort,remotehost);
			if (cport < 1 || chost.length() < 1) {
				chost = remotehost;
				cport = remoteport;
			}
		}
		at = 103;
		int proxyid = 0;
		for (int i = retrybase; i < retrybase + 60; i += 2) {
			try {
				at = 104;
				attempt++;
				if (stopRequested) {
					break;
				}
				// Before any traffic has flowed, attempts 2, 4, 6 and so on try an alternate IP
				// for the host, when common knows one.
				if (!hasconnect && attempt > 1 && attempt % 2 == 0) {
					String potential_host = common.getAlternateIp(chost);
					if (potential_host.length() > 0) {
						chost = potential_host;
					}
				}
				// While no protocol is pinned, attempts 3, 6, 9 and so on toggle between "TLSv1.2"
				// and "TLS".
				if (currtls_protocol.length() < 1 && attempt > 1 && attempt % 3 == 0) {
					if (tls_protocol.equalsIgnoreCase("TLSv1.2")) {
						tls_protocol = "TLS";
					} else {
						tls_protocol = "TLSv1.2";
					}
				}
				// On the third attempt transport 5 is given up for good: common.transport becomes
				// 4 and the server is connected directly.
				if (common.transport == 5 && attempt == 3) {
					at = 105;
					common.log(3, "EVENT,tls proxy switch to direct tls");
					common.transport = 4;
					chost = remotehost;
					cport = remoteport;
				}
				at = 106;
				closeSocket();
				if (cport < 7) {
					cport = 5061;
				}
				common.log(3, "EVENT,tls connecting to " + chost + ":" + Common.IntToStr(cport) + " from " + Common.IntToStr(retrybase) + " (" + Common.IntToStr(attempt) + ")");
				at = 107;
				// Reset so a branch that picks no kind leaves connectmode unchanged after success.
				currp = -1;

				// pick direct, default or proxied socket depending on the remembered mode and the retry count
				if (connectmode == 0) {
					proxyid = 51;
					initSocket(Proxy.NO_PROXY);
				} else if (connectmode == 1) {
					proxyid = 52;
					initSocket();
				} else if (connectmode == 2) {
					proxyid = 53;
					initSocket(chost, cport);
				} else if (common.transport == 5 && attempt % 2 == 0) {
					proxyid = 1;
					initSocket(Proxy.NO_PROXY);
					currp = 0;
				} else if (retrybase > 0) {
					if (!common.preferProxy && attempt < 2) {
						proxyid = 2;
						initSocket(Proxy.NO_PROXY);
						currp = 0;
					} else if (attempt == 3) {
						proxyid = 3;
						initSocket(Proxy.NO_PROXY);
						currp = 0;
					} else if (attempt >= 5 && attempt <= 10 || attempt >= 13) {
						if (attempt > 13 && attempt < 16) {
							proxyid = 5;
							initSocket(chost, cport);
							currp = 2;
						} else if (attempt > 30 && attempt % 7 == 0) {
							proxyid = 27;
							initSocket(chost, cport);
							currp = 2;
						} else if (attempt > 20 && attempt % 5 == 0) {
							proxyid = 25;
							initSocket(Proxy.NO_PROXY);
							currp = 0;
						} else if (attempt > 20 && attempt % 4 == 0) {
							proxyid = 26;
							initSocket();
							currp = 1;
						} else {
							proxyid = 6;
							initSocket();
							currp = 1;
						}
					} else {
						proxyid = 4;
						initSocket(chost, cport);
						currp = 2;
					}
				} else if (!common.useProxy && common.proxyHost.length() <= 0 && common.systemProxy == null) {
					if (!common.preferProxy && attempt < 2) {
						proxyid = 14;
						initSocket(Proxy.NO_PROXY);
						currp = 0;
					} else if (attempt == 3) {
						proxyid = 15;
						initSocket(Proxy.NO_PROXY);
						currp = 0;
					} else if (attempt >= 5 && attempt <= 10 || attempt >= 13) {
						if (attempt > 14 && attempt < 17) {
							proxyid = 17;
							initSocket(chost, cport);
							currp = 2;
						} else if (attempt > 30 && attempt % 7 == 0) {
							proxyid = 41;
							initSocket(chost, cport);
							currp = 2;
						} else if (attempt > 20 && attempt % 5 == 0) {
							proxyid = 21;
							initSocket(Proxy.NO_PROXY);
							currp = 0;
						} else if (attempt > 20 && attempt % 3 == 0) {
							proxyid = 20;
							initSocket();
							currp = 1;
						} else {
							proxyid = 18;
							initSocket(chost, cport);
							currp = 2;
						}
					} else {
						proxyid = 16;
						initSocket();
						currp = 1;
					}
				} else if (attempt < 2) {
					if (common.systemProxy != null) {
						proxyid = 7;
						initSocket(common.systemProxy);
					} else if (common.proxyHost.length() > 0) {
						proxyid = 8;
						initSocket();
						currp = 1;
					} else {
						proxyid = 9;
					}
				} else if (attempt == 3) {
					proxyid = 10;
					initSocket(Proxy.NO_PROXY);
					currp = 0;
				} else if (attempt >= 5 && attempt <= 10 || attempt >= 13) {
					if (attempt > 13 && attempt < 16) {
						proxyid = 12;
						initSocket(chost, cport);
						currp = 2;
					} else if (attempt > 25 && attempt % 5 == 0) {
						proxyid = 30;
						initSocket(chost, cport);
						currp = 2;
					} else if (attempt > 20 && attempt % 5 == 0) {
						proxyid = 23;
						initSocket(Proxy.NO_PROXY);
						currp = 0;
					} else if (attempt > 20 && attempt % 4 == 0) {
						proxyid = 24;
						initSocket();
						currp = 1;
					} else {
						proxyid = 13;
						initSocket(chost, cport);
						currp = 2;
					}
				} else {
					proxyid = 11;
					initSocket();
					currp = 1;
				}

				// Traffic class 0x10 asks for low delay. The 60000 ms read timeout makes run()'s
				// blocking read return each minute, which drives timeoutcounter. A null sock
				// throws here, and the catch only logs it.
				try {
					sock.setTrafficClass(0x10);
					sock.setPerformancePreferences(1, 5,1);
					if (common.tcpNoDelay != 0) {
						sock.setTcpNoDelay(true); 
					}
					sock.setSoTimeout(60000); 
					sock.setReceiveBufferSize(common.getReceiveBufferSize()); 
					sock.setSendBufferSize(common.getSendBufferSize()); 
				} catch(Throwable exc) {
					common.ErrorLog(4,"tls set parameters",exc);
				}
				at = 108;
				if (sock == null) {
					continue;
				}

				// Only the proxy branch of initSocket returns a connected socket; all other kinds
				// are connected here with a 15000 ms timeout.
				if (!sock.isConnected()) {
					at = 109;
					common.log(4,"EVENT,tls socket connecting...");
					sock.connect(new InetSocketAddress(chost, cport), 15000); 
					at = 110;
					if (!sock.isConnected()) {
						common.wakeInetCheck();
						continue;
					}
					common.log(4,"EVENT,tls socket connected to " + chost + ":" + Common.IntToStr(cport) + " (proxy: " + Common.IntToStr(proxyid) + " "
							+ Common.IntToStr(connectmode) + " " + Common.IntToStr(currp) + " " + Common.IntToStr(common.transport) + ")");
					
					// From level 2, getSession() runs the TLS handshake and its validity is
					// checked. Level 3 then gives up immediately with -1, without further
					// attempts, and marks the host failed.
					if (common.tlsSecurityLevel > 1) {
						if (sock.getSession().isValid()) {
							common.log(4,"EVENT,secured");
						} else {
							common.log(4,"WARNING,Securing failed");
							if (common.tlsSecurityLevel > 2) {
								local_port = -1; 
								sock.close();
								common.markHostFailed(chost);
								return -1; 
							}
						}
					}
				} else {
					common.log(4,"EVENT,tls socket connected to " + chost + ":" + Common.IntToStr(cport) + " (" + Common.IntToStr(connectmode) + ")");
				}

				at = 111;
				stream = sock.getInputStream();
				at = 1111;
				outstream = sock.getOutputStream();
				at = 112;
				// The CONNECT tunnel is set up over the socket just opened to the proxy.
				// proxyConnect may replace sock and the streams, or clear sock on failure.
				if (common.transport == 5) {
					at = 113;
					if (!proxyConnect() || sock == null) {
						common.markHostFailed(chost);
						continue;
					}
				}

				if (stream == null || outstream == null) {
					common.markHostFailed(chost);
					continue; 
				}

				at = 114;
				local_port = sock.getLocalPort();
				if (local_port < 1) {
					local_port = 8888;
				}
				// Keys are cleared again for the new stream, and the protocol that worked is
				// pinned for later connects.
				xorkey = 0;
				recvxorkey = 0; 
				if (tls_protocol.length() > 0) {
					currtls_protocol = tls_protocol;
				}
				firstpacket = true; 
				connected = true; 
				connectport = 0; 
				at = 11435;
				// Remembers the socket kind that worked, so the next connect goes straight to it
				// instead of running the schedule.
				if (currp >= 0) {
					connectmode = currp; 
				}
				at = 11436;
				// A reconnect after a failure re-registers only when registration existed before,
				// the last one is over 6000 ms old, the owner is running, re-registration is
				// allowed, and no call is active.
				if (isfirstconnect && owner != null && common.wasRegistered && Common.now() - common.lastRegisterTime > 6000L && common.canReregister() && owner.running && common.activeCallCount < 1) {
					at = 11437;
					owner.reregister(5,null,-2,"","tls reconnect");
				}
				isfirstconnect = false;	
				at = 115;
				common.log(5,"EVENT,tls connected and initialized ok");
				return local_port;
			} catch(Throwable exc) {
				common.ErrorLog(3,"tls init (proxy: " + Common.IntToStr(proxyid) + " " + Common.IntToStr(connectmode) + " " + Common.IntToStr(currp) + " " + Common.IntToStr(common.transport)
						+ " oop: " + Common.IntToStr(at)  + " rtry: " + Common.IntToStr(attempt) + ")",exc);
				common.markHostFailed(chost);
				isfirstconnect = true; 
				try {
					at = 116;
					if (stopRequested) {
						break;
					}
					if (attempt < 2 || attempt % 5 == 0) {
						common.wakeInetCheck();
					}
					if (attempt > 30) {
						sleep(12000L);
						continue;
					}
					if (attempt > 15) {
						Common.sleepMillis(attempt * 100);
						continue;
					}
					if (attempt > 7) {
						sleep(0L, 1);
					}
				} catch(Throwable exc1) {
					common.ErrorLog(3,"tls init sleep (" + Common.IntToStr(at) + ")",exc1);	  
				}
			}
		}
		// All attempts failed or a stop was requested. Any recorded reconnect request is dropped,
		// and run() will call connect again while connected is false.
		common.log(1,"ERROR,cannot connect to " + connhost + ":" + Common.IntToStr(connport) + " from " + Common.IntToStr(retrybase));
		
		connectport = 0; 
		return -1;
	}

	/**
	 * raw messages are converted with Common.StrToBytes, others with common's encoding conversion.
	 * A failed send moves sendState from 1 to 2, and a successful one marks traffic for the power
	 * state logic in run().
	 */
	public boolean send(String destination, int rport, String message,PopupCall endpoint,boolean raw) {
		try {
			if (common.tunnelPort > 0 && (common.transport == 4 || common.transport == 5)) {
				rport = common.tunnelPort;
			}
			byte msg2send[];
			if (raw) {
				msg2send = Common.StrToBytes(message);
			} else {
				msg2send = Common.stringToBytesEncoded(message);
			}
			boolean ret = send(destination,rport,msg2send,msg2send.length,endpoint,raw);
			if (!ret && common.loglevel > 4) {
				common.log(4,"WARNING,tls send failed");
			}
			if (ret) {
				hadtraffic = true; 
			} else {
				if (common.sendState == 1) {
					common.sendState = 2;
				}
			}
			return ret;
		} catch(Throwable exc) {
  			common.ErrorLog(3,"tls send string",exc);
			return false;
		}
	}


	/**
	 * currEp always follows the newest endpoint. lastrtpep is set when empty, and otherwise only
	 * moves to an endpoint whose callState is at least 7 and below FINISHED. For example, with
	 * lastrtpep A, an endpoint B in state 5 leaves A in place, and B in state 7 takes over.
	 */
	void setSession(PopupCall endpoint) {
		if (endpoint == null) return;
		if (currEp != endpoint) {
			currEp = endpoint;
		}
		if (lastrtpep == null || (lastrtpep != endpoint && endpoint.callState >= 7 && endpoint.callState < PopupCall.FINISHED)) {
			lastrtpep = endpoint;
		}
	}

	/**
	 * Writes insize bytes of msg2send. It returns false without writing when the size is out of
	 * range, the thread is not connected, or the target differs from the connected one. In the
	 * last two cases the target is recorded so run() can connect to it.
	 */
	public boolean send(String destination, int rport,byte msg2send[] , int insize,PopupCall endpoint,boolean raw) {

		int at = 0;
		try {

			at = 1;
			
			if (common.tunnelPort > 0 && (common.transport == 4 || common.transport == 5) ) {
				rport = common.tunnelPort; 
			}

			// insize must be 1 to bufferlen (10000) and rport at least 1.
			if (insize < 1 || insize > bufferlen || msg2send == null || rport < 1) {
				common.log(3,"WARNING,invalid tls packet on send");
				return false;
			}
		
			// While disconnected, the message is not queued; only the target is recorded, and the
			// caller sees false.
			if (local_port < 1 || !connected || sock == null) {

				at = 2888;

				if (last_connect_attempt == 0L || Common.now() - last_connect_attempt > 5000L) {
					last_connect_attempt = Common.now();
					common.log(3,"WARNING,tls need first connect from " + remotehost + ":" + Common.IntToStr(remoteport) + " to " + destination + ":" + Common.IntToStr(rport));
				}
				connecthost = destination;
				connectport = rport;
				connectlport = local_port;
				return false;
			}
			
			// For non tunnel transports, a message for a different host or port is not sent on
			// this socket. Instead the target is recorded so run() reconnects to it. For
			// transports other than 3 this is attempted at most 5 times (huntcount) and is skipped
			// when common.persistentConnection is set. For transport 3 it is skipped for raw messages.
			if (common.transport != 5 && (huntcount < 5 && !common.persistentConnection && (rport != remoteport || !destination.equals(remotehost)) && common.transport != 3
					|| !destination.equals(remotehost) && common.transport == 3 && !raw)) {
				
				at = 2;
				if (last_connect_attempt == 0L || Common.now() - last_connect_attempt > 5000L) {
					huntcount++;
					last_connect_attempt = Common.now();
					common.log(3,"WARNING,tls need to connect from " + remotehost + ":" + Common.IntToStr(remoteport) + " to " + destination + ":" + Common.IntToStr(rport)
							+ "(old addr: " + remotehost + ", old port: " + Common.IntToStr(remoteport));
				}
				
				connecthost = destination;
				connectport = rport;
				connectlport = local_port;
				return false;
			}

			at = 3; 

			// The endpoint passed with the message can become the RTP target before anything is
			// written.
			setSession(endpoint);

			// tunnelled transports obfuscate the payload with a one byte xor key
			if ((common.transport == 4 || common.transport == 5) && Common.xorMode >= 1) {
				// The send key is fixed on first use and kept until connect() resets it.
				if (xorkey < 1) {
					xorkey = common.sendKey;					
					common.log(5,"EVENT,sendk0 " + Common.IntToStr(xorkey));
				}

				// Once per connection, the handshake carrying common.sendKey is written unmasked
				// and flushed before the first masked message.
				if (firstpacket) {
					firstpacket = false; 
					byte firstpkt[] = new byte[1024];
					int firstpktlen = common.buildHandshake(firstpkt, common.sendKey, false,false,true);
					
					common.log(5,"EVENT,tls send first packet " + Common.IntToStr(firstpktlen));
					
					outstream.write(firstpkt,0,firstpktlen );
					hasconnect = true; 
					outstream.flush(); 
					Common.sleepMillis(0L);
					Common.sleepMillis(1L);
				}

				// Masking is done in place, so the caller's array holds masked bytes afterwards
				// and must not be resent as it is.
				for (int i = 0; i < insize; i++) {
					msg2send[i] ^= xorkey;
				}
			}

			at = 14;
			outstream.write(msg2send,0,insize);
			at = 15; 
			hasconnect = true;

			if (common.loglevel > 7) {
				common.log(8,"EVENT,tls write " + Common.IntToStr(insize));
			}
			return true; 
		} catch(Throwable exc) {
			common.ErrorLog(2,"tls send buff (" + Common.IntToStr(insize) + ") to " + destination + ":" + Common.IntToStr(rport) + "  " + Common.IntToStr(at),exc);
			if (!hasconnect && destination.equalsIgnoreCase(remotehost)) {
				common.markHostFailed(remotehost);
			}
			
			if (common.sendState == 1) {
				common.sendState = 2;
			}

			// Matching "etwork is unreachable" covers both capitalisations of the first letter;
			// indexOf above 0 requires text before the match.
			if (exc != null && exc.getMessage() != null && exc.getMessage().indexOf("etwork is unreachable") > 0 && common.networkUnreachable < 1) {
				common.networkUnreachable = 1; 
			}

			try {
				common.log(4,"WARNING, tls need reconnect because cannot send");
				common.wakeInetCheck();
				connecthost = remotehost;
				connectport = remoteport;
				connectlport = common.defaultLocalPort;
			} catch(Throwable exc2) {
				common.ErrorLog(2,"tls reconnect",exc2);
			}
			return false; 
		}
	}

	/**
	 * Runs until stopRequested. Each pass first handles reconnects, in order: not connected, a
	 * different target recorded by send(), or a socket found disconnected. It then blocks in read
	 * for up to 60 s, answers handshakes and fixed short messages, unmasks the rest, and hands the
	 * bytes to the framing code. Read timeouts and errors set eof, and the tail of the loop
	 * reconnects to the current target.
	 */
	@Override
	public void run() {
		try {
			if (stopRequested) {
				return;
			}
			common.registerThread("TTLS");
			byte buff[] = new byte[bufferlen + 350];
			int reconnectcount = 0;
			int powerstate = 0; 

			common.goActive("tcp333");
			Bootstrap.init();

			while (!stopRequested) {
				try {
					// The first connect also goes through here. connecthost starts as "", so
					// connect() falls back to remotehost and then to defaulthost.
					if (!connected) {
						common.log(4,"WARNING, tls need init " + Common.IntToStr(reconnectcount));
						sleep(0L, 1); 
						reconnectcount++; 
						if (reconnectcount > 2) {
							if (reconnectcount > 40) {
								reconnectcount = 40;
							}
							Common.sleepMillis(reconnectcount * 100);
						}
						if (!stopRequested) {
							connect(connecthost,connectport,reconnectmode);
						}
						continue;
					}

					// Honours a target recorded by send() that differs from the current one.
					// reconnectcount is shared by all reconnect paths and reset only after a read
					// has been handled.
					if (connectport > 0 && (connectport != remoteport || !connecthost.equals(remotehost))) {
						common.log(4,"WARNING, tls need reconnect to " + connecthost + ":" + Common.IntToStr(connectport) + " from " + remotehost + ":"
								+ Common.IntToStr(remoteport) + " (" + Common.IntToStr(reconnectcount) + ")");
						reconnectcount++; 
						if (reconnectcount > 2) {
							if (reconnectcount > 40) {
								reconnectcount = 40;
							}
							Common.sleepMillis(reconnectcount * 100);
						}
						if (!stopRequested) {
							connect(connecthost,connectport,connectlport);
						}
						continue;
					}

					if (sock != null && !sock.isConnected()) {
						common.log(4,"WARNING, tls need reconnect because disconnect detected " + Common.IntToStr(reconnectcount));
						sleep(0L, 1); 
						reconnectcount++; 
						if (reconnectcount > 2) {
							if (reconnectcount > 40) {
								reconnectcount = 40;
							}
							Common.sleepMillis(reconnectcount * 100);
						}
						if (!stopRequested) {
							connect(connecthost,connectport,connectlport);
						}
						continue;
					}

					// powerstate records which power state was last requested, so goIdle, goBackground
					// and goActive are each called once per transition rather than on every read.
					if (powerstate != 1 && common.isIdle()) {
						powerstate = 1;
						common.goIdle("tcp1");
						hadtraffic = false;
					} else if (powerstate != 3 && common.isInBackground() && hadtraffic && common.persistentConnection && (common.transport == 3 || common.transport == 4 || common.transport == 5)) {
						powerstate = 3;
						common.goBackground("tcp2");
					} else if (powerstate == 1 && hadtraffic && !common.isIdle()) {
						powerstate = 2;
						common.goActive("tcp3");
					}

					// Reads at most bufferlen bytes, so the 350 spare bytes of buff stay free.
					int len = stream.read(buff,0,bufferlen);
					if (len == -1) {
						sleep(0L, 1); 
						eof = true;
						common.log(4,"EVENT, tls tcp read eof c");
						// A clean close by the server reconnects like any other failure (the
						// catch below leads to the eof reconnect); leaving the loop would end the thread.
						throw new java.io.EOFException("tls closed by server");
					}

					if (len < 1) {
						sleep(0L, 1); 
						continue;
					}

					// Any received data counts as traffic for markHostFailed and clears the
					// unreachable flag.
					hasconnect = true; 
					common.lastReceiveTime = Common.now();
					common.networkUnreachable = 0; 
					
					if (len > bufferlen && len < bufferlen + 400) {
						len = bufferlen - 20; 
					}
					
					if (len > bufferlen) {
						sleep(0L, 1); 
						continue;
					}

					// Data arrived, so the count of consecutive read timeouts starts over.
					timeoutcounter = 0; 

					// The handshake check runs before xor decoding because the peer's handshake
					// arrives unmasked. The receive key is derived from its first byte: plus 7, or
					// plus Common.keyOffset when that offset is above 1. For type 3, buff[0] = 20
					// with no offset gives a key of 27. The reply reuses buff as its output buffer.
					if (len > 6 && recvxorkey < 1 && common.detectHandshake(buff,len) > 0) {
						if (common.transport == 4 || common.transport == 5) {
							if (common.detectHandshake(buff,len) == 3) {
								if (Common.keyOffset <= 1) {
									recvxorkey = (byte) (buff[0] + 7);
								} else {
									recvxorkey = (byte) (buff[0] + Common.keyOffset);
								}
							} else {
								// For handshake types other than 3, the first byte is used as the
								// key directly.
								recvxorkey = buff[0];
							}
							common.log(5,"EVENT,reckk = " + Common.IntToStr(recvxorkey));
						}

						if (xorkey < 1) {	
							xorkey = common.sendKey;
							common.log(5,"EVENT,sendk2 " + Common.IntToStr(xorkey));
						}

						// The reply handshake is built into buff itself, overwriting the received
						// data; continue keeps those bytes out of the framing code.
						int firstpktlen = common.buildHandshake(buff, common.sendKey, false,false,true);
						outstream.write(buff,0,firstpktlen );
						continue;
					}

					// Unmasks in place over the whole read, before any framing.
					if (recvxorkey > 0 && (common.transport == 4 || common.transport == 5)) { 
						for (int i = 0; i < len; i++) {
							buff[i] ^= recvxorkey;
						}
					}

					// A second handshake check runs after decoding but only while recvxorkey is still
					// unset. This covers handshakes seen when no key had been chosen.
					if (buff[0] == 0 && buff[1] == 0 && buff[2] == 0) {
						// zero prefixed packet: ignored
					} else if (len > 6 && recvxorkey < 1 && common.detectHandshake(buff,len) > 0) {
						if (common.transport == 4 || common.transport == 5) {
							if (common.detectHandshake(buff,len) == 3) {
								if (Common.keyOffset <= 1) {
									recvxorkey = (byte) (buff[0] + 7);
								} else {
									recvxorkey = (byte) (buff[0] + Common.keyOffset);
								}
							} else {
								recvxorkey = buff[0];
							}
							common.log(5,"EVENT,reckk2 = " + Common.IntToStr(recvxorkey));
						}

						if (xorkey < 1) {
							xorkey = common.sendKey;
							common.log(5,"EVENT,sendk3 " + Common.IntToStr(xorkey));
						}

						int firstpktlen = common.buildHandshake(buff, common.sendKey, false,false,true);
						outstream.write(buff,0,firstpktlen );
					} else if (len == 11 && buff[4] == 32 && buff[5] == 13 && buff[6] == 10 && buff[0] == 68 && buff[1] == 97
							&& buff[2] == 54 && buff[3] == 65 && buff[7] == 68 && buff[8] == 97 && buff[9] == 54 && buff[10] == 65) {
						byte pb[] = Common.StrToBytes("  \r\n");
						outstream.write(pb,0,pb.length); 
					} else if (len == 3 && (common.transport == 4 || common.transport == 5) && buff[0] == 32 && buff[1] == 13
							&& buff[2] == 10) { 
						byte pb[] = Common.StrToBytes("  \r\n");
						outstream.write(pb,0,pb.length); 
					} else if (len == 4 && (common.transport == 4 || common.transport == 5) && buff[0] == 13 && buff[1] == 10
							&& buff[2] == 13 && buff[3] == 10) { 
						byte pb[] = Common.StrToBytes("\r\n");
						outstream.write(pb,0,pb.length);
					} else if (len > 0) {
						// Transports below 3 use Content-Length framing. parsePacket switches
						// transport 0 to 3, so after the first packet the separator framing in
						// parseReceived takes over.
						if (common.transport < 3) {
							parseStream(buff, len);
						} else {
							parseReceived(buff, len); 
						}
					}

					// A handled read ends the failure streak, so the next reconnect starts again
					// without delay.
					reconnectcount = 0;

					if (!eof) {
						continue;
					}
				} catch(SocketTimeoutException exc) {
					timeoutcounter++;
					if (timeoutcounter > 5) {
						common.log(5,"WARNING, tls read timeout");
						eof = true; 
						timeoutcounter = 0;
					}
				} catch (Throwable exc) {
					eof = true;
					if (!common.quietErrors) {
						common.ErrorLog(5, "tls rec ", exc);
					}

					if (exc != null && exc.getMessage() != null && exc.getMessage().indexOf("etwork is unreachable") > 0) {
						if (common.networkUnreachable < 1) {
							common.networkUnreachable = 1; 
						}
					} else if (!hasconnect) {
						common.markHostFailed(remotehost);
					}
				}
				
				try {
					if (!stopRequested) {
						sleep(0L, 1); 
					}
					// Reconnect backoff is reconnectcount * 100 ms, starting from the third
					// consecutive failure and capped at 40, which is 4 seconds.
					if (!stopRequested && eof) {
						eof = false; 
						common.log(3,"WARNING, tls reconnecting");

						reconnectcount++; 
						if (reconnectcount > 2) {
							if (reconnectcount > 40) {
								reconnectcount = 40;
							}
							Common.sleepMillis(reconnectcount * 100);
						}
						if (!stopRequested) {
							// Marking the reconnect lets connect() re-register with the owner once
							// it succeeds.
							isfirstconnect = true;
							connect(remotehost,remoteport,reconnectmode);
						}
					}
				} catch(Throwable exc) {
					common.ErrorLog(2,"tls reconnect",exc);
					if (!stopRequested) {
						sleep(0L, 1); 
					}
				}
			}
			// Closes the socket and streams once the loop has ended.
			terminate();
		} catch(Throwable exc) {
			Common.fatal("FATALCATCH: jredffdsd");
		}
		try {
			common.log(3,"EVENT, tls terminated");
		} catch(Throwable exc) { }
	}

	
	/**
	 * Separator framing for transports 3 and above. New bytes are decoded by common.unpack onto
	 * the end of recvbuff. Every complete segment before a separator goes to parseInner, and the
	 * unfinished tail is kept for the next call. It returns false only when input is rejected,
	 * nothing usable was decoded, or an exception occurs.
	 */
	public boolean parseReceived(byte buff[],int read_len) {
		int at = 0;
	
		try {
			at = 1;

			// A single byte of value 84 is accepted and dropped before any buffering.
			if (read_len == 1 && buff[0] == 84) {
				return true; 
			}

			if (common.loglevel > 5) {
				common.log(4,"EVENT, tls rec " + Common.IntToStr(read_len) + " (" + Common.IntToStr(recvbufflen) + ") bytes\r\n" + Common.BytesToStr(buff,0,read_len));
			}
			// A read of bufferlen bytes or more is dropped whole, without touching the buffered
			// data.
			if (read_len < 1 || read_len >= bufferlen) {
				common.log(4,"WARNING, tls dropping 10 " + Common.IntToStr(read_len));
				return false;
			}
			// A partial packet left over for more than 8000 ms is discarded, so late bytes do not
			// join a stale start.
			if (Common.now() - recv_last_time > 8000L && recv_last_time != 0L) {
				recvbufflen = 0;
			}
			recv_last_time = Common.now();
			// If the new data would overflow recvbuff, the buffered data is dropped rather than
			// grown. This keeps recvbufflen below bufferlen, which the separator scan depends on.
			if (read_len + recvbufflen >= bufferlen) {
				common.log(4,"WARNING, tls dropping 110 " + Common.IntToStr(read_len) + " " + Common.IntToStr(recvbufflen));
				recvbufflen = 0; 
			}

			// common.unpack appends the decoded buff to recvbuff at offset recvbufflen and returns the new
			// total length. A result below 1 means nothing usable was buffered.
			recvbufflen = common.unpack(recvbuff,recvbufflen,buff,read_len);
			if (recvbufflen < 1) {
				return false;
			}
			
			// Start of the segment being collected; it moves just past each separator found.
			int starttotraverse = 0;
			
			// packets are separated by "Da6A" or by a 6 byte masked marker
			for (int i = 0; i + 4 <= recvbufflen; i++) {
				// A separator is either the literal bytes "Da6A" (4 bytes) or a 6 byte marker
				// whose first byte is '.' or common.separatorByte and whose bytes 2 to 5 equal byte 1
				// xor sepMask2..sepMask5. Only a separator wholly inside the buffered data counts:
				// the stale bytes behind it (zeros at first) would read as a 6 byte marker.
				if (recvbuff[i] == 68 && recvbuff[i + 1] == 97 && recvbuff[i + 2] == 54 && recvbuff[i + 3] == 65
						|| i + 6 <= recvbufflen && (recvbuff[i + 0] == 46 || recvbuff[i + 0] == common.separatorByte)
						&& recvbuff[i + 2] == (recvbuff[i + 1] ^ common.sepMask2)
						&& recvbuff[i + 3] == (recvbuff[i + 1] ^ common.sepMask3)
						&& recvbuff[i + 4] == (recvbuff[i + 1] ^ common.sepMask4)
						&& recvbuff[i + 5] == (recvbuff[i + 1] ^ common.sepMask5)) {
					// A 4 byte separator starts with byte 68 and a 6 byte marker does not, so the
					// first byte decides the length to skip.
					boolean sixbytemarker;
					if (recvbuff[i] == 68) {
						sixbytemarker = false;
					} else {
						sixbytemarker = true;
					}
	
					// Only segments of 2 to 2999 bytes are delivered, because segmentbuff holds 3200
					// bytes. Longer or empty segments are skipped but still consumed, since
					// starttotraverse advances below.
					if (i - starttotraverse < 3000 && i - starttotraverse > 1) {
						// a leading 'g' marks rtp payload
						if (recvbuff[starttotraverse] == 103) {
							// The leading 'g' is dropped and the rest goes to parseInner as RTP.
							// For example, a segment 'g' plus 3 bytes, ending at a separator with
							// i at 4, copies 3 bytes.
							System.arraycopy(recvbuff, starttotraverse + 1, segmentbuff, 0, i - starttotraverse - 1);
							parseInner(segmentbuff,i - starttotraverse - 1, true);							
						} else {
							System.arraycopy(recvbuff, starttotraverse, segmentbuff, 0, i - starttotraverse);
							parseInner(segmentbuff,i - starttotraverse, false);
						}
					}
					
					// i is advanced to the last byte of the separator, so the loop's i++ lands on
					// the first byte after it. For example, Da6A at i 10 sets starttotraverse to
					// 14 and i to 13.
					if (sixbytemarker) {
						starttotraverse = i + 6;
						i += 5;
					} else {
						starttotraverse = i + 4;
						i += 3;
					}
				}
			}
	
			// Bytes after the last separator are an incomplete packet, so they are moved to the
			// front of recvbuff to be joined with the next read. If no separator was found,
			// everything buffered is the start of a packet and stays for the next read.
			if (starttotraverse > 0 && recvbufflen >= starttotraverse) {
				// For example, with 50 bytes buffered and the last separator ending at 44, the 6
				// trailing bytes move to the front and recvbufflen becomes 6.
				System.arraycopy(recvbuff,starttotraverse,recvbuff,0,recvbufflen - starttotraverse);
				recvbufflen -= starttotraverse; 
			}
			return true;
		} catch(Throwable exc) {
			common.ErrorLog(2,"tls parse received " + Common.IntToStr(at),exc);
			return false;
		}
	}

	
	/**
	 * Decodes one segment and delivers it. It returns 3 when the segment was handled or
	 * deliberately dropped, 2 when nothing was decoded or the handler rejected it, and 0 on an
	 * exception.
	 */
	public int parseInner(byte readb[],int numread, boolean isrtp) {
		int at = 0;
	
		try {
			at = 13;
	
			boolean acceptable = false;
			// The segment is decoded through unpackbuff and copied back into readb, so readb must be
			// at least as large as the decoded length.
			int newlen = common.unpack(unpackbuff,0,readb,numread);
			System.arraycopy(unpackbuff, 0, readb, 0, newlen); 
			
			if (newlen < 1) {
				return 2;
			}
			
			// RTP segments need lastrtpep; without it they are logged and rejected with 2.
			if (isrtp) {
				at = 14;
	
				if (lastrtpep != null) {
					// A decoded payload starting with bytes 67, 67, 58 is consumed without
					// delivery.
					if (readb[0] == 67 && readb[1] == 67 && readb[2] == 58) {
						return 3; 
					}
					// A payload starting with bytes 74, 85 has a header that ends at the first
					// byte of value 44. The rest after that byte is decoded again into readb and
					// delivered; if there is no such byte, the payload is dropped with 3.
					if (readb[0] == 74 && readb[1] == 85) { 
						for (int i = 2; i < newlen; i++) {
							if (readb[i] == 44) {
		
								if (common.loglevel > 5) {
									common.log(4,"EVENT, tls rtp rec8 " + Common.IntToStr(newlen) + " bytes");
								}
		
								// For example, a 20 byte payload whose byte of value 44 is at
								// index 5 leaves 14 bytes to decode, starting at index 6.
								int restlen = newlen - i - 1; 
								System.arraycopy(readb, i + 1, unpackbuff, 0, restlen);
								int rtplen = common.unpack(readb,0,unpackbuff,restlen);
								if (readb[0] == 67 && readb[1] == 67 && readb[2] == 58) {
									return 3; 
								}
								if (lastrtpep.processRtp(remotehost,remoteport,readb,rtplen)) {
									return 3; 
								}
								return 2; 
							}
						}
						
						return 3; 
					}
					at = 15;
					if (common.loglevel > 5) {
						common.log(4,"EVENT, tls rtp rec3 " + Common.IntToStr(newlen) + " bytes");
					}
					acceptable = lastrtpep.processRtp(remotehost,remoteport,readb,newlen);
				} else {
					at = 16;
					if (common.loglevel >= 4) { 
						common.log(4,"ERROR, no lastrtpep found5");
					}
				}
			} else if (owner != null) {
				at = 17;
				common.firstConnectTime = 1L;
				acceptable = owner.processPacket(remotehost,remoteport,readb,newlen,local_port);
				hadtraffic = true;
			}
			if (!acceptable) {
				return 2;
			}
			return 3;
		} catch(Throwable exc) {
			common.ErrorLog(2,"tls parse received innerseconf " + Common.IntToStr(at),exc);
			return 0;
		}
	}
	
	/**
	 * Content-Length framing for transports below 3. New bytes are appended to recvbuff, and
	 * parsePacket is called repeatedly while it keeps extracting packets. It always returns false,
	 * and results are only seen through the packet handlers.
	 */
	public boolean parseStream(byte buff[], int read_len) {
		int at = 0;
		try {
			// append the received bytes and extract the complete packets
			at = 1;
			if (read_len >= 1 && read_len < bufferlen) {
				
				// Data left from a receive more than 8000 ms ago is dropped; the first call also
				// passes here, since recv_last_time starts at 0.
				if (Common.now() - recv_last_time > 8000L) {
					recvbufflen = 0;
				}
				recv_last_time = Common.now();
	
				// New data that would fill recvbuff to bufferlen or beyond replaces the buffered
				// data instead of being added to it.
				if (read_len + recvbufflen >= bufferlen) {
					recvbufflen = 0; 
				}
				
				System.arraycopy(buff, 0 , recvbuff, recvbufflen, read_len);
				recvbufflen += read_len;
				// recvbufflen is below bufferlen here, so the terminating 0 lands inside the 350
				// spare bytes.
				recvbuff[recvbufflen] = 0;
				
				// Fewer than 20 bytes cannot hold a header worth scanning, so they wait for the
				// next read.
				if (recvbufflen < 20) {
					return true; 
				}
				
				int traverseparses = 0;
				
				at = 6;
				// At most 60 packets per read. The i < 60 test comes first, so traverseparses
				// reaches at most 60.
				for (int i = 0; i < 60 && ++traverseparses <= 80; i++) {
					int retval = parsePacket(); 
					// Result 0 means the buffer was unusable and it is cleared; 1 means more data
					// is needed; 2 or 3 means a packet was taken and another may follow.
					if (retval == 0) {
						recvbufflen = 0; 
					}
					if (retval < 2) {
						break;
					}
				}
		
				long beforeparse = 0L;
				if (common.loglevel > 4) {
					beforeparse = Common.now();
				}
				// More than 50 packets from a single read is treated as abnormal, and whatever is
				// still buffered is dropped.
				if (traverseparses > 50) {
					common.log(4,"WARNING, (tls) recv too many loops");
					recvbufflen = 0; 
				}
				if (common.loglevel > 4 && Common.now() - beforeparse > 180L) { 
					common.log(4,"WARNING, (tls) parsing time was " + Common.longToString(Common.now() - beforeparse) + " msec");
				}
				return false;
			}
			return false;
		} catch(Throwable exc) {
			common.ErrorLog(2,"tls parse received" + Common.IntToStr(at),exc);
		}
		return false;
	}
	
	/**
	 * Takes at most one packet from the front of recvbuff, framed by its Content-Length header and
	 * the blank line that follows. It returns 0 after discarding the buffer on bad input, 1 when
	 * more data is needed, 2 when a packet was taken but not accepted, and 3 when it was accepted.
	 */
	public int parsePacket() {
		int at = 0;
		
		try {
			currbufflen = 0; 
			at = 1;
	
			// Transports 0, 4 and 5 are switched to 3, which also routes run()'s later reads to
			// parseReceived.
			if ((common.transport == 0) ||
			(common.transport == 4) ||
			(common.transport == 5)) {
				common.log(3,"EVENT,tls transport set to http");
				common.transport = 3; 
			}
	
			at = 3;
	
			int contentlen = -1;
			int indexstart = -1;
			
			// Case-insensitive scan for the 15 byte Content-Length: header; the bound leaves room
			// for the whole name to be compared.
			for (int i = 0 ; i < recvbufflen - 17; i++) {
				if ((recvbuff[i] == 99 || recvbuff[i] == 67) && (recvbuff[i + 1] == 111 || recvbuff[i + 1] == 79)
				&& (recvbuff[i + 2] == 110 || recvbuff[i + 2] == 78) && (recvbuff[i + 3] == 116 || recvbuff[i + 3] == 84)
				&& (recvbuff[i + 4] == 101 || recvbuff[i + 4] == 69) && (recvbuff[i + 5] == 110 || recvbuff[i + 5] == 78)
				&& (recvbuff[i + 6] == 116 || recvbuff[i + 6] == 84) && recvbuff[i + 7] == 45
				&& (recvbuff[i + 8] == 108 || recvbuff[i + 8] == 76) && (recvbuff[i + 9] == 101 || recvbuff[i + 9] == 69)
				&& (recvbuff[i + 10] == 110 || recvbuff[i + 10] == 78) && (recvbuff[i + 11] == 103 || recvbuff[i + 11] == 71)
				&& (recvbuff[i + 12] == 116 || recvbuff[i + 12] == 84) && (recvbuff[i + 13] == 104 || recvbuff[i + 13] == 72)
				&& recvbuff[i + 14] == 58
				) {
			
					at = 4;
				
					// found the Content-Length header; its value ends at the line end or within 6 characters
					int firstheadermaxdifference = 0;
					// The value runs to the first CR or LF, or stops after 7 characters. For
					// example, "Content-Length: 512" followed by CR reads the 4 characters " 512",
					// which trim to 512.
					for (int j = i+15; j < recvbufflen; j++) {
						firstheadermaxdifference++;
			
						if (recvbuff[j] == 13 || recvbuff[j] == 10 || firstheadermaxdifference > 6) { 
							at = 5;
							String cntlenstr = Common.BytesToStr(recvbuff, i+15, j - (i+15) ).trim();
	
							if (cntlenstr.length() > 0) {
								contentlen = Common.strToInt(cntlenstr, -1);
							}
							// A missing, unparsable or too large length (bufferlen or more)
							// discards everything buffered, since the packet could never fit.
							if (contentlen < 0 ||
									contentlen >=  bufferlen) {
								recvbufflen = 0; 
								contentlen = -1;
							}
							indexstart = j;	
							break;
						}
					}
					break; 
				}
			}
	
			// A zero length body is taken only while transport is below 3, which after the switch
			// above means transports 1 and 2.
			if (contentlen > 0 || (contentlen == 0 && common.transport < 3)) { 
				at = 6;
				
				if (indexstart < 0) {
					indexstart = 0; 
				}
		
				int maxseeklooplen = 0;
				// The blank line ending the headers must appear within 1500 bytes after the
				// Content-Length line.
				for (int j = indexstart; j < recvbufflen - 3 && ++maxseeklooplen <= 1500; j++) {
					if (recvbuff[j] == 13 && recvbuff[j + 1] == 10 && recvbuff[j + 2] == 13 && recvbuff[j + 3] == 10) {
						at = 7;
						int packetstart = j + 4;
						// The body has not fully arrived yet; currbufflen stays 0, so the call
						// returns 1 and waits.
						if ((recvbufflen - packetstart) < contentlen) {
							break;
						}
					
						// Transport 3 keeps only the body, and the others keep headers and body
						// together.
						if (common.transport == 3) {
							System.arraycopy(recvbuff, packetstart, packetbuff, 0, contentlen);
							currbufflen = contentlen; 
						} else {
							System.arraycopy(recvbuff, 0 , packetbuff, 0, contentlen + packetstart);
							currbufflen = contentlen + packetstart; 
						}
							
						// For example, 700 buffered bytes with the body starting at 180 and a
						// length of 512 leave 8 bytes, which move to the front for the next
						// packet.
						int remainingbytes = recvbufflen - (packetstart + contentlen);
						if (remainingbytes < 0) {
							common.log(3,"ERROR, tls minus remainings (" + Common.IntToStr(remainingbytes) + ")");
							remainingbytes = 0; 
						}
						if (remainingbytes > 0) {
							System.arraycopy(recvbuff, packetstart + contentlen, recvbuff, 0 , remainingbytes);
						}
						recvbufflen = remainingbytes;
						break;
					}
				}
			}
					
			// With no packet found, up to 1500 bytes are kept for the next read; more than that is
			// discarded and reported with 0.
			if (currbufflen < 1) { 
				if (recvbufflen > 1500) { 				
					recvbufflen = 0; 
					common.log(3,"ERROR, tls no valid packet found (" + Common.IntToStr(recvbufflen) + ")");
					return 0;
				}
				return 1; 
			}
			
			// Transport 3 bodies are decoded with common.unpack before delivery; an empty result
			// is returned as 2.
			if (common.transport == 3) {
				at = 9;
				currbufflen = common.unpack(unpackbuff,0,packetbuff,currbufflen);
				System.arraycopy(unpackbuff,0,packetbuff,0,currbufflen); 
				if (currbufflen < 1) { 
					return 2; 
				}
			}
			at = 11;
				
			if (currbufflen < 1) {
				recvbufflen = 0;
				common.log(3,"ERROR, tls no currbufflen");
				return 0; 
			}
		
			// a leading 'g' marks rtp payload
			boolean startrtp = false;  
			// On transport 3 a leading 'g' marks RTP; it is removed and the packet goes to
			// lastrtpep.
			if (common.transport == 3 && packetbuff[0] == 103) {
				at = 12;
				startrtp = true; 
				System.arraycopy(packetbuff, 1, packetbuff, 0, currbufflen - 1);
				currbufflen--; 
			}
	
			at = 13;
			boolean acceptable = false;
			
			// Without lastrtpep an RTP packet stays unaccepted, and 2 is returned.
			if (startrtp) {
				if (lastrtpep != null) {		
					acceptable = lastrtpep.processRtp(remotehost,remoteport,packetbuff,currbufflen);
				} 
			} else if (owner != null) {
				common.firstConnectTime = 1L;
				acceptable = owner.processPacket(remotehost,remoteport,packetbuff,currbufflen,local_port);
				hadtraffic = true;
			}
			
			if (acceptable) {
				return 3; 
			}
			return 2; 
			
		} catch(Throwable exc) {
			common.ErrorLog(2,"tls parse received inner" + Common.IntToStr(at),exc);
			return 0; 
		}
	}
}

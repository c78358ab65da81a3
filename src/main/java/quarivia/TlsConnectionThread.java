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

public class TlsConnectionThread extends Thread {
	
	public int local_port = 0; 
	URL server_url = null; 
	SSLSocket sock = null;
	SSLSocketFactory factory = null; 
	InetAddress local_address = null; 
	PopupCall currEp = null;
	PopupCall lastrtpep = null;
	TlsOwner owner = null; 
	QuariVia received = null; 
	
	boolean connected = false,huntblacklisted = false,fromsep = false;
	
	Common p = null; 
	InputStream stream = null; 
	OutputStream outstream = null;
	
	byte xorkey = 0;
	
	byte xorkeya = 0; 
	
	boolean firstpacket = true, hasconnect = false; 
	
	String remotehost = "";
	int remoteport = 1;
	String defaulthost = "";
	int defaultport = 1;
	int reconnectmode = 0;
	int bufferlen = 10000;
	static int cthreads = 0; 
	String connecthost = ""; 
	int connectport = 0;
	int connectlport = 0;
	String destination = "";
	int currp = -1,connectmode = -1;
	boolean isfirstconnect = false; 
	String tls_protocol = "",currtls_protocol = "";
	long last_connect_attempt = 0L;
	int huntcount = 0;
	boolean closing = false;
	boolean waitww_sentsleep = false;
	boolean eof = false;
	int timeoutcounter = 0;
	byte readb_a[] = new byte[bufferlen + 350];
	int recvbufflen = 0; 
	byte packetbuff[] = new byte[bufferlen + 350];
	int currbufflen = 0; 
	byte sipb_a[] = new byte[3200];
	int off = 0;
	long recv_last_time = 0L; 
	byte readb_b[] = new byte[bufferlen + 350]; 

	public TlsConnectionThread(PopupCall endpoint) {
		setName("TTLSep");
		local_port = 0;
		setSession(endpoint);
		this.owner = endpoint.engine;
		connected = false; 
		huntblacklisted = false; 
		fromsep = true;
		this.p = endpoint.common;
		received = p.quariVia;
		initProxySettings();
	}

	public TlsConnectionThread(TlsOwner owner) {
		setName("TTLSmain");
		local_port = 0; 
		this.owner = owner;
		connected = false; 
		huntblacklisted = false; 
		fromsep = false;
		this.p = owner.common;
		received = p.quariVia;
		initProxySettings();
	}
	
	/**
	 * A separate destination is used only when the proxy differs from the server by address or
	 * port.
	 */
	public void initProxySettings() {
		try {
			if (received.serverdomainandport.length() > 0 && received.serveraddr.length() > 0 && received.proxyaddr.length() > 0
					&& (!received.serveraddr.equalsIgnoreCase(received.proxyaddr) || received.serverport != received.proxyport)) {
				destination = received.serverdomainandport;
			}
		} catch(Throwable exc) {
			p.ErrorLog(3,"tls Init0",exc);
		}
	}

	/**
	 * Setting huntblacklisted stops run() and any connect or request loop at its next check.
	 */
	public void terminate() {
		huntblacklisted = true; 
		closeStreams(); 
	}

	/**
	 * Unlike closeSocket, this also clears connected and local_port, so send() refuses to write
	 * until a reconnect.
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
			p.ErrorLog(3,"tls destroy",exc);
		}
	}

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

	String tlsRequest(String proxyAddr,int proxyPort,String contents,int timeout) {

		String res = "";
		try {
			byte data[] = Common.StrToBytes(contents);
			boolean closerequested = false;
	
			try {
				if (p.loglevel > 3) {
					p.log(4, "EVENT, tls tls req " + Common.IntToStr(contents.length()) + " bytes\r\n" + contents);
				}
				byte buff[] = new byte[9000];
				
				// The socket is reused when still connected. Otherwise a new direct TLS socket is
				// opened to the proxy, with port 5061 used when the given port is below 7.
				if (sock == null || (stream == null) || (outstream == null) || (!sock.isConnected())) {
					initSocket(Proxy.NO_PROXY);
					
					sock.setTrafficClass(0x10);
					sock.setPerformancePreferences(1, 5,1 );
					if (p.tcpNoDelay != 0) {
						sock.setTcpNoDelay(true); 
					}
					sock.setSoTimeout(timeout);
					sock.setReceiveBufferSize(p.getReceiveBufferSize()); 
					sock.setSendBufferSize(p.getSendBufferSize()); 
				
					if (proxyPort < 7) {
						proxyPort = 5061;
					}
					p.log(5,"EVENT,tls connecting to " + proxyAddr+ ":" + Common.IntToStr(proxyPort));
					sock.connect(new InetSocketAddress(proxyAddr, proxyPort), timeout); 
					stream = sock.getInputStream();
					outstream = sock.getOutputStream();
					p.log(5,"EVENT,tls connected");
				}

				if (stream == null || outstream == null) {
					p.log(4,"WARNING, tls tls no input/output");
					p.reg(); 
					closeSocket();
					return "";
				}

				outstream.write(data, 0 , data.length);
				hasconnect = true;
				long starttime = Common.now();

				// Reads at most 100 chunks with a 100 ms pause between them. Reading stops when
				// nothing more is available, on EOF, on timeout, or on the chunk after one
				// containing "Connection: close".
				for (int i = 0; i < 100; i++) {

					if (huntblacklisted) {
						break;
					}

					int numread = stream.read(buff , 0 , buff.length - 3);

					if (numread == -1) {
						p.log(4,"EVENT, tls tcp read eof j");
						break;
					}

					if (numread > 0) {

						// Terminating zero. The read leaves 3 bytes spare, so this index is always
						// within buff.
						buff[numread] = 0;
						p.lastReceiveTime = Common.now();
						p.networkUnreachable = 0;

						res += Common.BytesToStr(buff, 0 , numread);
						if (closerequested) {
							p.log(4,"EVENT, tls tls close request2");
							break;
						} else {
							// Any "Connection: close" that does not start the text marks the
							// socket to be closed after this exchange.
							if (res.indexOf("Connection: close") > 0)  {
								closerequested = true;  
							}
						}
						Common.sleepMillis(100L); 
					} else {
						if (res.length() < 1) {
							p.log(4,"EVENT, tls tls read eof");
						}
						break;
					}

					if (stream.available() < 1) {
						p.log(4,"EVENT, tls tls close request1");
						break;
					}

					long endtime = Common.now();
					if (endtime - starttime > timeout) {
						if (res.length() < 1) {
							p.log(4,"EVENT, tls tls read timeout");
						}
						break;
					}
				}
			} catch (Throwable exc) {
				p.ErrorLog(4,"TTLSTLSRequest1",exc) ;
			}

			if (res.length() < 1) {
				p.reg(); 
			}

			if (closerequested) {
				closeSocket();
			}

			if (p.loglevel > 3) {
				if (res.length() < 1) {
					p.log(4,"EVENT, tls tls nothing received");
					return res;
				}
				p.log(4,"EVENT, tls tls rec " + Common.IntToStr(res.length()) + " bytes\r\n" + res);
			}
			return res;
		} catch (Throwable exc) {
			p.ErrorLog(3,"TLSTLSRequest2",exc) ;
			return res;
		}
	}
	
	boolean proxyConnect() {
		try {
			int autht = 7000; 

			String destination = remotehost + ":" + Common.IntToStr(p.tunnelPort);
			String proxyAddr = p.getProxyAddress("",destination),end = "\r\n"; 
			int proxyPort = p.getProxyPort(0,destination);
			if (proxyPort < 1 || proxyAddr.length() < 2) {
				p.log(5,"EVENT,tls proxyconnect no proxy address found");
				return false;
			}
			
			String cm = "CONNECT " + destination + " HTTP/1.0\r\n"; 
			if (p.proxyAuthHeader.length() > 0) {
				cm += p.proxyAuthHeader + end;
			}
			cm += "User-agent: httpswebphone\r\n";
			cm += end;

			boolean r_a = false;
			String response = tlsRequest(proxyAddr,proxyPort,cm,autht);
			// A 200 or 202 status is accepted only when it appears within the first 6 characters
			// of the response.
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
				r_a = true;
				if (p.connectionStatus > 10) {
					p.connectionStatus = 10;
				}
				p.log(3,"WARNING,tls proxyconnect connect capability succeeed without auth");
			}

			boolean challengereceived = false; 

			if (!r_a) {
				for (int i = 0; i < 3; i++) {

					if (huntblacklisted) {
						break;
					}
					// The challenge must start a line. Position 0 counts as not found, which is
					// why the check is below 1.
					int dd = response.toLowerCase().indexOf("\nproxy-authenticate:");
					if (dd < 1) {
						dd = response.toLowerCase().indexOf("\nwww-authenticate:");
					}
					if (dd < 1) {
						p.log(3,"WARNING,tls proxyconnect no ok and no auth request");
						break;
					}
					p.log(3,"WARNING,tls proxyconnect auth try");

					// ask the user for proxy credentials when none are known or the previous ones failed
					if ((challengereceived || !(p.proxyPassword.length() > 0 && p.proxyUsername.length() > 0)) && p.canAskProxyAuth()) {
						if (p.connectionStatus > 18) {
							p.connectionStatus = 18;
						}
						received.asyncneedproxyauthui = 1;

						for (int ii = 0; ii < 28 * 100; ii++) {
							Common.sleepMillis(100L);

							if (received.asyncneedproxyauthui == 0) {
								p.log(3,"WARNING,tls proxyconnect auth ui err");
								break;
							}
							if (received.asyncneedproxyauthui == 3) {
								p.log(3,"WARNING,tls proxyconnect auth done");
								break;
							}
							if (received.asyncneedproxyauthui == 4) {
								p.log(3,"WARNING,tls proxyconnect auth canceled");
								break;
							}
						}				
					}

					if (p.proxyPassword.length() < 1 || p.proxyUsername.length() < 1) {
						p.log(3,"WARNING,tls proxyconnect auth done but no result");
						break;
					}
					// The challenge line runs from the header name to the next CR. This throws if
					// no CR follows, and the outer catch then fails the connect.
					String auth = response.substring(dd + 1,response.indexOf(13,dd + 10)).trim();
					String q; 
					if (auth.toLowerCase().indexOf("digest") >= 0) {
						q = p.getDigestAuthHeader(auth,"","CONNECT",p.proxyUsername,p.proxyPassword);
					} else {
						q = p.getBasicAuthHeader(auth,p.proxyUsername,p.proxyPassword); 
					}

					if (q.length() <= 0) {
						p.log(3,"WARNING,tls proxyconnect auth alg ret null");
						break;
					}

					cm = "CONNECT " + destination + " HTTP/1.0\r\n"; 
					cm += q + end;
					cm += "User-agent: httpswebphone\r\n";
					cm += end;

					// Each authenticated CONNECT is sent on a new socket, since the proxy may have
					// closed the previous one.
					closeSocket();
					response = tlsRequest(proxyAddr,proxyPort,cm,autht);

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
						// On success the working header is kept so later CONNECTs send it straight
						// away.
						p.proxyAuthHeader = q;
						if (p.connectionStatus > 10) {
							p.connectionStatus = 10;
						}
						p.log(3,"WARNING,tls proxyconnect connect capability succeeed with auth");
						r_a = true;
						break;
					}
					p.log(3,"WARNING,tls proxyconnect auth failed " + Common.IntToStr(i));
					challengereceived = true; 
				}
			}

			if (!r_a) {
				closeSocket();
				p.log(3,"WARNING,tls proxyconnect connect not connected");
				return false;
			}

			p.log(3,"EVENT,tls proxyconnect connect succeed");
			return true;
		} catch(Throwable exc) {
			p.ErrorLog(3,"TCPProxyConnectDetect",exc);
			closeSocket();
			return false;
		}
	}		
	
	boolean initSocket() {
		return initSocket(null,"",0); 
	}

	boolean initSocket( Proxy proxy ) {
		return initSocket( proxy,"", 0); 
	}

	boolean initSocket( String chost,int cport) {
		return initSocket(null,chost,cport); 
	}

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
			if (connhost.length() < 1 || connport < 1) {
				at = 3;
				connhost = remotehost;
				connport = remoteport;
			}
			
			p.log(5,"EVENT, TLS connect to " + connhost + ":" + Common.IntToStr(connport));

			at = 5;

			// Below security level 3 a context for the chosen protocol name is built. If that
			// fails, the other name (TLS or TLSv1.2) is tried once. The JVM default factory is the
			// last fallback.
			if (p.tlsSecurityLevel < 3) {
				try {
					p.initSecurity();

					boolean success = false;

					try {
						if (currtls_protocol.length() > 0) {
							tls_protocol = currtls_protocol;
						} else if (p.tlsProtocol.length() > 0) {
							tls_protocol = p.tlsProtocol;
						} else if (tls_protocol.length() < 1) {
							tls_protocol = "TLS";
						}
						SSLContext sslContext = SSLContext.getInstance(tls_protocol);
						sslContext.init(null, null, new SecureRandom());

						factory = sslContext.getSocketFactory();
						success = true;
					} catch(Throwable exc) {
						p.ErrorLog(5,"SSLInstallTrustedCert1",exc);
					}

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
							p.ErrorLog(5,"SSLInstallTrustedCert1b",exc);
						}
					}

				} catch(Throwable exc) {
					p.ErrorLog(5,"SSLInstallTrustedCert2",exc);
				}
			}

			at = 10;

			if (factory == null) {
				factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
			}

			at = 11;
			
			// Through a proxy, a plain socket is connected first and TLS is layered on it, and the
			// returned socket is already connected. Otherwise an unconnected socket is returned
			// for the caller to connect.
			if (proxy != null && proxy != Proxy.NO_PROXY) {
				at = 1112; 
				p.log(5,"EVENT, TLS using proxy " + connhost + ":" + Common.IntToStr(connport));
				Socket unsecuredSocket = new Socket(proxy);
				unsecuredSocket.connect(new InetSocketAddress(connhost, connport), p.getTimeout(6000, 25000));  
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
				sock.setUseClientMode(true);
				at = 51142;
				sock.setNeedClientAuth(false);
				at = 51143;
				sock.setWantClientAuth(false);
				at = 51144;
				
			} catch(Throwable exc) {
				p.ErrorLog(3,"tlssetparams",exc);
			}
		} catch(Throwable exc) {
			p.ErrorLog(3,"InitTLSSocket (" + Common.IntToStr(at) + ")",exc);
			return false;
		}
		at = 12;
		return true;
	}

	
	public int connect(String connhost, int connport , int flags ) {
		return connect(connhost,connport,flags,0); 
	}


	/**
	 * Returns the local port on success or -1 after all attempts fail or on a hard TLS security
	 * failure. flags and fromport are not used here.
	 */
	public int connect(String connhost, int connport , int flags , int fromport ) {
		closeStreams();
		int err = 100;
		if (p.tunnelPort > 0 && (p.transport == 4 || p.transport == 5)) {
			connport = p.tunnelPort;
		}
		if (p.firstConnectTime == 0L) {
			p.firstConnectTime = Common.now();
		}
		int retrybase = 0;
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

		// An alternate IP is tried only when connected was still set, that is on a reconnect, and
		// only before any data has been exchanged with the host.
		if (!hasconnect && connected) {
			String potential_host = p.getAlternateIp(connhost);
			if (potential_host.length() > 0) {
				p.log(3, "EVENT,change connect ip from " + connhost + " to " + potential_host);
				connhost = potential_host; 
			}
		}
		// The first usable target becomes the default fallback. A defaultport of 8 or below counts
		// as unset.
		if (defaultport < 9) {
			defaulthost = connhost;
			defaultport = connport;
		}
		reconnectmode = retrybase;
		connectport = 0;
		int attempt = 0;
		xorkey = 0; 
		xorkeya = 0;
		firstpacket = true;
		eof = false;

		String chost = remotehost;
		int cport = remoteport;
		err = 101;
		if (p.transport == 5) {
			err = 102;
			chost = p.getProxyAddress(p.httpProxyAddress,remotehost);
			cport = p.getProxyPort(p.httpProxyPort,remotehost);
			if (cport < 1 || chost.length() < 1) {
				chost = remotehost;
				cport = remoteport;
			}
		}
		err = 103;
		int proxyid = 0;
		// Up to 30 attempts are made: i steps by 2 from retrybase for 60 values. The attempt
		// number chooses the socket kind and alternate IPs. The target IP is swapped on every even
		// attempt until the first successful exchange, and the TLS protocol name toggles every
		// third attempt unless one has already worked.
		for (int i = retrybase; i < retrybase + 60; i += 2) {
			try {
				err = 104;
				attempt++;
				if (huntblacklisted) {
					break;
				}
				if (!hasconnect && attempt > 1 && attempt % 2 == 0) {
					String potential_host = p.getAlternateIp(chost);
					if (potential_host.length() > 0) {
						chost = potential_host;
					}
				}
				if (currtls_protocol.length() < 1 && attempt > 1 && attempt % 3 == 0) {
					if (tls_protocol.equalsIgnoreCase("TLSv1.2")) {
						tls_protocol = "TLS";
					} else {
						tls_protocol = "TLSv1.2";
					}
				}
				// With transport 5, the third attempt gives up on the HTTP proxy and switches
				// permanently to direct TLS (transport 4).
				if (p.transport == 5 && attempt == 3) {
					err = 105;
					p.log(3, "EVENT,tls proxy switch to direct tls");
					p.transport = 4;
					chost = remotehost;
					cport = remoteport;
				}
				err = 106;
				closeSocket();
				if (cport < 7) {
					cport = 5061;
				}
				p.log(3, "EVENT,tls connecting to " + chost + ":" + Common.IntToStr(cport) + " from " + Common.IntToStr(retrybase) + " (" + Common.IntToStr(attempt) + ")");
				err = 107;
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
				} else if (p.transport == 5 && attempt % 2 == 0) {
					proxyid = 1;
					initSocket(Proxy.NO_PROXY);
					currp = 0;
				} else if (retrybase > 0) {
					if (!p.preferProxy && attempt < 2) {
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
				} else if (!p.useProxy && p.proxyHost.length() <= 0 && p.systemProxy == null) {
					if (!p.preferProxy && attempt < 2) {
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
					if (p.systemProxy != null) {
						proxyid = 7;
						initSocket(p.systemProxy);
					} else if (p.proxyHost.length() > 0) {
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

				try {
					sock.setTrafficClass(0x10);
					sock.setPerformancePreferences(1, 5,1);
					if (p.tcpNoDelay != 0) {
						sock.setTcpNoDelay(true); 
					}
					sock.setSoTimeout(60000); 
					sock.setReceiveBufferSize(p.getReceiveBufferSize()); 
					sock.setSendBufferSize(p.getSendBufferSize()); 
				} catch(Throwable exc) {
					p.ErrorLog(4,"tls set parameters",exc);
				}
				err = 108;
				if (sock == null) {
					continue;
				}

				if (!sock.isConnected()) {
					err = 109;
					p.log(4,"EVENT,tls socket connecting...");
					sock.connect(new InetSocketAddress(chost, cport), 15000); 
					err = 110;
					if (!sock.isConnected()) {
						p.reg();
						continue;
					}
					p.log(4,"EVENT,tls socket connected to " + chost + ":" + Common.IntToStr(cport) + " (proxy: " + Common.IntToStr(proxyid) + " "
							+ Common.IntToStr(connectmode) + " " + Common.IntToStr(currp) + " " + Common.IntToStr(p.transport) + ")");
					
					// At security level 2 or above the session is checked. At level 3 or above an
					// invalid session aborts with -1 and no retries.
					if (p.tlsSecurityLevel > 1) {
						if (sock.getSession().isValid()) {
							p.log(4,"EVENT,secured");
						} else {
							p.log(4,"WARNING,Securing failed");
							if (p.tlsSecurityLevel > 2) {
								local_port = -1; 
								sock.close();
								p.markHostFailed(chost);
								return -1; 
							}
						}
					}
				} else {
					p.log(4,"EVENT,tls socket connected to " + chost + ":" + Common.IntToStr(cport) + " (" + Common.IntToStr(connectmode) + ")");
				}

				err = 111;
				stream = sock.getInputStream();
				err = 1111;
				outstream = sock.getOutputStream();
				err = 112;
				if (p.transport == 5) {
					err = 113;
					if (!proxyConnect() || sock == null) {
						p.markHostFailed(chost);
						continue;
					}
				}

				if (stream == null || outstream == null) {
					p.markHostFailed(chost);
					continue; 
				}

				err = 114;
				local_port = sock.getLocalPort();
				// A non positive local port is replaced with 8888, because callers treat a return
				// value below 1 as failure.
				if (local_port < 1) {
					local_port = 8888;
				}
				xorkey = 0;
				xorkeya = 0; 
				if (tls_protocol.length() > 0) {
					currtls_protocol = tls_protocol;
				}
				firstpacket = true; 
				connected = true; 
				connectport = 0; 
				err = 11435;
				if (currp >= 0) {
					connectmode = currp; 
				}
				err = 11436;
				// After a reconnect, registration is renewed only when this is the socket's first
				// successful connect since a failure, the client was registered more than 6
				// seconds ago, the owner is running and no call is active.
				if (isfirstconnect && owner != null && p.wasRegistered && Common.now() - p.lastRegisterTime > 6000L && p.canReregister() && owner.running && p.activeCallCount < 1) {
					err = 11437;
					owner.reregister(5,null,-2,"","tls reconnect");
				}
				isfirstconnect = false;	
				err = 115;
				p.log(5,"EVENT,tls connected and initialized ok");
				return local_port;
			} catch(Throwable exc) {
				p.ErrorLog(3,"tls init (proxy: " + Common.IntToStr(proxyid) + " " + Common.IntToStr(connectmode) + " " + Common.IntToStr(currp) + " " + Common.IntToStr(p.transport)
						+ " oop: " + Common.IntToStr(err)  + " rtry: " + Common.IntToStr(attempt) + ")",exc);
				p.markHostFailed(chost);
				isfirstconnect = true; 
				try {
					err = 116;
					if (huntblacklisted) {
						break;
					}
					// Backoff grows with the attempt count: none up to attempt 7, then a 1 ns
					// yield, then attempt * 100 ms past 15, then 12 s past 30.
					if (attempt < 2 || attempt % 5 == 0) {
						p.reg();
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
					p.ErrorLog(3,"tls init sleep (" + Common.IntToStr(err) + ")",exc1);	  
				}
			}
		}
		p.log(1,"ERROR,cannot connect to " + connhost + ":" + Common.IntToStr(connport) + " from " + Common.IntToStr(retrybase));
		
		connectport = 0; 
		return -1;
	}

	public boolean send(String destination, int rport, String message,PopupCall endpoint,boolean raw) {
		try {
			if (p.tunnelPort > 0 && (p.transport == 4 || p.transport == 5)) {
				rport = p.tunnelPort;
			}
			byte msg2send[];
			if (raw) {
				msg2send = Common.StrToBytes(message);
			} else {
				msg2send = Common.stringToBytesEncoded(message);
			}
			boolean ret = send(destination,rport,msg2send,msg2send.length,endpoint,raw);
			if (!ret && p.loglevel > 4) {
				p.log(4,"WARNING,tls send failed");
			}
			if (ret) {
				waitww_sentsleep = true; 
			} else {
				if (p.sendState == 1) {
					p.sendState = 2;
				}
			}
			return ret;
		} catch(Throwable exc) {
  			p.ErrorLog(3,"tls send string",exc);
			return false;
		}
	}


	void setSession(PopupCall endpoint) {
		if (endpoint == null) return;
		if (currEp != endpoint) {
			currEp = endpoint;
		}
		// lastrtpep, the target for RTP, moves to a new endpoint only when that endpoint's
		// callState is in 7..14, or when none is set yet.
		if (lastrtpep == null || (lastrtpep != endpoint && endpoint.callState >= 7 && endpoint.callState < 15)) {
			lastrtpep = endpoint;
		}
	}

	public boolean send(String destination, int rport,byte msg2send[] , int insize,PopupCall endpoint,boolean raw) {

		int at = 0;
		try {

			at = 1;
			
			if (p.tunnelPort > 0 && (p.transport == 4 || p.transport == 5) ) {
				rport = p.tunnelPort; 
			}

			// Messages must be 1 to bufferlen bytes and need a positive remote port.
			if (insize < 1 || insize > bufferlen || msg2send == null || rport < 1) {
				p.log(3,"WARNING,invalid tls packet on send");
				return false;
			}
		
			// With no live connection nothing is sent. The target is remembered for run() to
			// connect to, and the warning is limited to once per 5 seconds.
			if (local_port < 1 || !connected || sock == null) {

				at = 2888;

				if (last_connect_attempt == 0L || Common.now() - last_connect_attempt > 5000L) {
					last_connect_attempt = Common.now();
					p.log(3,"WARNING,tls need first connect from " + remotehost + ":" + Common.IntToStr(remoteport) + " to " + destination + ":" + Common.IntToStr(rport));
				}
				connecthost = destination;
				connectport = rport;
				connectlport = local_port;
				return false;
			}
			
			// For non tunnel transports, a message for a different host or port is not sent on
			// this socket. Instead the target is recorded so run() reconnects to it. For
			// transports other than 3 this is attempted at most 5 times (huntcount) and is skipped
			// when p.persistentConnection is set. For transport 3 it is skipped for raw messages.
			if (p.transport != 5 && (huntcount < 5 && !p.persistentConnection && (rport != remoteport || !destination.equals(remotehost)) && p.transport != 3
					|| !destination.equals(remotehost) && p.transport == 3 && !raw)) {
				
				at = 2;
				if (last_connect_attempt == 0L || Common.now() - last_connect_attempt > 5000L) {
					huntcount++;
					last_connect_attempt = Common.now();
					p.log(3,"WARNING,tls need to connect from " + remotehost + ":" + Common.IntToStr(remoteport) + " to " + destination + ":" + Common.IntToStr(rport)
							+ "(old addr: " + remotehost + ", old port: " + Common.IntToStr(remoteport));
				}
				
				connecthost = destination;
				connectport = rport;
				connectlport = local_port;
				return false;
			}

			at = 3; 

			setSession(endpoint);

			// tunnelled transports obfuscate the payload with a one byte xor key
			if ((p.transport == 4 || p.transport == 5) && Common.xorMode >= 1) {
				if (xorkey < 1) {
					xorkey = p.sendKey;					
					p.log(5,"EVENT,sendk0 " + Common.IntToStr(xorkey));
				}

				if (firstpacket) {
					firstpacket = false; 
					byte firstpkt[] = new byte[1024];
					int firstpktlen = p.buildHandshake(firstpkt, p.sendKey, false,false,true);
					
					p.log(5,"EVENT,tls send first packet " + Common.IntToStr(firstpktlen));
					
					outstream.write(firstpkt,0,firstpktlen );
					hasconnect = true; 
					outstream.flush(); 
					Common.sleepMillis(0L);
					Common.sleepMillis(1L);
				}

				for (int i = 0; i < insize; i++) {
					msg2send[i] ^= xorkey;
				}
			}

			at = 14;
			outstream.write(msg2send,0,insize);
			at = 15; 
			hasconnect = true;

			if (p.loglevel > 7) {
				p.log(8,"EVENT,tls write " + Common.IntToStr(insize));
			}
			return true; 
		} catch(Throwable exc) {
			p.ErrorLog(2,"tls send buff (" + Common.IntToStr(insize) + ") to " + destination + ":" + Common.IntToStr(rport) + "  " + Common.IntToStr(at),exc);
			// A failure before anything was ever sent or received on this connection marks the
			// remote host as failed, so later connects can try alternates.
			if (!hasconnect && destination.equalsIgnoreCase(remotehost)) {
				p.markHostFailed(remotehost);
			}
			
			if (p.sendState == 1) {
				p.sendState = 2;
			}

			if (exc != null && exc.getMessage() != null && exc.getMessage().indexOf("etwork is unreachable") > 0 && p.networkUnreachable < 1) {
				p.networkUnreachable = 1; 
			}

			try {
				p.log(4,"WARNING, tls need reconnect because cannot send");
				p.reg();
				connecthost = remotehost;
				connectport = remoteport;
				connectlport = p.defaultLocalPort;
			} catch(Throwable exc2) {
				p.ErrorLog(2,"tls reconnect",exc2);
			}
			return false; 
		}
	}

	@Override
	public void run() {
		try {
			if (huntblacklisted) {
				return;
			}
			p.registerThread("TTLS");
			byte h[] = new byte[bufferlen + 350];
			int signedleave = 0;
			int upgx = 0; 

			p.goActive("tcp333");
			Bootstrap.init();

			// Main receive loop. Each pass first makes sure the socket targets the wanted host and
			// port, reconnecting if needed, then reads one chunk and dispatches it.
			while (!huntblacklisted) {
				try {
					if (!connected) {
						p.log(4,"WARNING, tls need init " + Common.IntToStr(signedleave));
						sleep(0L, 1); 
						signedleave++; 
						if (signedleave > 2) {
							if (signedleave > 40) {
								signedleave = 40;
							}
							Common.sleepMillis(signedleave * 100);
						}
						if (!huntblacklisted) {
							connect(connecthost,connectport,reconnectmode);
						}
						continue;
					}

					// send() only records connecthost and connectport when a different peer is
					// needed. The switch itself is done here, on this thread.
					if (connectport > 0 && (connectport != remoteport || !connecthost.equals(remotehost))) {
						p.log(4,"WARNING, tls need reconnect to " + connecthost + ":" + Common.IntToStr(connectport) + " from " + remotehost + ":"
								+ Common.IntToStr(remoteport) + " (" + Common.IntToStr(signedleave) + ")");
						signedleave++; 
						if (signedleave > 2) {
							if (signedleave > 40) {
								signedleave = 40;
							}
							Common.sleepMillis(signedleave * 100);
						}
						if (!huntblacklisted) {
							connect(connecthost,connectport,connectlport);
						}
						continue;
					}

					if (sock != null && !sock.isConnected()) {
						p.log(4,"WARNING, tls need reconnect because disconnect detected " + Common.IntToStr(signedleave));
						sleep(0L, 1); 
						signedleave++; 
						if (signedleave > 2) {
							if (signedleave > 40) {
								signedleave = 40;
							}
							Common.sleepMillis(signedleave * 100);
						}
						if (!huntblacklisted) {
							connect(connecthost,connectport,connectlport);
						}
						continue;
					}

					// upgx records which power state was last requested, so goIdle, goBackground
					// and goActive are each called once per transition rather than on every read.
					if (upgx != 1 && p.isIdle()) {
						upgx = 1;
						p.goIdle("tcp1");
						waitww_sentsleep = false;
					} else if (upgx != 3 && p.isInBackground() && waitww_sentsleep && p.persistentConnection && (p.transport == 3 || p.transport == 4 || p.transport == 5)) {
						upgx = 3;
						p.goBackground("tcp2");
					} else if (upgx == 1 && waitww_sentsleep && !p.isIdle()) {
						upgx = 2;
						p.goActive("tcp3");
					}

					int len = stream.read(h,0,bufferlen);
					if (len == -1) {
						sleep(0L, 1); 
						eof = true;
						p.log(4,"EVENT, tls tcp read eof c");
						// A clean close by the server reconnects like any other failure (the
						// catch below leads to the eof reconnect); leaving the loop ended the thread.
						throw new java.io.EOFException("tls closed by server");
					}

					if (len < 1) {
						sleep(0L, 1); 
						continue;
					}

					hasconnect = true; 
					p.lastReceiveTime = Common.now();
					p.networkUnreachable = 0; 
					
					// A read longer than bufferlen but below bufferlen + 400 is truncated to
					// bufferlen - 20. Anything longer is skipped.
					if (len > bufferlen && len < bufferlen + 400) {
						len = bufferlen - 20; 
					}
					
					if (len > bufferlen) {
						sleep(0L, 1); 
						continue;
					}

					timeoutcounter = 0; 

					// The handshake check runs before xor decoding because the peer's handshake
					// arrives unmasked. The receive key is derived from its first byte: plus 7, or
					// plus Common.keyOffset when that offset is above 1. For type 3, h[0] = 20
					// with no offset gives a key of 27. The reply reuses h as its output buffer.
					if (len > 6 && xorkeya < 1 && p.detectHandshake(h,len) > 0) {
						if (p.transport == 4 || p.transport == 5) {
							if (p.detectHandshake(h,len) == 3) {
								if (Common.keyOffset <= 1) {
									xorkeya = (byte) (h[0] + 7);
								} else {
									xorkeya = (byte) (h[0] + Common.keyOffset);
								}
							} else {
								xorkeya = h[0];
							}
							p.log(5,"EVENT,reckk = " + Common.IntToStr(xorkeya));
						}

						if (xorkey < 1) {	
							xorkey = p.sendKey;
							p.log(5,"EVENT,sendk2 " + Common.IntToStr(xorkey));
						}

						int firstpktlen = p.buildHandshake(h, p.sendKey, false,false,true);
						outstream.write(h,0,firstpktlen );
						continue;
					}

					// Once a receive key exists, every later payload on a tunnelled transport is
					// unmasked in place before classification.
					if (xorkeya > 0 && (p.transport == 4 || p.transport == 5)) { 
						for (int i = 0; i < len; i++) {
							h[i] ^= xorkeya;
						}
					}

					// A second handshake check runs after decoding but only while xorkeya is still
					// unset. This covers handshakes seen when no key had been chosen.
					if (h[0] == 0 && h[1] == 0 && h[2] == 0) {
						// zero prefixed packet: ignored
					} else if (len > 6 && xorkeya < 1 && p.detectHandshake(h,len) > 0) {
						if (p.transport == 4 || p.transport == 5) {
							if (p.detectHandshake(h,len) == 3) {
								if (Common.keyOffset <= 1) {
									xorkeya = (byte) (h[0] + 7);
								} else {
									xorkeya = (byte) (h[0] + Common.keyOffset);
								}
							} else {
								xorkeya = h[0];
							}
							p.log(5,"EVENT,reckk2 = " + Common.IntToStr(xorkeya));
						}

						if (xorkey < 1) {
							xorkey = p.sendKey;
							p.log(5,"EVENT,sendk3 " + Common.IntToStr(xorkey));
						}

						int firstpktlen = p.buildHandshake(h, p.sendKey, false,false,true);
						outstream.write(h,0,firstpktlen );
					} else if (len == 11 && h[4] == 32 && h[5] == 13 && h[6] == 10 && h[0] == 68 && h[1] == 97
							&& h[2] == 54 && h[3] == 65 && h[7] == 68 && h[8] == 97 && h[9] == 54 && h[10] == 65) {
						String rply = "  \r\n";
						byte pb[] = Common.StrToBytes(rply);
						outstream.write(pb,0,pb.length); 
					} else if (len == 3 && (p.transport == 4 || p.transport == 5) && h[0] == 32 && h[1] == 13
							&& h[2] == 10) { 
						String rply = "  \r\n";
						byte pb[] = Common.StrToBytes(rply);
						outstream.write(pb,0,pb.length); 
					} else if (len == 4 && (p.transport == 4 || p.transport == 5) && h[0] == 13 && h[1] == 10
							&& h[2] == 13 && h[3] == 10) { 
						String rply = "\r\n";
						byte pb[] = Common.StrToBytes(rply);
						outstream.write(pb,0,pb.length);
					} else if (len > 0) {
						// Transports below 3 carry HTTP style framing with a Content-Length
						// header. Higher transports use separator framing.
						if (p.transport < 3) {
							parseStream(h, len);
						} else {
							parseReceived(h, len); 
						}
					}

					// Any processed read resets the reconnect backoff.
					signedleave = 0;

					if (!eof) {
						continue;
					}
				} catch(SocketTimeoutException kex) {
					// A single read timeout is tolerated. Only the sixth consecutive one forces a
					// reconnect; any received data resets the counter.
					timeoutcounter++;
					if (timeoutcounter > 5) {
						p.log(5,"WARNING, tls read timeout");
						eof = true; 
						timeoutcounter = 0;
					}
				} catch (Throwable exc) {
					eof = true;
					if (!p.quietErrors) {
						p.ErrorLog(5, "tls rec ", exc);
					}

					if (exc != null && exc.getMessage() != null && exc.getMessage().indexOf("etwork is unreachable") > 0) {
						if (p.networkUnreachable < 1) {
							p.networkUnreachable = 1; 
						}
					} else if (!hasconnect) {
						p.markHostFailed(remotehost);
					}
				}
				
				try {
					if (!huntblacklisted) {
						sleep(0L, 1); 
					}
					// Reconnect backoff is signedleave * 100 ms, starting from the third
					// consecutive failure and capped at 40, which is 4 seconds.
					if (!huntblacklisted && eof) {
						eof = false; 
						p.log(3,"WARNING, tls reconnecting");

						signedleave++; 
						if (signedleave > 2) {
							if (signedleave > 40) {
								signedleave = 40;
							}
							Common.sleepMillis(signedleave * 100);
						}
						if (!huntblacklisted) {
							isfirstconnect = true;
							connect(remotehost,remoteport,reconnectmode);
						}
					}
				} catch(Throwable exc) {
					p.ErrorLog(2,"tls reconnect",exc);
					if (!huntblacklisted) {
						sleep(0L, 1); 
					}
				}
			}
			terminate();
		} catch(Throwable exc) {
			Common.fatal("FATALCATCH: jredffdsd");
		}
		try {
			p.log(3,"EVENT, tls terminated");
		} catch(Throwable exc) { }
	}

	
	public boolean parseReceived(byte h[],int read_len) {
		int at = 0;
	
		try {
			at = 1;

			// A single 'T' byte is accepted and ignored without touching the buffer.
			if (read_len == 1 && h[0] == 84) {
				return true; 
			}

			if (p.loglevel > 5) {
				String ss = Common.BytesToStr(h,0,read_len);
				p.log(4,"EVENT, tls rec " + Common.IntToStr(read_len) + " (" + Common.IntToStr(recvbufflen) + ") bytes\r\n" + ss);
			}
			if (read_len < 1 || read_len >= bufferlen) {
				p.log(4,"WARNING, tls dropping 10 " + Common.IntToStr(read_len));
				return false;
			}
			// After more than 8 seconds with no data, a partial packet is treated as stale and
			// dropped, so it cannot prefix unrelated later data.
			if (Common.now() - recv_last_time > 8000L && recv_last_time != 0L) {
				recvbufflen = 0;
			}
			recv_last_time = Common.now();
			// If the new data would overflow readb_a, the buffered data is dropped rather than
			// grown. This keeps recvbufflen below bufferlen, which the separator scan depends on.
			if (read_len + recvbufflen >= bufferlen) {
				p.log(4,"WARNING, tls dropping 110 " + Common.IntToStr(read_len) + " " + Common.IntToStr(recvbufflen));
				recvbufflen = 0; 
			}

			// p.unpack appends the decoded h to readb_a at offset recvbufflen and returns the new
			// total length. A result below 1 means nothing usable was buffered.
			recvbufflen = p.unpack(readb_a,recvbufflen,h,read_len);
			if (recvbufflen < 1) {
				return false;
			}
			
			int starttotraverse = 0;
			
			// packets are separated by "Da6A" or by a 6 byte masked marker
			for (int i = 0; i + 4 <= recvbufflen; i++) {
				// A separator is either the literal bytes "Da6A" (4 bytes) or a 6 byte marker
				// whose first byte is '.' or p.separatorByte and whose bytes 2 to 5 equal byte 1
				// xor sepMask2..sepMask5. Only a separator wholly inside the buffered data counts:
				// the stale bytes behind it (zeros at first) would read as a 6 byte marker.
				if (readb_a[i] == 68 && readb_a[i + 1] == 97 && readb_a[i + 2] == 54 && readb_a[i + 3] == 65
						|| i + 6 <= recvbufflen && (readb_a[i + 0] == 46 || readb_a[i + 0] == p.separatorByte)
						&& readb_a[i + 2] == (readb_a[i + 1] ^ p.sepMask2)
						&& readb_a[i + 3] == (readb_a[i + 1] ^ p.sepMask3)
						&& readb_a[i + 4] == (readb_a[i + 1] ^ p.sepMask4)
						&& readb_a[i + 5] == (readb_a[i + 1] ^ p.sepMask5)) {
					boolean i2ok;
					if (readb_a[i] == 68) {
						i2ok = false;
					} else {
						i2ok = true;
					}
	
					// Only segments of 2 to 2999 bytes are delivered, because sipb_a holds 3200
					// bytes. Longer or empty segments are skipped but still consumed, since
					// starttotraverse advances below.
					if (i - starttotraverse < 3000 && i - starttotraverse > 1) {
						// a leading 'g' marks rtp payload
						if (readb_a[starttotraverse] == 103) {
							System.arraycopy(readb_a, starttotraverse + 1, sipb_a, 0, i - starttotraverse - 1);
							parseInner(sipb_a,i - starttotraverse - 1, true);							
						} else {
							System.arraycopy(readb_a, starttotraverse, sipb_a, 0, i - starttotraverse);
							parseInner(sipb_a,i - starttotraverse, false);
						}
					}
					
					// Skip past the whole separator. i is advanced by one less than its length
					// because the loop adds one. For a 6 byte marker found at i = 10, the next
					// segment starts at 16 and the scan resumes at 16.
					if (i2ok) {
						starttotraverse = i + 6;
						i += 5;
					} else {
						starttotraverse = i + 4;
						i += 3;
					}
				}
			}
	
			// Bytes after the last separator are an incomplete packet, so they are moved to the
			// front of readb_a to be joined with the next read. If no separator was found,
			// everything buffered is the start of a packet and stays for the next read.
			if (starttotraverse > 0 && recvbufflen >= starttotraverse) {
				System.arraycopy(readb_a,starttotraverse,readb_a,0,recvbufflen - starttotraverse);
				recvbufflen -= starttotraverse; 
			}
			return true;
		} catch(Throwable exc) {
			p.ErrorLog(2,"tls parse received " + Common.IntToStr(at),exc);
			return false;
		}
	}

	
	public int parseInner(byte readb[],int numread, boolean allow2ndrawtcp) {
		int at = 0;
	
		try {
			at = 13;
	
			boolean acceptable = false;
			// The segment is decoded through readb_b and copied back into readb, so readb must be
			// at least as large as the decoded length.
			int newlen = p.unpack(readb_b,0,readb,numread);
			System.arraycopy(readb_b, 0, readb, 0, newlen); 
			
			if (newlen < 1) {
				return 2;
			}
			
			if (allow2ndrawtcp) {
				at = 14;
	
				if (lastrtpep != null) {
					if (readb[0] == 67 && readb[1] == 67 && readb[2] == 58) {
						return 3; 
					}
					// A "JU" prefix carries a header up to the first comma, and the rest is
					// unpacked again as RTP. Data starting with "CC:" is accepted but not
					// processed.
					if (readb[0] == 74 && readb[1] == 85) { 
						for (int i = 2; i < newlen; i++) {
							if (readb[i] == 44) {
		
								if (p.loglevel > 5) {
									p.log(4,"EVENT, tls rtp rec8 " + Common.IntToStr(newlen) + " bytes");
								}
		
								int xlen = newlen - i - 1; 
								System.arraycopy(readb, i + 1, readb_b, 0, xlen);
								int cll = p.unpack(readb,0,readb_b,xlen);
								if (readb[0] == 67 && readb[1] == 67 && readb[2] == 58) {
									return 3; 
								}
								if (lastrtpep.processRtp(remotehost,remoteport,readb,cll)) {
									return 3; 
								}
								return 2; 
							}
						}
						
						return 3; 
					}
					at = 15;
					if (p.loglevel > 5) {
						p.log(4,"EVENT, tls rtp rec3 " + Common.IntToStr(newlen) + " bytes");
					}
					acceptable = lastrtpep.processRtp(remotehost,remoteport,readb,newlen);
				} else {
					at = 16;
					if (p.loglevel >= 4) { 
						p.log(4,"ERROR, no lastrtpep found5");
					}
				}
			} else if (owner != null) {
				at = 17;
				// A firstConnectTime of 1 marks that a signalling packet has been received.
				p.firstConnectTime = 1L;
				acceptable = owner.processPacket(remotehost,remoteport,readb,newlen,local_port);
				waitww_sentsleep = true;
			}
			if (!acceptable) {
				return 2;
			}
			return 3;
		} catch(Throwable exc) {
			p.ErrorLog(2,"tls parse received innerseconf " + Common.IntToStr(at),exc);
			return 0;
		}
	}
	
	public boolean parseStream(byte h[], int read_len) {
		int at = 0;
		try {
			// append the received bytes and extract the complete packets
			at = 1;
			if (read_len >= 1 && read_len < bufferlen) {
				
				if (Common.now() - recv_last_time > 8000L) {
					recvbufflen = 0;
				}
				recv_last_time = Common.now();
	
				if (read_len + recvbufflen >= bufferlen) {
					recvbufflen = 0; 
				}
				
				System.arraycopy(h, 0 , readb_a, recvbufflen, read_len);
				recvbufflen += read_len;
				readb_a[recvbufflen] = 0;
				
				if (recvbufflen < 20) {
					return true; 
				}
				
				int traverseparses = 0;
				
				at = 6;
				// Packets are extracted until parsePacket reports no complete packet (below 2),
				// with at most 60 per call. A result of 0 also clears the buffer.
				for (int i = 0; i < 60 && ++traverseparses <= 80; i++) {
					int retval = parsePacket(); 
					if (retval == 0) {
						recvbufflen = 0; 
					}
					if (retval < 2) {
						break;
					}
				}
		
				long beforeparse = 0L;
				if (p.loglevel > 4) {
					beforeparse = Common.now();
				}
				if (traverseparses > 50) {
					p.log(4,"WARNING, (tls) recv too many loops");
					recvbufflen = 0; 
				}
				if (p.loglevel > 4 && Common.now() - beforeparse > 180L) { 
					p.log(4,"WARNING, (tls) parsing time was " + Common.longToString(Common.now() - beforeparse) + " msec");
				}
				return false;
			}
			return false;
		} catch(Throwable exc) {
			p.ErrorLog(2,"tls parse received" + Common.IntToStr(at),exc);
		}
		return false;
	}
	
	public int parsePacket() {
		int at = 0;
		
		try {
			currbufflen = 0; 
			at = 1;
	
			// Reaching HTTP framing switches transports 0, 4 and 5 to 3 for good.
			if ((p.transport == 0) ||
			(p.transport == 4) ||
			(p.transport == 5)) {
				p.log(3,"EVENT,tls transport set to http");
				p.transport = 3; 
			}
	
			at = 3;
	
			int contentlen = -1;
			int indexstart = -1;
			
			// Finds a case insensitive "Content-Length:" header, 15 bytes long, by comparing byte
			// values. The number must end within 6 characters or at CR/LF. A missing, negative or
			// too large value discards the buffer.
			for (int i = 0 ; i < recvbufflen - 17; i++) {
				if ((readb_a[i] == 99 || readb_a[i] == 67) && (readb_a[i + 1] == 111 || readb_a[i + 1] == 79)
				&& (readb_a[i + 2] == 110 || readb_a[i + 2] == 78) && (readb_a[i + 3] == 116 || readb_a[i + 3] == 84)
				&& (readb_a[i + 4] == 101 || readb_a[i + 4] == 69) && (readb_a[i + 5] == 110 || readb_a[i + 5] == 78)
				&& (readb_a[i + 6] == 116 || readb_a[i + 6] == 84) && readb_a[i + 7] == 45
				&& (readb_a[i + 8] == 108 || readb_a[i + 8] == 76) && (readb_a[i + 9] == 101 || readb_a[i + 9] == 69)
				&& (readb_a[i + 10] == 110 || readb_a[i + 10] == 78) && (readb_a[i + 11] == 103 || readb_a[i + 11] == 71)
				&& (readb_a[i + 12] == 116 || readb_a[i + 12] == 84) && (readb_a[i + 13] == 104 || readb_a[i + 13] == 72)
				&& readb_a[i + 14] == 58
				) {
			
					at = 4;
				
					// found the Content-Length header; its value ends at the line end or within 6 characters
					int firstheadermaxdifference = 0;
					for (int j = i+15; j < recvbufflen; j++) {
						firstheadermaxdifference++;
			
						if (readb_a[j] == 13 || readb_a[j] == 10 || firstheadermaxdifference > 6) { 
							at = 5;
							String cntlenstr = Common.BytesToStr(readb_a, i+15, j - (i+15) ).trim();
	
							if (cntlenstr.length() > 0) {
								contentlen = Common.strToInt(cntlenstr, -1);
							}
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
	
			// A zero length body is accepted only for transports below 3. The packet ends 4 bytes
			// after the blank line plus contentlen. Transport 3 keeps only the body, others keep
			// headers and body.
			if (contentlen > 0 || (contentlen == 0 && p.transport < 3)) { 
				at = 6;
				
				if (indexstart < 0) {
					indexstart = 0; 
				}
		
				int maxseeklooplen = 0;
				for (int j = indexstart; j < recvbufflen - 3 && ++maxseeklooplen <= 1500; j++) {
					if (readb_a[j] == 13 && readb_a[j + 1] == 10 && readb_a[j + 2] == 13 && readb_a[j + 3] == 10) {
						at = 7;
						int packetstart = j + 4;
						// The body is not complete yet, so the data stays buffered until more
						// arrives.
						if ((recvbufflen - packetstart) < contentlen) {
							break;
						}
					
						if (p.transport == 3) {
							System.arraycopy(readb_a, packetstart, packetbuff, 0, contentlen);
							currbufflen = contentlen; 
						} else {
							System.arraycopy(readb_a, 0 , packetbuff, 0, contentlen + packetstart);
							currbufflen = contentlen + packetstart; 
						}
							
						int remainingbytes = recvbufflen - (packetstart + contentlen);
						if (remainingbytes < 0) {
							p.log(3,"ERROR, tls minus remainings (" + Common.IntToStr(remainingbytes) + ")");
							remainingbytes = 0; 
						}
						if (remainingbytes > 0) {
							System.arraycopy(readb_a, packetstart + contentlen, readb_a, 0 , remainingbytes);
						}
						recvbufflen = remainingbytes;
						break;
					}
				}
			}
					
			// Returns 0 after discarding more than 1500 unparseable bytes, 1 when more data is
			// needed, 2 for a packet that was rejected or empty, and 3 for an accepted one.
			if (currbufflen < 1) { 
				if (recvbufflen > 1500) { 				
					recvbufflen = 0; 
					p.log(3,"ERROR, tls no valid packet found (" + Common.IntToStr(recvbufflen) + ")");
					return 0;
				}
				return 1; 
			}
			
			if (p.transport == 3) {
				at = 9;
				currbufflen = p.unpack(readb_b,0,packetbuff,currbufflen);
				System.arraycopy(readb_b,0,packetbuff,0,currbufflen); 
				if (currbufflen < 1) { 
					return 2; 
				}
			}
			at = 11;
				
			if (currbufflen < 1) {
				recvbufflen = 0;
				p.log(3,"ERROR, tls no currbufflen");
				return 0; 
			}
		
			// a leading 'g' marks rtp payload
			boolean startrtp = false;  
			if (p.transport == 3 && packetbuff[0] == 103) {
				at = 12;
				startrtp = true; 
				System.arraycopy(packetbuff, 1, packetbuff, 0, currbufflen - 1);
				currbufflen--; 
			}
	
			at = 13;
			boolean acceptable = false;
			
			if (startrtp) {
				if (lastrtpep != null) {		
					acceptable = lastrtpep.processRtp(remotehost,remoteport,packetbuff,currbufflen);
				} 
			} else if (owner != null) {
				p.firstConnectTime = 1L;
				acceptable = owner.processPacket(remotehost,remoteport,packetbuff,currbufflen,local_port);
				waitww_sentsleep = true;
			}
			
			if (acceptable) {
				return 3; 
			}
			return 2; 
			
		} catch(Throwable exc) {
			p.ErrorLog(2,"tls parse received inner" + Common.IntToStr(at),exc);
			return 0; 
		}
	}
}

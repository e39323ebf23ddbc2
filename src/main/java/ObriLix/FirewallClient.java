/*
 * Drives a client TCP connection that may first pass through a proxy (SOCKS4, SOCKS4a, SOCKS5, an
 * HTTP CONNECT tunnel, or a CONNECT with NTLM or Negotiate authorization) and may then be wrapped
 * in SSL. setConnected calls doConnect, which points the transport at the proxy or the remote
 * host; the transport's onConnected callback sends the proxy request, onDataReceived feeds each
 * reply to the handler for the proxy type, and finishProxyHandshake and finishConnect apply the
 * SSL mode and report the result. The integer state field (0 disconnected, 1 connecting, 2
 * connected, 3 disconnecting) gates most setters and is read by every callback. When an owning
 * thread is registered, callbacks arriving on other threads are posted to deferredEvents and
 * waited on, so listeners run on that thread.
 */
package ObriLix;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

/**
 * Implements RecordListener so its onText and onRecordData both receive events and pass them on to
 * the listeners given through setListener.
 */
public class FirewallClient extends ScriptRecorder
    implements RecordListener
{

    /**
     * Calls notifyConnectionState once data may flow: when connected, or, if sslMode is 1, only
     * after the SSL handshake has finished (sslStatus 3).
     */
    void maybeStartSsl()
    {
        boolean canSend = state == 2;
        if(sslMode == 1)
            canSend = sslStatus == 3;
        if(canSend)
            notifyConnectionState();
    }

    /**
     * Wraps the transport's socket in SSL under syncLock and, for a positive timeout, waits for
     * the handshake; the result tells finishConnect whether it may report the connection now.
     */
    private boolean negotiateSsl(int timeoutSeconds)
    {
        synchronized(syncLock)
        {
            // Creates the engine on first use through setSslProvider with the stored provider
            // name.
            if(sslEngine == null)
                setSslProvider(sslProviderName);
            sslEngine.setLocalCredential(clientCertificates);
            sslEngine.setTrustedCerts(trustedCerts);
            final Socket rawSocket;
            // A socket that is already an SSL socket means SSL is in place, so nothing more is
            // done.
            if(sslEngine.isSslSocket(rawSocket = transport.getSocket()))
                return true;

            transport.configureSocket(rawSocket, true);
            transport.setReceiving(true);
            final Socket newSocket = sslEngine.wrapSocket(rawSocket,
                sslClientMode,
                false, isClientCertRequired(), reuseSslSession, sslVerifyPeer);
            // Without a timeout the method returns at once without waiting for the handshake.
            if(timeoutSeconds > 0)
            {
                // Seconds become an absolute deadline in milliseconds; 20 seconds gives now plus
                // 20000 ms.
                final long waitUntil = System.currentTimeMillis() + timeoutSeconds * 1000;
                // Waits in slices of the remaining time while the handshake is unfinished and the
                // connection state is unchanged; completeSsl setting sslStatus to 3, or any state
                // change, ends the loop.
                for(final int currState = state; sslStatus != 3 && state == currState;
                    waitFor((int)(waitUntil - System.currentTimeMillis())));
                // A drop to state 0 during the wait means the peer closed the connection
                // mid-handshake, reported as error 32000.
                if(state == 0)
                    throw new ObriLixException(32000, "Remote host disconnected during SSL negotiation.");
            }
            // True only once the transport's socket has been swapped for the wrapped one, which
            // completeSsl does when the handshake ends.
            return newSocket == transport.getSocket();
        }
    }

    /**
     * Makes sure an SSL engine exists before an SSL setter forwards to it. It returns false,
     * leaving the setting unapplied, when autoClose is set, and throws 13001 when the factory
     * yields no provider.
     */
    protected boolean initSslEngine()
    {
        if(autoClose)
            return false;
        if(sslEngine == null)
        {
            sslEngine = SslProviderFactory.create(this, syncLock);
            if(sslEngine == null)
                throw new ObriLixException(13001, "Cannot find SSL security provider.");
        }
        return true;
    }

    /**
     * Ends the proxy handshake, or the plain TCP connect when no proxy is used, by posting status
     * messages and moving on to the SSL step.
     */
    private void finishProxyHandshake()
    {
        // The firewall message is posted only when a proxy type is configured.
        if(firewallSettings != null && firewallSettings.getType() != ConnectionSettings.firewallNone)
            fireStatus("Firewall connection complete.", null);
        fireStatus("Remote host connection complete.", null);
        finishConnect();
    }

    /**
     * Applies the effective SSL mode once the TCP path and any proxy are ready. When that step is
     * complete it reapplies the line options, reports success and restores the user's autoRead
     * setting. Failures are stored and reported, and the transport is closed.
     */
    private void finishConnect()
    {
        try
        {
            // Automatic reading is paused so no application data is delivered before SSL and the
            // line options are settled.
            transport.setAutoRead(false);
            boolean complete = true;
            // Effective mode 1 negotiates SSL now; mode 2 goes through sslStatus 1 and 2; any
            // other value, including the default 3, completes without SSL.
            switch(effectiveSslMode)
            {
            case 0:
            default:
                break;

            case 1:
                // The configured timeout applies when an operation deadline is set, otherwise 20
                // seconds (0x14).
                complete = negotiateSsl(deadline != 0 ? timeout : 0x14);
                break;

            case 2:
                switch(sslStatus)
                {
                default:
                    break;

                // At sslStatus 1 the connection is left unfinished: the status moves to 2, lines
                // are split on CRLF and reading resumes; a later call in status 2 negotiates SSL.
                case 1:
                    sslStatus = 2;
                    transport.setEolBytes(CryptoProvider.CRLF_BYTES);
                    transport.setAutoRead(true);
                    return;

                case 2:
                    complete = negotiateSsl(deadline != 0 ? timeout : 0x14);
                    break;
                }
                break;
            }
            if(complete)
            {
                // Restores eolBytes, maxLineLength and singleLineMode on the transport, since the
                // proxy handshake may have set its own values.
                applySocketOptions();
                onConnectResult(null);
                transport.setAutoRead(autoRead);
                // Wakes any thread waiting on syncLock for the connection to finish.
                NetUtil.notifyLock(syncLock);
            }
            return;
        }
        catch(ObriLixException error)
        {
            setError(error);
            onConnectResult(error);
            try
            {
                // Errors while closing after a failure are dropped; the first error has already
                // been reported.
                transport.changeState(false, false);
            }
            catch(ObriLixException closeError)
            {
                return;
            }
        }
    }

    /**
     * Creates a client without a socket; the transport opens one when connecting.
     */
    public FirewallClient(Object listener, Object lock)
    {
        this(listener, null, lock);
    }

    /**
     * Sets every field to its default. A given socket is handed to the transport, and its peer
     * becomes the remote host and port.
     */
    public FirewallClient(Object listener, Socket socket, Object lock)
    {
        super(lock);
        state = 0;
        handshakeStep = 0;
        connectMode = 0;
        autoRead = true;
        eolBytes = CryptoProvider.EMPTY_BYTES;
        maxLineLength = 2048;
        singleLineMode = false;
        remotePort = 0;
        remoteHost = "";
        localPort = 0;
        localHost = "";
        resolvedAddress = "";
        transport = null;
        domain = "";
        ntlmAuthenticator = null;
        useSystemSspi = false;
        kerberosSpn = "";
        firewallSettings = new Firewall();
        firewallData = CryptoProvider.EMPTY_BYTES;
        lineBuffer = new ByteBuilder3();
        scratchBuffer = new ByteBuilder3();
        contentLength = 0;
        bodyReceived = 0;
        firewallReply = CryptoProvider.EMPTY_BYTES;
        firewallListener = false;
        deferredEvents = null;
        fireStatusFromMainThread = false;
        outputStream = null;
        closeAfterTransfer = true;
        deferReadUntilConnected = true;
        ready = false;
        retryCount = 0;
        sslEngine = null;
        sslProviderName = "*";
        trustedCerts = null;
        clientCertificates = null;
        sslStatus = 0;
        // SSL mode 3 is the default, which finishConnect treats as no SSL; it becomes 0 below when
        // the listener is a RecordListener.
        sslMode = 3;
        effectiveSslMode = 3;
        sslClientMode = true;
        useDefaultCredentials = false;
        reuseSslSession = false;
        sslIncludeCertChain = false;
        acceptAnyServerCert = false;
        eventListener = null;
        delegateListener = null;
        response = "";
        statusListener = null;
        hasListener = false;
        sslVerifyPeer = true;
        // Runs before the SSL default is chosen, because hasListener decides it.
        setListener(listener);
        // Mode 0 maps to effective mode 1 in updateEffectiveSslMode, so SSL is negotiated right
        // after connecting.
        if(hasListener)
            sslMode = 0;
        // The queue and the transport are both built with this object, so their events can come
        // back to it.
        deferredEvents = new DeferredEventQueue(this);
        transport = new ForwardingHandler(this, this, socket, lock);
        // With an adopted socket the remote endpoint is already known, so getRemoteHost and
        // getRemotePort report it before any connect.
        if(socket != null)
        {
            remoteHost = NetUtil.hostOf(socket);
            remotePort = NetUtil.portOf(socket);
        }
    }

    public boolean isUseIPv6()
    {
        return useIPv6;
    }

    /**
     * Keeps the listener under each interface it implements, so one object may serve as both
     * status sink and record listener. hasListener is recomputed on every call, but a listener
     * stored by an earlier call is not cleared.
     */
    public void setListener(Object listener)
    {
        if(listener instanceof NotificationSink)
            statusListener = (NotificationSink)listener;
        if(listener instanceof RecordListener)
            eventListener = (RecordListener)listener;
        hasListener = listener instanceof RecordListener;
    }

    /**
     * Gets or sets one named configuration property. A valueless property returns its current
     * value as text; one with a value is applied and the method returns an empty string. Names not
     * matched here go to the superclass.
     */
    protected String getConfigProperty(ParsedParameter property)
    {
        if(property.nameEquals("Domain"))
            if(property.isValueless())
                return domain;
            else
                domain = property.getRawValue();
        else
        if(property.nameEquals("LocalHost"))
            if(property.isValueless())
                return getLocalHost();
            else
                setLocalHost(property.getValue());
        else
        if(property.nameEquals("LocalPort"))
            if(property.isValueless())
                return "".concat(String.valueOf(getLocalPort()));
            else
                setLocalPort(property.getInt());
        else
        if(property.nameEquals("FirewallData"))
            if(property.isValueless())
                return CodecUtil.newString(getFirewallData());
            else
                setFirewallData(CodecUtil.toBytes(property.getRawValue()));
        else
        if(property.nameEquals("FirewallListener"))
            if(property.isValueless())
                return "".concat(String.valueOf(isFirewallListener()));
            else
                setFirewallListener(property.getBoolean());
        else
        if(property.nameEquals("SingleLineMode"))
            if(property.isValueless())
                return "".concat(String.valueOf(isSingleLineMode()));
            else
                setSingleLineMode(property.getBoolean());
        else
        if(property.nameEquals("TcpNoDelay"))
            if(property.isValueless())
                return "".concat(String.valueOf(isTcpNoDelay()));
            else
                setTcpNoDelay(property.getBoolean());
        else
        if(property.nameEquals("InBufferSize"))
            if(property.isValueless())
                return "".concat(String.valueOf(getInBufferSize()));
            else
                setInBufferSize(property.getInt());
        else
        if(property.nameEquals("OutBufferSize"))
            if(property.isValueless())
                return "".concat(String.valueOf(getOutBufferSize()));
            else
                setOutBufferSize(property.getInt());
        else
        if(property.nameEquals("MaxLineLength"))
            if(property.isValueless())
                return "".concat(String.valueOf(getMaxLineLength()));
            else
                setMaxLineLength(property.getInt());
        else
        if(property.nameEquals("UseHTTPPolicyFileMethod"))
            if(property.isValueless())
                return "".concat(String.valueOf(usesHttpPolicyFileMethod()));
            else
                setHttpPolicyFileMethod(property.getBoolean());
        else
        if(property.nameEquals("hf13FireConnectionStatusFromMainThread"))
            if(property.isValueless())
                return "".concat(String.valueOf(fireStatusFromMainThread));
            else
                fireStatusFromMainThread = property.getBoolean();
        else
        if(property.nameEquals("HF12FireFromMasterThread"))
            if(property.isValueless())
                return "".concat(String.valueOf(isUseMasterThread()));
            else
                setUseMasterThread(property.getBoolean());
        else
        if(property.nameEquals("UseIPv6"))
            if(property.isValueless())
                return "".concat(String.valueOf(isUseIPv6()));
            else
                setUseIPv6(property.getBoolean());
        else
        if(property.nameEquals("SSLIncludeCertChain"))
            if(property.isValueless())
                return "".concat(String.valueOf(sslIncludeCertChain));
            else
                sslIncludeCertChain = property.getBoolean();
        else
        if(property.nameEquals("SSLProtocol") || property.nameEquals("SSLContextProtocol"))
            if(property.isValueless())
                return getSslProtocol();
            else
                setSslProtocol(property.getRawValue());
        else
        if(property.nameEquals("SSLEnabledCipherSuites"))
            if(property.isValueless())
                return getSslEnabledCiphers();
            else
                setSslEnabledCiphers(property.getRawValue());
        else
        if(property.nameEquals("ReuseSSLSession"))
            if(property.isValueless())
                return "".concat(String.valueOf(isReuseSslSession()));
            else
                setReuseSslSession(property.getBoolean());
        else
        if(property.nameEquals("SSLProvider"))
            if(property.isValueless())
                return "".concat(String.valueOf(getSslProvider()));
            else
                setSslProvider(property.getValue());
        else
        if(property.nameEquals("SSLCipherStrength"))
            if(property.isValueless())
                return "".concat(String.valueOf(getSslCipherStrength()));
            else
                setSslCipherStrength(property.getInt());
        else
        if(property.nameEquals("SSLEnabledProtocols"))
            if(property.isValueless())
                return "".concat(String.valueOf(getSslEnabledProtocols()));
            else
                setSslEnabledProtocols(property.getInt());
        else
        if(property.nameEquals("SSLClientMode"))
            if(property.isValueless())
                return "".concat(String.valueOf(isSslClientMode()));
            else
                setSslClientMode(property.getBoolean());
        else
        if(property.nameEquals("UseDefaultCredentials"))
            if(property.isValueless())
                return "".concat(String.valueOf(isUseDefaultCredentials()));
            else
                setUseDefaultCredentials(property.getBoolean());
        else
        if(property.nameEquals("AcceptAnyServerCert"))
            if(property.isValueless())
                return "".concat(String.valueOf(isAcceptAnyServerCert()));
            else
                setAcceptAnyServerCert(property.getBoolean());
        else
        if(property.nameEquals("FirewallAutoDetect"))
        {
            // The firewall properties create a settings object when setFirewallSettings(null) has
            // removed it, so they always have one to read or write.
            if(firewallSettings == null)
                firewallSettings = new Firewall();
            if(property.isValueless())
                return "".concat(String.valueOf(firewallSettings.isAutoDetect()));
            else
                firewallSettings.setAutoDetect(property.getBoolean());
        } else
        if(property.nameEquals("FirewallType"))
        {
            if(firewallSettings == null)
                firewallSettings = new Firewall();
            if(property.isValueless())
                return "".concat(String.valueOf(firewallSettings.getType()));
            else
                firewallSettings.setType(property.getInt());
        } else
        if(property.nameEquals("FirewallHost"))
        {
            if(firewallSettings == null)
                firewallSettings = new Firewall();
            if(property.isValueless())
                return firewallSettings.getHost();
            else
                firewallSettings.setHost(property.getValue());
        } else
        if(property.nameEquals("FirewallPort"))
        {
            if(firewallSettings == null)
                firewallSettings = new Firewall();
            if(property.isValueless())
                return "".concat(String.valueOf(firewallSettings.getPort()));
            else
                firewallSettings.setPort(property.getInt());
        } else
        if(property.nameEquals("FirewallUser"))
        {
            if(firewallSettings == null)
                firewallSettings = new Firewall();
            if(property.isValueless())
                return firewallSettings.getUser();
            else
                firewallSettings.setUser(property.getValue());
        } else
        if(property.nameEquals("FirewallPassword"))
        {
            if(firewallSettings == null)
                firewallSettings = new Firewall();
            if(property.isValueless())
                return firewallSettings.getPassword();
            else
                firewallSettings.setPassword(property.getValue());
        } else
        if(property.nameEquals("FirewallAuthorization"))
        {
            if(firewallSettings == null)
                firewallSettings = new Firewall();
            if(property.isValueless())
                return firewallSettings.getAuthorization();
            else
                firewallSettings.setAuthorization(property.getValue());
        } else
        if(property.nameEquals("CloseStreamAfterTransfer"))
            if(property.isValueless())
                return "".concat(String.valueOf(closeAfterTransfer));
            else
                closeAfterTransfer = property.getBoolean();
        else
        if(property.nameEquals("UseSystemSSPI"))
            if(property.isValueless())
                return "".concat(String.valueOf(useSystemSspi));
            else
                useSystemSspi = property.getBoolean();
        else
        if(property.nameEquals("KerberosSPN"))
            if(property.isValueless())
                return kerberosSpn;
            else
                kerberosSpn = property.getValue();
        else
        if(property.nameEquals("TCPKeepAlive"))
            if(property.isValueless())
                return "".concat(String.valueOf(isTcpKeepAlive()));
            else
                setTcpKeepAlive(property.getBoolean());
        else
        if(property.nameEquals("KeepAliveTime"))
            if(property.isValueless())
                return "".concat(String.valueOf(getKeepAliveTime()));
            else
                setKeepAliveTime(property.getInt());
        else
        if(property.nameEquals("KeepAliveInterval"))
            if(property.isValueless())
                return "".concat(String.valueOf(getKeepAliveInterval()));
            else
                setKeepAliveInterval(property.getInt());
        else
        if(property.nameEquals("LingerTime"))
            if(property.isValueless())
                return "".concat(String.valueOf(getLingerTime()));
            else
                setLingerTime(property.getInt());
        else
        if(property.nameEquals("Linger"))
            if(property.isValueless())
                return "".concat(String.valueOf(isLinger()));
            else
                setLinger(property.getBoolean());
        else
            return super.getConfigProperty(property);
        // Reached after any setter branch, so setting a property returns an empty string.
        return "";
    }

    /**
     * Kept here for isUseIPv6, which sendSocks4Connect uses when resolving the host, and passed on
     * to the transport.
     */
    public void setUseIPv6(boolean value)
    {
        useIPv6 = value;
        transport.setUseIPv6(value);
    }

    /**
     * Once no thread is registered as owner, events still queued for it are delivered on this
     * thread.
     */
    void popThread()
    {
        super.popThread();
        if(currentThread == null)
            deferredEvents.flush();
    }

    /**
     * Waits through the base class; afterwards, on the owning thread only, it delivers events
     * posted by other threads. The finally block does this even when the wait throws.
     */
    void waitFor(int millis)
    {
        try
        {
            super.waitFor(millis);
        }
        finally
        {
            if(NetUtil.currentThread() == currentThread)
            {
                deferredEvents.flush();
                afterWait();
            }
        }
    }

    public boolean isCloseAfterTransfer()
    {
        return closeAfterTransfer;
    }

    public boolean isSingleLineMode()
    {
        return singleLineMode;
    }

    /**
     * The value is stored at once but reaches the transport only while connected; otherwise
     * applySocketOptions applies it at connect. Turning it on also stops automatic reading, since
     * deferReadUntilConnected is true from the constructor.
     */
    public void setSingleLineMode(boolean value)
    {
        synchronized(syncLock)
        {
            singleLineMode = value;
            if(value && deferReadUntilConnected)
                setAutoRead(false);
            if(state == 2)
                transport.setSingleLineMode(value);
        }
    }

    /**
     * Makes startSocks5Connect send a SOCKS5 BIND request instead of CONNECT. It can be changed
     * only in state 0 or 3; otherwise error 211.
     */
    public void setFirewallListener(boolean value)
    {
        synchronized(syncLock)
        {
            boolean disconnected = state == 0 || state == 3;
            if(!disconnected)
                throw new ObriLixException(211, "Action impossible in control's present state.");
            firewallListener = value;
        }
    }

    public boolean isFirewallListener()
    {
        return firewallListener;
    }

    public String getKerberosSpn()
    {
        return kerberosSpn;
    }

    public boolean isReuseSslSession()
    {
        return reuseSslSession;
    }

    public void setReuseSslSession(boolean value)
    {
        reuseSslSession = value;
    }

    /**
     * Refused with 212 while connecting or connected; the new mode takes effect at the next
     * connect through updateEffectiveSslMode.
     */
    public void setSslMode(int value)
    {
        synchronized(syncLock)
        {
            if(state == 1 || state == 2)
                throw new ObriLixException(212, "Action impossible while connected.");
            sslMode = value;
        }
    }

    public int getSslMode()
    {
        return sslMode;
    }

    /**
     * Called by doConnect on each connect; mode 0 is treated as 1 and other modes pass through
     * unchanged.
     */
    void updateEffectiveSslMode()
    {
        effectiveSslMode = sslMode == 0 ? 1 : sslMode;
    }

    public boolean isSslClientMode()
    {
        return sslClientMode;
    }

    public void setSslClientMode(boolean value)
    {
        sslClientMode = value;
    }

    public boolean isUseDefaultCredentials()
    {
        return useDefaultCredentials;
    }

    public void setUseDefaultCredentials(boolean value)
    {
        useDefaultCredentials = value;
    }

    /**
     * True only after a finished handshake (sslStatus 3) and while the engine holds an SSL socket.
     */
    boolean isSslActive()
    {
        return sslStatus == 3 && sslEngine != null && sslEngine.sslSocket != null;
    }

    /**
     * Closes the SSL socket and the raw socket beneath it. The engine's raw socket takes
     * precedence; the given socket is used only when the engine has none.
     */
    void closeSocket(boolean keepRaw, Socket socket)
    {
        SSLSocket sslSocket = null;
        if(sslEngine != null)
            sslSocket = sslEngine.sslSocket;
        Socket rawSocket;
        if(sslEngine != null)
            rawSocket = sslEngine.rawSocket;
        else
            rawSocket = null;
        if(rawSocket == null)
            rawSocket = socket;
        closeSockets(keepRaw, sslSocket, rawSocket);
    }

    /**
     * The SSL socket is closed only while SSL is active, and the raw socket only when keepRaw is
     * false; after closing the raw socket, the engine's reference to it is cleared.
     */
    void closeSockets(boolean keepRaw, Socket sslSocket, Socket rawSocket)
    {
        try
        {
            if(sslSocket != null && isSslActive())
                sslSocket.close();
            if(rawSocket != null && !keepRaw)
            {
                rawSocket.close();
                if(sslEngine != null && rawSocket == sslEngine.rawSocket)
                    sslEngine.rawSocket = null;
            }
        }
        catch(Throwable throwable)
        {
            // Any throwable, checked ones included, is rethrown unchanged instead of being
            // wrapped.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Removes the SSL layer but keeps the TCP connection: the transport goes back to the raw
     * socket, the SSL socket is closed with keepRaw true, and sslStatus returns to 0. Does nothing
     * unless SSL is active.
     */
    void shutdownSsl()
    {
        if(!isSslActive())
            return;
        Socket socket = transport.getSocket();
        transport.setReceiving(true);
        // The transport is switched to the raw socket before the SSL socket is closed, with
        // receiving set true around the switch and false after it.
        transport.setSocket(sslEngine.rawSocket);
        if(sslEngine.isSslSocket(socket))
            try
            {
                closeSockets(true, socket, sslEngine.rawSocket);
            }
            catch(Exception exception)
            {
                // only I/O errors from closing are ignored
                if(!(exception instanceof IOException))
                    throw exception;
            }
        transport.setReceiving(false);
        try
        {
            // Sets a short 100 ms read timeout on the raw socket; a failure to set it is ignored.
            sslEngine.rawSocket.setSoTimeout(100);
        }
        catch(Exception exception) { }
        sslStatus = 0;
    }

    /**
     * Certificate prompts are passed on only while connecting or connected; otherwise accept[] is
     * left as it came.
     */
    public void onAuthRequest(byte certificate[], String alias, String description, String status, boolean accept[])
    {
        synchronized(syncLock)
        {
            if(state == 1 || state == 2)
                dispatchAuthRequest(certificate, alias, description, status, accept);
        }
    }

    public void sendMessage(String s)
    {
        synchronized(syncLock)
        {
            notifyMessage(s);
        }
    }

    /**
     * SSL completion or failure reported by the engine goes through onSslDone under syncLock.
     */
    public void onSslError(ObriLixException error, Object rawSocket, Object sslSocket)
    {
        synchronized(syncLock)
        {
            onSslDone(error, rawSocket, sslSocket);
        }
    }

    /**
     * The SSL setters create the engine on demand through initSslEngine; the matching getters
     * return 0 or an empty string while there is no engine.
     */
    public void setSslCipherStrength(int value)
    {
        if(initSslEngine())
            sslEngine.setMinKeyBits(value);
    }

    public int getSslCipherStrength()
    {
        return sslEngine == null ? 0 : sslEngine.getMinKeyBits();
    }

    public void setSslProtocol(String value)
    {
        if(initSslEngine())
            sslEngine.setProtocol(value);
    }

    public String getSslProtocol()
    {
        return sslEngine != null ? sslEngine.getProtocol() : "";
    }

    public void setSslEnabledCiphers(String value)
    {
        if(initSslEngine())
            sslEngine.setCipherSuites(value);
    }

    public String getSslEnabledCiphers()
    {
        return sslEngine == null ? "" : sslEngine.getCipherSuiteList();
    }

    public void setSslEnabledProtocols(int value)
    {
        if(initSslEngine())
            sslEngine.setEnabledProtocols(value);
    }

    public int getSslEnabledProtocols()
    {
        return sslEngine == null ? 0 : sslEngine.getEnabledProtocols();
    }

    public CertificateStore2 getTrustedCerts()
    {
        return trustedCerts;
    }

    /**
     * A null name is stored as empty and leaves the engine alone; a nonempty name creates the
     * engine if needed and sets its provider.
     */
    public void setSslProvider(String value)
    {
        synchronized(syncLock)
        {
            sslProviderName = CodecUtil.nullToEmpty(value);
            if(sslProviderName.length() > 0 && initSslEngine())
                sslEngine.setProviderName(value);
        }
    }

    /**
     * Reports the engine's provider once the engine exists, and the stored name before that.
     */
    public String getSslProvider()
    {
        return sslEngine != null ? sslEngine.getProviderName() : sslProviderName;
    }

    public void setAcceptAnyServerCert(boolean value)
    {
        acceptAnyServerCert = value;
    }

    public boolean isAcceptAnyServerCert()
    {
        return acceptAnyServerCert;
    }

    /**
     * Sends nothing itself. It clears the line buffer, turns on autoRead and pumps events until
     * onDataReceived stores the next complete line in response. A connection is required (error
     * 1117); a disconnect while waiting throws the pending error, or 32000 when there is none.
     */
    String sendRequestAndWait()
    {
        boolean connected = state == 2;
        if(!connected)
            throw new ObriLixException(1117, "Action impossible while not connected.");
        // null marks that a line is awaited; onDataReceived collects into lineBuffer only while
        // response is null.
        response = null;
        lineBuffer.reset();
        lineBuffer.setContent(CryptoProvider.EMPTY_BYTES);
        setAutoRead(true);
        for(; response == null; doEvents())
            if(!isConnected())
                throw pendingError != null ? pendingError : new ObriLixException(32000, "Connection closed.");

        return response;
    }

    public Firewall getFirewallSettings()
    {
        return firewallSettings;
    }

    /**
     * Allowed only in state 0 or 3 (error 211). The settings are cloned so later changes to the
     * caller's object do not reach this client; if cloning fails, the caller's object is kept.
     * null turns proxy use off.
     */
    public void setFirewallSettings(Firewall firewall)
    {
        synchronized(syncLock)
        {
            boolean disconnected = state == 0 || state == 3;
            if(!disconnected)
                throw new ObriLixException(211, "Action impossible in control's present state.");
            if(firewall != null)
            {
                try
                {
                    firewallSettings = (Firewall)firewall.clone();
                }
                catch(Exception exception)
                {
                    firewallSettings = firewall;
                }
                // The stored settings start out marked as not connected; onConnectResult sets the
                // flag again once a connection is made.
                firewallSettings.setConnected(false);
            } else
            {
                firewallSettings = null;
            }
        }
    }

    public byte[] getFirewallData()
    {
        return firewallData;
    }

    /**
     * null clears the data; otherwise the whole array goes through setFirewallDataRange.
     */
    public void setFirewallData(byte data[])
    {
        setFirewallDataRange(data, 0, data != null ? data.length : 0);
    }

    /**
     * Copies length bytes starting at offset into a new array, so later changes to the caller's
     * array are not seen. Allowed only in state 0 or 3.
     */
    public void setFirewallDataRange(byte data[], int offset, int length)
    {
        synchronized(syncLock)
        {
            boolean disconnected = state == 0 || state == 3;
            if(!disconnected)
                throw new ObriLixException(211, "Action impossible in control's present state.");
            if(data == null)
            {
                firewallData = CryptoProvider.EMPTY_BYTES;
            } else
            {
                firewallData = new byte[length];
                System.arraycopy(data, offset, firewallData, 0, length);
            }
        }
    }

    /**
     * Stored for getLocalHost and passed to the transport, as an empty string when null. Refused
     * with 107 during a connection.
     */
    public void setLocalHost(String value)
    {
        synchronized(syncLock)
        {
            boolean disconnected = state == 0 || state == 3;
            if(!disconnected)
                throw new ObriLixException(107, "Cannot change the LocalHost at this time. A connection is in progress.");
            localHost = value;
            transport.setLocalHost(CodecUtil.nullToEmpty(value));
        }
    }

    /**
     * While connected, a nonempty localHost wins; readBoundAddress sets it from a SOCKS5 BIND
     * reply. Otherwise the transport's own value is returned.
     */
    public String getLocalHost()
    {
        String host;
        synchronized(syncLock)
        {
            if(state == 2 && localHost.length() > 0)
            {
                host = localHost;
            } else
            {
                host = transport.getLocalHost();
            }
        }
        return host;
    }

    /**
     * The port goes only to the transport; the localPort field keeps the port from a SOCKS5 BIND
     * reply.
     */
    public void setLocalPort(int port)
    {
        synchronized(syncLock)
        {
            boolean disconnected = state == 0 || state == 3;
            if(!disconnected)
                throw new ObriLixException(106, "Cannot change the LocalPort at this time. A connection is in progress.");
            transport.setLocalPort(port);
        }
    }

    /**
     * Same rule as getLocalHost: while connected, a nonzero localPort from a BIND reply wins over
     * the transport's value.
     */
    public int getLocalPort()
    {
        int port;
        synchronized(syncLock)
        {
            if(state == 2 && localPort != 0)
            {
                port = localPort;
            } else
            {
                port = transport.getLocalPort();
            }
        }
        return port;
    }

    /**
     * null is stored as empty; refused with 101 unless the client is disconnected or
     * disconnecting.
     */
    public void setRemoteHost(String value)
    {
        synchronized(syncLock)
        {
            boolean disconnected = state == 0 || state == 3;
            if(!disconnected)
                throw new ObriLixException(101, "Cannot change the RemoteHost at this time. A connection is in progress.");
            remoteHost = CodecUtil.nullToEmpty(value);
        }
    }

    public String getRemoteHost()
    {
        return remoteHost;
    }

    public void setRemotePort(int port)
    {
        synchronized(syncLock)
        {
            boolean disconnected = state == 0 || state == 3;
            if(!disconnected)
                throw new ObriLixException(100, "Cannot change the RemotePort at this time. A connection is in progress.");
            remotePort = port;
        }
    }

    public int getRemotePort()
    {
        return remotePort;
    }

    /**
     * Starts a timed operation and clears sslStatus, so a new connect begins with no SSL progress.
     */
    void beginOperation()
    {
        super.beginOperation();
        sslStatus = 0;
    }

    /**
     * Connects or disconnects under syncLock. Connecting while already connecting (1105) or
     * connected (104) is refused. When a timeout is set and no deadline is running yet, the call
     * starts its own timed operation and ends it in finally, clearing the deadline and popping the
     * thread it pushed.
     */
    public void setConnected(boolean connect)
    {
        synchronized(syncLock)
        {
            // timed is false when a deadline is already running, so a nested call leaves that
            // deadline alone.
            boolean timed = timeout > 0 && deadline == 0;
            if(connect)
                if(state == 1)
                    throw new ObriLixException(1105, "Already connecting. If you want to reconnect, close the current connection first.");
                else
                if(state == 2)
                    throw new ObriLixException(104, "Already connected. If you want to reconnect, close the current connection first.");
                else
                if(timed)
                    beginOperation();
                else
                    sslStatus = 0;
            try
            {
                // A nonzero timeout makes the call synchronous, so doConnect waits for the state
                // to change.
                doConnect(connect, timeout != 0);
            }
            finally
            {
                if(timed)
                {
                    deadline = 0L;
                    if(threadPushed)
                        popThread();
                }
            }
        }
    }

    /**
     * Sets up state and starts the transport's connect or disconnect. With sync it pumps events
     * until the state moves off its starting value (1 or 3). Transport errors reset the state to 0
     * and propagate.
     */
    void doConnect(boolean connect, boolean sync)
    {
        if(connect)
        {
            updateEffectiveSslMode();
            // With a proxy configured, the TCP connection goes to the proxy; the real remote host
            // and port are sent later in the proxy request.
            if(firewallSettings != null && firewallSettings.getType() != ConnectionSettings.firewallNone)
            {
                transport.setRemoteHost(firewallSettings.getHost());
                transport.setRemotePort(firewallSettings.getPort());
            } else
            {
                transport.setRemoteHost(remoteHost);
                transport.setRemotePort(remotePort);
            }
            if(delegateListener != null)
                delegateListener.onConnecting();
            state = 1;
            handshakeStep = 0;
            lineBuffer.reset();
            setError(null);
            // Automatic reading is on during the handshake so proxy and SSL replies reach
            // onDataReceived; finishConnect later restores the user's setting.
            transport.setAutoRead(true);
        } else
        {
            // Disconnecting while already disconnected still tells the transport to close, but
            // does not enter state 3.
            if(state == 0)
            {
                transport.changeState(false, false);
                return;
            }
            state = 3;
        }
        // connectMode 1 (synchronous) also makes the error handlers in onConnected and
        // onDataReceived drop the state to 0, which ends the wait loop below.
        connectMode = sync ? 1 : 2;
        int oldState = state;
        try
        {
            transport.changeState(connect, sync);
        }
        catch(ObriLixException error)
        {
            state = 0;
            throw error;
        }
        // Any callback that sets a new state (2 on success, 0 on failure or disconnect) ends the
        // loop.
        if(connectMode == 1)
            while(oldState == state)
                try
                {
                    doEvents();
                }
                catch(ObriLixException error)
                {
                    state = 0;
                    transport.changeState(false, false);
                    throw error;
                }

    }

    public boolean isConnected()
    {
        return state == 2;
    }

    /**
     * The value is always stored, but it reaches the transport only while connected, since
     * finishConnect reapplies it after the handshake.
     */
    public void setAutoRead(boolean value)
    {
        synchronized(syncLock)
        {
            autoRead = value;
            if(state == 2)
                transport.setAutoRead(value);
        }
    }

    public boolean isAutoRead()
    {
        return autoRead;
    }

    /**
     * The value passes through CodecUtil.copyBytes and reaches the transport only while connected;
     * applySocketOptions applies it at connect.
     */
    public void setEolBytes(byte value[])
    {
        synchronized(syncLock)
        {
            eolBytes = CodecUtil.copyBytes(value);
            if(state == 2)
                transport.setEolBytes(eolBytes);
        }
    }

    public byte[] getEolBytes()
    {
        return eolBytes;
    }

    /**
     * Sends in chunks of at most chunkSize bytes and checks before each chunk that the connection
     * is still up (1117 otherwise). For example, 150000 bytes with the default 65536 go out as
     * 65536, 65536 and 18928.
     */
    void write(byte data[], int offset, int length, int mode, int chunkSize)
    {
        synchronized(syncLock)
        {
            int count;
            for(; length > 0; length -= count)
            {
                if(state != 2)
                    throw new ObriLixException(1117, "Action impossible while not connected.");
                count = length > chunkSize ? chunkSize : length;
                transport.write(data, offset, count, mode);
                offset += count;
            }
        }
    }

    /**
     * Sends the whole array, in chunks of 64 KiB (0x10000).
     */
    void write(byte data[], int mode)
    {
        write(data, 0, data.length, mode, 0x10000);
    }

    void write(byte data[], int offset, int length, int mode)
    {
        write(data, offset, length, mode, 0x10000);
    }

    /**
     * Also sets the transport's packet size at once, whatever the state.
     */
    public void setMaxLineLength(int value)
    {
        synchronized(syncLock)
        {
            maxLineLength = value;
            transport.setPacketSize(value);
        }
    }

    public int getMaxLineLength()
    {
        return maxLineLength;
    }

    /**
     * Always false; the setter below only takes the lock and stores nothing.
     */
    public boolean usesHttpPolicyFileMethod()
    {
        return false;
    }

    public void setHttpPolicyFileMethod(boolean value)
    {
        synchronized(syncLock) { }
    }

    public void setLinger(boolean value)
    {
        synchronized(syncLock)
        {
            transport.setLinger(value);
        }
    }

    public boolean isLinger()
    {
        return transport.isLinger();
    }

    public void setLingerTime(int value)
    {
        synchronized(syncLock)
        {
            transport.setLingerTime(value);
        }
    }

    public int getLingerTime()
    {
        return transport.getLingerTime();
    }

    public void setTcpNoDelay(boolean value)
    {
        synchronized(syncLock)
        {
            transport.setTcpNoDelay(value);
        }
    }

    public boolean isTcpNoDelay()
    {
        return transport.isTcpNoDelay();
    }

    public void setTcpKeepAlive(boolean value)
    {
        synchronized(syncLock)
        {
            transport.setTcpKeepAlive(value);
        }
    }

    public boolean isTcpKeepAlive()
    {
        return transport.isTcpKeepAlive();
    }

    public void setKeepAliveTime(int value)
    {
        synchronized(syncLock)
        {
            transport.setKeepAliveTime(value);
        }
    }

    public int getKeepAliveTime()
    {
        return transport.getKeepAliveTime();
    }

    public void setKeepAliveInterval(int value)
    {
        synchronized(syncLock)
        {
            transport.setKeepAliveInterval(value);
        }
    }

    public int getKeepAliveInterval()
    {
        return transport.getKeepAliveInterval();
    }

    public void setInBufferSize(int value)
    {
        synchronized(syncLock)
        {
            transport.setInBufferSize(value);
        }
    }

    public int getInBufferSize()
    {
        return transport.getInBufferSize();
    }

    public void setOutBufferSize(int value)
    {
        synchronized(syncLock)
        {
            transport.setOutBufferSize(value);
        }
    }

    public int getOutBufferSize()
    {
        return transport.getOutBufferSize();
    }

    public void setTimeout(int value)
    {
        super.setTimeout(value);
    }

    /**
     * Opens an HTTP CONNECT tunnel. It sends a request line naming remoteHost:remotePort, then a
     * Basic Proxy-Authorization line when the settings carry an authorization, then the raw
     * firewallData, and finally CRLF to end the header block.
     */
    private void sendConnectRequest()
    {
        StringBuffer request = (new StringBuffer("CONNECT ")).append(remoteHost).append(":").append(remotePort).append(" ").append("HTTP/1.0").append("\r\n");

        String authorization = firewallSettings.getAuthorization();
        if(authorization.length() > 0)
            request.append("Proxy-Authorization: Basic ").append(authorization).append("\r\n");
        transport.send(CodecUtil.toBytes(request.toString()));
        if(firewallData.length > 0)
            transport.send(firewallData);
        transport.send(CryptoProvider.CRLF_BYTES);
    }

    /**
     * Reads the proxy's reply to CONNECT one LF-ended piece at a time. While firewallReply is null
     * the status line is still being collected. After it, header lines are skipped until a blank
     * one (empty or a lone CR), where the status decides the outcome.
     */
    private void handleHttpReply(byte line[], boolean complete)
    {
        if(firewallReply == null)
        {
            if(complete)
            {
                // keep the status line without a trailing carriage return
                scratchBuffer.append(line, 0, line.length);
                int length = scratchBuffer.size();
                if(scratchBuffer.byteAt(length - 1) == 13)
                    length--;
                // For a status line ending in CR, such as 'HTTP/1.0 200 OK\r', the stored reply
                // drops that final CR.
                firewallReply = scratchBuffer.subBytes(0, length);
            } else
            {
                scratchBuffer.update(line);
            }
        } else
        if(complete && (line.length == 0 || line[0] == 13))
        {
            // Index 9 holds the character '2' (50) for any 2xx status, which finishes the
            // handshake. Any other status, or a reply too short to have index 9, raises error 118
            // carrying the status line.
            try
            {
                // first digit of the status code in "HTTP/1.x NNN"
                if(firewallReply[9] == 50)
                    finishProxyHandshake();
                else
                {
                    StringBuffer message = (new StringBuffer("Firewall error. ")).append(CodecUtil.newString(firewallReply)).append(".");
                    throw new ObriLixException(118, message.toString());
                }
            }
            catch(IndexOutOfBoundsException e)
            {
                StringBuffer message = (new StringBuffer("Firewall error. ")).append(CodecUtil.newString(firewallReply)).append(".");
                throw new ObriLixException(118, message.toString());
            }
        }
    }

    /**
     * Type 4 uses NTLM and any other type uses Negotiate; only types 4 and 5 reach this method.
     */
    private String getAuthScheme()
    {
        return firewallSettings.getType() != 4 ? "Negotiate" : "NTLM";
    }

    /**
     * Produces the base64 token for a Proxy-Authorization header. The challenge is base64-decoded
     * from Latin-1, the NtlmEngine built on first use turns it into a token, and the token is
     * base64-encoded with its CRLF line breaks removed. A null token gives an empty string; any
     * failure becomes an error with code 0.
     */
    String buildAuthHeader(String scheme, String user, String password, String host, String challenge)
    {
        if(ntlmAuthenticator == null)
            ntlmAuthenticator = new NtlmEngine(false, useSystemSspi);
        try
        {
            byte token[] = CodecUtil.decodeBase64(CodecUtil.toLatin1Bytes(challenge));
            token = ntlmAuthenticator.getAuthToken(scheme, user, domain, password, host, token);
            if(token == null)
                return "";
            return CodecUtil.toLatin1String(CodecUtil.encodeBase64(token)).replaceAll("\r\n", "");
        }
        catch(Exception exception)
        {
            throw new ObriLixException(0, ObriLixException.messageOf(exception));
        }
    }

    /**
     * First leg of the NTLM or Negotiate proxy exchange: a CONNECT carrying a token built from an
     * empty challenge, with Proxy-Connection: Keep-Alive. handleNtlmReply takes over at step 1.
     */
    private void sendAuthConnect()
    {
        String token = buildAuthHeader(getAuthScheme(), firewallSettings.getUser(), firewallSettings.getPassword(), getRemoteHost(), "");
        String request = (new StringBuffer("CONNECT ")).append(remoteHost).append(":").append(remotePort).append(" ").append("HTTP/1.0").append("\r\n").append("Proxy-Authorization: ").append(getAuthScheme()).append(" ").append(token).append("\r\n").append("Proxy-Connection: Keep-Alive").append("\r\n").append("\r\n").toString();
        transport.send(CodecUtil.toBytes(request));
        if(firewallData.length > 0)
            transport.send(firewallData);
        handshakeStep = 1;
    }

    /**
     * Steps through the proxy's replies to the authenticated CONNECT, one complete line at a time,
     * gathered in lineBuffer. Step 1 reads the first reply's status, 2 its headers and 3 its body.
     * Step 4 reads the second reply's status, and 5 its headers up to the blank line that finishes
     * the handshake.
     */
    private void handleNtlmReply(byte line[], boolean complete)
    {
        lineBuffer.update(line);
        if(!complete)
            return;
        String headerName = "";
        String headerValue = "";
        String headerLine = "";
        switch(handshakeStep)
        {
        case 1:
            String statusLine = lineBuffer.toCharsetString();
            String codeText;
            String reason;
            int code;
            int space2;
            int space1;
            // The code sits between the first and second spaces: 'HTTP/1.1 407 Proxy
            // Authentication Required' gives code 407 and reason 'Proxy Authentication Required'.
            space1 = statusLine.indexOf(" ");
            space2 = statusLine.indexOf(" ", space1 + 1);
            codeText = statusLine.substring(space1 + 1, space2);
            reason = statusLine.substring(space2 + 1);
            code = Integer.parseInt(codeText);
            switch(code) {
            // Only an authentication demand (401 or 407) lets the exchange go on; any other status
            // disconnects, reports 118 to the status listener and throws.
            case 401:
            case 407:
                break;

            default:
                doConnect(false, false);
                onError(118, statusLine);
                StringBuffer message = (new StringBuffer("Firewall error: ")).append(code).append(" ").append(reason);
                throw new ObriLixException(118, message.toString());
            }
            lineBuffer.reset();
            handshakeStep = 2;
            break;

        case 2:
            headerLine = lineBuffer.toCharsetString();
            headerName = HeaderParser.getHeaderName(headerLine);
            headerValue = HeaderParser.getHeaderValue(headerLine);
            // Content-Length sets how many body bytes step 3 must pass over before the second
            // request is sent.
            if(headerName.equalsIgnoreCase("Content-Length"))
            {
                contentLength = Integer.parseInt(headerValue);
                bodyReceived = 0;
            } else
            if(headerName.equalsIgnoreCase("Proxy-Authenticate"))
            {
                // The challenge is whatever follows the scheme name and a space, so 'NTLM abc'
                // keeps 'abc'. A header with nothing after the scheme leaves scratchBuffer
                // unchanged.
                String scheme = getAuthScheme();
                if(headerValue.length() > scheme.length() + 1)
                    scratchBuffer.setString(headerValue.substring(scheme.length() + 1));
            }
            // The blank line that ends the headers moves on to the body.
            if(complete && line.length == 0)
                handshakeStep = 3;
            lineBuffer.reset();
            break;

        case 3:
            // Lines arrive without their CRLF, so 2 is added back for each one; a 40-byte body
            // sent as two 18-byte lines reaches 40 after the second line.
            bodyReceived += line.length + 2;
            lineBuffer.reset();
            if(bodyReceived >= contentLength)
            {
                // Second leg: the token answers the stored challenge and goes out in a new
                // CONNECT, and the body counters are cleared.
                String token = buildAuthHeader(getAuthScheme(), firewallSettings.getUser(), firewallSettings.getPassword(), getRemoteHost(), scratchBuffer.toCharsetString());
                String request = (new StringBuffer("CONNECT ")).append(getRemoteHost()).append(":").append(getRemotePort()).append(" ").append("HTTP/1.0").append("\r\n").append("Proxy-Authorization: ").append(getAuthScheme()).append(" ").append(token).append("\r\n").append("Proxy-Connection: Keep-Alive").append("\r\n").append("\r\n").toString();
                transport.send(CodecUtil.toBytes(request));
                contentLength = 0;
                bodyReceived = 0;
                handshakeStep = 4;
            }
            break;

        case 4:
            String replyLine = lineBuffer.toCharsetString();
            int replySpace2;
            String replyCode;
            String replyReason;
            int replySpace1;
            replySpace1 = replyLine.indexOf(" ");
            replySpace2 = replyLine.indexOf(" ", replySpace1 + 1);
            replyCode = replyLine.substring(replySpace1 + 1, replySpace2);
            replyReason = replyLine.substring(replySpace2 + 1);
            // Any non-2xx reply to the second CONNECT disconnects and fails with 118, reporting
            // the stored challenge text to the status listener.
            if(replyCode.charAt(0) != '2')
            {
                doConnect(false, false);
                onError(118, scratchBuffer.toCharsetString());
                StringBuffer replyMessage = (new StringBuffer("Firewall error: ")).append(replyCode).append(" ").append(replyReason);
                throw new ObriLixException(118, replyMessage.toString());
            }
            lineBuffer.reset();
            handshakeStep = 5;
            break;

        // Headers of the successful reply are dropped; the blank line after them completes the
        // proxy step.
        case 5:
            lineBuffer.reset();
            if(complete && line.length == 0)
                finishProxyHandshake();
            break;
        }
    }

    /**
     * Handles the 8-byte reply used for SOCKS4 and SOCKS4a. Byte 1 is the result: 90 means
     * granted, and anything else is error 118.
     */
    private void handleSocks4Reply(byte reply[], boolean complete)
    {
        if(reply[1] == 90)
        {
            finishProxyHandshake();
            return;
        }
        String detail;
        try
        {
            // socks4Errors is indexed from 90, so code 91 gives 'Request rejected or failed.'.
            // Only codes 91 to 93 have texts; other codes, including negative bytes for values
            // over 127, get '<not known>'.
            StringBuffer text = (new StringBuffer(String.valueOf(reply[1]))).append(": ").append(socks4Errors[reply[1] - 90]);
            detail = text.toString();
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            detail = String.valueOf(reply[1]).concat(": <not known>");
        }
        StringBuffer message = (new StringBuffer("Firewall error. ")).append(detail).append(".");
        throw new ObriLixException(118, message.toString());
    }

    // SOCKS address: type 1 with four IPv4 octets, otherwise type 3 with the host name
    private byte[] encodeAddress(String host)
    {
        // Parses up to four numeric dot-separated parts. i ends at 5 for a full IPv4 address and
        // is forced to 6 by a fifth part or a non-numeric one.
        StringTokenizer octets = new StringTokenizer(host, ".");
        byte address[] = new byte[5];
        address[0] = 1;
        int i = 1;
        while(octets.hasMoreTokens())
        {
            if(i > 4)
            {
                i = 6;
                break;
            }
            try
            {
                address[i++] = (byte)Integer.parseInt(octets.nextToken());
            }
            catch(NumberFormatException e)
            {
                i = 6;
                break;
            }
        }

        // A host with no parts (i still 1) or a non-numeric one goes as type 3: a length byte,
        // then the name. A 10-character name gives 12 bytes starting 3, 10, and the empty string
        // gives just 3, 0.
        if(i == 1 || i == 6)
        {
            byte hostLength = (byte)host.length();
            byte encoded[] = new byte[hostLength + 2];
            encoded[0] = 3;
            encoded[1] = hostLength;
            byte hostBytes[] = CodecUtil.toBytes(host);
            System.arraycopy(hostBytes, 0, encoded, 2, hostLength);
            return encoded;
        } else
        {
            // A type 1 result is the byte 1 followed by the four octets, 5 bytes in all.
            return address;
        }
    }

    /**
     * Builds a SOCKS4 CONNECT: version 4, command 1, the port big-endian, four IPv4 bytes, the
     * user id and a closing zero, so user 'bob' gives 3 + 9 = 12 bytes. A name is first resolved
     * to an address, which then replaces remoteHost; a resolution failure raises 118.
     */
    private void sendSocks4Connect()
    {
        byte address[] = encodeAddress(remoteHost);
        if(address[0] != 1)
            try
            {
                remoteHost = NetUtil.resolve(remoteHost, isUseIPv6());
                address = encodeAddress(remoteHost);
            }
            catch(Exception exception)
            {
                throw new ObriLixException(118, "Firewall error. Only resolved ip addresses are accepted.");
            }
        byte user[] = CodecUtil.toBytes(firewallSettings.getUser());
        byte request[] = new byte[user.length + 9];
        request[0] = 4;
        request[1] = 1;
        // Port 8080 (0x1F90) becomes the bytes 0x1F, 0x90.
        request[2] = (byte)(remotePort >> 8);
        request[3] = (byte)(remotePort & 0xff);
        // Skips the type byte of the encoded address.
        System.arraycopy(address, 1, request, 4, 4);
        System.arraycopy(user, 0, request, 8, user.length);
        request[request.length - 1] = 0;
        transport.send(request);
    }

    /**
     * Tries plain SOCKS4 first. When the name cannot be resolved locally (error 118), it sends a
     * SOCKS4a request instead, which carries the name for the proxy to resolve. Other errors pass
     * through.
     */
    private void sendSocks4aConnect()
    {
        byte user[];
        try
        {
            sendSocks4Connect();
        }
        catch(ObriLixException e)
        {
            if(e.getErrorCode() != 118)
            {
                throw e;
            } else
            {
            user = CodecUtil.toBytes(firewallSettings.getUser());
            byte address[] = encodeAddress(remoteHost);
            int addressLength = address.length;
            // The request holds the 8-byte header, the user id and its zero, the name without its
            // two-byte type and length prefix, and the name's zero. User 'bob' and a 10-character
            // name give 8 + 3 + 1 + 10 + 1 = 23 bytes.
            byte request[] = new byte[8 + user.length + 1 + (addressLength - 2) + 1];
            request[0] = 4;
            request[1] = 1;
            request[2] = (byte)(remotePort >> 8);
            request[3] = (byte)(remotePort & 0xff);
            request[6] = 0;
            request[5] = 0;
            request[4] = 0;
            request[7] = 1;
            System.arraycopy(user, 0, request, 8, user.length);
            request[8 + user.length] = 0;
            System.arraycopy(address, 2, request, 9 + user.length, addressLength - 2);
            request[request.length - 1] = 0;
            transport.send(request);
                return;
            }
        }
    }

    /**
     * SOCKS5 greeting offering two methods, 0 (no authentication) and 2 (username and password);
     * the 2-byte answer is read at handshake step 1.
     */
    private void sendSocks5Greeting()
    {
        byte greeting[] = new byte[4];
        greeting[0] = 5;
        greeting[1] = 2;
        greeting[2] = 0;
        greeting[3] = 2;
        transport.send(greeting);
    }

    /**
     * Username/password sub-negotiation: version 1, the user length and bytes, then the password
     * length and bytes. 'bob' and 'secret' give 3 + 3 + 6 = 12 bytes; each length goes in a single
     * byte.
     */
    private void sendSocks5Auth()
    {
        byte user[] = CodecUtil.toBytes(firewallSettings.getUser());
        byte password[] = CodecUtil.toBytes(firewallSettings.getPassword());
        byte request[] = new byte[3 + user.length + password.length];
        request[0] = 1;
        request[1] = (byte)user.length;
        System.arraycopy(user, 0, request, 2, user.length);
        request[2 + user.length] = (byte)password.length;
        System.arraycopy(password, 0, request, 3 + user.length, password.length);
        transport.send(request);
    }

    /**
     * Starts the SOCKS5 request phase. The first 5 reply bytes (version, status, reserved, address
     * type and the address's first byte) are read before the address length is known. In listener
     * mode the stored endpoints are cleared so readBoundAddress can fill them from the proxy's
     * replies.
     */
    private void startSocks5Connect()
    {
        // null tells readBoundAddress that no bound address is being collected;
        // handleSocks5Address sets it in listener mode.
        resolvedAddress = null;
        transport.setPacketSize(5);
        if(firewallListener)
        {
            localHost = "";
            localPort = 0;
            remoteHost = "";
            remotePort = 0;
            sendSocks5ResolveRequest();
        } else
        {
            sendSocks5ConnectRequest();
        }
    }

    /**
     * SOCKS5 CONNECT (command 1): version 5, the command, a reserved 0, the encoded address, then
     * the port big-endian. A 10-character name makes 12 + 5 = 17 bytes.
     */
    private void sendSocks5ConnectRequest()
    {
        byte address[] = encodeAddress(remoteHost);
        int addressLength = address.length;
        byte request[] = new byte[addressLength + 5];
        request[0] = 5;
        request[1] = 1;
        request[2] = 0;
        System.arraycopy(address, 0, request, 3, addressLength);
        request[3 + addressLength] = (byte)(remotePort >> 8);
        request[4 + addressLength] = (byte)(remotePort & 0xff);
        transport.send(request);
    }

    /**
     * SOCKS5 BIND (command 2) with an empty name and port 0, which gives the 7 bytes 5, 2, 0, 3,
     * 0, 0, 0.
     */
    private void sendSocks5ResolveRequest()
    {
        byte address[] = encodeAddress("");
        int addressLength = address.length;
        byte request[] = new byte[addressLength + 5];
        request[0] = 5;
        request[1] = 2;
        request[2] = 0;
        System.arraycopy(address, 0, request, 3, addressLength);
        request[3 + addressLength] = 0;
        request[4 + addressLength] = 0;
        transport.send(request);
    }

    /**
     * Uses the address type and first address byte from the 5-byte reply head to size the rest.
     * IPv4 needs 3 more address bytes plus 2 port bytes (5), IPv6 15 plus 2 (17), and a name its
     * length plus 2. In listener mode the first byte is kept as the start of the text address.
     */
    private void handleSocks5Address(byte addressType, byte firstByte)
    {
        String prefix = "";
        byte remaining;
        switch(addressType)
        {
        case 1:
            remaining = 5;
            prefix = String.valueOf(firstByte & 0xff).concat(".");
            break;

        case 4:
            remaining = 17;
            prefix = String.valueOf(CodecUtil.hexByte(firstByte)).concat(":");
            break;

        case 3:
            // For a name the first byte is its length, so a 12-character name leaves 14 bytes to
            // read.
            remaining = (byte)(firstByte + 2);
            break;

        default:
            StringBuffer message = (new StringBuffer("Firewall error. ")).append(CodecUtil.toSpacedHex(firewallReply)).append(".");
            throw new ObriLixException(118, message.toString());
        }
        if(firewallListener)
            resolvedAddress = prefix;
        handshakeStep = 4;
        transport.setPacketSize(remaining);
    }

    /**
     * Finishes reading a SOCKS5 reply address. Without listener mode the handshake ends here. In
     * listener mode the first BIND reply gives localHost and localPort and moves to step 3 for a
     * second reply. The second reply gives remoteHost and remotePort and ends the handshake.
     */
    private void readBoundAddress(byte reply[])
    {
        if(resolvedAddress == null)
        {
            finishProxyHandshake();
            return;
        }
        int i = 0;
        int port;
        try
        {
            // A prefix ending in '.' means IPv4: three more octets follow, and the port is at
            // index 3.
            if(resolvedAddress.endsWith("."))
            {
                i = 3;
                resolvedAddress = String.valueOf(resolvedAddress).concat(String.valueOf((new StringBuffer(String.valueOf(reply[0] & 0xff))).append(".").append(reply[1] & 0xff).append(".").append(reply[2] & 0xff)));
            } else
            if(resolvedAddress.length() == 0)
            {
                // An empty prefix means a name: every byte except the last two, which hold the
                // port.
                i = reply.length - 2;
                resolvedAddress = CodecUtil.bytesToString(reply, 0, i);
            } else
            {
                // Otherwise the address is IPv6: the remaining 15 bytes are written in hex and
                // joined by colons, and the port is at index 15.
                for(i = 0; i < 15; i++)
                {
                    resolvedAddress = String.valueOf(resolvedAddress).concat(String.valueOf(CodecUtil.hexByte(reply[i])));
                    if(i < 14)
                        resolvedAddress = String.valueOf(resolvedAddress).concat(":");
                }

            }
            // The port is big-endian, so the bytes 0x1F, 0x90 give 8080.
            port = (reply[i] & 0xff) << 8 | reply[i + 1] & 0xff;
        }
        catch(Exception exception)
        {
            StringBuffer message = (new StringBuffer("Firewall error. ")).append(CodecUtil.toSpacedHex(firewallReply)).append(".");
            throw new ObriLixException(118, message.toString());
        }
        // startSocks5Connect cleared localHost, so it is empty only for the first BIND reply.
        if(localHost.length() == 0)
        {
            localHost = resolvedAddress;
            localPort = port;
            handshakeStep = 3;
        } else
        {
            remoteHost = resolvedAddress;
            remotePort = port;
            finishProxyHandshake();
        }
        resolvedAddress = null;
    }

    /**
     * Dispatches SOCKS5 replies by handshake step: 1 the method choice, 2 the authentication
     * result, 3 the request reply head, and 4 the rest of the address and the port.
     */
    private void handleSocks5Reply(byte reply[], boolean complete)
    {
        switch(handshakeStep)
        {
        case 0:
        default:
            break;

        case 1:
            // The proxy picks password authentication (2), no authentication (0), or none of the
            // offered methods (0xFF, read as -1).
            if(reply[1] == 2)
            {
                handshakeStep = 2;
                sendSocks5Auth();
            } else
            if(reply[1] == 0)
            {
                handshakeStep = 3;
                startSocks5Connect();
            } else
            if(reply[1] == -1)
            {
                handshakeStep = 0;
                throw new ObriLixException(118, "Firewall error. Authentication method not accepted by server.");
            } else
            {
                throw new ObriLixException(118, "Firewall error. Authentication method not accepted by server.");
            }
            break;

        case 2:
            if(reply[1] == 0)
            {
                handshakeStep = 3;
                startSocks5Connect();
            } else
            {
                String message = (new StringBuffer("Firewall error. User ")).append(firewallSettings.getUser()).append(" not accepted.").toString();
                throw new ObriLixException(118, message);
            }
            break;

        case 3:
            if(reply[1] == 0)
            {
                handleSocks5Address(reply[3], reply[4]);
            } else
            {
                String detail;
                try
                {
                    // socks5Errors is indexed by the reply code, so 5 gives 'Connection refused.';
                    // codes outside 1 to 8 give 'Unassigned'.
                    StringBuffer text = (new StringBuffer(String.valueOf(reply[1]))).append(": ").append(socks5Errors[reply[1]]);
                    detail = text.toString();
                }
                catch(ArrayIndexOutOfBoundsException e)
                {
                    detail = String.valueOf(reply[1]).concat(": Unassigned");
                }
                StringBuffer message = (new StringBuffer("Firewall error.")).append(detail).append(".");
                throw new ObriLixException(118, message.toString());
            }
            break;

        case 4:
            readBoundAddress(reply);
            break;
        }
    }

    /**
     * Puts the application's line settings back on the transport after the handshake has used its
     * own.
     */
    private void applySocketOptions()
    {
        transport.setEolBytes(eolBytes);
        transport.setPacketSize(maxLineLength);
        transport.setSingleLineMode(singleLineMode);
    }

    /**
     * Transport callback once the TCP connect finishes. On failure it reports and stops. On
     * success it starts a session and either sends the first proxy request, setting the
     * transport's line splitting to suit that proxy's reply, or goes straight to
     * finishProxyHandshake.
     */
    void onConnected(ObriLixException error)
    {
        if(error != null)
        {
            fireStatus("Remote host disconnected.", error);
            setError(error);
            onConnectResult(error);
            return;
        }
        beginSession();
        try
        {
            if(firewallSettings != null && firewallSettings.getType() != ConnectionSettings.firewallNone)
            {
                transport.setSingleLineMode(false);
                switch(firewallSettings.getType())
                {
                // SOCKS4 replies are a fixed 8 bytes with no line end.
                case ConnectionSettings.firewallSocks4:
                    transport.setEolBytes(CryptoProvider.EMPTY_BYTES);
                    transport.setPacketSize(8);
                    sendSocks4Connect();
                    break;

                // Type 6 reads the same 8-byte reply but sends its request through
                // sendSocks4aConnect.
                case 6:
                    transport.setEolBytes(CryptoProvider.EMPTY_BYTES);
                    transport.setPacketSize(8);
                    sendSocks4aConnect();
                    break;

                // The HTTP tunnel reads LF-ended lines; firewallReply null tells handleHttpReply
                // that the status line comes next.
                case ConnectionSettings.firewallTunnel:
                    transport.setEolBytes(CryptoProvider.LF_BYTE);
                    scratchBuffer.reset();
                    firewallReply = null;
                    sendConnectRequest();
                    break;

                // SOCKS5 starts at step 1, reading the 2-byte method reply.
                case ConnectionSettings.firewallSocks5:
                    handshakeStep = 1;
                    transport.setEolBytes(CryptoProvider.EMPTY_BYTES);
                    transport.setPacketSize(2);
                    sendSocks5Greeting();
                    break;

                // Types 4 and 5 read whole lines for the authenticated CONNECT exchange.
                case 4:
                case 5:
                    transport.setSingleLineMode(true);
                    scratchBuffer.reset();
                    firewallReply = null;
                    sendAuthConnect();
                    break;

                case ConnectionSettings.firewallNone:
                default:
                    break;
                }
            } else
            {
                finishProxyHandshake();
            }
        }
        catch(ObriLixException e)
        {
            setError(e);
            // Dropping the state to 0 ends the wait loop of a synchronous connect in doConnect.
            if(connectMode == 1)
                state = 0;
            try
            {
                transport.changeState(false, false);
            }
            catch(ObriLixException closeError)
            {
                return;
            }
        }
    }

    /**
     * Transport callback for received bytes, where complete marks the end of a line or packet.
     * When connected, the bytes become the line awaited by sendRequestAndWait or go to
     * outputStream, and always reach the status listener. Before that, they go to the handler for
     * the configured proxy type, or are held until the connection is reported when there is no
     * proxy.
     */
    void onDataReceived(byte data[], boolean complete)
    {
        // Once an error is pending, received data is no longer processed.
        if(pendingError != null)
            return;
        if(state == 2)
        {
            if(response == null)
            {
                lineBuffer.update(data);
                if(complete)
                {
                    response = lineBuffer.toString();
                    lineBuffer.reset();
                    // Automatic reading stops after the one awaited line.
                    setAutoRead(false);
                }
            } else
            {
                try
                {
                    if(outputStream != null)
                        outputStream.write(data);
                }
                catch(Exception exception)
                {
                    setError(exception);
                }
            }
            notifyData(data, complete);
            return;
        }
        try
        {
            if(firewallSettings == null || firewallSettings.getType() == ConnectionSettings.firewallNone)
            {
                // Without a proxy, data arriving before state 2 waits in 100 ms steps and is then
                // delivered again; it is dropped if the socket was swapped or a disconnect began.
                Socket socket = transport.getSocket();
                do
                {
                    if(socket != transport.getSocket() || state == 3)
                        return;
                    NetUtil.waitOn(syncLock, 100);
                } while(state != 2);
                onDataReceived(data, complete);
            } else
            {
                switch(firewallSettings.getType())
                {
                case ConnectionSettings.firewallSocks4:
                case 6:
                    handleSocks4Reply(data, complete);
                    break;

                case ConnectionSettings.firewallTunnel:
                    handleHttpReply(data, complete);
                    break;

                case ConnectionSettings.firewallSocks5:
                    handleSocks5Reply(data, complete);
                    break;

                case 4:
                case 5:
                    handleNtlmReply(data, complete);
                    break;

                case ConnectionSettings.firewallNone:
                default:
                    break;
                }
            }
        }
        catch(ObriLixException e)
        {
            // A synchronous connect sees state 0 and stops waiting; errors from the close that
            // follows are dropped.
            setError(e);
            if(connectMode == 1)
                state = 0;
            try
            {
                transport.changeState(false, false);
            }
            catch(ObriLixException closeError)
            {
                return;
            }
        }
    }

    /**
     * Transport callback when the connection ends or could not be made. A failure during
     * connecting is reported as a connect result (32000 when no error is known); a drop afterwards
     * is reported as a disconnect.
     */
    void onConnectFailed(ObriLixException error)
    {
        if(error != null)
            setError(error);
        endSession();
        sslStatus = 0;
        if(state == 1)
            onConnectResult(pendingError != null ? pendingError : new ObriLixException(32000, "Could not establish connection."));
        else
        if(state != 0)
            onDisconnectResult(pendingError);
        if(firewallSettings != null)
            firewallSettings.setConnected(false);
    }

    /**
     * Socket errors reach the error report only while connected.
     */
    void onSocketError(ObriLixException error)
    {
        if(state == 2)
            reportError(error);
    }

    /**
     * Wakes the owning thread, then waits in 20 ms steps until the posted events are delivered or
     * an error is pending.
     */
    void waitForEvents()
    {
        NetUtil.notifyLock(syncLock);
        while(pendingError == null && !deferredEvents.isDrained())
            waitFor(20);
    }

    void notifyMessage(String text)
    {
        onText(text);
    }

    /**
     * Calls the listeners directly on the owning thread, or when no owner is set; from another
     * thread the text is posted and this thread waits for delivery. Both listeners receive the
     * text.
     */
    public void onText(String text)
    {
        if(currentThread == null || NetUtil.currentThread() == currentThread)
        {
            if(delegateListener != null)
                delegateListener.onText(text);
            if(eventListener != null)
                eventListener.onText(text);
        } else
        {
            deferredEvents.postText(text);
            waitForEvents();
        }
    }

    void dispatchAuthRequest(byte certificate[], String alias, String description, String status, boolean accept[])
    {
        onRecordData(certificate, alias, description, status, accept);
    }

    /**
     * Decides whether to accept a server certificate. acceptAnyServerCert accepts all; otherwise a
     * nonempty trusted store holding just '*' accepts all, and any other store must equal the
     * received certificate. A true already in accept[0] is kept. The delegate listener, or else
     * the event listener, then sees accept[0] and may change it.
     */
    public void onRecordData(byte certificate[], String alias, String description, String status, boolean accept[])
    {
        if(currentThread == null || NetUtil.currentThread() == currentThread)
        {
            CertificateStore2 trusted = getTrustedCerts();
            CertificateStore2 received = new CertificateStore2(certificate);
            if(acceptAnyServerCert)
                accept[0] = true;
            else
            if(trusted != null)
            {
                byte trustedBytes[] = trusted.getCertBytes();
                if(!accept[0] && trustedBytes.length > 0)
                    if(CodecUtil.bytesEqual(trustedBytes, wildcardBytes))
                        accept[0] = true;
                    else
                        accept[0] = CodecUtil.certificateEquals(trustedBytes, received.getCertBytes());
            }
            if(delegateListener != null)
                delegateListener.onRecordData(certificate, alias, description, status, accept);
            else
            if(eventListener != null)
                eventListener.onRecordData(certificate, alias, description, status, accept);
        } else
        {
            deferredEvents.postRecordData(certificate, alias, description, status, accept);
            waitForEvents();
        }
    }

    /**
     * Binary events are ignored.
     */
    public void onBinaryEvent(int length, byte data[])
    {
    }

    /**
     * On the owning thread, success posts a status and switches the transport's receiving off,
     * while failure records the error and disconnects. sslStatus becomes 3 in both cases, so
     * isSslActive then depends on the engine's socket.
     */
    void onSslHandshakeComplete(ObriLixException error)
    {
        if(currentThread == null || NetUtil.currentThread() == currentThread)
        {
            if(error == null)
            {
                fireStatus("SSL handshake complete.", pendingError);
                transport.setReceiving(false);
            } else
            {
                setError(error);
                fireStatus("SSL connection broken.", pendingError);
                try
                {
                    doConnect(false, false);
                }
                catch(ObriLixException e) { }
            }
            // The result is reported only once connected, or on failure.
            if(state == 2 || error != null)
                onConnectResult(error);
            sslStatus = 3;
        } else
        {
            deferredEvents.postSslHandshake(error);
            waitForEvents();
        }
    }

    /**
     * Engine callback after the handshake; callbacks for a socket other than the transport's
     * current connection are ignored. From another thread the event is queued for the owning
     * thread, and completeSsl is also run here after the wait.
     */
    void onSslDone(ObriLixException error, Object rawSocket, Object sslSocket)
    {
        if(currentThread == null || NetUtil.currentThread() == currentThread)
        {
            if(transport.getConnection() != rawSocket)
                return;
            if(error != null)
            {
                setError(error);
                fireStatus("SSL connection broken.", pendingError);
            } else
            {
                fireStatus("SSL handshake complete.", pendingError);
            }
            completeSsl(error, rawSocket, sslSocket, false);
        } else
        {
            deferredEvents.postSslDone(error, rawSocket, sslSocket);
            waitForEvents();
            completeSsl(error, rawSocket, sslSocket, false);
        }
    }

    /**
     * Posts the handshake status for the current connection only; completeSsl with deferred true
     * then only checks the connection and changes nothing.
     */
    void onSslReady(ObriLixException error, Object rawSocket, Object sslSocket)
    {
        if(transport.getConnection() != rawSocket)
            return;
        if(error != null)
        {
            setError(error);
            fireStatus("SSL connection broken.", pendingError);
        } else
        {
            fireStatus("SSL handshake complete.", pendingError);
        }
        completeSsl(error, rawSocket, sslSocket, true);
    }

    /**
     * Switches the transport to the SSL socket and marks SSL as done. With no pending error the
     * new socket is configured; with one, the connection is closed. The result is reported when
     * connected or failed, and sslStatus 3 ends negotiateSsl's wait.
     */
    void completeSsl(ObriLixException error, Object rawSocket, Object sslSocket, boolean deferred)
    {
        if(transport.getConnection() != rawSocket)
            return;
        if(!deferred)
        {
            if(pendingError != null)
            {
                try
                {
                    doConnect(false, false);
                }
                catch(ObriLixException e) { }
            }
            Socket socket = (Socket)sslSocket;
            transport.setSocket(socket);
            if(pendingError == null)
            {
                transport.configureSocket(socket, false);
                try
                {
                    transport.setReceiving(false);
                    // Sets a two-second read timeout on the new socket; failures here are ignored.
                    socket.setSoTimeout(2000);
                }
                catch(Exception exception) { }
            } else
            {
                try
                {
                    doConnect(false, false);
                }
                catch(ObriLixException e) { }
            }
            if(state == 2 || error != null)
                onConnectResult(error);
            sslStatus = 3;
        }
    }

    /**
     * Reports a status message, as OK with code 0 or with the error's code and text. With
     * fireStatusFromMainThread set, calls from other threads are queued for the owning thread.
     */
    public void fireStatus(String message, ObriLixException error)
    {
        if(fireStatusFromMainThread && currentThread != null && NetUtil.currentThread() != currentThread)
        {
            deferredEvents.postStatus(message, error);
            waitForEvents();
            return;
        }
        if(error == null)
            notifyStatusMessage(message, 0, "OK", "");
        else
            notifyStatusMessage(message, error.getErrorCode(), error.getMessage(), "");
    }

    /**
     * Sets the final connect state (2 on success, 0 on failure), mirrors it into the firewall
     * settings and reports it. After a successful connect through a proxy, the status listener's
     * onStart is also called. From another thread the result is queued.
     */
    public void onConnectResult(ObriLixException error)
    {
        if(currentThread == null || NetUtil.currentThread() == currentThread)
        {
            state = error == null ? 2 : 0;
            if(firewallSettings != null)
                firewallSettings.setConnected(state == 2);
            if(error != null)
            {
                notifyError(error.getErrorCode(), error.getMessage());
            } else
            {
                notifyError(0, "OK");
                if(firewallSettings != null && firewallSettings.getType() != ConnectionSettings.firewallNone)
                    notifyConnectionState();
            }
        } else
        {
            deferredEvents.postConnectResult(error);
            waitForEvents();
        }
    }

    /**
     * Resets the state and SSL status to 0, marks the firewall disconnected, posts 'Remote host
     * disconnected.' and reports the error code or OK.
     */
    public void onDisconnectResult(ObriLixException error)
    {
        if(currentThread == null || NetUtil.currentThread() == currentThread)
        {
            sslStatus = 0;
            state = 0;
            if(firewallSettings != null)
                firewallSettings.setConnected(false);
            fireStatus("Remote host disconnected.", error);
            if(error != null)
                notifyErrorCode(error.getErrorCode(), error.getMessage());
            else
                notifyErrorCode(0, "OK");
        } else
        {
            deferredEvents.postDisconnect(error);
            waitForEvents();
        }
    }

    /**
     * This and the notify methods below forward to the status sink set by setListener, and do
     * nothing without one.
     */
    public void onError(int code, String message)
    {
        if(statusListener != null)
            statusListener.notifyError(code, message);
    }

    /**
     * Only the event, code and description are passed on; detail is not.
     */
    public void notifyStatusMessage(String event, int code, String description, String detail)
    {
        if(statusListener != null)
            statusListener.notifyDetail(event, code, description);
    }

    public void notifyError(int code, String description)
    {
        if(statusListener != null)
            statusListener.notifyEvent(code, description);
    }

    public void notifyData(byte data[], boolean complete)
    {
        if(statusListener != null)
            statusListener.notifyData(data, complete);
    }

    public void notifyConnectionState()
    {
        if(statusListener != null)
            statusListener.onStart();
    }

    public void notifyErrorCode(int code, String description)
    {
        if(statusListener != null)
            statusListener.notifyWarning(code, description);
    }

    public boolean isSslIncludeCertChain()
    {
        return sslIncludeCertChain;
    }

    public boolean isClientCertRequired()
    {
        return false;
    }

    /**
     * Closes an open connection when disposing, ignoring errors, then releases the transport
     * before the base class cleanup.
     */
    public void onDispose(boolean disposing)
    {
        if(disposing && !closed)
            try
            {
                doConnect(false, false);
            }
            catch(Exception e) { }
        if(transport != null)
            transport.release();
        super.onDispose(disposing);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws E
    {
        // The unchecked cast lets any throwable pass without a throws clause; the RuntimeException
        // return type lets callers write 'throw sneakyThrow(t)'.
        throw (E)throwable;
    }

    /**
     * 0 disconnected, 1 connecting, 2 connected, 3 disconnecting.
     */
    private int state;
    /**
     * Progress through the SOCKS5 and NTLM/Negotiate proxy exchanges; its meaning depends on the
     * proxy type.
     */
    private int handshakeStep;
    /**
     * 1 when doConnect waits synchronously, 2 otherwise.
     */
    private int connectMode;
    /**
     * The user's setting, applied to the transport once connected.
     */
    private boolean autoRead;
    private byte eolBytes[];
    private int maxLineLength;
    private boolean singleLineMode;
    private int remotePort;
    private String remoteHost;
    /**
     * Bound endpoint from a SOCKS5 BIND reply, preferred by getLocalHost and getLocalPort while
     * connected.
     */
    protected int localPort;
    protected String localHost;
    /**
     * Text address built across the two parts of a SOCKS5 reply; null when none is being
     * collected.
     */
    private String resolvedAddress;
    private boolean useIPv6;
    protected TcpConnection transport;
    protected String domain;
    private NtlmEngine ntlmAuthenticator;
    protected boolean useSystemSspi;
    private String kerberosSpn;
    protected Firewall firewallSettings;
    /**
     * Extra bytes sent with the proxy request.
     */
    private byte firewallData[];
    /**
     * Collects partial lines for sendRequestAndWait and for the NTLM exchange.
     */
    private ByteBuilder3 lineBuffer;
    /**
     * Holds the HTTP status line in progress, or the NTLM challenge.
     */
    private ByteBuilder3 scratchBuffer;
    /**
     * Body length to pass over in NTLM step 3, with bodyReceived counting the bytes seen so far.
     */
    private int contentLength;
    private int bodyReceived;
    /**
     * HTTP tunnel status line; null until it has been read.
     */
    private byte firewallReply[];
    private boolean firewallListener;
    /**
     * Events from other threads wait here for the owning thread.
     */
    private DeferredEventQueue deferredEvents;
    private boolean fireStatusFromMainThread;
    private OutputStream outputStream;
    protected boolean closeAfterTransfer;
    private boolean deferReadUntilConnected;
    private boolean ready;
    private int retryCount;
    private SslProvider sslEngine;
    public String sslProviderName;
    private CertificateStore2 trustedCerts;
    protected CertificateStore2 clientCertificates;
    /**
     * 0 none; 1 and 2 are the steps of SSL mode 2; 3 means the handshake is done.
     */
    protected int sslStatus;
    private int sslMode;
    /**
     * Mode in use for the current connection, fixed at connect time.
     */
    protected int effectiveSslMode;
    private boolean sslClientMode;
    private boolean useDefaultCredentials;
    private boolean reuseSslSession;
    private boolean sslIncludeCertChain;
    private boolean acceptAnyServerCert;
    private RecordListener eventListener;
    ForwardingListener delegateListener;
    /**
     * The line awaited by sendRequestAndWait; null while waiting.
     */
    protected String response;
    private NotificationSink statusListener;
    protected boolean hasListener;
    protected boolean sslVerifyPeer;
    /**
     * Trusted-store content that means accept every certificate.
     */
    private static final byte wildcardBytes[] = CodecUtil.toBytes("*");
    /**
     * SOCKS5 reply texts indexed by reply code; index 0 is success and is never shown.
     */
    private static final String socks5Errors[] = {
        "", "General SOCKS server failure.", "Connection not allowed by ruleset.", "Network unreachable.", "Host unreachable.", "Connection refused.", "TTL expired.", "Command not supported.", "Address type not supported."
    };
    /**
     * SOCKS4 reply texts indexed by reply code minus 90.
     */
    private static final String socks4Errors[] = {
        "", "Request rejected or failed.", "Request rejected because SOCKS server cannot connect to identd on the client.", "Request rejected because the client program and identd report different user-ids."
    };

}

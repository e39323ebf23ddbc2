package ObriLix;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

public class FirewallClient extends ScriptRecorder
    implements RecordListener
{

    void maybeStartSsl()
    {
        boolean flag = state == 2;
        if(sslMode == 1)
            flag = sslStatus == 3;
        if(flag)
            notifyConnectionState();
    }

    private boolean negotiateSsl(int i)
    {
        synchronized(syncLock)
        {
            if(sslEngine == null)
                setSslProvider(sslProviderName);
            sslEngine.setLocalCredential(clientCertificates);
            sslEngine.setCredential(trustedCerts);
            final Socket ret;
            if(sslEngine.isSslSocket(ret = transport.getSocket()))
                return true;

            transport.configureSocket(ret, true);
            transport.setReceiving(true);
            final Socket newSocket = sslEngine.wrapSocket(ret,
                sslClientMode,
                false, isClientCertRequired(), reuseSslSession, sslVerifyPeer);
            if(i > 0)
            {
                final long interval = System.currentTimeMillis() + i * 1000;
                for(final int currState = state; sslStatus != 3 && state == currState;
                    waitFor((int)(interval - System.currentTimeMillis())));
                if(state == 0)
                    throw new ObriLixException(32000, "Remote host disconnected during SSL negotiation.");
            }
            return newSocket == transport.getSocket();
        }
    }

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

    private void finishProxyHandshake()
    {
        if(firewallSettings != null && firewallSettings.getType() != 0)
            fireStatus("Firewall connection complete.", null);
        fireStatus("Remote host connection complete.", null);
        finishConnect();
    }

    private void finishConnect()
    {
        try
        {
            transport.setBlocking(false);
            boolean flag = true;
            switch(effectiveSslMode)
            {
            case 0:
            default:
                break;

            case 1:
                flag = negotiateSsl(deadline != 0 ? timeout : 0x14);
                break;

            case 2:
                switch(sslStatus)
                {
                default:
                    break;

                case 1:
                    sslStatus = 2;
                    transport.setSendBuffer(CryptoProvider.CRLF_BYTES);
                    transport.setBlocking(true);
                    return;

                case 2:
                    flag = negotiateSsl(deadline != 0 ? timeout : 0x14);
                    break;
                }
                break;
            }
            if(flag)
            {
                applySocketOptions();
                onConnectResult(null);
                transport.setBlocking(autoRead);
                NetUtil.notifyLock(syncLock);
            }
            return;
        }
        catch(ObriLixException httpexception)
        {
            setError(httpexception);
            onConnectResult(httpexception);
            try
            {
                transport.changeState(false, false);
            }
            catch(ObriLixException obrilix)
            {
                return;
            }
        }
    }

    public FirewallClient(Object obj, Object obj1)
    {
        this(obj, null, obj1);
    }

    public FirewallClient(Object obj, Socket socket1, Object obj1)
    {
        super(obj1);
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
        setListener(obj);
        if(hasListener)
            sslMode = 0;
        deferredEvents = new DeferredEventQueue(this);
        transport = new ForwardingHandler(this, this, socket1, obj1);
        if(socket1 != null)
        {
            remoteHost = NetUtil.hostOf(socket1);
            remotePort = NetUtil.portOf(socket1);
        }
    }

    public boolean isUseIPv6()
    {
        return useIPv6;
    }

    public void setListener(Object listener)
    {
        if(listener instanceof NotificationSink)
            statusListener = (NotificationSink)listener;
        if(listener instanceof RecordListener)
            eventListener = (RecordListener)listener;
        hasListener = listener instanceof RecordListener;
    }

    protected String getConfigProperty(ParsedParameter property)
    {
        if(property.nameEquals("Domain"))
            if(property.isValueless())
                return domain;
            else
                domain = property.getValueAgain();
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
                setFirewallData(CodecUtil.toBytes(property.getValueAgain()));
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
                setSslProtocol(property.getValueAgain());
        else
        if(property.nameEquals("SSLEnabledCipherSuites"))
            if(property.isValueless())
                return getSslEnabledCiphers();
            else
                setSslEnabledCiphers(property.getValueAgain());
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
        return "";
    }

    public void setUseIPv6(boolean flag)
    {
        useIPv6 = flag;
        transport.setUnused(flag);
    }

    void popThread()
    {
        super.popThread();
        if(currentThread == null)
            deferredEvents.flush();
    }

    void waitFor(int i)
    {
        try
        {
            super.waitFor(i);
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

    public void setSingleLineMode(boolean flag)
    {
        synchronized(syncLock)
        {
            singleLineMode = flag;
            if(flag && deferReadUntilConnected)
                setAutoRead(false);
            boolean flag1 = state == 2;
            if(flag1)
                transport.setSendAsCopy(flag);
        }
    }

    public void setFirewallListener(boolean flag)
    {
        synchronized(syncLock)
        {
            boolean flag1 = state == 0 || state == 3;
            if(!flag1)
                throw new ObriLixException(211, "Action impossible in control's present state.");
            firewallListener = flag;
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

    public void setReuseSslSession(boolean flag)
    {
        reuseSslSession = flag;
    }

    public void setSslMode(int i)
    {
        synchronized(syncLock)
        {
            boolean flag = state == 1 || state == 2;
            if(flag)
                throw new ObriLixException(212, "Action impossible while connected.");
            sslMode = i;
        }
    }

    public int getSslMode()
    {
        return sslMode;
    }

    void updateEffectiveSslMode()
    {
        effectiveSslMode = sslMode == 0 ? 1 : sslMode;
    }

    public boolean isSslClientMode()
    {
        return sslClientMode;
    }

    public void setSslClientMode(boolean flag)
    {
        sslClientMode = flag;
    }

    public boolean isUseDefaultCredentials()
    {
        return useDefaultCredentials;
    }

    public void setUseDefaultCredentials(boolean flag)
    {
        useDefaultCredentials = flag;
    }

    boolean isSslActive()
    {
        return sslStatus == 3 && sslEngine != null && sslEngine.sslSocket != null;
    }

    void closeSocket(boolean flag, Socket socket1)
    {
        SSLSocket sslsocket = null;
        if(sslEngine != null)
            sslsocket = sslEngine.sslSocket;
        Socket socket2;
        if(sslEngine != null)
            socket2 = sslEngine.rawSocket;
        else
            socket2 = null;
        if(socket2 == null)
            socket2 = socket1;
        closeSockets(flag, sslsocket, socket2);
    }

    void closeSockets(boolean flag, Socket socket1, Socket socket2)
    {
        try
        {
            if(socket1 != null && isSslActive())
                socket1.close();
            if(socket2 != null && !flag)
            {
                socket2.close();
                if(sslEngine != null && socket2 == sslEngine.rawSocket)
                    sslEngine.rawSocket = null;
            }
        }
        catch(Throwable throwable)
        {
            throw sneakyThrow(throwable);
        }
    }

    void shutdownSsl()
    {
        if(!isSslActive())
            return;
        Socket socket1 = transport.getSocket();
        transport.setReceiving(true);
        transport.setSocket(sslEngine.rawSocket);
        if(sslEngine.isSslSocket(socket1))
            try
            {
                closeSockets(true, socket1, sslEngine.rawSocket);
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
            sslEngine.rawSocket.setSoTimeout(100);
        }
        catch(Exception exception) { }
        sslStatus = 0;
    }

    public void onAuthRequest(byte abyte0[], String s, String s1, String s2, boolean aflag[])
    {
        synchronized(syncLock)
        {
            boolean flag = state == 1 || state == 2;
            if(flag)
                dispatchAuthRequest(abyte0, s, s1, s2, aflag);
        }
    }

    public void sendMessage(String s)
    {
        synchronized(syncLock)
        {
            notifyMessage(s);
        }
    }

    public void onSslError(ObriLixException httpexception, Object obj, Object obj1)
    {
        synchronized(syncLock)
        {
            onSslDone(httpexception, obj, obj1);
        }
    }

    public void setSslCipherStrength(int i)
    {
        if(initSslEngine())
            sslEngine.setMinKeyBits(i);
    }

    public int getSslCipherStrength()
    {
        return sslEngine == null ? 0 : sslEngine.getMinKeyBits();
    }

    public void setSslProtocol(String s)
    {
        if(initSslEngine())
            sslEngine.setProtocol(s);
    }

    public String getSslProtocol()
    {
        return sslEngine != null ? sslEngine.getProtocol() : "";
    }

    public void setSslEnabledCiphers(String s)
    {
        if(initSslEngine())
            sslEngine.setCipherSuites(s);
    }

    public String getSslEnabledCiphers()
    {
        return sslEngine == null ? "" : sslEngine.getCipherSuiteList();
    }

    public void setSslEnabledProtocols(int i)
    {
        if(initSslEngine())
            sslEngine.initEventQueue(i);
    }

    public int getSslEnabledProtocols()
    {
        return sslEngine == null ? 0 : sslEngine.getMaxDepth();
    }

    public CertificateStore2 getTrustedCerts()
    {
        return trustedCerts;
    }

    public void setSslProvider(String s)
    {
        synchronized(syncLock)
        {
            sslProviderName = CodecUtil.nullToEmpty(s);
            if(sslProviderName.length() > 0 && initSslEngine())
                sslEngine.setIdentity(s);
        }
    }

    public String getSslProvider()
    {
        return sslEngine != null ? sslEngine.getIdentity() : sslProviderName;
    }

    public void setAcceptAnyServerCert(boolean flag)
    {
        acceptAnyServerCert = flag;
    }

    public boolean isAcceptAnyServerCert()
    {
        return acceptAnyServerCert;
    }

    String sendRequestAndWait()
    {
        boolean flag = state == 2;
        if(!flag)
            throw new ObriLixException(1117, "Action impossible while not connected.");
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

    public void setFirewallSettings(Firewall firewall)
    {
        synchronized(syncLock)
        {
            boolean flag = state == 0 || state == 3;
            if(!flag)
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

    public void setFirewallData(byte abyte0[])
    {
        setFirewallDataRange(abyte0, 0, abyte0 != null ? abyte0.length : 0);
    }

    public void setFirewallDataRange(byte abyte0[], int i, int j)
    {
        synchronized(syncLock)
        {
            boolean flag = state == 0 || state == 3;
            if(!flag)
                throw new ObriLixException(211, "Action impossible in control's present state.");
            if(abyte0 == null)
            {
                firewallData = CryptoProvider.EMPTY_BYTES;
            } else
            {
                firewallData = new byte[j];
                System.arraycopy(abyte0, i, firewallData, 0, j);
            }
        }
    }

    public void setLocalHost(String value)
    {
        synchronized(syncLock)
        {
            boolean flag = state == 0 || state == 3;
            if(!flag)
                throw new ObriLixException(107, "Cannot change the LocalHost at this time. A connection is in progress.");
            localHost = value;
            transport.setLocalHost(CodecUtil.nullToEmpty(value));
        }
    }

    public String getLocalHost()
    {
        String s;
        synchronized(syncLock)
        {
            boolean flag = state == 2 && localHost.length() > 0;
            if(flag)
            {
                s = localHost;
            } else
            {
                String localHost = transport.getLocalHost();
                s = localHost;
            }
        }
        return s;
    }

    public void setLocalPort(int port)
    {
        synchronized(syncLock)
        {
            boolean flag = state == 0 || state == 3;
            if(!flag)
                throw new ObriLixException(106, "Cannot change the LocalPort at this time. A connection is in progress.");
            transport.setLocalPort(port);
        }
    }

    public int getLocalPort()
    {
        int i;
        synchronized(syncLock)
        {
            boolean flag = state == 2 && localPort != 0;
            if(flag)
            {
                i = localPort;
            } else
            {
                int j = transport.getLocalPort();
                i = j;
            }
        }
        return i;
    }

    public void setRemoteHost(String value)
    {
        synchronized(syncLock)
        {
            boolean flag = state == 0 || state == 3;
            if(!flag)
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
            boolean flag = state == 0 || state == 3;
            if(!flag)
                throw new ObriLixException(100, "Cannot change the RemotePort at this time. A connection is in progress.");
            remotePort = port;
        }
    }

    public int getRemotePort()
    {
        return remotePort;
    }

    void stop()
    {
        super.stop();
        sslStatus = 0;
    }

    public void setConnected(boolean flag)
    {
        synchronized(syncLock)
        {
            boolean flag1 = timeout > 0 && deadline == 0;
            if(flag)
                if(state == 1)
                    throw new ObriLixException(1105, "Already connecting. If you want to reconnect, close the current connection first.");
                else
                if(state == 2)
                    throw new ObriLixException(104, "Already connected. If you want to reconnect, close the current connection first.");
                else
                if(flag1)
                    stop();
                else
                    sslStatus = 0;
            try
            {
                doConnect(flag, timeout != 0);
            }
            finally
            {
                if(flag1)
                {
                    deadline = 0L;
                    if(threadPushed)
                        popThread();
                }
            }
        }
    }

    void doConnect(boolean flag, boolean flag1)
    {
        if(flag)
        {
            updateEffectiveSslMode();
            if(firewallSettings != null && firewallSettings.getType() != 0)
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
            transport.setBlocking(true);
        } else
        {
            if(state == 0)
            {
                transport.changeState(false, false);
                return;
            }
            state = 3;
        }
        connectMode = flag1 ? 1 : 2;
        int i = state;
        try
        {
            transport.changeState(flag, flag1);
        }
        catch(ObriLixException httpexception)
        {
            state = 0;
            throw httpexception;
        }
        if(connectMode == 1)
            while(i == state)
                try
                {
                    doEvents();
                }
                catch(ObriLixException obrilix1)
                {
                    state = 0;
                    transport.changeState(false, false);
                    throw obrilix1;
                }

    }

    public boolean isConnected()
    {
        return state == 2;
    }

    public void setAutoRead(boolean flag)
    {
        synchronized(syncLock)
        {
            autoRead = flag;
            boolean flag1 = state == 2;
            if(flag1)
                transport.setBlocking(flag);
        }
    }

    public boolean isAutoRead()
    {
        return autoRead;
    }

    public void setEolBytes(byte abyte0[])
    {
        synchronized(syncLock)
        {
            eolBytes = CodecUtil.copyBytes(abyte0);
            boolean flag = state == 2;
            if(flag)
                transport.setSendBuffer(eolBytes);
        }
    }

    public byte[] getEolBytes()
    {
        return eolBytes;
    }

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

    void write(byte data[], int mode)
    {
        write(data, 0, data.length, mode, 0x10000);
    }

    void write(byte data[], int offset, int length, int mode)
    {
        write(data, offset, length, mode, 0x10000);
    }

    public void setMaxLineLength(int i)
    {
        synchronized(syncLock)
        {
            maxLineLength = i;
            transport.setPacketSize(i);
        }
    }

    public int getMaxLineLength()
    {
        return maxLineLength;
    }

    public boolean usesHttpPolicyFileMethod()
    {
        return false;
    }

    public void setHttpPolicyFileMethod(boolean flag)
    {
        synchronized(syncLock) { }
    }

    public void setLinger(boolean flag)
    {
        synchronized(syncLock)
        {
            transport.setLinger(flag);
        }
    }

    public boolean isLinger()
    {
        return transport.isLinger();
    }

    public void setLingerTime(int i)
    {
        synchronized(syncLock)
        {
            transport.setLingerTime(i);
        }
    }

    public int getLingerTime()
    {
        return transport.getLingerTime();
    }

    public void setTcpNoDelay(boolean flag)
    {
        synchronized(syncLock)
        {
            transport.setTcpNoDelay(flag);
        }
    }

    public boolean isTcpNoDelay()
    {
        return transport.isTcpNoDelay();
    }

    public void setTcpKeepAlive(boolean flag)
    {
        synchronized(syncLock)
        {
            transport.setTcpKeepAlive(flag);
        }
    }

    public boolean isTcpKeepAlive()
    {
        return transport.isTcpKeepAlive();
    }

    public void setKeepAliveTime(int i)
    {
        synchronized(syncLock)
        {
            transport.setKeepAliveTime(i);
        }
    }

    public int getKeepAliveTime()
    {
        return transport.getKeepAliveTime();
    }

    public void setKeepAliveInterval(int i)
    {
        synchronized(syncLock)
        {
            transport.setKeepAliveInterval(i);
        }
    }

    public int getKeepAliveInterval()
    {
        return transport.getKeepAliveInterval();
    }

    public void setInBufferSize(int i)
    {
        synchronized(syncLock)
        {
            transport.setInBufferSize(i);
        }
    }

    public int getInBufferSize()
    {
        return transport.getInBufferSize();
    }

    public void setOutBufferSize(int i)
    {
        synchronized(syncLock)
        {
            transport.setOutBufferSize(i);
        }
    }

    public int getOutBufferSize()
    {
        return transport.getOutBufferSize();
    }

    public void setDepth(int i)
    {
        super.setDepth(i);
    }

    private void sendConnectRequest()
    {
        StringBuffer stringbuffer = (new StringBuffer("CONNECT ")).append(remoteHost).append(":").append(remotePort).append(" ").append("HTTP/1.0").append("\r\n");

        String s = firewallSettings.getAuthorization();
        if(s.length() > 0)
            stringbuffer.append("Proxy-Authorization: Basic ").append(s).append("\r\n");
        transport.send(CodecUtil.toBytes(stringbuffer.toString()));
        if(firewallData.length > 0)
            transport.send(firewallData);
        transport.send(CryptoProvider.CRLF_BYTES);
    }

    private void handleHttpReply(byte abyte0[], boolean flag)
    {
        if(firewallReply == null)
        {
            if(flag)
            {
                // keep the status line without a trailing carriage return
                scratchBuffer.append(abyte0, 0, abyte0.length);
                int i = scratchBuffer.size();
                if(scratchBuffer.byteAt(i - 1) == 13)
                    i--;
                firewallReply = scratchBuffer.subBytes(0, i);
            } else
            {
                scratchBuffer.update(abyte0);
            }
        } else
        if(flag && (abyte0.length == 0 || abyte0[0] == 13))
        {
            try
            {
                // first digit of the status code in "HTTP/1.x NNN"
                if(firewallReply[9] == 50)
                    finishProxyHandshake();
                else
                {
                    StringBuffer stringbuffer = (new StringBuffer("Firewall error. ")).append(CodecUtil.newString(firewallReply)).append(".");
                    throw new ObriLixException(118, stringbuffer.toString());
                }
            }
            catch(IndexOutOfBoundsException indexoutofboundsexception)
            {
                StringBuffer stringbuffer1 = (new StringBuffer("Firewall error. ")).append(CodecUtil.newString(firewallReply)).append(".");
                throw new ObriLixException(118, stringbuffer1.toString());
            }
        }
    }

    private String getAuthScheme()
    {
        return firewallSettings.getType() != 4 ? "Negotiate" : "NTLM";
    }

    String buildAuthHeader(String s, String s1, String s2, String s3, String s4)
    {
        if(ntlmAuthenticator == null)
            ntlmAuthenticator = new NtlmEngine(false, useSystemSspi);
        try
        {
            byte abyte0[] = CodecUtil.encodeBase64(CodecUtil.toLatin1Bytes(s4));
            abyte0 = ntlmAuthenticator.getAuthToken(s, s1, domain, s2, s3, abyte0);
            if(abyte0 == null)
                return "";
            s1 = CodecUtil.toLatin1String(CodecUtil.decodeBase64(abyte0));
            return s1.replaceAll("\r\n", "");
        }
        catch(Exception exception)
        {
            throw new ObriLixException(0, ObriLixException.messageOf(exception));
        }
    }

    private void sendAuthConnect()
    {
        String s = buildAuthHeader(getAuthScheme(), firewallSettings.getUser(), firewallSettings.getPassword(), getRemoteHost(), "");
        String s1 = (new StringBuffer("CONNECT ")).append(remoteHost).append(":").append(remotePort).append(" ").append("HTTP/1.0").append("\r\n").append("Proxy-Authorization: ").append(getAuthScheme()).append(" ").append(s).append("\r\n").append("Proxy-Connection: Keep-Alive").append("\r\n").append("\r\n").toString();
        transport.send(CodecUtil.toBytes(s1));
        if(firewallData.length > 0)
            transport.send(firewallData);
        handshakeStep = 1;
    }

    private void handleNtlmReply(byte abyte0[], boolean flag)
    {
        lineBuffer.update(abyte0);
        if(!flag)
            return;
        String s = "";
        String s1 = "";
        String s2 = "";
        switch(handshakeStep)
        {
        case 1:
            String s4 = lineBuffer.toCharsetString();
            String s8;
            String s11;
            int i1;
            int l1;
            int k1;
            int i2;
            i2 = s4.indexOf(" ");
            k1 = s4.indexOf(" ", i2 + 1);
            s8 = s4.substring(i2 + 1, k1);
            s11 = s4.substring(k1 + 1);
            i1 = Integer.parseInt(s8);
            l1 = i1;
            switch(l1) {
            case 401:
            case 407:
                break;

            default:
                doConnect(false, false);
                onError(118, s4);
                StringBuffer stringbuffer = (new StringBuffer("Firewall error: ")).append(i1).append(" ").append(s11);
                String s14 = stringbuffer.toString();
                throw new ObriLixException(118, s14);
            }
            lineBuffer.reset();
            handshakeStep = 2;
            break;

        case 2:
            s2 = lineBuffer.toCharsetString();
            s = HeaderParser.getHeaderName(s2);
            s1 = HeaderParser.getHeaderValue(s2);
            if(s.equalsIgnoreCase("Content-Length"))
            {
                contentLength = Integer.parseInt(s1);
                bodyReceived = 0;
            } else
            if(s.equalsIgnoreCase("Proxy-Authenticate"))
            {
                String s3 = getAuthScheme();
                if(s1.length() > s3.length() + 1)
                    scratchBuffer.setString(s1.substring(s3.length() + 1));
            }
            if(flag && abyte0.length == 0)
                handshakeStep = 3;
            lineBuffer.reset();
            break;

        case 3:
            bodyReceived += abyte0.length + 2;
            lineBuffer.reset();
            if(bodyReceived >= contentLength)
            {
                String s6 = buildAuthHeader(getAuthScheme(), firewallSettings.getUser(), firewallSettings.getPassword(), getRemoteHost(), scratchBuffer.toCharsetString());
                String s9 = (new StringBuffer("CONNECT ")).append(getRemoteHost()).append(":").append(getRemotePort()).append(" ").append("HTTP/1.0").append("\r\n").append("Proxy-Authorization: ").append(getAuthScheme()).append(" ").append(s6).append("\r\n").append("Proxy-Connection: Keep-Alive").append("\r\n").append("\r\n").toString();
                transport.send(CodecUtil.toBytes(s9));
                contentLength = 0;
                bodyReceived = 0;
                handshakeStep = 4;
            }
            break;

        case 4:
            String s5 = lineBuffer.toCharsetString();
            int k;
            String s10;
            String s12;
            int l;
            l = s5.indexOf(" ");
            k = s5.indexOf(" ", l + 1);
            s10 = s5.substring(l + 1, k);
            s12 = s5.substring(k + 1);
            if(s10.charAt(0) != '2')
            {
                doConnect(false, false);
                onError(118, scratchBuffer.toCharsetString());
                StringBuffer stringbuffer1 = (new StringBuffer("Firewall error: ")).append(s10).append(" ").append(s12);
                String s15 = stringbuffer1.toString();
                throw new ObriLixException(118, s15);
            }
            lineBuffer.reset();
            handshakeStep = 5;
            break;

        case 5:
            lineBuffer.reset();
            if(flag && abyte0.length == 0)
                finishProxyHandshake();
            break;
        }
    }

    private void handleSocks4Reply(byte abyte0[], boolean flag)
    {
        if(abyte0[1] == 90)
        {
            finishProxyHandshake();
            return;
        }
        String s;
        try
        {
            StringBuffer stringbuffer = (new StringBuffer(String.valueOf(abyte0[1]))).append(": ").append(socks4Errors[abyte0[1] - 90]);
            s = stringbuffer.toString();
        }
        catch(ArrayIndexOutOfBoundsException arrayindexoutofboundsexception)
        {
            s = String.valueOf(abyte0[1]).concat(": <not known>");
        }
        StringBuffer stringbuffer1 = (new StringBuffer("Firewall error. ")).append(s).append(".");
        String s1 = stringbuffer1.toString();
        throw new ObriLixException(118, s1);
    }

    // SOCKS address: type 1 with four IPv4 octets, otherwise type 3 with the host name
    private byte[] encodeAddress(String s)
    {
        StringTokenizer stringtokenizer = new StringTokenizer(s, ".");
        byte abyte0[] = new byte[5];
        abyte0[0] = 1;
        int i = 1;
        while(stringtokenizer.hasMoreTokens())
        {
            if(i > 4)
            {
                i = 6;
                break;
            }
            try
            {
                abyte0[i++] = (byte)Integer.parseInt(stringtokenizer.nextToken());
            }
            catch(NumberFormatException numberformatexception)
            {
                i = 6;
                break;
            }
        }

        if(i == 1 || i == 6)
        {
            byte byte1 = (byte)s.length();
            byte abyte2[] = new byte[byte1 + 2];
            abyte2[0] = 3;
            abyte2[1] = byte1;
            byte abyte3[] = CodecUtil.toBytes(s);
            System.arraycopy(abyte3, 0, abyte2, 2, byte1);
            return abyte2;
        } else
        {
            return abyte0;
        }
    }

    private void sendSocks4Connect()
    {
        byte abyte0[] = encodeAddress(remoteHost);
        if(abyte0[0] != 1)
            try
            {
                remoteHost = NetUtil.resolve(remoteHost, isUseIPv6());
                abyte0 = encodeAddress(remoteHost);
            }
            catch(Exception exception)
            {
                throw new ObriLixException(118, "Firewall error. Only resolved ip addresses are accepted.");
            }
        byte abyte1[] = CodecUtil.toBytes(firewallSettings.getUser());
        byte abyte2[] = new byte[abyte1.length + 9];
        abyte2[0] = 4;
        abyte2[1] = 1;
        abyte2[2] = (byte)(remotePort >> 8);
        abyte2[3] = (byte)(remotePort & 0xff);
        System.arraycopy(abyte0, 1, abyte2, 4, 4);
        System.arraycopy(abyte1, 0, abyte2, 8, abyte1.length);
        abyte2[abyte2.length - 1] = 0;
        transport.send(abyte2);
    }

    private void sendSocks4aConnect()
    {
        byte abyte0[];
        try
        {
            sendSocks4Connect();
        }
        catch(ObriLixException obrilix2)
        {
            if(obrilix2.getErrorCode() != 118)
            {
                throw obrilix2;
            } else
            {
            abyte0 = CodecUtil.toBytes(firewallSettings.getUser());
            byte abyte1[] = encodeAddress(remoteHost);
            int i = abyte1.length;
            byte abyte2[] = new byte[8 + abyte0.length + 1 + (i - 2) + 1];
            abyte2[0] = 4;
            abyte2[1] = 1;
            abyte2[2] = (byte)(remotePort >> 8);
            abyte2[3] = (byte)(remotePort & 0xff);
            abyte2[6] = 0;
            abyte2[5] = 0;
            abyte2[4] = 0;
            abyte2[7] = 1;
            System.arraycopy(abyte0, 0, abyte2, 8, abyte0.length);
            abyte2[8 + abyte0.length] = 0;
            System.arraycopy(abyte1, 2, abyte2, 9 + abyte0.length, i - 2);
            abyte2[abyte2.length - 1] = 0;
            transport.send(abyte2);
                return;
            }
        }
    }

    private void sendSocks5Greeting()
    {
        byte abyte0[] = new byte[4];
        abyte0[0] = 5;
        abyte0[1] = 2;
        abyte0[2] = 0;
        abyte0[3] = 2;
        transport.send(abyte0);
    }

    private void sendSocks5Auth()
    {
        byte abyte0[] = CodecUtil.toBytes(firewallSettings.getUser());
        byte abyte1[] = CodecUtil.toBytes(firewallSettings.getPassword());
        byte abyte2[] = new byte[3 + abyte0.length + abyte1.length];
        abyte2[0] = 1;
        abyte2[1] = (byte)abyte0.length;
        System.arraycopy(abyte0, 0, abyte2, 2, abyte0.length);
        abyte2[2 + abyte0.length] = (byte)abyte1.length;
        System.arraycopy(abyte1, 0, abyte2, 3 + abyte0.length, abyte1.length);
        transport.send(abyte2);
    }

    private void startSocks5Connect()
    {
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

    private void sendSocks5ConnectRequest()
    {
        byte abyte0[] = encodeAddress(remoteHost);
        int i = abyte0.length;
        byte abyte1[] = new byte[i + 5];
        abyte1[0] = 5;
        abyte1[1] = 1;
        abyte1[2] = 0;
        System.arraycopy(abyte0, 0, abyte1, 3, i);
        abyte1[3 + i] = (byte)(remotePort >> 8);
        abyte1[4 + i] = (byte)(remotePort & 0xff);
        transport.send(abyte1);
    }

    private void sendSocks5ResolveRequest()
    {
        byte abyte0[] = encodeAddress("");
        int i = abyte0.length;
        byte abyte1[] = new byte[i + 5];
        abyte1[0] = 5;
        abyte1[1] = 2;
        abyte1[2] = 0;
        System.arraycopy(abyte0, 0, abyte1, 3, i);
        abyte1[3 + i] = 0;
        abyte1[4 + i] = 0;
        transport.send(abyte1);
    }

    private void handleSocks5Address(byte byte0, byte byte1)
    {
        String s = "";
        byte byte2;
        switch(byte0)
        {
        case 1:
            byte2 = 5;
            s = String.valueOf(byte1 & 0xff).concat(".");
            break;

        case 4:
            byte2 = 17;
            s = String.valueOf(CodecUtil.hexByte(byte1)).concat(":");
            break;

        case 3:
            byte2 = (byte)(byte1 + 2);
            break;

        default:
            StringBuffer stringbuffer = (new StringBuffer("Firewall error. ")).append(CodecUtil.toSpacedHex(firewallReply)).append(".");
            String s1 = stringbuffer.toString();
            throw new ObriLixException(118, s1);
        }
        if(firewallListener)
            resolvedAddress = s;
        handshakeStep = 4;
        transport.setPacketSize(byte2);
    }

    private void readBoundAddress(byte abyte0[])
    {
        if(resolvedAddress == null)
        {
            finishProxyHandshake();
            return;
        }
        int i = 0;
        int j;
        try
        {
            if(resolvedAddress.endsWith("."))
            {
                i = 3;
                resolvedAddress = String.valueOf(resolvedAddress).concat(String.valueOf((new StringBuffer(String.valueOf(abyte0[0] & 0xff))).append(".").append(abyte0[1] & 0xff).append(".").append(abyte0[2] & 0xff)));
            } else
            if(resolvedAddress.length() == 0)
            {
                i = abyte0.length - 2;
                resolvedAddress = CodecUtil.bytesToString(abyte0, 0, i);
            } else
            {
                for(i = 0; i < 15; i++)
                {
                    resolvedAddress = String.valueOf(resolvedAddress).concat(String.valueOf(CodecUtil.hexByte(abyte0[i])));
                    if(i < 14)
                        resolvedAddress = String.valueOf(resolvedAddress).concat(":");
                }

            }
            j = (abyte0[i] & 0xff) << 8 | abyte0[i + 1] & 0xff;
        }
        catch(Exception exception)
        {
            StringBuffer stringbuffer = (new StringBuffer("Firewall error. ")).append(CodecUtil.toSpacedHex(firewallReply)).append(".");
            String s = stringbuffer.toString();
            throw new ObriLixException(118, s);
        }
        if(localHost.length() == 0)
        {
            localHost = resolvedAddress;
            localPort = j;
            handshakeStep = 3;
        } else
        {
            remoteHost = resolvedAddress;
            remotePort = j;
            finishProxyHandshake();
        }
        resolvedAddress = null;
    }

    private void handleSocks5Reply(byte abyte0[], boolean flag)
    {
        switch(handshakeStep)
        {
        case 0:
        default:
            break;

        case 1:
            if(abyte0[1] == 2)
            {
                handshakeStep = 2;
                sendSocks5Auth();
            } else
            if(abyte0[1] == 0)
            {
                handshakeStep = 3;
                startSocks5Connect();
            } else
            if(abyte0[1] == -1)
            {
                handshakeStep = 0;
                throw new ObriLixException(118, "Firewall error. Authentication method not accepted by server.");
            } else
            {
                throw new ObriLixException(118, "Firewall error. Authentication method not accepted by server.");
            }
            break;

        case 2:
            if(abyte0[1] == 0)
            {
                handshakeStep = 3;
                startSocks5Connect();
            } else
            {
                String s = (new StringBuffer("Firewall error. User ")).append(firewallSettings.getUser()).append(" not accepted.").toString();
                throw new ObriLixException(118, s);
            }
            break;

        case 3:
            if(abyte0[1] == 0)
            {
                handleSocks5Address(abyte0[3], abyte0[4]);
            } else
            {
                String s1;
                try
                {
                    StringBuffer stringbuffer1 = (new StringBuffer(String.valueOf(abyte0[1]))).append(": ").append(socks5Errors[abyte0[1]]);
                    s1 = stringbuffer1.toString();
                }
                catch(ArrayIndexOutOfBoundsException arrayindexoutofboundsexception)
                {
                    s1 = String.valueOf(abyte0[1]).concat(": Unassigned");
                }
                StringBuffer stringbuffer2 = (new StringBuffer("Firewall error.")).append(s1).append(".");
                String s2 = stringbuffer2.toString();
                throw new ObriLixException(118, s2);
            }
            break;

        case 4:
            readBoundAddress(abyte0);
            break;
        }
    }

    private void applySocketOptions()
    {
        transport.setSendBuffer(eolBytes);
        transport.setPacketSize(maxLineLength);
        transport.setSendAsCopy(singleLineMode);
    }

    void onConnected(ObriLixException obrilix)
    {
        if(obrilix != null)
        {
            fireStatus("Remote host disconnected.", obrilix);
            setError(obrilix);
            onConnectResult(obrilix);
            return;
        }
        beginSession();
        try
        {
            if(firewallSettings != null && firewallSettings.getType() != 0)
            {
                transport.setSendAsCopy(false);
                switch(firewallSettings.getType())
                {
                case 2:
                    transport.setSendBuffer(CryptoProvider.EMPTY_BYTES);
                    transport.setPacketSize(8);
                    sendSocks4Connect();
                    break;

                case 6:
                    transport.setSendBuffer(CryptoProvider.EMPTY_BYTES);
                    transport.setPacketSize(8);
                    sendSocks4aConnect();
                    break;

                case 1:
                    transport.setSendBuffer(CryptoProvider.LF_BYTE);
                    scratchBuffer.reset();
                    firewallReply = null;
                    sendConnectRequest();
                    break;

                case 3:
                    handshakeStep = 1;
                    transport.setSendBuffer(CryptoProvider.EMPTY_BYTES);
                    transport.setPacketSize(2);
                    sendSocks5Greeting();
                    break;

                case 4:
                case 5:
                    transport.setSendAsCopy(true);
                    scratchBuffer.reset();
                    firewallReply = null;
                    sendAuthConnect();
                    break;

                case 0:
                default:
                    break;
                }
            } else
            {
                finishProxyHandshake();
            }
        }
        catch(ObriLixException httpexception)
        {
            setError(httpexception);
            if(connectMode == 1)
                state = 0;
            try
            {
                transport.changeState(false, false);
            }
            catch(ObriLixException obrilix1)
            {
                return;
            }
        }
    }

    void onDataReceived(byte abyte0[], boolean flag)
    {
        if(pendingError != null)
            return;
        boolean flag1 = state == 2;
        if(flag1)
        {
            if(response == null)
            {
                lineBuffer.update(abyte0);
                if(flag)
                {
                    response = lineBuffer.toString();
                    lineBuffer.reset();
                    setAutoRead(false);
                }
            } else
            {
                try
                {
                    if(outputStream != null)
                        outputStream.write(abyte0);
                }
                catch(Exception exception)
                {
                    setError(exception);
                }
            }
            notifyData(abyte0, flag);
            return;
        }
        try
        {
            if(firewallSettings == null || firewallSettings.getType() == 0)
            {
                Socket socket = transport.getSocket();
                do
                {
                    if(socket != transport.getSocket() || state == 3)
                        return;
                    NetUtil.waitOn(syncLock, 100);
                } while(state != 2);
                onDataReceived(abyte0, flag);
            } else
            {
                switch(firewallSettings.getType())
                {
                case 2:
                case 6:
                    handleSocks4Reply(abyte0, flag);
                    break;

                case 1:
                    handleHttpReply(abyte0, flag);
                    break;

                case 3:
                    handleSocks5Reply(abyte0, flag);
                    break;

                case 4:
                case 5:
                    handleNtlmReply(abyte0, flag);
                    break;

                case 0:
                default:
                    break;
                }
            }
        }
        catch(ObriLixException httpexception)
        {
            setError(httpexception);
            if(connectMode == 1)
                state = 0;
            try
            {
                transport.changeState(false, false);
            }
            catch(ObriLixException obrilix1)
            {
                return;
            }
        }
    }

    void onConnectFailed(ObriLixException obrilix)
    {
        if(obrilix != null)
            setError(obrilix);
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

    void onSocketError(ObriLixException obrilix)
    {
        if(state == 2)
            reportError(obrilix);
    }

    void waitForEvents()
    {
        NetUtil.notifyLock(syncLock);
        while(pendingError == null && !deferredEvents.isDrained())
            waitFor(20);
    }

    void notifyMessage(String s)
    {
        onText(s);
    }

    public void onText(String s)
    {
        if(currentThread == null || NetUtil.currentThread() == currentThread)
        {
            if(delegateListener != null)
                delegateListener.onText(s);
            if(eventListener != null)
                eventListener.onText(s);
        } else
        {
            deferredEvents.postText(s);
            waitForEvents();
        }
    }

    void dispatchAuthRequest(byte abyte0[], String s, String s1, String s2, boolean aflag[])
    {
        onRecordData(abyte0, s, s1, s2, aflag);
    }

    public void onRecordData(byte abyte0[], String s, String s1, String s2, boolean aflag[])
    {
        if(currentThread == null || NetUtil.currentThread() == currentThread)
        {
            CertificateStore2 certstore = getTrustedCerts();
            CertificateStore2 certstore1 = new CertificateStore2(abyte0);
            if(acceptAnyServerCert)
                aflag[0] = true;
            else
            if(certstore != null)
            {
                byte abyte1[] = certstore.getCertBytes();
                if(!aflag[0] && abyte1.length > 0)
                    if(CodecUtil.bytesEqual(abyte1, wildcardBytes))
                        aflag[0] = true;
                    else
                        aflag[0] = CodecUtil.certificateEquals(abyte1, certstore1.getCertBytes());
            }
            if(delegateListener != null)
                delegateListener.onRecordData(abyte0, s, s1, s2, aflag);
            else
            if(eventListener != null)
                eventListener.onRecordData(abyte0, s, s1, s2, aflag);
        } else
        {
            deferredEvents.postRecordData(abyte0, s, s1, s2, aflag);
            waitForEvents();
        }
    }

    public void onBinaryEvent(int i, byte abyte0[])
    {
    }

    void onSslHandshakeComplete(ObriLixException obrilix)
    {
        if(currentThread == null || NetUtil.currentThread() == currentThread)
        {
            if(obrilix == null)
            {
                fireStatus("SSL handshake complete.", pendingError);
                transport.setReceiving(false);
            } else
            {
                setError(obrilix);
                fireStatus("SSL connection broken.", pendingError);
                try
                {
                    doConnect(false, false);
                }
                catch(ObriLixException obrilix1) { }
            }
            if(state == 2 || obrilix != null)
                onConnectResult(obrilix);
            sslStatus = 3;
        } else
        {
            deferredEvents.postSslHandshake(obrilix);
            waitForEvents();
        }
    }

    void onSslDone(ObriLixException obrilix, Object obj, Object obj1)
    {
        if(currentThread == null || NetUtil.currentThread() == currentThread)
        {
            if(transport.getConnection() != obj)
                return;
            if(obrilix != null)
            {
                setError(obrilix);
                fireStatus("SSL connection broken.", pendingError);
            } else
            {
                fireStatus("SSL handshake complete.", pendingError);
            }
            completeSsl(obrilix, obj, obj1, false);
        } else
        {
            deferredEvents.postSslDone(obrilix, obj, obj1);
            waitForEvents();
            completeSsl(obrilix, obj, obj1, false);
        }
    }

    void onSslReady(ObriLixException obrilix, Object obj, Object obj1)
    {
        if(transport.getConnection() != obj)
            return;
        if(obrilix != null)
        {
            setError(obrilix);
            fireStatus("SSL connection broken.", pendingError);
        } else
        {
            fireStatus("SSL handshake complete.", pendingError);
        }
        completeSsl(obrilix, obj, obj1, true);
    }

    void completeSsl(ObriLixException obrilix, Object obj, Object obj1, boolean flag)
    {
        if(transport.getConnection() != obj)
            return;
        if(!flag)
        {
            if(pendingError != null)
            {
                try
                {
                    doConnect(false, false);
                }
                catch(ObriLixException obrilix1) { }
            }
            Socket socket = (Socket)obj1;
            transport.setSocket(socket);
            if(pendingError == null)
            {
                transport.configureSocket(socket, false);
                try
                {
                    transport.setReceiving(false);
                    socket.setSoTimeout(2000);
                }
                catch(Exception exception) { }
            } else
            {
                try
                {
                    doConnect(false, false);
                }
                catch(ObriLixException obrilix2) { }
            }
            if(state == 2 || obrilix != null)
                onConnectResult(obrilix);
            sslStatus = 3;
        }
    }

    public void fireStatus(String s, ObriLixException obrilix)
    {
        if(fireStatusFromMainThread && currentThread != null && NetUtil.currentThread() != currentThread)
        {
            deferredEvents.postStatus(s, obrilix);
            waitForEvents();
            return;
        }
        if(obrilix == null)
            notifyStatusMessage(s, 0, "OK", "");
        else
            notifyStatusMessage(s, obrilix.getErrorCode(), obrilix.getMessage(), "");
    }

    public void onConnectResult(ObriLixException obrilix)
    {
        if(currentThread == null || NetUtil.currentThread() == currentThread)
        {
            state = obrilix == null ? 2 : 0;
            if(firewallSettings != null)
                firewallSettings.setConnected(state == 2);
            if(obrilix != null)
            {
                notifyError(obrilix.getErrorCode(), obrilix.getMessage());
            } else
            {
                notifyError(0, "OK");
                if(firewallSettings != null && firewallSettings.getType() != 0)
                    notifyConnectionState();
            }
        } else
        {
            deferredEvents.postConnectResult(obrilix);
            waitForEvents();
        }
    }

    public void onDisconnectResult(ObriLixException obrilix)
    {
        if(currentThread == null || NetUtil.currentThread() == currentThread)
        {
            sslStatus = 0;
            state = 0;
            if(firewallSettings != null)
                firewallSettings.setConnected(false);
            fireStatus("Remote host disconnected.", obrilix);
            if(obrilix != null)
                notifyErrorCode(obrilix.getErrorCode(), obrilix.getMessage());
            else
                notifyErrorCode(0, "OK");
        } else
        {
            deferredEvents.postDisconnect(obrilix);
            waitForEvents();
        }
    }

    public void onError(int i, String s)
    {
        if(statusListener != null)
            statusListener.notifyError(i, s);
    }

    public void notifyStatusMessage(String s, int i, String s1, String s2)
    {
        if(statusListener != null)
            statusListener.notifyDetail(s, i, s1);
    }

    public void notifyError(int i, String s)
    {
        if(statusListener != null)
            statusListener.notifyEvent(i, s);
    }

    public void notifyData(byte abyte0[], boolean flag)
    {
        if(statusListener != null)
            statusListener.notifyData(abyte0, flag);
    }

    public void notifyConnectionState()
    {
        if(statusListener != null)
            statusListener.onStart();
    }

    public void notifyErrorCode(int i, String s)
    {
        if(statusListener != null)
            statusListener.notifyWarning(i, s);
    }

    public boolean isSslIncludeCertChain()
    {
        return sslIncludeCertChain;
    }

    public boolean isClientCertRequired()
    {
        return false;
    }

    public void onDispose(boolean flag)
    {
        if(flag && !closed)
            try
            {
                doConnect(false, false);
            }
            catch(Exception e) { }
        if(transport != null)
            transport.release();
        super.onDispose(flag);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws E
    {
        throw (E)throwable;
    }

    private int state;
    private int handshakeStep;
    private int connectMode;
    private boolean autoRead;
    private byte eolBytes[];
    private int maxLineLength;
    private boolean singleLineMode;
    private int remotePort;
    private String remoteHost;
    protected int localPort;
    protected String localHost;
    private String resolvedAddress;
    private boolean useIPv6;
    protected TcpConnection transport;
    protected String domain;
    private NtlmEngine ntlmAuthenticator;
    protected boolean useSystemSspi;
    private String kerberosSpn;
    protected Firewall firewallSettings;
    private byte firewallData[];
    private ByteBuilder3 lineBuffer;
    private ByteBuilder3 scratchBuffer;
    private int contentLength;
    private int bodyReceived;
    private byte firewallReply[];
    private boolean firewallListener;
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
    protected int sslStatus;
    private int sslMode;
    protected int effectiveSslMode;
    private boolean sslClientMode;
    private boolean useDefaultCredentials;
    private boolean reuseSslSession;
    private boolean sslIncludeCertChain;
    private boolean acceptAnyServerCert;
    private RecordListener eventListener;
    ForwardingListener delegateListener;
    protected String response;
    private NotificationSink statusListener;
    protected boolean hasListener;
    protected boolean sslVerifyPeer;
    private static final byte wildcardBytes[] = CodecUtil.toBytes("*");
    private static final String socks5Errors[] = {
        "", "General SOCKS server failure.", "Connection not allowed by ruleset.", "Network unreachable.", "Host unreachable.", "Connection refused.", "TTL expired.", "Command not supported.", "Address type not supported."
    };
    private static final String socks4Errors[] = {
        "", "Request rejected or failed.", "Request rejected because SOCKS server cannot connect to identd on the client.", "Request rejected because the client program and identd report different user-ids."
    };

}

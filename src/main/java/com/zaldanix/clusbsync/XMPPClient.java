/*
 * Runs as an Android service that keeps one XMPP session open and starts a cloud sync when another
 * device announces changes. Each start command reads the saved credentials and sync settings. It
 * stops the service when push sync is off, and otherwise connects on a background thread, or
 * disconnects and reconnects as the intent extras ask. Incoming chat messages reach onXMPPPacket
 * through either the packet listener or a per-recipient chat listener; both record a receive or
 * echo time in preferences and reset the resend counter. A CHANGES command from another resource
 * then starts a sync or prompts for one. Each outgoing message is remembered and checked five
 * seconds later against the echo time, which drives up to five reconnect-and-resend attempts;
 * verifyXMPPNetwork uses the shared connection, listener flag, Wi-Fi name and connection time to
 * force a fresh session.
 */
package com.zaldanix.clusbsync;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/** XMPP client service that starts a CloudSync when another device reports changes.
  */
public class XMPPClient extends Service {
    public        static final String   TAG                            = "XmppClient";
    /**
     * Set by onCreate and by each start, and cleared in onDestroy; onXMPPPacket checks it for null
     * before acting on a message.
     */
    public        static   XMPPClient  Instance                            = null;
    /**
     * Activity context used only to build the push sync prompt; while it is null the prompt is
     * skipped and the sync is not run.
     */
    protected     static   Context     m_cContextActivity                  = null;
    /**
     * Callback fired after each successful connect or reconnect; it is static, so one callback is
     * shared by every instance.
     */
    protected     static   OnXmppConnect m_cOnXmppConnect                  = null;
    protected              XMPPConnection m_xmppConnection                = null;
    /**
     * Chats keyed by recipient, so each recipient gets a single message listener; cleared on
     * disconnect because its chats belong to the dropped connection.
     */
    protected              HashMap<String, Chat>  m_hashChats             = new HashMap<String, Chat>(); 
    
    /**
     * Returned from onStartCommand so the system restarts the service after it is killed.
     */
    protected     static final int START_STICKY = 1;
    
    /**
     * Login details kept by connect so reconnect can log in again without reading preferences;
     * m_sResource also marks this device's own messages in isFromSelf.
     */
    protected              String   m_sUserID                         = null;
    protected              String   m_sPassword                       = null;
    protected              String   m_sResource                       = null;
    
    /**
     * Server settings kept by connect for createXMPPConnection to reuse on reconnect.
     */
    protected              String   m_sHost                           = null;
    protected              int      m_iPort                           = 0;
    protected              String   m_sService                        = null;
        
    /**
     * True once listeners are attached to the current connection object; reset whenever that
     * object is replaced or dropped, so addListeners attaches them again.
     */
    protected              boolean    m_bAddedListeners               = false;
  
    /**
     * Wi-Fi name at the last successful connection, or an empty string when Wi-Fi was off or the
     * connection failed; hasWifiNetworkChanged compares against it.
     */
    protected              String   m_sWifiNetwork                    = null;
    
    // Checks for connection only done every 5 minutes
    protected              long     m_lNextVerifyTime                 = 0;
    
    /**
     * The last outgoing message and its send time, kept so verifyLastSent can compare against the
     * echo time and resend the message.
     */
    protected              String   m_sLastXMPPTo                     = null;
    protected              String   m_sLastXMPPMessage                = null;
    protected              long     m_lLastXMPPSent                   = 0;
    /**
     * Counts resends of the last message; any incoming message resets it to zero, so the
     * five-attempt limit starts over.
     */
    protected              int      m_iXMPPResendAttempts             = 0;
    
    /**
     * Created in onCreate, so it runs posted work on the thread that created the service; used for
     * delayed checks and for showing the dialog.
     */
    protected              Handler  m_handler                         = null;
    
    
    // Times of the recent reconnect attempts after a connection error
    protected              ArrayList<Long>    m_arrayReconnectOnErrorAttempts   = new ArrayList<Long>();
    
    // Force reconnect each hour even if Wifi network hasn't changed
    protected        static final int  FORCE_RECONNECT_INTERVAL               = 3600000;
    
    /**
     * Time of the last successful connect or reconnect; verifyXMPPNetwork forces a new session
     * once this is over an hour old.
     */
    protected              long     m_lConnectionTime                 = 0;
    
    /**
     * Intent extras that handleCommand reads only when a connection object already exists.
     */
    public static final String INTENT_EXTRA_DISCONNECT = "extraDisconnect";
    public static final String INTENT_EXTRA_RECONNECT = "extraReconnect";
    
    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered, so the service is driven only through start intents.
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        Instance = this;
        m_handler = new Handler();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the XMPP session; if no connection exists, disconnect catches the failure and
        // returns false.
        disconnect();
        stopService();
        Instance = null;
        Log.d(TAG, "onDestroy() completed");
    }
    
    @Override
    public void onStart(Intent intent, int iStartID) {
    	Log.d(TAG, "onStart()");
    	super.onStart(intent, iStartID);
    	Instance = this;
        handleCommand(intent);    	
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int iStartID) {
    	Log.d(TAG, "onStartCommand()");
        Instance = this;
        handleCommand(intent);
        return START_STICKY;
    }
    
    private void handleCommand(Intent intent) {
    	Context context = getContext();
        
    	// Tries to initialise the app once; without a database the settings cannot be read, so the
    	// command is dropped.
    	if (App.DB == null) App.initialize(context);
		if (App.DB == null) {
	        Log.d(TAG, "handleCommand() - No database access, cannot start xmpp client");
	        return;
		}
		
		Log.logIntent(intent, "handleCommand() START");
		
	    // Example: a stored username "a@b" becomes "a#b" after decrypting and trimming; the
	    // password is sent as the MD5 of the decrypted, trimmed text.
	    final String sUsername = Encrypt.decrypt(App.getPrefStr(context, "cloudUsername", "")).trim().replace("@","#");
	    final String sPassword = Utility.md5(Encrypt.decrypt(App.getPrefStr(context, "cloudPassword", "")).trim());
	    // The device ID is used as the XMPP resource, which is how isFromSelf recognises this
	    // device's own messages.
	    final String sResource = App.getPrefStr(context, "uniqueDeviceID", null);
	    long pushSync          = App.getPrefLong(context, "pushSync", 1);
	    long syncType          = App.getPrefLong(context, "syncType", 8);
	    
	    // The client runs only when push sync is nonzero and the sync type is 8; otherwise the
	    // service stops itself.
	    if(pushSync == 0 || syncType != 8) {
	        stopService();
	        return;
	    }
	    
	    // Push sync mode 3 requires cloud push sync
	    if(pushSync == 3 && App.isCloudPushSync(getContext()) == false) {
	        stopService();
	        return;
	    }
	    
	    // Connecting blocks on network I/O, so it runs on a new thread; connect returns early if
	    // another thread has already set up a connection.
	    if(m_xmppConnection == null) {
			// Automatically start the background thread to connect to xmpp
			Thread thread = new Thread() {
				public void run() {
				    connect("", 5222, "localhost", sUsername, sPassword, sResource);
				}
			};
			thread.start();   
	    }
	    else {
		    // When a connection already exists, the extras choose the action: with both set, the
		    // disconnect runs first, and with neither set nothing happens.
		    final boolean bDisconnect = intent.getBooleanExtra(INTENT_EXTRA_DISCONNECT, false);
		    final boolean bReconnect  = intent.getBooleanExtra(INTENT_EXTRA_RECONNECT, false);
	    	
			// Disconnect and/or reconnect in a background thread
			Thread thread = new Thread() {
				public void run() {
					if(bDisconnect) disconnect();
					if(bReconnect) reconnect();
				}
			};
			thread.start();   	    	
	    }

		Log.logIntent(intent, "handleCommand() END");
    }

    /** Stop the XMPP service and all related aspects.
     */
    public void stopService() {
    	Log.d(TAG, "stopService()");
        // stopSelf only requests the stop; the connection is closed later, in onDestroy.
        stopSelf();        
    }
    
    /** 
     * Opens a XMPP connection with one sever/service.
     * 
     * @return	Whether the connection succeeded and was logged in.
     */
	public synchronized boolean connect(String sHost, int iPort, String sService, String sUserID, String sPassword, String sResource) {
		// An existing connection counts as success, so repeated start commands never open a second
		// one.
		if(m_xmppConnection != null) return true;
		
		// Missing or empty credentials fail before any connection object is built.
		if(sUserID == null || sUserID.length() == 0) return false;
		if(sPassword == null || sPassword.length() == 0) return false;

		boolean bRc = true;
		try {
	    	Log.d(TAG, "connect()");
	    	// Keeps the message log file bounded before the new session starts writing to it.
	    	Log.trimLog("logXMPPMessage.txt", 30000);
	    	
	    	m_sHost     = sHost;
	    	m_iPort     = iPort;
	    	m_sService  = sService;
	    	m_sUserID   = sUserID;
	    	m_sPassword = sPassword;
	    	m_sResource = sResource;
	    	
	    	Log.d(TAG, "Creating XMPP connection");
	    	createXMPPConnection();
	
	        Presence presence = new Presence(Presence.Type.available);
	        if(m_xmppConnection == null) {
	            Log.d(TAG, "connect() failed, invalid xmppconnection");        	
	            return false;        		
	        }
	        
	        Log.d(TAG, "Connecting");
	        // The order matters: connect, then log in, then send presence so other clients see
	        // this resource as available, and only then attach listeners.
	        m_xmppConnection.connect();        
						
			Log.d(TAG, "Logging in");
			m_xmppConnection.login(m_sUserID, m_sPassword, m_sResource);
			
			Log.d(TAG, "Sending packet");
	        m_xmppConnection.sendPacket(presence);
            
        	Log.d(TAG, "Adding listeners");
	        addListeners();
	        
	        m_lConnectionTime = System.currentTimeMillis();
	        
        	Log.d(TAG, "Checking Wifi network");
            // Records the Wi-Fi name at connect time as the baseline for hasWifiNetworkChanged.
            if(App.isWifiEnabled(getContext()) == true)
        	     m_sWifiNetwork = getWifiSSID(getContext());
            else m_sWifiNetwork = "";
            Log.d(TAG, "Wifi Network: " + m_sWifiNetwork);
	    
	        if(m_cOnXmppConnect != null) m_cOnXmppConnect.onConnect();
	    }
	    catch(Exception e) {
        	// A failure leaves no connection and an empty network name, so the next start command
        	// runs connect again.
        	Log.e(TAG, "connect()", e);
        	bRc = false;
        	m_sWifiNetwork  = "";
    		m_xmppConnection = null;
	    }
	    
	    return bRc;
	}
	
	protected void createXMPPConnection() {
    	Log.d(TAG, "createXMPPConnection()");
    	ConnectionConfiguration config = new ConnectionConfiguration(m_sHost, m_iPort, m_sService);
    	// Lets the library retry on its own after a drop; the connection listener also reconnects
    	// on errors.
    	config.setReconnectionAllowed(true);
    	m_xmppConnection = new XMPPConnection(config);
    	
    	// Set to false so we know to re-add since m_xmppConnection has been updated
    	m_bAddedListeners = false;		
	}
	
	public boolean disconnect() {
		boolean bRc = false;
        try {
        	Log.d(TAG, "disconnect()");
        	
        	// Chats are cleared first because they belong to the connection that is being dropped.
        	m_hashChats.clear();
        	// With no connection object this call throws; the catch logs it and returns false,
        	// leaving the fields as they were.
        	m_xmppConnection.disconnect();
        	
        	m_xmppConnection  = null;
        	m_bAddedListeners = false;
        	
        	bRc = true;
		} 
        catch(Exception e) {
        	Log.e(TAG, "disconnect()", e);
		}          	
        return bRc;
	}
	
	protected synchronized boolean reconnect() {
		boolean bRc = false;
		try {
	    	Log.d(TAG, "reconnect()");
	    	
	    	// Reuses the saved settings; after a disconnect the object is null, so a fresh one is
	    	// built and flagged for new listeners.
	    	if(m_xmppConnection == null) createXMPPConnection();
	    	if(m_xmppConnection == null) {
	            Log.d(TAG, "reconnect() failed to create xmppconnection");        	
	            return false;        		
	        }	    	

			Log.d(TAG, "reconnect() - Connecting to XMPP");
	        Presence presence = new Presence(Presence.Type.available);
	        m_xmppConnection.connect();        

	        Log.d(TAG, "reconnect() - Logging in as " + m_sUserID);			
			m_xmppConnection.login(m_sUserID, m_sPassword, m_sResource);
			
			Log.d(TAG, "reconnect() - Sending presence");			
	        m_xmppConnection.sendPacket(presence);
            
        	Log.d(TAG, "reconnect() - Adding listeners");
	        // Attaches listeners only if this connection object does not have them yet.
	        addListeners();
	        
	        Log.d(TAG, "IsConnected: "     + m_xmppConnection.isConnected());
	        Log.d(TAG, "IsAuthenticated: " + m_xmppConnection.isAuthenticated());
	        Log.d(TAG, "reconnect() completed");
	        
	        m_lConnectionTime = System.currentTimeMillis();
	        
            if(App.isWifiEnabled(getContext()) == true)
        	     m_sWifiNetwork = getWifiSSID(getContext());
            else m_sWifiNetwork = "";
            Log.d(TAG, "Wifi Network: " + m_sWifiNetwork);
	
	        if(m_cOnXmppConnect != null) m_cOnXmppConnect.onConnect();
            
        	bRc = true;
		}
        catch(Exception e) {
        	// Network calls are not allowed on the main thread, so retry on a background thread
			if(e.toString().contains("NetworkOnMainThreadException")) {
	            Log.d(TAG, "reconnect() NetworkOnMainThreadException, rerunning in other thread");
	    		Thread thread = new Thread() {
			    	public void run() {
			    		reconnect();
			    	}
			    };
			    thread.start();
			}
			else {
	        	Log.e(TAG, "reconnect()", e);
	        	// Other failures blank the network name, so a later hasWifiNetworkChanged reports
	        	// a change while a Wi-Fi network is present.
	        	m_sWifiNetwork  = "";
			}        	
		}
		return bRc;
	}
	
	protected boolean isConnected() {
		boolean bRc = false;
		// Returns false when no connection object exists.
		if(m_xmppConnection != null) bRc = m_xmppConnection.isConnected();
		return bRc;
	}
	
	public boolean sendMessage(String sTo, String sMessage) {
		boolean bRc = false;
		try {
			// A dropped connection is re-established first; with no connection object at all, the
			// call throws and false is returned.
			if(m_xmppConnection.isConnected() == false) {
				Log.d(TAG, "sendMessage() - Not currently connected, reconnecting");
				reconnect();
			}
			
			// One chat per recipient is reused, so its listener is registered only once.
			Chat chat = m_hashChats.get(sTo);
			if(chat == null) {
				chat = m_xmppConnection.getChatManager().createChat(sTo, new MessageListener() {
					public void processMessage(Chat chat, Message message) {
						Log.logToFile("logXMPPMessage.txt", "ReceiveMessage: " + message.getFrom() + ":" + message.getBody());
						// The sender's resource is the text after the first '/': for
						// "user@host/dev1" it is "dev1". A match with this device's resource marks
						// an echo of its own message.
						if(isFromSelf(message.getFrom().substring(message.getFrom().indexOf('/') + 1)) == false) {
							App.setPrefLong(getContext(), "xmppLastMessageReceived", System.currentTimeMillis());
							if(App.DB != null) App.DB.checkCommitPrefs(true);
						}
						else App.setPrefLong(getContext(), "xmppLastMessageEcho", System.currentTimeMillis());
						
						onXMPPPacket(getContext(), message.getBody(), message.getFrom());
					   	m_iXMPPResendAttempts = 0;
					}
				});
				m_hashChats.put(sTo, chat);
			}
			
			// Stored before sending, so verifyLastSent can resend exactly this message to the same
			// recipient.
			m_sLastXMPPTo      = sTo;
			m_sLastXMPPMessage = sMessage;
			m_lLastXMPPSent    = System.currentTimeMillis();
			
			chat.sendMessage(m_sLastXMPPMessage);
			Log.d(TAG, "sendMessage() - " + m_sLastXMPPMessage);			
	    	Log.logToFile("logXMPPMessage.txt", "SendMessage: " + sTo + ":" + sMessage);
	    	
	    	App.setPrefLong(getContext(), "xmppLastMessageSent", System.currentTimeMillis());
	    	if(App.DB != null) App.DB.checkCommitPrefs(true);
			
			// Each send, including each resend, schedules its own echo check.
			waitAndCheckLastSent();
			bRc = true;
		}
		catch (Exception e) {
			Log.e(TAG, "sendMessage()", e);
		}
		return bRc;
	}
	
	/** Whether the given sender is this device's own resource */
	public boolean isFromSelf(String sJID) {
		// An exact, case-sensitive match against the resource given at connect.
		return sJID.contentEquals(m_sResource);
	}
	
	public String getUsername() {
		return m_xmppConnection.getUser();
	}
	
	public String getService() {
		return m_xmppConnection.getServiceName();
	}
	
	public boolean hasWifiNetworkChanged() {
		boolean bRc = false;
		// With Wi-Fi off, a change is reported only if a network name was recorded at the last
		// connect.
		if(App.isWifiEnabled(getContext()) == false) return m_sWifiNetwork != null && m_sWifiNetwork.length() > 0;
		
		String sWifiNetwork = getWifiSSID(getContext());
		// Nulls become empty strings, so having no network on both sides counts as equal.
		if(sWifiNetwork  == null) sWifiNetwork     = "";
		if(m_sWifiNetwork == null) m_sWifiNetwork   = "";
		
		// The match ignores case, so "Home" and "home" count as the same network.
		if(sWifiNetwork.equalsIgnoreCase(m_sWifiNetwork) == false) {
			Log.d(TAG, "hasWifiNetworkChanged() returning true (\"" + sWifiNetwork + "\" vs \"" + m_sWifiNetwork + "\")");
			bRc = true;						
		}
		else {
			Log.d(TAG, "hasWifiNetworkChanged() returning false (\"" + sWifiNetwork + "\" vs \"" + m_sWifiNetwork + "\")");
		}
		return bRc;						
	}

	
	public void verifyXMPPNetwork() {
		// We only allow this check to occur every 5 minutes
		if(System.currentTimeMillis() > m_lNextVerifyTime) {
			verifyXMPPNetwork(false);			
			m_lNextVerifyTime = System.currentTimeMillis() + 300000;
		}
		else {
			Log.d(TAG, "verifyXMPPNetwork() - Skipping check, too soon (waiting until " + ClxSimpleDateFormat.formatCL(getContext(), m_lNextVerifyTime) + ")");
		}			
	}
	
	/**
	 * Runs at once, without the five-minute limit of the overload that takes no arguments.
	 */
	public void verifyXMPPNetwork(boolean bForceNewConnection) {
		try {
			// Disconnect and reconnect if network has changed or not connected
			boolean bNetworkChanged = hasWifiNetworkChanged();
			
			// Example: after a connection at time t, any call after t + 3600000 ms forces a new
			// session, even on the same network.
			if(m_lConnectionTime + FORCE_RECONNECT_INTERVAL < System.currentTimeMillis()) {
				Log.d(TAG, "verifyXMPPNetwork() Forcing reconnect due to last connect call being a while ago");
				bForceNewConnection = true;
			}
			
			// Any one cause triggers a full disconnect and reconnect, which rebuilds the
			// connection object.
			if(bNetworkChanged == true || isConnected() == false || bForceNewConnection == true) {
				Log.d(TAG, "verifyXMPPNetwork() - Disconnecting/reconnecting");
				disconnect();
				reconnect();
			}
			else {
				Log.d(TAG, "verifyXMPPNetwork() - Network has not changed");
			}
		}
		catch(Exception e) {
			Log.e(TAG, "verifyWifiNetwork()", e);
		}
	} 
	
	public static String getWifiSSID(Context context) {
		String sWiFiNetwork = null;
		try {
            WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info           = wifiManager.getConnectionInfo();
            // A zero IP address means no usable Wi-Fi link, so null is returned then, and also on
            // any error.
            if(info != null && info.getIpAddress() != 0) {
    			sWiFiNetwork = info.getSSID();
            }
		}
		catch(Exception e) {
			Log.e(TAG, "getWifiSSID()", e);
		}
		return sWiFiNetwork;		
	}
	
    
    protected void addListeners() {
        MessageTypeFilter filter = new MessageTypeFilter(org.jivesoftware.smack.packet.Message.Type.chat);

    	// Stops duplicate listeners from stacking on one connection, which would handle each
    	// message twice.
    	if(m_bAddedListeners) {
    		Log.d(TAG, "addListeners() - Listeners already added");
    		return;
    	}

		m_bAddedListeners = true;
		Log.d(TAG, "addListeners() - Adding listeners");
		PacketListener packetListener = new PacketListener() {
    		// Synchronized on the listener object, so its packets are processed one at a time.
    		public synchronized void processPacket(Packet packet) {
    			Log.d(TAG, "processPacket()");
    			Message message = (Message) packet;
    			// The body's first word is the sender's resource: "dev1 CHANGES" splits into
    			// "dev1" and "CHANGES". A one-word body updates neither time stamp.
    			String[] array = message.getBody().split(" ");
    			if(array.length > 1) {
					if(isFromSelf(array[0]) == false) {
						App.setPrefLong(getContext(), "xmppLastMessageReceived", System.currentTimeMillis());
						if(App.DB != null) App.DB.checkCommitPrefs(true);
					}
					else App.setPrefLong(getContext(), "xmppLastMessageEcho", System.currentTimeMillis());
    			}
    			Log.logToFile("logXMPPMessage.txt", "ReceiveMessage: " + message.getFrom() + ":" + message.getBody());
    			
    			onXMPPPacket(getContext(), message.getBody(), message.getFrom());
	   			// Any incoming message restarts the resend count.
	   			m_iXMPPResendAttempts = 0;
            }
        };
        // The filter passes only chat-type messages to this listener.
        m_xmppConnection.addPacketListener(packetListener, filter);
        
        // Add a listener to know when a failed connection occurs to reconnect
        ConnectionListener connectionListener = new ConnectionListener() {
        	@Override
        	public void connectionClosed() {
        		Log.d(TAG, "connectionClosed()");
        	}

            @Override
			public void connectionClosedOnError(Exception ee) {
                Log.d(TAG, "connectionClosedOnError() " + ee.toString());
                
                // Only try 3 times always at least a minute apart
                // Keep the size of m_arrayReconnectOnErrorAttempts to at most 3
                if(m_arrayReconnectOnErrorAttempts.size() < 3 || m_arrayReconnectOnErrorAttempts.get(0) < (System.currentTimeMillis() - 60000)) {
					Log.d(TAG, "Attempting to reconnect");					
                    // A full disconnect and reconnect builds a new connection object, so the
                    // listeners are added to it again.
                    disconnect();
                    reconnect();
                    m_arrayReconnectOnErrorAttempts.add(System.currentTimeMillis());
                    
                    // Remove existing if too many
                    while(m_arrayReconnectOnErrorAttempts.size() > 3) m_arrayReconnectOnErrorAttempts.remove(0);
                }
            }

            @Override
            public void reconnectingIn(int seconds) {
                Log.d(TAG, "reconnectingIn(" + seconds + ")");
            }

            @Override
            public void reconnectionFailed(Exception ee) {
                Log.d(TAG, "reconnectionFailed() " + ee.toString());
            }

            @Override
            public void reconnectionSuccessful() {
                Log.d(TAG, "reconnectionSuccessful()");
            }
        };
        m_xmppConnection.addConnectionListener(connectionListener);
    }
    
    /** Checks after 5 seconds whether the echo of the last message was received */
    protected void waitAndCheckLastSent() {
		// The check runs on the thread that created the service, five seconds after the send,
		// which gives the echo time to arrive.
		m_handler.postDelayed(new Runnable() {
	    	public void run() {
	    		verifyLastSent();
	    	}
	    }, 5000);    	
    }
    
    /** Reconnects and resends the last message 5 seconds later if its echo was not received, up to 5 attempts */
    public void verifyLastSent() {
    	long lLastMessageEcho = App.getPrefLong(getContext(), "xmppLastMessageEcho", 0);
		// An echo stamp at or after the send time counts as success.
		if(lLastMessageEcho < m_lLastXMPPSent) {
			if(m_iXMPPResendAttempts < 5) {
				Log.d(TAG, "verifyLastSent() - Last message echo not received, re-establishing xmpp connection and trying again (Attempt #" + (m_iXMPPResendAttempts + 1) + ")");
				// This runs on the handler's thread, so reconnect may hand itself to a background
				// thread; the five-second delay comes before the resend.
				disconnect();
				reconnect();
				m_handler.postDelayed(new Runnable() {
			    	public void run() {
			    		// The count rises only when the resend actually runs; a message received
			    		// in between resets it to zero.
			    		m_iXMPPResendAttempts++;
			    		sendMessage(m_sLastXMPPTo, m_sLastXMPPMessage);
			    	}
			    }, 5000);		
			}
			else Log.d(TAG, "verifyLastSent() - Last message echo not received, too many failed attempts, unable to send last message");
		}
		else Log.d(TAG, "verifyLastSent() - Last message echo received");
    }
	
	
	/** Starts a CloudSync when another device sends a CHANGES command.
	 */
    private void onXMPPPacket(Context context, String sMessage, String sJID) {
    	long lSyncType = App.getPrefLong(context, "syncType", 8);
	    long lPushSync = App.getPrefLong(context, "pushSync", 1);
		Log.d(TAG, "onXMPPPacket(" + sJID + " : " + sMessage + ")");
	    
    	// Any sync type other than 8, no running instance or a null body stops the service.
    	if(lSyncType  == 8 && XMPPClient.Instance != null && sMessage != null) {
    		String[] array = sMessage.split(" ");
    		// Example: the body "dev2 CHANGES" from another device gives the command "CHANGES",
    		// which is matched without regard to case.
    		if(array.length >= 2 && XMPPClient.Instance.isFromSelf(array[0]) == false) {
    			String sCommand = array[1];
    			if(sCommand.length() > 0 && sCommand.equalsIgnoreCase("CHANGES") == true) {
    				// A sync that is already running absorbs the request, so a burst of notices
    				// does not start overlapping syncs.
    				if(CloudSyncService.Instance != null && CloudSyncService.Instance.isSyncing() == true) {
    				    Log.d(TAG, "CloudSync sync already in progress, ignoring XMPP message");
    				}
    				else if(lPushSync == 2) xmppRunCloudSync(true);
	    			else if(lPushSync == 1 || lPushSync == 3) xmppRunCloudSync(false);
    			}
    			else Log.d(TAG, "Unknown XMPP command, ignoring");
    		}
    		else Log.d(TAG, "Message is from ourself, ignoring");
    	}
    	else {
    		Log.d(TAG, "CloudSync not enabled, ignoring message");
        	stopService();        	
    	}
    }
    
    /** Runs the CloudSync Sync */
    protected void xmppRunCloudSync(boolean bPrompt) {
    	if(bPrompt) {
        	// The dialog needs an activity context; without one the push sync is dropped, not run.
        	if(m_cContextActivity != null) {
        	    Log.d(TAG, "Prompting for Push Sync with CloudSync due to XMPP message");
    	        final AlertDialog.Builder builder = new AlertDialog.Builder(m_cContextActivity);
    	        builder.setTitle(R.string.app_name);
    	        builder.setMessage(R.string.push_sync_now_available);
    	        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
    	            public void onClick(DialogInterface dialog, int which) {
    	            	// Yes sets push sync to 1, so later notices sync without asking, and then
    	            	// syncs now; No sets it to 0, which makes the next start command stop the
    	            	// service.
    	            	App.setPrefLong(getContext(), "pushSync", 1);
    	    	    	if(App.DB != null) App.DB.checkCommitPrefs(true);
    	            	xmppRunCloudSync(false);
    	            }
    	        });
    	        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
    	            public void onClick(DialogInterface dialog, int which) {
    	            	App.setPrefLong(getContext(), "pushSync", 0);
    	    	    	if(App.DB != null) App.DB.checkCommitPrefs(true);
    	            }
    	        });
    	        // Posted through the handler, so the dialog shows on the thread that created the
    	        // handler rather than on the listener's thread.
    	        m_handler.post(new Runnable() {
    	            public void run() {
    	                builder.show();
    	            }
    	        });
        	}
        	else Log.d(TAG, "No activity context to prompt with, unable to run Push Sync");
    	}
    	else {
    		try {
   			    Log.d(TAG, "Starting CloudSync due to XMPP message");
				// Starting the sync can throw; the error is only logged and not retried.
				CloudSyncService.startSync(getContext(), 'X', "xmppRunCloudSync()");
    		}
    		catch(Exception e) {
    			Log.e(TAG, "xmppRunCloudSync()", e);
    		}
    	}    	
    }
    
    protected Context getContext() {
        // The service itself is the context for preferences and system services.
        return this;
    }
    
    public static void setContextActivity(Context context) {
    	// This field is static, so the last activity set is used for every prompt until another
    	// replaces it.
    	m_cContextActivity = context;
    }
    
    public static void setOnXmppConnect(OnXmppConnect cOnXmppConnect) {
    	m_cOnXmppConnect = cOnXmppConnect;
    }    
    
    /** Called when a successful connection has been made */
    public interface OnXmppConnect {
    	/**
    	 * Called on whichever thread ran connect or reconnect.
    	 */
    	public void onConnect();
    }
}

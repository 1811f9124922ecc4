package sdk.call;

import android.hardware.Camera;

import app.config.ClientInfo;
import core.DefaultLogListener;
import sdk.call.CodecConfig.AudioCodec;
import sdk.call.CodecConfig.VideoCodec;
import app.config.MediaConfig;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton holding the configuration of the SDK.
 */
public class SdkConfig {

    private static SdkConfig instance;
    /**
     * Private, static and never reassigned in this class, so every instance shares it and
     * getConfigSource always returns AUTO.
     */
    private static ConfigSource configSource = ConfigSource.AUTO;
    private String serverUrl;
    private String overrideServerUrl;
    private URL callbackUrl;
    private String sessionName;
    /**
     * Default 443; setRestServerPort turns negatives into 0 but sets no upper bound, so 70000 is kept.
     */
    private int port = 443; // Default 443
    private int webSocketPort = 443;
    /**
     * Starts at 443 like port; setBitrate stores negatives as 0, e.g. -5 becomes 0.
     */
    private int bitrate = 443; // Default 443
    private String correlationId = null;
    /**
     * Both retry limits are 3 and have no setters, so min and max always match.
     */
    private int minRetries = 3;
    private int maxRetries = 3;
    private String username;
    /**
     * registrar, displayName and domain have no setters here, so their getters return null.
     */
    private String registrar;
    private String displayName;
    private String domain;

    private int iceTimeout = 10; // Default 10
    /**
     * Never null: it starts as an empty list, and setIceServers replaces null with a new empty
     * one.
     */
    private IceServerList iceServers = new IceServerList();
    private IceMode iceMode = IceMode.ICE_VANILLA; // Default IceMode.ICE_VANILLA
    private LogLevel logLevel = LogLevel.TRACE;
    private LogListener logListener = new DefaultLogListener();
    /**
     * getCodecs returns this list itself, so callers that add or remove codecs change the
     * configuration.
     */
    private List<Codec> codecs = new ArrayList<>();
    private MediaConfig mediaConfig=new MediaConfig();
    private String password;
    private CallType callType = CallType.AUDIO_ONLY;
    private int priority = 1;
    private int frameRate = 30; /* default frame Rate */
    private int packetTime = 30; // default 30
    private String userAgent;
    private String token;
    /**
     * Both codec arrays start null, so readers of getCodecConfig must allow for that.
     */
    private CodecConfig codecConfig = new CodecConfig(null, null);
    private CameraOrientation cameraOrientation = CameraOrientation.CAMERA_ORIENTATION_USES_DEVICE; /* default orientation */
    /**
     * Like the three flags below, this has no setter here, so it keeps its initial value (null).
     */
    private Camera.Size previewSize;
    private int timeout = 600; // default timeout
    private boolean debugEnabled=false;
    private boolean secure = false;
    private boolean autoReconnect=true;
    /**
     * Returns the shared instance, creating it on first use
     */
    public static SdkConfig getInstance() {
        // Created on the first call; every later call returns the same object.
        if (instance == null) {
            instance = new SdkConfig();
        }
        return instance;
    }

    public ConfigSource getConfigSource() {
        return configSource;
    }


    /** Sets the ICE gathering timeout in seconds */
    public void setIceTimeout(int seconds) {
        iceTimeout = seconds;

    }

    /**
     * The list of Iceservers available is set here.
     * @param servers The List of ICE Servers; null sets an empty list.
     */
    public void setIceServers(IceServerList servers) {
        // Keeps getIceServers non-null, so callers can iterate without a null check.
        iceServers = (servers != null ? servers : new IceServerList());
    }



    /* Sets the level of logging required for the SDK.
     * @param level The level of logging
     */
    public void setLogLevel(LogLevel level) {
        this.logLevel = level;
    }

    public void setLogger(LogListener logger){
        logListener = logger;
    }

    /* Sets the name of the notification channel */
    public void setNotificationChannel(String name) {
        this.sessionName = name;
    }


    /** Sets the password the REST requests authorize with */
    public void setPassword(String password) {
        this.password = password;
    }

    /** Sets the callback url */
    public void setCallbackUrl(URL url) {
        this.callbackUrl = url;
    }

    public URL getCallbackUrl() { return callbackUrl; }

    /** Sets the REST server address */
    public void setRestServerAddress(String url) {
        this.serverUrl = url;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Sets the bitrate; negative values are stored as 0
     * @param rate
     */
    public void setBitrate(int rate) {
        this.bitrate = (rate >= 0 ? rate : 0);
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setCallType(CallType type) {
        this.callType = type;
    }

    public CallType getCallType() {
        return callType;
    }

    /**
     * Sets the token for authentication.
     * @param token
     */
    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    /**
     * Sets the user name of the user
     *
     * @param name The Name of the user as String to be set or used when contacting the
     *             CallServer
     */
    public void setUsername(String name) {
        this.username = name;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Sets or overrides the Web Socket Server URL that the user wants to connect to.
     *
     * @param url The Override URL of the CallServer
     */
    public void setWebSocketServerAddress(String url) {
        this.overrideServerUrl = url;

    }

    /**
     * Returns the override URL if one is set, otherwise the server URL.
     *
     * @return The URL of the CallServer to use
     */
    public String getEffectiveServerUrl() {
        // Any non-null override wins, even an empty string; only null falls back to serverUrl.
        return overrideServerUrl != null? overrideServerUrl : serverUrl;
    }


    /** Sets the default Port */
    public void setRestServerPort(int port) {
        // e.g. -1 becomes 0, while 0 and larger values are stored unchanged.
        this.port = (port >= 0 ? port: 0);
    }

    public int getPort() {
        return port;
    }

    public void setWebSocketServerPort(int port) {
        this.webSocketPort = port;
    }

    public int getWebSocketServerPort() {
        return webSocketPort;
    }

    /** Nothing in the project says what the ICE option is, so it is not kept. */
    public void setIceOption(int option) {
    }

    public String getRealm() {
        return null;
    }

    public String getHmacToken() {
        return null;
    }

    public String getBearerToken() {
        return null;
    }

    public MediaConfig getMediaConfig() {
        return mediaConfig;
    }

    /** Returns the Default Packet Times */
    public int getPacketTime() {
        return packetTime;
    }

    public void setCorrelationId(String id) {
        this.correlationId = id;
    }

    public String getRegistrar() {
        return registrar;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDomain() {
        return domain;
    }


    /**
     * Returns the preferred Video Codec
     *
     * @return The preferred Video Codec
     */
    public VideoCodec getPreferredVideoCodec() {
        return null;
    }

    /**
     * Returns the Preferred Audio Codec.
     *
     * @return The Preferred Audio Codec
     */
    public AudioCodec getPreferredAudioCodec() {
        return null;
    }

    public MediaSetting getMediaSetting() {
        return null;
    }

    /** Returns the Codec List */
    public List<Codec> getCodecs() {
        return codecs;
    }

    /*
     * Returns the priority for media flow.
     * @return The priority for media flow
     */
    public int getPriority() {
        return priority;
    }

    public String getTurnPassword() {
        return ClientInfo.turnPassword;
    }

    public String getTurnUsername() {
        return ClientInfo.turnUsername;
    }

    /* Returns the Timeout value */
    public int getTimeout() {
        return timeout;
    }

    public boolean isSecure() {
        return secure;
    }

    /**
     * Returns the Frame rate
     *
     * @return The Frame Rate to be used on the platform
     */
    public int getFrameRate() {
        return frameRate;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public int getIceTimeout() {
        return iceTimeout;
    }

    public IceServerList getIceServers() {
        return iceServers;
    }

    /**
     * Returns the ICE Mode Settings
     * @see IceMode
     */
    public IceMode getIceMode() {
        return iceMode;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public LogListener getLogListener() {
        return logListener;
    }


    public String getSessionName() {
        return this.sessionName;
    }

    public String getPassword() {
        return password;
    }

    public CodecConfig getCodecConfig() {
        return codecConfig;
    }

    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public int getMinRetries() {
        return minRetries;
    }
}

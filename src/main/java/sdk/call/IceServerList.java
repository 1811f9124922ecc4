package sdk.call;

import com.ixroto.mobile.api.utilities.LogManager;

import java.util.Collection;
import java.util.HashMap;

public class IceServerList  {

    /**
     * Keyed by URL, so adding the same URL again replaces the earlier entry and its credentials.
     */
    private HashMap<String,IceServer> servers=new HashMap<>();

    public class IceServer {
        private String url;
        private String username;
        private String credential;
        protected IceServer(String url, String username,String credential){
            this.url=url;
            this.username=username;
            this.credential=credential;
        }

        public String getCredential() {
            return credential;
        }

        public String getUrl() {
            return url;
        }

        public String getUsername() {
            return username;
        }
    }
    /**
     * Adds an ICE Server to the list without any username or credential information.
     * @param url The URL of the ICE Server to be added.
     */
    public void addServer(String url) {
        // Empty strings, not null, because a null username or credential is rejected.
        addServerWithCredentials(url,"","");
    }


    /** Adds an ICE Server to the list with username and credential information 
     * @param url The URL of the ICE Server to be added.
     * @param userName The UserName of the ICE Server User.
     * @param credential The credential or Password of the ICE server user.
     */
    public void addServerWithCredentials(String url, String userName,
                                         String credential) {
        // Bad input is only logged, not thrown, and the list is left unchanged.
        if(url==null || url.length() == 0 ){
            LogManager.log(LogLevel.ERROR, "ICEServers", "URL value cannot be null or empty");
        } else if(userName==null || credential==null){
            LogManager.log(LogLevel.ERROR, "ICEServers", "Username and password cannot be null, use empty string instead");
        } else {
            IceServer server = new IceServer(url,userName,credential);
            servers.put(url,server);
        }

    }

    /**
     * Returns the ICE Servers in the list
     * @return The Collection of all the ICE Server information added to this list
     */
    public Collection<IceServer> getServers()  {
        // A live view of the map: later additions show up, and the order follows hashing, not
        // insertion.
        return servers.values();
    }

}

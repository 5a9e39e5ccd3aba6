package app.garsanex.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClient {

    /**
     * Each call builds a new client, sending the client identifier "dropbox/PrivateGarsaNex".
     */
    public static DbxClientV2 getClient(String accessToken) {

        String app = "PrivateGarsaNex";
        String userLocale = "en_US";

        DbxRequestConfig requestConfig = new DbxRequestConfig("dropbox/" + app, userLocale);
        return new DbxClientV2(requestConfig, accessToken);
    }
}

package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches the suggested apps for GiftAppsConfig.packageName from the server.
 */
public class GiftAppsLoader {

    /** One entry a line of the server's list; null when the list can't be had. */
    public String[] loadApps() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(GiftAppsConfig.serverUrl + "/" + GiftAppsConfig.packageName + ".txt").openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            ArrayList<String> apps = new ArrayList<String>();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().length() > 0) {
                    apps.add(line.trim());
                }
            }
            reader.close();
            return apps.toArray(new String[0]);
        } catch (IOException e) {
            return null;
        }
    }
}

package app.garsanex.Weather;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fetches the current weather for a place from an OpenWeatherMap style service (metric units).
 * Blocking; call it off the UI thread.
 */
public class RemoteFetch {

    /** Address of the current-weather service; a setting, pointed elsewhere by tests. */
    public static String WEATHER_URL = "http://127.0.0.1:8081/data/2.5/weather";

    private static final String OPENWEATHERMAP_API_KEY = "YOUR_OPENWEATHERMAP_API_KEY";

    /**
     * Returns the service's JSON answer, or null on any failure or when its "cod" is not 200.
     */
    public static JSONObject getJSON(Context context, String lat, String lon) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(WEATHER_URL
                    + "?lat=" + URLEncoder.encode(lat, "UTF-8")
                    + "&lon=" + URLEncoder.encode(lon, "UTF-8")
                    + "&units=metric"
                    + "&appid=" + URLEncoder.encode(OPENWEATHERMAP_API_KEY, "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            StringBuilder json = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    json.append(line).append('\n');
                }
            } finally {
                reader.close();
            }

            JSONObject data = new JSONObject(json.toString());
            // "cod" is a number on success and may be a string on errors
            if (data.optInt("cod", 0) != 200) {
                return null;
            }
            return data;
        } catch (Exception e) {
            Log.e("RemoteFetch", "Weather request failed", e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}

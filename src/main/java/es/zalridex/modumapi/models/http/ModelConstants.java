package es.zalridex.modumapi.models.http;

/**
 * Settings shared by every model request: the universe the app belongs to and the backend that
 * Request posts to. Paths given to Request are appended to SERVER_URL.
 */
public class ModelConstants {

    public static String UV = null;

    public static String SERVER_URL = "http://master.example:8080";

    public static int TIMEOUT_MS = 15000;

    public static void setUV(String uv) {
        UV = uv;
    }
}

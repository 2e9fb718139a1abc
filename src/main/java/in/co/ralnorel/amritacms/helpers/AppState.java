/*
 * Session state shared by every screen through static fields. load must run before httpClient is
 * used, since that field starts out null.
 */
package in.co.ralnorel.amritacms.helpers;

import in.co.ralnorel.amritacms.models.Pass;
import in.co.ralnorel.amritacms.models.User;

import java.util.ArrayList;

import okhttp3.OkHttpClient;

public class AppState {
    public static OkHttpClient httpClient;
    public static String authToken, username, password;
    public static User user;
    public static boolean loggedIn = false;
    public static ArrayList<Pass> passes = new ArrayList<>();

    // Starts a fresh session: a new client and nobody logged in
    public static void load() {
        httpClient = new OkHttpClient();
        authToken = null;
        username = null;
        password = null;
        user = null;
        loggedIn = false;
        // The list is replaced, not cleared, so a list obtained earlier keeps its old contents.
        passes = new ArrayList<>();
    }
}

package app.chat;

import android.text.TextUtils;

import java.util.ArrayList;

public final class BotNames {

    private static ArrayList<String> botNames;

    public static String getBotNamesText() {
        if (botNames == null) populate();
        if (botNames.size() > 0) {
            return TextUtils.join(", ", botNames);
        }
        return "";
    }

    /**
     * Replaces the list. The home screen runs it at start; the getters run it when the player
     * was opened without the home screen.
     */
    public static void populate() {
        botNames = new ArrayList<>();
        botNames.add("Nightbot");
        botNames.add("Moobot");
        botNames.add("StreamElements");
        botNames.add("CalvinDotEXE");
        botNames.add("Streamlabs");
    }

    public static ArrayList<String> getBotNames() {
        if (botNames == null) populate();
        return botNames;
    }

}

package app.chat;

import android.text.TextUtils;

import java.util.ArrayList;

public final class BotNames {

    private static ArrayList<String> botNames;

    public static String getBotNamesText() {
        if (botNames.size() > 0) {
            return TextUtils.join(", ", botNames);
        }
        return "";
    }

    /**
     * Replaces the list. It must run before getBotNames() or getBotNamesText(), which read it
     * without a null check.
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
        return botNames;
    }

}

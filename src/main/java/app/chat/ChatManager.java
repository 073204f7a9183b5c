package app.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import com.zalneno.s0undtv.R;

import app.core.AppState;
import app.core.ErrorReporter;
import app.core.PlayerUtils;
import app.stream.ChatEvent;
import app.stream.NamedLink;
import app.stream.TrackInfo;

/*
Base class for the other chat components.
Does the heavy duty socket and irc work.
 */

public class ChatManager extends HandlerThread {

    final String badgeInfoTag = "badge-info=";
    final String badgesTag = "badges=";
    final String colorTag = "color=#";
    final String displayNameTag = "display-name=";
    final String firstMsgTag = "first-msg=";
    final String returningChatterTag = "returning-chatter=";
    final String emotesTag = "emotes=";
    final String idTag = "id=";
    final String modTag = "mod=";
    final String subscriberTag = "subscriber=";
    final String turboTag = "turbo=";
    final String historicalTag = "historical=1";
    final String msgIdTag = "msg-id=";
    final String userTypeTag = "user-type=";
    final String tmiSentTsTag = "tmi-sent-ts=";


    Pattern userStatePattern = Pattern.compile("color=(#?\\w*);display-name=(.+);emote-sets=(.+);mod=(0|1);subscriber=(0|1);(turbo=(0|1)|user)");
    Pattern subGiftPattern = Pattern.compile("display-name=(#?\\w+);.*msg-param-recipient-display-name=(#?\\w+);.*system-msg=(.+);tmi");
    Pattern subPattern = Pattern.compile("display-name=(#?\\w+);.*system-msg=(.+);tmi");
    Pattern privMsgPattern = Pattern.compile("PRIVMSG #\\S* (:|)(.*)");

    String host = "irc.chat.twitch.tv";
    int port = 6667;
    ChatType chatType;
    WeakReference<Context> contextRef;
    int badgeSize;
    int emoteSize;

    int maxMessages;
    long startTime;
    protected String roomId;
    boolean historyEnabled;
    String timestampFormat;
    private boolean anonymous;

    private boolean emotesEnabled;
    HashMap<String, Drawable> subIcons;
    ChatEmoteManager emoteParser;
    //handler that receives the chat events for display
    WeakReference<Handler> handlerRef;
    private String color;
    private boolean mod;
    private boolean subscriber;
    private boolean turbo;
    String nick;
    String token;
    String channelHash;
    String channel;
    protected ChatMessageConstructor dispatcher;
    BufferedWriter messageWriter;
    BufferedWriter commandWriter;
    BufferedReader reader;
    AtomicBoolean stopped;
    Handler handler;
    boolean connected;
    String displayName;
    Socket messageSocket;
    Socket commandSocket;
    Drawable badge;
    public static enum ChatType {
        IRC, VOD
    }

    public static class Builder {
        private int maxMessages;
        private String channel;
        private int pageSize;
        private WeakReference<Context> context;
        private EmoteSettings listener;
        private ChatType chatType;
        private int badgeSize;
        private int emoteSize;
        private WeakReference<Handler> handler;
        private boolean historyEnabled;
        private boolean anonymous;
        private String roomId;
        private long startTime;
        private boolean emotesEnabled;
        private boolean logEnabled;
        private String timestampFormat;

        public Builder setLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        public Builder setTimestampFormat(String timestampFormat) {
            this.timestampFormat = timestampFormat;
            return this;
        }

        public Builder setEmotesEnabled(boolean emotesEnabled) {
            this.emotesEnabled = emotesEnabled;
            return this;
        }
        public Builder setStartTime(long startTime){
            this.startTime = startTime;
            return this;
        }
        public ChatManager2 buildSession(){
            return new ChatManager2(this);
        }
        public ChatManager3 buildClient(){
            return new ChatManager3(this);
        }

        public Builder setHistoryEnabled(boolean historyEnabled) {
            this.historyEnabled = historyEnabled;
            return this;
        }

        public Builder setAnonymous(boolean anonymous) {
            this.anonymous = anonymous;
            return this;
        }

        public Builder setMaxMessages(int maxMessages) {
            this.maxMessages = maxMessages;
            return this;
        }

        public Builder setChannel(String channel) {
            this.channel = channel;
            return this;
        }

        public Builder setPageSize(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public Builder setListener(EmoteSettings listener) {
            this.listener = listener;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = new WeakReference<>(context);
            return this;
        }

        public Builder setEmoteSize(int emoteSize) {
            this.emoteSize = emoteSize;
            return this;
        }

        public Builder setBadgeSize(int badgeSize) {
            this.badgeSize = badgeSize;
            return this;

        }

        public Builder setHandler(Handler handler) {
            this.handler = new WeakReference<>(handler);
            return this;
        }

        public Builder setChatType(ChatType chatType) {
            this.chatType = chatType;
            return this;
        }

        public Builder setRoomId(String roomId) {
            this.roomId = roomId;
            return this;
        }


    }
    ChatManager(Builder builder) {
        super("ChatManager");
        this.chatType = builder.chatType;
        this.contextRef = builder.context;
        this.badgeSize = builder.badgeSize;
        this.emoteSize = builder.emoteSize;
        this.emotesEnabled = builder.emotesEnabled;

        this.nick = AppState.userLogin.toLowerCase();
        this.token = "oauth:" + AppState.authToken;

        this.channelHash = "#" + builder.channel;
        this.channel = builder.channel;
        this.maxMessages = builder.maxMessages;
        this.startTime = builder.startTime;
        this.roomId = builder.roomId;
        this.historyEnabled = builder.historyEnabled;
        this.timestampFormat = builder.timestampFormat;
        this.anonymous = builder.anonymous;
        if (!AppState.isLoggedIn || anonymous) {
            nick = "justinfan" + (new Random().nextInt(9000) + 1000);
            token = UUID.randomUUID().toString();
        }
        //used to store and parse emotes
        this.emoteParser = new ChatEmoteManager(maxMessages, channel, contextRef, badgeSize, emoteSize, emotesEnabled);
        this.handlerRef = builder.handler;

        //set to true to stop the read loop
        this.stopped = new AtomicBoolean(false);
        start();
        handler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.arg1) {
                    case 3:
                        long from = (long) msg.obj;
                        Log.d("ChatManager", "handleMessage: new messages -> " + from);
                        onMessagesRequested(from);
                        break;
                    case 4:
                        Log.d("ChatManager", "handleMessage: next messages");
                        onMessagesRequested(-1);
                        break;
                    case 9:
                        String message = msg.obj.toString();
                        handleLine(message);
                        break;

                }
            }
        };


        dispatcher = new ChatMessageConstructor(contextRef, handlerRef, badgeSize, emoteSize,
                                                builder.listener,
                builder.pageSize, channel, builder.logEnabled);


        postTask(this::onReady);

    }

    protected void onReady(){
        throw new NullPointerException();
    }

    ChatManager postTask(Runnable task) {
        handler.post(task);
        return this;
    }

    public Handler getHandler() {
        return handler;
    }

    protected void onMessagesRequested(long from) {
    }
    private void sendCommand(String message) {
        try {
            if (commandWriter != null) {
                commandWriter.write(message + " \r\n");
                commandWriter.flush();
            }
        } catch (IOException e) {
            ErrorReporter.reportException(e);
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    private String[] splitLines(String str) {
        // IRC lines end with \r\n; the \r is no part of the message
        return str.split("\r?\n");
    }

    private String extractMessage(String str) {
        Matcher m = privMsgPattern.matcher(str);
        if (m.find()) {
            return m.group(2);
        } else {
            return "";
        }
    }

    private void parseChatMessage(String line) {
        List<ChatEmote> emotesList = new ArrayList<>(emoteParser.parseTwitchEmotesTag(line));

        try {
            int it = line.indexOf(" ");
            //cleanup line
            if (line.startsWith("@")) {
                line = line.replaceFirst("@", "");
            }
            String[] parts = line.substring(0, it).split(";");
            String[] badges;
            String id = "";
            String color = "";
            String displayName = "";
            String subType = null;

            boolean isAction = false;
            boolean isSub = false;
            boolean isMod = false;
            boolean isPartner = false;
            boolean isVip = false;
            boolean isFounder = false;
            boolean isBroadcaster = false;
            boolean isPrime = false;
            boolean isHistorical = false;
            boolean isHighlighted = false;
            String sendTime = "";
            String message = "";
            for (String part : parts) {
                if (part.startsWith(badgesTag)) {
                    part = part.replaceFirst(badgesTag, "");
                    badges = part.split(",");
                    for (String badge : badges) {
                        if (badge.startsWith("partner/1")) {
                            isPartner = true;
                        }
                        if (badge.startsWith("vip/1")) {
                            isVip = true;
                        }
                        if (badge.startsWith("broadcaster/1")) {
                            isBroadcaster = true;
                        }
                        if (badge.startsWith("premium/1")) {
                            isPrime = true;
                        }
                        if (badge.startsWith("founder/0")) {
                            isFounder = true;
                        }
                        if (badge.startsWith("subscriber")) {
                            String[] split = badge.split("/");
                            if (split.length == 2) {
                                subType = split[1];
                            }
                        }
                    }
                } else if (part.startsWith(colorTag)) {
                    color = "#" + part.replaceFirst(colorTag, "");
                } else if (part.startsWith(displayNameTag)) {
                    displayName = part.replaceFirst(displayNameTag, "");
                } else if (part.startsWith(emotesTag)) {
                    //emotes are parsed from the whole line above
                } else if (part.startsWith(msgIdTag)) {
                    String s = part.replaceFirst(msgIdTag, "");
                    if (s.equals("highlighted-message")) {
                        isHighlighted = true;

                    }
                } else if (part.startsWith(idTag)) {

                    id = part.replaceFirst(idTag, "");
                } else if (part.startsWith(modTag)) {
                    if (part.contains("1")) {
                        isMod = true;
                    }
                } else if (part.startsWith(subscriberTag)) {
                    if (part.contains("1")) {
                        isSub = true;
                    }
                } else if (part.startsWith(historicalTag)) {
                    isHistorical = true;
                } else if (part.startsWith(tmiSentTsTag) && timestampFormat != null) {
                    long milliseconds = Long.parseLong(part.replaceFirst(tmiSentTsTag, ""));
                    DateTime dateTime = new DateTime(milliseconds);
                    DateTimeFormatter df = DateTimeFormat.forPattern("H:mm");
                    sendTime = df.print(dateTime);
                }
                message = extractMessage(line);


                if (message.contains("\u0001ACTION ")) {
                    isAction = true;
                    message = message.replace("\u0001ACTION ", "").replace("\u0001", "");
                }
            }

            if (isSub) {
                //pick the icon for the sub level
                try {
                    badge = contextRef.get().getDrawable(R.drawable.default_subicon);
                    badge.setBounds(0, 0, badgeSize, badgeSize);
                    if (subIcons.size() > 0) {
                        Drawable subLevelIcon = subIcons.get(subType);
                        if (subLevelIcon!=null){
                            badge = subLevelIcon;
                        }

                    }
                } catch (Exception e) {
                    ErrorReporter.reportException(e);
                    Log.d("Sublevelicon", e.getMessage());
                }
            }
            if (isFounder) {
                badge = contextRef.get().getDrawable(R.drawable.founder);
                badge.setBounds(0, 0, badgeSize, badgeSize);
            }
            try {
                 emotesList.addAll(emoteParser.findGlobalEmotes(message));
                 emotesList.addAll(emoteParser.findMergedEmotes(message));

            } catch (Exception e) {
                e.printStackTrace();
            }
            ChatMessage chatMessage = new ChatMessage.ChatMessageBuilder()
                    .withMessageId(id)
                    .withMessage(message)
                    .withName(displayName)
                    .withColor(color)
                    .withModerator(isMod)
                    .withPartner(isPartner)
                    .withSubscriber(isSub)
                    .withBroadcaster(isBroadcaster)
                    .withVip(isVip)
                    .withPrime(isPrime)
                    .withEmotes(emotesList)
                    .withSubscriberIcon(badge)
                    .withSourceId(channel)
                    .withAction(isAction)
                    .withRoomId(roomId)
                     .withInstant(isHistorical)
                    .withHighlighted(isHighlighted)
                    .withDebugInfo(line)
                    .withPrefix(sendTime)
                    .build();
            
            postChatMessage(chatMessage);

        } catch (Exception e){
            ErrorReporter.setCrashKey("chat_message", line);
            ErrorReporter.reportException(e);
            Log.e("ChatManager", "Failed to find message pattern in: \n" + line);
        }
    }

    private void respondPing(String line) throws IOException {
        String response = "PONG " + line.substring(5) + "\r\n";
        messageWriter.write(response);
        messageWriter.flush();
        commandWriter.write(response);
        commandWriter.flush();
    }



    private void handleHostTarget(String line) {
    }

    private void handleClearMessage(String line) {
        try {
            Pattern p = Pattern.compile("target-msg-id=([^;]*);");

            Matcher m = p.matcher(line);
            if (m.find()) {
                String messageId = m.group(1);
                if (messageId != null && messageId.length() > 0) {
                    String roomId = this.roomId;
                    NamedLink link = new NamedLink(roomId, messageId);
                    Message message = Message.obtain();
                    message.obj = link;
                    message.arg1 = 6;
                    if (handlerRef.get() != null) {
                        handlerRef.get().sendMessage(message);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }

    private void handleRoomState(String line) {
        try {
            Pattern emoteOnlyPattern = Pattern.compile("emote-only=(0|1);");
            Pattern followersOnlyPattern = Pattern.compile("followers-only=(-1|\\d+);");
            Pattern slowPattern = Pattern.compile("slow=(\\d+);");
            Pattern submodePattern = Pattern.compile("subs-only=(0|1)");

            Matcher emoteOnlyMatcher = emoteOnlyPattern.matcher(line);
            Matcher followerMatcher = followersOnlyPattern.matcher(line);
            Matcher slowMatcher = slowPattern.matcher(line);
            Matcher submodeMatcher = submodePattern.matcher(line);

            //-1 when the tag is missing, 1 when the mode is on, 0 when it is off
            int emoteOnly = -1;
            int followerOnly = -1;
            int slow = -1;
            int subMode = -1;

            if (emoteOnlyMatcher.find()) {
                emoteOnly = !emoteOnlyMatcher.group(1).equals("0") ? 1 : 0;
            }
            if (followerMatcher.find()) {
                followerOnly = !followerMatcher.group(1).equals("-1") ? 1 : 0;
            }
            if (slowMatcher.find()) {
                slow = !slowMatcher.group(1).equals("0") ? 1 : 0;

            }
            if (submodeMatcher.find()) {
                subMode = !submodeMatcher.group(1).equals("0") ? 1 : 0;


            }
            TrackInfo roomState = new TrackInfo(roomId, emoteOnly, followerOnly, slow, subMode);

            postRoomState(roomState);

        } catch (Exception e) {
            e.printStackTrace();
            ErrorReporter.reportException(e);
            ErrorReporter.log("handleRoomstate error, input line: " + line);
        }
    }

    private void handleSubGift(String line) {
        Matcher m = subGiftPattern.matcher(line);

        if (m.find()) {
            String name = m.group(1);
            String recipient = m.group(2);
            String message = m.group(3).replace("\\s", " ");
            ChatMessage chatMessage = new ChatMessage.ChatMessageBuilder()
                    .withMessage(message)
                    .withSubType(PlayerUtils.SubscriptionType.GIFTED_SUB)
                    .withSubscriberName(name)
                    .withHighlightedText(recipient)
                    .withRoomId(roomId)
                    .build();
            postChatMessage(chatMessage);

        } else {
            Log.d("ChatManager", "Can't find subgift message: \n" + line);
        }
    }
    private void handleSub(String line) {
        Matcher m = subPattern.matcher(line);

        if (m.find()) {
            String name = m.group(1);
            String message = m.group(2).replace("\\s", " ");
            ChatMessage chatMessage = new ChatMessage.ChatMessageBuilder()
                    .withMessage(message)
                    .withSubType(PlayerUtils.SubscriptionType.NORMAL_SUB)
                    .withSubscriberName(name)
                    .withRoomId(roomId)
                    .build();
            postChatMessage(chatMessage);

        } else {
            Log.d("ChatManager", "Can't find sub message: \n" + line);
        }
    }

    private void handleUserState(String line) {

        Matcher m = userStatePattern.matcher(line);
        if (m.find()) {
            color = m.group(1);
            displayName = m.group(2);
            String emoteSets = m.group(3);
            mod = m.group(4).equals("1");
            subscriber = m.group(5).equals("1");
            if (m.group(7) != null) {
                turbo = m.group(7).equals("1");
            }
        } else {
            Log.e("ChatManager", "Failed to find userstate pattern in: \n" + line);
        }
    }

    public void shutdown() {
        stopped.set(true);
        Log.d("ChatManager", "stopThread: " + channel);

    }

    private void handleBanned() {
        Message message = Message.obtain();
        message.arg1 = 5;
        message.obj = roomId;
        if (handlerRef.get() != null) {
            handlerRef.get().sendMessage(message);
        }
    }

    private void handleNotice(String line) {
        try {
            Pattern noticePattern = Pattern.compile("(?<=NOTICE \\* \\:).*");
            Matcher m = noticePattern.matcher(line);

            if (m.find()) {
                String message = m.group(0);
                if (message != null && message.length() > 0) {
                    ChatMessage chatMessage = new ChatMessage.ChatMessageBuilder()
                            .withRoomId(roomId)
                            .withMessage(message)
                            .asSystemMessage(true)
                            .build();
                    postChatMessage(chatMessage);
                }
            }
        } catch (Exception e) {
            ErrorReporter.reportException(e);
            e.printStackTrace();
        }
    }

    private void handleRaid(String line) {
        if (line.contains("msg-id=raid")) {
            try {
                Pattern viewerCountPattern = Pattern.compile("(?<=msg-param-viewerCount=)\\d+?(?=;)");
                Pattern messagePattern = Pattern.compile("(?<=system-msg=).+?(?=;)");
                Matcher m = viewerCountPattern.matcher(line);
                if (m.find()) {
                    String count = m.group(0);
                    if (count != null && Integer.parseInt(count ) <= 3) return;
                }
                m = messagePattern.matcher(line);
                if (m.find()) {
                    String message = m.group(0);
                    if (message != null && message.length() > 0) {
                        message = message.replace("\\s", " ").replace("\\n", "");
                        if (message.endsWith("!")) {
                            message = message.substring(0, message.length() - 1) + " " + channel;
                        }
                        Message msg = Message.obtain();
                        msg.obj = message;
                        msg.arg1 = 8;
                        if (handlerRef.get() != null) {
                            handlerRef.get().sendMessage(msg);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                ErrorReporter.reportException(e);

            }
        }
    }

    public void sendMessage(String message) {
        try {

            if (messageWriter != null) {
                messageWriter.write("PRIVMSG " + channelHash + " :" + message + "\r\n");
                messageWriter.flush();
            }
        } catch (Exception e) {
            ErrorReporter.reportException(e);
            e.printStackTrace();

        }

    }

    protected void connectAndListen() {
        try {
            commandSocket = new Socket(host, port);
            messageSocket = new Socket(host, port);

            reader = new BufferedReader(new InputStreamReader(commandSocket.getInputStream()));
            commandWriter = new BufferedWriter(new OutputStreamWriter(commandSocket.getOutputStream()));
            commandWriter.write("PASS " + token + "\r\n");
            commandWriter.write("NICK " + nick + "\r\n");
            commandWriter.write("USER " + nick + " \r\n");
            commandWriter.flush();

            messageWriter = new BufferedWriter(new OutputStreamWriter(messageSocket.getOutputStream()));
            messageWriter.write("PASS " + token + "\r\n");
            messageWriter.write("NICK " + nick + "\r\n");
            messageWriter.write("USER " + nick + " \r\n");
            messageWriter.flush();
            while (stopped.get() == false) {
                if (reader.ready()) {
                    String line = reader.readLine();
                    if (line != null) {
                        handleLine(line);
                    }
                }
            }
            onDisconnect();
        } catch (IOException e) {
            ErrorReporter.reportException(e);
            e.printStackTrace();
            onDisconnect();
            onReconnect();
        }
    }

    protected void handleLine(String line) {
        try {
            if (line.contains("004 " + nick + " :")) {
                Log.d("ChatManager", "<" + line);
                Log.d("ChatManager", "Connected >> " + nick + " ~ irc.twitch.tv");
                markConnected();
                sendCommand("CAP REQ :twitch.tv/tags twitch.tv/commands");
                sendCommand("JOIN " + channelHash + "\r\n");
                //get userstate and roomstate info
            } else if (displayName == null && line.contains("USERSTATE " + channelHash)) {
                handleUserState(line);
            } else if (line.contains("ROOMSTATE " + channelHash)) {
                handleRoomState(line);
            } else if (line.contains("msg-id=sub;") || line.contains("msg-id=resub;")) {
                handleSub(line);
            } else if (line.contains("HOSTTARGET")) {
                handleHostTarget(line);
            } else if (line.startsWith("PING")) {
                respondPing(line);

            } else if (line.contains("PRIVMSG")) {
                String[] messages = splitLines(line);
                for (String message : messages) {
                    parseChatMessage(message);
                }
            } else if (line.contains("msg-id=subgift;")) {
                handleSubGift(line);
            } else if (line.toLowerCase().contains("disconnected")) {
                Log.e("ChatManager", "Disconnected - trying to reconnect");
                onDisconnect();
                connectAndListen();

            } else if (line.contains("NOTICE * :")) {
                handleNotice(line);
            } else if (line.contains("USERNOTICE " + channelHash)) {
                handleRaid(line);
            } else if (line.contains("You are permanently banned from talking in")){
                handleBanned();
            } else if (line.contains("CLEARCHAT " + channelHash) && line.trim().toLowerCase().endsWith(" :" + nick)){
                // CLEARCHAT naming this user: banned or timed out
                handleBanned();
            } else if (line.contains("CLEARMSG")){
                handleClearMessage(line);
            } else {
                Log.d("ChatManager", "<" + line);
            }
        } catch (Exception e) {
            ErrorReporter.reportException(e);
            e.printStackTrace();
        }

    }

    void postEvent(ChatEvent event) {
        Message message = Message.obtain();
        message.obj = event;
        message.arg1 = 2;
        if (handlerRef.get() != null) {
            handlerRef.get().sendMessage(message);
        }
    }

    void postRoomState(TrackInfo roomState) {
        Message message = Message.obtain();
        message.obj = roomState;
        message.arg1 = 7;
        if (handlerRef.get() != null) {
            handlerRef.get().sendMessage(message);

        }

    }

    void postChatMessage(ChatMessage message) {
        Message msg = Message.obtain();

        msg.obj = message;
        msg.arg1 = 1;
        dispatcher.handler.sendMessage(msg);
    }

    void markConnected() {
        connected = true;
    }
    void onReconnect(){

    }
    /**
     * Closes both sockets: on shutdown, after an IO error, and before a reconnect.
     */
    void onDisconnect(){
        try {
            if (commandSocket != null) commandSocket.close();
            if (messageSocket != null) messageSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}

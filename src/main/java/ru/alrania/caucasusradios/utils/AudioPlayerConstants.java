/*
 * Groups the intent action strings and the foreground notification id used by the player service,
 * its notification intents and the code that starts it.
 */
package ru.alrania.caucasusradios.utils;

public class AudioPlayerConstants {

    public interface ACTION {
        String MAIN_ACTION = "ru.alrania.caucasusradios.action.main";
        String STARTFOREGROUND_ACTION = "ru.alrania.caucasusradios.action.startforeground";
        String STOPFOREGROUND_ACTION = "ru.alrania.caucasusradios.action.stopforeground";
        String STOP_ACTION = "ru.alrania.caucasusradios.action.stop";
    }

    public interface NOTIFICATION_ID {
        int PLAYER_SERVICE_ID = 101;
    }

}
